package net.evdario.hmi_modbus;

/**
 * Implemented by activities that open DialogFilePicker, to receive the selected path.
 */
public interface CallBackFilePicker {

    /**
     * Receives the path of the file picked in the file picker dialog.
     */
    void getFilePath(String filePath);
}
