/*
 * Receives a cloud download's progress percent and its final result, source flag and error
 * message.
 */
package net.evdario.hmi_modbus;

interface CallBackTask {

    void onDownloadCloudPostExecute(String result, boolean fromInternet, String messageError);

    void onDownloadCloudProgressUpdate(int percent);
}
