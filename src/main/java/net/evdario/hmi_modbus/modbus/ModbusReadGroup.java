/*
 * Polls Modbus servers over Bluetooth, USB serial, RTU over TCP or TCP in repeating cycles and
 * shows each value in the view bound to its address. The constructor has SortModbusRequests split
 * the view-to-settings map into address groups. beginCommunication then runs BeginCommunication,
 * and each step either sends the first queued write through AsyncModbusResponseForWrite or reads
 * the next group through AsyncModbusResponseGroup. Each task's onPostExecute decodes the response
 * on the UI thread, updates views, alarms, the log and chart data, and reposts BeginCommunication,
 * so steps run one after another. When the group iterator runs out, a cycle closes: virtual
 * elements are computed, chart rows are finished, and counters are logged and reset.
 * stopCommunication ends the loop and closes the connections held in connectionMap.
 */
package net.evdario.hmi_modbus.modbus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.NotificationCompat;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.evdario.hmi_modbus.MainActivityEditWorkSpace;
import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.ViewCreator;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.InputBitesImpl;
import net.wimpi.modbus.io.ModbusBluetoothTransaction;
import net.wimpi.modbus.io.ModbusRtuOverTCPTransaction;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.io.ModbusUsbSerialTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.BitVector;
import net.wimpi.modbus.util.ModbusUtil;

/**
 * The Handlers are built with the no-argument constructor, so the object and beginCommunication
 * need a thread with a Looper, normally the UI thread. That is also where AsyncTask delivers
 * onProgressUpdate and onPostExecute, which touch the views and the shared counters.
 */
public class ModbusReadGroup {

    private final boolean bLog = false;
    public boolean showLog = false;
    /**
     * When false, an alarm still enters responseAlertsViews and still plays its sound in
     * addWarning; only the system notification is skipped.
     */
    public boolean showNotification = false;
    /**
     * One fixed id, so every alarm notification replaces the one shown before, and
     * cancelNotification removes whichever is shown.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Receives the per-cycle summary or the no-active-request message; details of each request go
     * to the log list instead.
     */
    private final TextView textViewOutputMessage;
    /**
     * Source of everything polled: the constructor sorts it into groups, and later code looks up
     * an element's settings by its view, so each communicating view must be a key here.
     */
    private final LinkedHashMap<View, SettingsElement> communicationElementsMap;
    /**
     * Taken from the ListView in the constructor; the unchecked cast requires that ListView to
     * already hold an ArrayAdapter of strings.
     */
    private final ArrayAdapter<String> stringArrayAdapterLog;
    private final Context mContext;
    /**
     * Keyed by an element's string hash id. Its TreeMap maps the integer values read from the
     * server to spinner entries, and the ascending key order gives the spinner positions.
     */
    private final HashMap<String, MatchingStringsNumbers> spinnersList;
    /**
     * Used to resolve the unit id and the address strings, read at the moment each request or log
     * line is built; it stays 0 until setDefaultPlcAddress is called.
     */
    private int mDefaultPlcAddress;

    private int loopItem = 0;
    /**
     * Counts finished cycles; it is pre-incremented for display, so the first summary shows cycle
     * 1.
     */
    private int cycleNumber = 0;
    /**
     * Pause in milliseconds before the next step after most responses, set by beginCommunication.
     */
    private long mDelayBetweenRequest;
    /**
     * Handed to ModbusHelper and also used as the delay, in milliseconds, of the Bluetooth timeout
     * task.
     */
    private int mTimeout;
    /**
     * Successful and failed element responses of the current cycle; both go into the cycle summary
     * and are reset to 0 afterwards. A group counts once per element, so a failed group of five
     * elements adds five errors.
     */
    private int mNumSuccessfulResponse = 0;
    private int mNumNullResponse = 0;
    /**
     * Static, so it is shared by every instance. It is set once a failed group read is sent again
     * and cleared when the next group result is handled, which limits a group to one retry.
     */
    private static boolean isRepeatRequestAfterCommError;

    /**
     * Group key, holding the start and end address, mapped to the elements answered by one read
     * request. It is built once in the constructor and walked in insertion order each cycle.
     */
    private final LinkedHashMap<Addresses, ArrayList<SettingsElement>> plcCommunicationIdPoints;
    /**
     * Group communication string mapped to the element-to-view map of that group; the group task's
     * onPostExecute uses it to find the view of each element in a response.
     */
    private final LinkedHashMap<String, TreeMap<SettingsElement, View>> requestsPlcMap;
    /**
     * Cursor over plcCommunicationIdPoints. BeginCommunication advances it by one group per read
     * step and replaces it with a fresh iterator when it is exhausted.
     */
    private Iterator<Map.Entry<Addresses, ArrayList<SettingsElement>>> pointAddresses;
    /**
     * Runs every BeginCommunication step on the creating thread. removeCallbacksAndMessages(null)
     * in stopCommunication drops any step still waiting for its delay.
     */
    private final Handler handlerRunMethod = new Handler();
    /**
     * One Runnable is reused for every step, so reposting it never creates a second loop object.
     */
    private final BeginCommunication beginCommunicationRunnable;

    /**
     * The last tasks started, kept so stopCommunication can cancel them; a cancelled AsyncTask
     * calls onCancelled instead of onPostExecute, so it schedules no further step.
     */
    private AsyncModbusResponseGroup asyncModbusResponseGroup;
    private AsyncModbusResponseForWrite asyncModbusResponseForWrite;

    /**
     * Result of the current group read, written by doInBackground and read by onPostExecute of the
     * same task. It is reset to null at the start of each read, so a failed connection leaves it
     * null.
     */
    private ModbusResponse modbusResponse;

    /**
     * Queue of views whose value must be written, in insertion order. It is created by
     * beginCommunication, so nothing can be queued before that call, and a view put in again keeps
     * its place.
     */
    private LinkedHashMap<View, SettingsElement> writeElements;
    /**
     * Connections per server, keyed by ServerAddress.toString(). It is handed to ModbusHelper and
     * read here to build transactions and to close connections on stop.
     */
    private final Map<String, ConnectionValues> connectionMap = new HashMap<>();
    /**
     * Posts the Bluetooth timeout tasks; recreated by each beginCommunication.
     */
    private Handler handlerTimeout;
    /**
     * Recreated by every beginCommunication with the current timeout; it is null before the first
     * start, which stopCommunication checks.
     */
    private ModbusHelper modbusHelper;

    /**
     * Consecutive failures per key. A success puts 0 back, and a group failure count above
     * ModbusHelper.NUM_ERRORS_TO_SET_GRAY_RECT grays the view.
     */
    private final HashMap<String, Integer> errorsCount = new HashMap<>();

    /**
     * The groups and the per-group view maps are computed only here; beginCommunication reuses
     * them without regrouping.
     */
    public ModbusReadGroup(TextView textViewOutputMessage,
                           ListView listViewOutputLog,
                           LinkedHashMap<View, SettingsElement> communicationElementsMap,
                           HashMap<String, MatchingStringsNumbers> spinnersList,
                           Context context, int modbusPackSize) {
        this.textViewOutputMessage = textViewOutputMessage;
        this.communicationElementsMap = communicationElementsMap;
        stringArrayAdapterLog = (ArrayAdapter<String>) listViewOutputLog.getAdapter();
        // Empties any lines left from an earlier run before the first request is logged.
        stringArrayAdapterLog.clear();
        mContext = context;
        this.spinnersList = spinnersList;
        // modbusPackSize goes only to SortModbusRequests, which produces both maps read below.
        SortModbusRequests sortModbusRequests = new SortModbusRequests(communicationElementsMap, modbusPackSize);
        plcCommunicationIdPoints = sortModbusRequests.getPointPlcCommunicationIds();
        requestsPlcMap = sortModbusRequests.getRequestsPlcMap();
        // Set here as well so the field is not null after construction; beginCommunication
        // replaces it with a fresh iterator before each start.
        pointAddresses = plcCommunicationIdPoints.entrySet().iterator();
        beginCommunicationRunnable = new BeginCommunication();
    }

    public void setDefaultPlcAddress(int defaultPlcAddress) {
        mDefaultPlcAddress = defaultPlcAddress;
    }

    /**
     * Called from the group handler for elements whose request type is even; the next
     * BeginCommunication step sends queued writes before any further read.
     */
    private void setWriteElements(View view, SettingsElement settingsElement) {
        writeElements.put(view, settingsElement);
    }

    public void beginCommunication(int delayBetweenRequest, int timeout) {
        // Stopping first cancels a running loop, its tasks and its connections, so a second call
        // restarts the exchange instead of running two loops side by side.
        stopCommunication();
        mDelayBetweenRequest = delayBetweenRequest;
        mTimeout = timeout;

        // Each start gets a new helper with the current timeout, while connectionMap is kept and
        // shared with it.
        modbusHelper = new ModbusHelper(connectionMap, mTimeout, mContext);
        handlerTimeout = new Handler();
        // A fresh write queue, so writes still pending from an earlier run are dropped.
        writeElements = new LinkedHashMap<>();

        // Copying into a LinkedHashSet keeps the map order and adds the virtual elements after the
        // real ones before charts are prepared for all of them.
        LinkedHashSet<Map.Entry<View, SettingsElement>> allElements = new LinkedHashSet<>(communicationElementsMap.entrySet());
        allElements.addAll(ModbusHelper.virtualElementsArray.keySet());

        modbusHelper.chartInit(allElements);

        // Restarts from the first group, whatever position an earlier run had reached.
        pointAddresses = plcCommunicationIdPoints.entrySet().iterator();

        // The first step runs synchronously inside this call, with no delay; later steps come
        // through handlerRunMethod.
        beginCommunicationRunnable.run();
        // Starts the blink loop, which then keeps reposting itself every 500 ms.
        modbusHelper.blinkHandler.post(new BlinkWarnings());
    }

    private void addTextLog(SpannableString s) {
        // Concatenation turns the spannable text into a plain String for the adapter.
        stringArrayAdapterLog.add(s + "");
        // Caps the log at 1500 lines: adding the 1501st line removes the oldest, leaving 1500.
        if (stringArrayAdapterLog.getCount() > 1500) {
            stringArrayAdapterLog.remove(stringArrayAdapterLog.getItem(0));
        }
        stringArrayAdapterLog.notifyDataSetChanged();
    }

    private void addTextLog(String s) {
        addTextLog(new SpannableString(s));
    }

    /**
     * Stops the exchange: cancels pending tasks and closes the connections.
     */
    public void stopCommunication() {
        // New work is stopped before anything is closed: the notification goes, pending steps are
        // removed, running tasks are cancelled, where cancel(true) may interrupt a blocking read,
        // and only then are the connections closed.
        cancelNotification();
        handlerRunMethod.removeCallbacksAndMessages(null);
        if (asyncModbusResponseForWrite != null) asyncModbusResponseForWrite.cancel(true);
        if (asyncModbusResponseGroup != null) asyncModbusResponseGroup.cancel(true);
        // Each server entry can hold several kinds of connection; every non-null one is closed.
        for (ConnectionValues values :
                connectionMap.values()) {
            if (values.getTCPConnection() != null) values.getTCPConnection().close();
            if (values.getBluetoothConnection() != null) values.getBluetoothConnection().close();
            if (values.getRtuOverTCPMasterConnection() != null) values.getRtuOverTCPMasterConnection().close();
            if (values.getUsbSerialConnection() != null) values.getUsbSerialConnection().close();
        }
        // Lets ModbusHelper reset the element views; skipped before the first start, when no
        // helper exists yet.
        if (modbusHelper != null) modbusHelper.resetElementsAtStop(communicationElementsMap);
    }

    /**
     * Sets the spinner position received from the server, if it differs from the stored one.
     *
     * @param spinnerView   view spinner
     * @param serverAddress address of the spinner element
     * @param value         new spinner position
     */
    private void spinnerSetSelection(Spinner spinnerView, ServerAddress serverAddress, int value) {
        // spinnerValue records the last position set from the server. The group handler compares
        // it with the current selection and treats a mismatch as a user change to be written.
        // Updating it only on change keeps setSelection from being called when nothing moved.
        if (value != serverAddress.spinnerValue) {
            spinnerView.setSelection(value);
            Log.d("Spinner", "Click ModbusRead = " + spinnerView.getSelectedItemPosition());
            serverAddress.spinnerValue = value;
        }
    }

    /**
     * Only holding and input registers produce a request; any other function code gives null,
     * which every caller treats as nothing to send.
     */
    private ModbusRequest getReadRequest(int modbusFunctionCode, int ref, int count) {
        if (modbusFunctionCode == ModbusFunctionType.HOLDING_REGISTERS_REQUEST) return new ReadMultipleRegistersRequest(ref, count);
        else if (modbusFunctionCode == ModbusFunctionType.INPUT_REGISTERS_REQUEST) return new ReadInputRegistersRequest(ref, count);
        return null;
    }

    /**
     * @param responseValue the value to place on the progress bar
     * @param modbusSettings element with the minimal and maximal values of the range
     * @return int progress value from 0 to maximum
     */
    private int getProgressValue(float responseValue, SettingsElement modbusSettings){
        // Maps the value linearly onto 0 to progress_max. Example with a maximum of 1000 and a
        // range of 0 to 200: 50 gives round(50 × 1000 / 200) = 250, 250 is clamped to 1000 and −10
        // to 0.
        float mn = modbusSettings.getMinimalValue();
        float mx = modbusSettings.getMaximalAndXRangeValue();
        final int max = mContext.getResources().getInteger(R.integer.progress_max);
        int progressValue;

        // A range of zero width would divide by zero, so it shows a full bar instead.
        if (mx != mn) {
            progressValue = Math.round((responseValue - mn) * (max / (mx - mn)));
            if (responseValue > mx) progressValue = max;
            else if (responseValue < mn) progressValue = 0;
        } else progressValue = max;

        return progressValue;
    }

    /**
     * Adds the view to the alert views, plays a sound and shows a notification.
     *
     * @param view that runs out of alarm
     * @param displayValue -- the received value
     */
    private void addWarning(View view, Object displayValue) {
        // The view must be a key of communicationElementsMap, since its layout id decides whether
        // it can alarm at all.
        int layoutId = communicationElementsMap.get(view).getrLayoutId();
        // Charts and chart series never alarm. A view already alarming is left as it is, so the
        // sound and notification come only when the alarm starts, and its stored value is not
        // refreshed while the alarm lasts.
        if (!ViewCreator.isChartView(layoutId) && !ViewCreator.isSeriesForChartView(layoutId)
                && !modbusHelper.responseAlertsViews.containsKey(view)) { // Add new view into response alerts views map
            modbusHelper.responseAlertsViews.put(view, displayValue);
            modbusHelper.playNotificationSound();
            createNotification(view, displayValue);
        }
    }

    /**
     * Shows a notification about the alarm of the view, if notifications are enabled.
     *
     * @param view that runs out of alarm
     * @param displayValue -- the received value
     */
    private void createNotification(View view, Object displayValue) {
        // The PendingIntent opens MainActivityEditWorkSpace. With request code 0 and
        // FLAG_UPDATE_CURRENT one PendingIntent is reused and updated, and with the single
        // NOTIFICATION_ID the newest alarm replaces the one shown, titled with the server IP and
        // showing the address and value.
        if (showNotification) {
            Intent intent = new Intent(mContext, MainActivityEditWorkSpace.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ServerAddress serverAddress = communicationElementsMap.get(view).getServerAddress();
            String notificationTitle = mContext.getString(R.string.server_) +
                    communicationElementsMap.get(view).getServerAddress().getServerIp();
            String message = "PLC:" +
                    serverAddress.getStringAddressComm(mDefaultPlcAddress) + " = " + displayValue;
            Notification notification = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_notifications_active_white_24dp)
                    .setContentTitle(notificationTitle)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Removes the view from the alert views and updates the notification.
     *
     * @param view the object that is removed from the alert views
     */
    private void removeWarning(View view) {
        // Only a view that is alarming is handled, so reading a normal value again changes
        // nothing.
        if (modbusHelper.responseAlertsViews.containsKey(view)) {
            modbusHelper.responseAlertsViews.remove(view);
            // Draws the triangle off in black, as the blink loop no longer reaches this view.
            ModbusHelper.setWarningTriangle(view, communicationElementsMap.get(view),
                    false, Color.argb(200, 0, 0,0));
            // With no alarm left the notification is removed; otherwise it is reposted for the
            // first remaining alarm, so it shows an alarm that is still active.
            if (modbusHelper.responseAlertsViews.isEmpty()) cancelNotification();
            else {
                Iterator<Map.Entry<View, Object>> iterator = modbusHelper.responseAlertsViews.entrySet().iterator();
                Map.Entry<View, Object> next = iterator.next();
                createNotification(next.getKey(), next.getValue());
            }
        }
    }

    private void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);
    }

    // Blinks the warning triangles of the alert views every 0.5 s
    class BlinkWarnings implements Runnable {

        @Override
        public void run() {
            // The phase flips before drawing, so all alarming views blink together, red on one
            // tick and black on the next.
            changeState = !changeState;
            for (View view : modbusHelper.responseAlertsViews.keySet()) {
                SettingsElement settingsElement = communicationElementsMap.get(view);
                if (changeState) ModbusHelper.setWarningTriangle(view, settingsElement,
                        true, Color.argb(200, 255, 0,0));
                else ModbusHelper.setWarningTriangle(view, settingsElement,
                        true, Color.argb(200, 0, 0,0));
            }
            // Reposts itself every 500 ms, changing between red and black each time; it stops only
            // when the callbacks of blinkHandler are removed.
            modbusHelper.blinkHandler.postDelayed(new BlinkWarnings(), 500L);
        }
    }
    /**
     * Blink phase of BlinkWarnings.
     */
    private boolean changeState;

    /**
     * <pre>
     * Checks the alarm condition of the address.
     *
     * Conditions :
     *           1 --- equal
     *           2 --- not equal
     *           3 --- less than
     *           4 --- more than
     *           5 --- less than or equal
     *           6 --- more than or equal
     * </pre>
     *
     * @param displayValue value from request
     */
    private boolean getAlertConditionState(ServerAddress serverAddress, float displayValue){
        // Any condition index other than 1 to 6, including 0, leaves the result false, so the
        // address does not alarm. Example: index 4 with a condition value of 50 gives true for
        // 51.5 and false for 50.
        boolean state = false;
        switch (serverAddress.getConditionIndex()) {
            case 1: if (displayValue == serverAddress.getConditionValue()) state = true;
                break;
            case 2: if (displayValue != serverAddress.getConditionValue()) state = true;
                break;
            case 3: if (displayValue < serverAddress.getConditionValue()) state = true;
                break;
            case 4: if (displayValue > serverAddress.getConditionValue()) state = true;
                break;
            case 5: if (displayValue <= serverAddress.getConditionValue()) state = true;
                break;
            case 6: if (displayValue >= serverAddress.getConditionValue()) state = true;
                break;
        }
        return state;
    }

    /**
     * Posted on handlerTimeout before a Bluetooth transaction and removed after it; if it runs
     * first, it only sets the connection's timeout flag.
     */
    static class TimeoutBluetooth implements Runnable {
        ConnectionValues connectionValues;

        TimeoutBluetooth(ConnectionValues connectionValues){
            this.connectionValues = connectionValues;
        }

        @Override
        public void run() {
            connectionValues.getBluetoothConnection().setIsTimeout(true);
        }
    }

    private ModbusResponse requestExecute(ModbusTCPTransaction transaction,
                                          ModbusRequest request, ServerAddress serverAddress) {
        // Looked up by the same key that built the transaction, so closing on failure reaches the
        // connection this exchange used.
        ConnectionValues value = connectionMap.get(serverAddress.toString());

        // A null request, which getReadRequest can return, sends nothing and gives null just like
        // a failure.
        if (request != null) {
            try {
                transaction.setRequest(request);
                transaction.execute();
            } catch (ModbusException e) {
                serverAddress.getFullStringAddress(mDefaultPlcAddress);
                // After a ModbusException the connection is closed and null returned; the caller
                // counts null as an error response.
                if (value.getTCPConnection() != null) {
                    value.getTCPConnection().close();
                }
                return null;
            }
            /* Read response */
            return transaction.getResponse();
        }
        return null;
    }

    private ModbusResponse requestExecute(ModbusRtuOverTCPTransaction transaction,
                                          ModbusRequest request, ServerAddress serverAddress) {
        // Same lookup as the TCP overload, here for the RTU over TCP connection.
        ConnectionValues value = connectionMap.get(serverAddress.toString());

        if (request != null) {
            try {
                transaction.setRequest(request);
                transaction.execute();
            } catch (ModbusException e) {
                if (value.getRtuOverTCPMasterConnection() != null) {
                    value.getRtuOverTCPMasterConnection().close();
                }
                return null;
            }
            /* Read response */
            return transaction.getResponse();
        }
        return null;
    }

    private ModbusResponse requestExecute(ModbusUsbSerialTransaction transaction,
                                          ModbusRequest request, ServerAddress serverAddress) {
        // Same lookup as the TCP overload, here for the USB serial connection.
        ConnectionValues value = connectionMap.get(serverAddress.toString());

        if (request != null) {
            try {
                transaction.setRequest(request);
                transaction.execute();
            } catch (ModbusException e) {
                if (value.getUsbSerialConnection() != null) {
                    value.getUsbSerialConnection().close();
                }
                return null;
            }
            /* Read response */
            return transaction.getResponse();
        }
        return null;
    }

    /**
     * <pre>
     * Executes a request over bluetooth.
     *
     * To limit the waiting for a response, the connection timeout flag is reset
     * before the execution and a task setting it is posted with a delay of mTimeout.
     * </pre>
     *
     * @param transaction transaction
     * @param request     request
     * @param serverAddress object address of the parameters
     * @return the response or null on error
     */
    private ModbusResponse requestExecute(ModbusBluetoothTransaction transaction,
                                          ModbusRequest request, ServerAddress serverAddress) {
        ConnectionValues value = connectionMap.get(serverAddress.toString());

        if (request != null) {
            try {
                transaction.setRequest(request);
                // The timeout task holds the connection values, so it can reach the connection
                // while execute() blocks.
                TimeoutBluetooth timeoutBluetooth = new TimeoutBluetooth(value);
                // Cleared before the task is posted, so a flag left set by an earlier timeout
                // cannot end this request at once.
                value.getBluetoothConnection().setIsTimeout(false);
                handlerTimeout.postDelayed(timeoutBluetooth, mTimeout);
                transaction.execute();
                // Removed right after a normal finish, so a late timeout cannot mark the
                // connection during a later request.
                handlerTimeout.removeCallbacks(timeoutBluetooth);
            } catch (ModbusException e) {
                // The pending timeout task is removed here too, so it cannot cut a later request.
                handlerTimeout.removeCallbacksAndMessages(null);
                if (value.getBluetoothConnection() != null) {
                    value.getBluetoothConnection().close();
                }
                return null;
            }
            return transaction.getResponse();
        }
        return null;
    }

    /**
     * Turn hex string.
     *
     * @param bytesArrayList bytes array list
     * @return string hex string from bytes array
     */
    private String getHexMessage(ArrayList<Byte> bytesArrayList) {
        // Null or empty input gives an empty string, so the log shows only its label; otherwise
        // the bytes are copied into an array for ModbusUtil.toHex.
        if (bytesArrayList !=null && !bytesArrayList.isEmpty()) {
            byte[] bytesArray = new byte[bytesArrayList.size()];
            for (int i = 0; i < bytesArrayList.size(); i++) bytesArray[i] = bytesArrayList.get(i);
            return ModbusUtil.toHex(bytesArray);
        } else return "";
    }

    /**
     * String representation of a number using the display settings of the address
     *
     * @param displayValue number to be converted to a string
     * @param serverAddress   с правилами отображения
     * @return string representation of the number
     */
    private String sFormatNum(Object displayValue, ServerAddress serverAddress){
        // For Integer and Long values the decimal places shift the point: result = round(value ×
        // scaling + offset × 10^dp) / 10^dp. Example: raw 1234, scaling 1, offset 0.5, two places
        // gives round(1234 + 50) = 1284, then 1284 / 100 = 12.84, shown as "12.84". A Float is not
        // shifted: value × scaling + offset is printed with that many decimals.
        int decimalPlaces = serverAddress.getDecimalPlaces();
        // Negative decimal places select plain output: integers are rounded to whole numbers with
        // no shift, and a float is printed by String.valueOf with all its digits.
        if (decimalPlaces >= 0) {
            double pow = Math.pow(10, decimalPlaces);
            // English symbols and no grouping give a plain form such as "1234.5", which
            // Float.parseFloat can read back when alarms are checked on the display value.
            DecimalFormat dFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.ENGLISH);
            dFormat.setGroupingUsed(false);
            // Equal minimum and maximum digits pad the result, so two places print 12.00 rather
            // than 12.
            dFormat.setMaximumFractionDigits(decimalPlaces);
            dFormat.setMinimumFractionDigits(decimalPlaces);
            if (displayValue instanceof Integer) return dFormat.format(Math.round(
                    (Integer)displayValue * serverAddress.getScalingValue()
                            + serverAddress.getOffsetValue() * pow) / Math.pow(10, decimalPlaces));
            else if (displayValue instanceof Long) return dFormat.format(Math.round(
                    (double) (Long)displayValue * serverAddress.getScalingValue()
                            + serverAddress.getOffsetValue() * pow) / Math.pow(10, decimalPlaces));
            else return dFormat.format((Float)displayValue * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue());
        } else if (displayValue instanceof Integer) return String.valueOf(Math.round(
                (Integer)displayValue * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue()));
        else if (displayValue instanceof Long) return String.valueOf(Math.round(
                (Long)displayValue * 1.000000 * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue()));
        else return String.valueOf((Float)displayValue * serverAddress.getScalingValue()
                    + serverAddress.getOffsetValue());
    }

    class BeginCommunication implements Runnable {

        @Override
        public void run() {
            // An empty group map stops everything, pending writes included, and reports it in the
            // status text.
            if (plcCommunicationIdPoints.isEmpty()) { // If there is no active requests, stop communication
                textViewOutputMessage.setText(mContext.getString(R.string.no_active_request__communication_stopped));
                stopCommunication();
                return;
            }

            if (!pointAddresses.hasNext()) { // The cycle is over: finish it and start the next one
                // The virtual requests run after all the other requests of the cycle
                Set<Map.Entry<View, SettingsElement>> entries = ModbusHelper.virtualElementsArray.keySet();
                for (Map.Entry<View, SettingsElement> entry : entries) {
                    String id = entry.getValue().getServerAddress().getServerUniqueId();
                    // A failed virtual element is only logged; the cycle still finishes.
                    if (!ModbusHelper.virtualCommunication(entry)) {
                        addTextLog(id + " : error of the composite communication");
                    }
                }

                // A cycle without any successful response adds no chart or CSV row.
                if (mNumSuccessfulResponse > 0) { // Complete the chart data of the cycle
                    for (String id: ModbusHelper.mGraphMap.keySet()) {
                        ModbusHelper.ChartData chartData = ModbusHelper.mGraphMap.get(id);
                        if (chartData != null) {
                            if (chartData.chartEnableForPeriod) {
                                // Save the new values in the csv values array
                                if (ModbusHelper.chartDataValuesListForCsv.containsKey(id)) {
                                    ArrayList<LinkedHashMap<String, String>> listOfRowValuesLinkedMap
                                            = ModbusHelper.chartDataValuesListForCsv.get(id);
                                    ArrayList<String> rowsValuesList = ModbusHelper.stringsArraysDataValuesListForSaveToFile.get(id);
                                    if (listOfRowValuesLinkedMap != null && rowsValuesList != null) {
                                        // The last row map is the current row. It is stamped with
                                        // the time, turned into a file line only while there are
                                        // more row maps than lines, and then copied as the new
                                        // last row, so the next cycle starts from these values.
                                        // After each cycle there is one row map more than there
                                        // are file lines.
                                        LinkedHashMap<String, String> rowValuesLinkedMap =
                                                listOfRowValuesLinkedMap.get(listOfRowValuesLinkedMap.size()-1);
                                        rowValuesLinkedMap.put("Time", ModbusHelper.getTimeStringForCsv());//add Time value in last column
                                        if (listOfRowValuesLinkedMap.size() > rowsValuesList.size())
                                            rowsValuesList.add(ModbusHelper.getStringRow(rowValuesLinkedMap.values()));
                                        listOfRowValuesLinkedMap.add(new LinkedHashMap<>(rowValuesLinkedMap));
                                    }
                                }
                            }
                            chartData.checkEnablingChart();
                        }
                    }
                }
                // Responses collected for virtual elements during the cycle are dropped only here,
                // after the virtual requests above ran, so each cycle starts with an empty list.
                ModbusHelper.responseListForCycle.clear();

                loopItem = 0;

                // Pre-increment, so the first finished cycle is reported as cycle 1.
                final String cycleString = mContext.getString(R.string.cycle_n___) + ++cycleNumber +
                        mContext.getString(R.string._success_) + mNumSuccessfulResponse +
                        mContext.getString(R.string._error_) + mNumNullResponse;
                textViewOutputMessage.setText(cycleString);
                SpannableString spannableString = new SpannableString(cycleString);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, cycleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                addTextLog(spannableString);

                // A blank log line separates one cycle from the next.
                addTextLog("");
                mNumSuccessfulResponse = 0;
                mNumNullResponse = 0;

                // A fresh iterator starts the next cycle, and this same run goes on to send its
                // first request.
                pointAddresses = plcCommunicationIdPoints.entrySet().iterator();
            }

            // Queued writes win over reads: while the queue holds anything, each step sends only
            // its first write and the group iterator does not move.
            if (!writeElements.isEmpty()) { // If there is an element to send, then send a write request
                View view = writeElements.keySet().iterator().next();
                HashMapServerAttrs elementHashMapModBus = communicationElementsMap.get(view).getHashMapServerAttrs();
                ServerAddress serverAddress = communicationElementsMap.get(view).getServerAddress();

                if (!elementHashMapModBus.isEmpty() && serverAddress.isActiveRequest() &&
                        !serverAddress.getServerIp().isEmpty()) { // Only an active request is sent
                    asyncModbusResponseForWrite = new AsyncModbusResponseForWrite();
                    asyncModbusResponseForWrite.execute(view);
                }
            } else { // There is no element to send, then send a read request
                // hasNext is true here: either groups remained, or the iterator was just renewed
                // over a non-empty map.
                Map.Entry<Addresses, ArrayList<SettingsElement>> entry = pointAddresses.next();

                // A new task each step, since an AsyncTask instance can be executed only once.
                asyncModbusResponseGroup = new AsyncModbusResponseGroup();
                asyncModbusResponseGroup.execute(entry);
            }
        }
    }

    /**
     * Asynchronous request and response processing of a single element, used for writing.
     */
    class AsyncModbusResponseForWrite extends AsyncTask<View, String, ModbusResponseObj> {

        @Override
        protected void onProgressUpdate(String... values) {
            // Progress strings reach the log on the UI thread, so doInBackground can report
            // without touching the adapter.
            super.onProgressUpdate(values);
            addTextLog(values[0]);
        }

        @Override
        protected ModbusResponseObj doInBackground(View... views) {
            ModbusTransaction transaction;
            ModbusResponseObj modbusResponseObj;
            // Only the first view is used; BeginCommunication passes exactly one.
            View view = views[0];
            ModbusRequest request = null;

            SettingsElement settingsElement = communicationElementsMap.get(view);
            ServerAddress serverAddress = settingsElement.getServerAddress();
            publishProgress(mContext.getString(R.string.the_request_) +
                    serverAddress.getFullStringAddress(mDefaultPlcAddress));
            modbusResponseObj = new ModbusResponseObj(view, settingsElement,
                    serverAddress.getModbusReqType(),
                    serverAddress.getModbusFunctionCode());
            // With the flag false, onPostExecute waits mDelayBetweenRequest before the next step,
            // and the READ_BIT_INT_16 branch updates every view sharing the address.
            modbusResponseObj.setAlreadyExecuted(false);
            // A missing connection is opened on demand and the outcome is logged; if the check
            // below still fails, the element returns with no response and counts as an error.
            if (modbusHelper.noConnection(serverAddress)) {
                publishProgress(mContext.getString(R.string.trying_to_connect_to_) + serverAddress.toString());
                publishProgress(makeConnection(serverAddress));
            }
            if (!modbusHelper.noConnection(serverAddress)) {
                int serverType = serverAddress.getServerType();
                // Server type 1 is Bluetooth, 2 USB serial, 3 RTU over TCP and anything else plain
                // TCP, the same mapping as makeConnection.
                switch (serverType) {
                    case 1:
                        transaction = new ModbusBluetoothTransaction(
                                connectionMap.get(serverAddress.toString()).getBluetoothConnection());
                        break;
                    case 2:
                        transaction = new ModbusUsbSerialTransaction(
                                connectionMap.get(serverAddress.toString()).getUsbSerialConnection());
                        break;
                    case 3:
                        transaction = new ModbusRtuOverTCPTransaction(
                                connectionMap.get(serverAddress.toString()).getRtuOverTCPMasterConnection());
                        break;
                    default:
                        transaction = new ModbusTCPTransaction(
                                connectionMap.get(serverAddress.toString()).getTCPConnection());
                }
                // No library retries: one failed exchange reaches the catch in requestExecute at
                // once.
                transaction.setRetries(0);

                // The type captured in modbusResponseObj decides the request; onPostExecute later
                // compares it with the live type of serverAddress.
                switch (modbusResponseObj.getCurrentRequestType()) {
                    // read one coil or discrete input
                    case ModbusReqType.READ_BOOLEAN:
                    case ModbusReqType.SET_BIT_ON_READ:
                    case ModbusReqType.SET_BIT_OFF_READ:
                    case ModbusReqType.READ_SET_BIT_MOMENTARY:
                        // A read type reaching this task reads a single bit; a function code other
                        // than coils or discrete inputs leaves the request null, so nothing is
                        // sent.
                        if (modbusResponseObj.getCurrentFunctionCode() == ModbusFunctionType.COILS_REQUEST)
                            request = new ReadCoilsRequest(serverAddress.getCommAddress(), 1);
                        else if (modbusResponseObj.getCurrentFunctionCode() == ModbusFunctionType.INPUT_DISCRETES_REQUEST)
                            request = new ReadInputDiscretesRequest(serverAddress.getCommAddress(), 1);
                        break;

                    // write one coil
                    case ModbusReqType.WRITE_BOOLEAN:
                    case ModbusReqType.SET_BIT_ON_WRITE:
                    case ModbusReqType.SET_BIT_OFF_WRITE:
                    case ModbusReqType.WRITE_SET_BIT_MOMENTARY:
                        // These types need a Boolean write value.
                        boolean coilValue = (boolean) serverAddress.getRequestWriteValue();
                        request = new WriteCoilRequest(serverAddress.getCommAddress(), coilValue);
                        break;

                    // write one register
                    case ModbusReqType.WRITE_INT_16:
                    case ModbusReqType.WRITE_INT_16_UNSIGNED:
                    case ModbusReqType.WRITE_CONSTANT_VALUE:
                    case ModbusReqType.WRITE_HEX_16:
                    case ModbusReqType.WRITE_BOOLEAN_INT_16:
                        int writeSingleVal;
                        SimpleRegister writeSingleReg;
                        // A non-Integer value is only reported: break leaves the request null, so
                        // nothing is sent and the response stays null.
                        if (serverAddress.getRequestWriteValue() instanceof Integer) {
                            writeSingleVal = (Integer) serverAddress.getRequestWriteValue();
                            writeSingleReg = new SimpleRegister(writeSingleVal);
                        } else {
                            String notIntValue = "\"" + serverAddress.getRequestWriteValue() +
                                    mContext.getString(R.string.value_is_not_integer);
                            publishProgress(notIntValue);
                            break;
                        }
                        request = new WriteSingleRegisterRequest(serverAddress.getCommAddress(),
                                writeSingleReg);
                        break;

                    // read one register
                    case ModbusReqType.READ_INT_16:
                    case ModbusReqType.READ_INT_16_UNSIGNED:
                    case ModbusReqType.READ_HEX_16:
                    case ModbusReqType.READ_BOOLEAN_INT_16:
                    case ModbusReqType.READ_BIT_INT_16:
                        // One register, from holding or input registers depending on the function
                        // code.
                        request = getReadRequest(modbusResponseObj.getCurrentFunctionCode(),
                                serverAddress.getCommAddress(), 1);
                        break;

                    // read two registers
                    case ModbusReqType.READ_INT_32:
                    case ModbusReqType.READ_FLOAT:
                    case ModbusReqType.READ_FLOAT_SWAPPED:
                    case ModbusReqType.READ_HEX_32:
                    case ModbusReqType.READ_INT_32_UNSIGNED:
                    case ModbusReqType.READ_INT_32_LITTLE_ENDIAN:
                        // Two consecutive registers that together form one 32-bit value.
                        request = getReadRequest(modbusResponseObj.getCurrentFunctionCode(),
                                serverAddress.getCommAddress(), 2);
                        break;

                    // write a 32-bit value into two registers
                    case ModbusReqType.WRITE_INT_32:
                    case ModbusReqType.WRITE_FLOAT:
                    case ModbusReqType.WRITE_FLOAT_SWAPPED:
                    case ModbusReqType.WRITE_HEX_32:
                    case ModbusReqType.WRITE_CONSTANT_VALUE_32_BIT:
                    case ModbusReqType.WRITE_INT_32_UNSIGNED:
                    case ModbusReqType.WRITE_INT_32_LITTLE_ENDIAN:

                        // ByteBuffer is big-endian. An Integer is stored as its two's-complement
                        // bytes; any other value must be a Float and is stored as its IEEE 754
                        // bits.
                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        Object writeValue = serverAddress.getRequestWriteValue();
                        if (writeValue instanceof Integer) {
                            buffer.putInt((Integer) writeValue);
                        } else {
                            buffer.putFloat((Float) writeValue);
                        }

                        // Example: 0x12345678 fills bytes 12 34 56 78. Normal types write the low
                        // word 0x5678 to the first address and 0x1234 to the next. FLOAT_SWAPPED
                        // and INT_32_LITTLE_ENDIAN write 0x1234 first and 0x5678 second.
                        Register[] writeRegisters = new Register[2];
                        //ATTENTION!!! REGISTER ORDER IS DIFFERENT!!!
                        if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.WRITE_FLOAT_SWAPPED ||
                                modbusResponseObj.getCurrentRequestType() == ModbusReqType.WRITE_INT_32_LITTLE_ENDIAN) {
                            writeRegisters[1] = new SimpleRegister(buffer.get(2), buffer.get(3));
                            writeRegisters[0] = new SimpleRegister(buffer.get(0), buffer.get(1));
                        } else {
                            writeRegisters[0] = new SimpleRegister(buffer.get(2), buffer.get(3));
                            writeRegisters[1] = new SimpleRegister(buffer.get(0), buffer.get(1));
                        }

                        request = new WriteMultipleRegistersRequest(serverAddress.
                                getCommAddress(), writeRegisters);
                        break;

                    // no request is sent, an empty response is used
                    case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION:
                    case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT:
                        // No frame is sent: an empty ReadCoilsResponse is set as the response, so
                        // onPostExecute counts a success and steps an even type back to its read
                        // type without any traffic.
                        modbusResponseObj.setResponse(new ReadCoilsResponse());
                        return modbusResponseObj;

                    // read a string
                    case ModbusReqType.READ_ASCII:
                        int dp = serverAddress.getDecimalPlaces(); //количество байт
                        // At least one byte, and two bytes fit in a register: 5 bytes read (5 + 1)
                        // / 2 = 3 registers.
                        if (dp <= 0) dp = 1;
                        request = getReadRequest(modbusResponseObj.getCurrentFunctionCode(),
                                serverAddress.getCommAddress(), (dp + 1) / 2);

                        if (request == null) return modbusResponseObj;
                        break;

                    // write a string
                    case ModbusReqType.WRITE_ASCII:
                        String sendString = (String) serverAddress.getRequestWriteValue();
                        Register[] writeStringRegisters;

                        // getBytes() uses the platform default charset. Each register takes two
                        // bytes, first byte low and second high; an odd last byte goes low with a
                        // zero high byte, and unused registers are zero. Example: "ABC" with 4
                        // bytes gives 2 registers, 'B' high with 'A' low, then 0 high with 'C'
                        // low. Bytes beyond the register count are not sent.
                        byte[] bytes = sendString.getBytes();
                        int size = serverAddress.getDecimalPlaces(); //количество байт
                        if (size <= 0) size = 1;
                        size = (size + 1) / 2;

                        writeStringRegisters = new Register[size];
                        for (int i = 0; i < size; i++) {
                            if (bytes.length >= 2 * i + 2)
                                writeStringRegisters[i] =
                                        new SimpleRegister(bytes[2 * i + 1], bytes[2 * i]);
                            else if (bytes.length == 2 * i + 1)
                                writeStringRegisters[i] =
                                        new SimpleRegister((byte) 0, bytes[2 * i]);
                            else writeStringRegisters[i] =
                                    new SimpleRegister((byte) 0, (byte) 0);
                        }

                        request = new WriteMultipleRegistersRequest(serverAddress.getCommAddress(),
                                writeStringRegisters);
                        break;

                    // write the bits of one register
                    case ModbusReqType.WRITE_BIT_INT_16:
                        // The whole register is rebuilt from every toggle button sharing this
                        // element's 16-bit address, each button's write constant being its bit
                        // number; bits with no button stay 0. Example: buttons on bits 0 and 3,
                        // with only bit 3 checked, write 1 << 3 = 8.
                        int regValue = 0;

                        // Проходимся по всем элементам чтобы найти все 16 bit одного многобитного регистра
                        for (View modbusView : communicationElementsMap.keySet()) {
                            SettingsElement modbusSettings = communicationElementsMap.get(modbusView);
                            ServerAddress address = modbusSettings.getServerAddress();
                            if (serverAddress.getStringAddressForInt16bit().equals(address
                                    .getStringAddressForInt16bit())) {
                                if (modbusView instanceof ToggleButton) {
                                    boolean isChecked = ((ToggleButton) modbusView).isChecked();
                                    int constant = address.getRequestWriteConstant();
                                    if (isChecked) regValue = regValue | (1 << constant);
                                    else regValue = regValue & ~(1 << constant);
                                }
                            }
                        }
                        serverAddress.setRequestWriteValue(0);
                        SimpleRegister bitsRegister = new SimpleRegister(regValue);
                        request = new WriteSingleRegisterRequest(serverAddress.getCommAddress(), bitsRegister);
                        break;
                    default:
                        return modbusResponseObj;
                }

                // Null covers a non-integer write value or an unsupported function code: nothing
                // is sent, and the element counts as an error.
                if (request == null) {
                    return modbusResponseObj;
                }
                // One above the transaction's current id.
                request.setTransactionID(transaction.getTransactionID() + 1);
                // Set unitID (to be used on serial line)
                request.setUnitID(serverAddress.getAddressPLC(mDefaultPlcAddress, true));
                // Serial and RTU over TCP frames are sent headless, without the TCP header, while
                // plain TCP keeps it; in every case the request is logged in hex before it is
                // sent.
                switch (serverType) {
                    case 1:
                    case 2:
                        request.setHeadless();
                        publishProgress(mContext.getString(R.string.hex_request__) + request.getHexMessage());
                        break;
                    case 3:
                        request.setHeadless();
                        publishProgress(mContext.getString(R.string.hex_request__) + request.getHexMessage());
                        break;
                    default:
                        publishProgress(mContext.getString(R.string.hex_request__) + request.getHexMessage());
                }

                // Each cast matches the transaction built above for the same server type, so the
                // matching overload runs.
                switch (serverType) {
                    case 1: // bluetooth
                        modbusResponseObj.setResponse(
                                requestExecute((ModbusBluetoothTransaction) transaction, request, serverAddress));
                        break;
                    case 2: //usb serial
                        modbusResponseObj.setResponse(
                                requestExecute((ModbusUsbSerialTransaction) transaction, request, serverAddress));
                        break;
                    case 3: //rtu over tcp
                        modbusResponseObj.setResponse(
                                requestExecute((ModbusRtuOverTCPTransaction) transaction, request, serverAddress));
                        break;
                    default:
                        modbusResponseObj.setResponse(
                                requestExecute((ModbusTCPTransaction)transaction, request, serverAddress));
                }
                // Logs the raw bytes received, or only the label when there are none.
                publishProgress(mContext.getString(R.string.hex_response__) +
                        ModbusReadGroup.this.getHexMessage(ModbusHelper.getInputBites(transaction)));
            } else return modbusResponseObj;
            return modbusResponseObj;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ModbusResponseObj modbusResponseObj) {
            // Runs on the UI thread, so views, counters, alarms and the write queue are updated
            // here.
            super.onPostExecute(modbusResponseObj);

            SettingsElement settingsElement = modbusResponseObj.getElement();
            ServerAddress serverAddress = settingsElement.getServerAddress();
            ModbusResponse modbusResponse = modbusResponseObj.getResponse();
            Object displayValue = null;

            // A success puts this address's error count back to 0 and clears the gray overlay.
            if (modbusResponse != null) {
                mNumSuccessfulResponse++;
                errorsCount.put(serverAddress.getFullStringAddress(mDefaultPlcAddress), 0);
                ViewCreator.setOverlayRect(modbusResponseObj.getView(), settingsElement.getrLayoutId(), 0, false);

                switch (modbusResponseObj.getCurrentRequestType()) {
                    // The bit sits at index 0 because the request read one; a missing bit vector
                    // counts as false.
                    case ModbusReqType.READ_BOOLEAN:
                    case ModbusReqType.SET_BIT_ON_READ:
                    case ModbusReqType.SET_BIT_OFF_READ:
                        BitVector bitVector = GetDataModbus.getBits(modbusResponseObj.getResponse());
                        boolean isSet = false;

                        if (bitVector != null) {
                            isSet = bitVector.getBit(0);
                        }
                        displayValue = isSet;
                        if (modbusResponseObj.getView() instanceof ToggleButton)
                            ((ToggleButton) modbusResponseObj.getView()).setChecked(isSet);

                        // For bits, condition 1 alarms when the bit is clear and condition 2 when
                        // it is set; any other condition clears the alarm.
                        if (serverAddress.getConditionIndex() == 1 && !isSet ||
                                serverAddress.getConditionIndex() == 2 && isSet)
                            addWarning(modbusResponseObj.getView(), displayValue);
                        else removeWarning(modbusResponseObj.getView());
                        break;
                    case ModbusReqType.READ_SET_BIT_MOMENTARY:
                        BitVector responseBit = GetDataModbus.getBits(modbusResponseObj.getResponse());
                        boolean isOn = false;

                        if (responseBit != null) {
                            isOn = responseBit.getBit(0);
                        }
                        displayValue = isOn;
                        // Momentary buttons show the state only through their level-list image,
                        // not through their checked state.
                        if (modbusResponseObj.getView() instanceof ToggleButton &&
                                ViewCreator.isButton(modbusResponseObj.getElement().getrLayoutId()))
                            ViewCreator.setLevelListView(modbusResponseObj.getView(),
                                    modbusResponseObj.getElement(), ViewCreator.getLevelInt(isOn));

                        if (serverAddress.getConditionIndex() == 1 && !isOn ||
                                serverAddress.getConditionIndex() == 2 && isOn)
                            addWarning(modbusResponseObj.getView(), displayValue);
                        else removeWarning(modbusResponseObj.getView());
                        break;
                    case ModbusReqType.READ_INT_16:
                    case ModbusReqType.READ_INT_16_UNSIGNED:
                    case ModbusReqType.READ_HEX_16:
                    case ModbusReqType.READ_BOOLEAN_INT_16:
                        InputRegister[] inputRegisters = GetDataModbus.getRegister(modbusResponseObj.getResponse());
                        int intValue = 0;

                        if (inputRegisters != null) {
                            // READ_INT_16 sign-extends through short, while the other types keep 0
                            // to 65535: register 0xFFFF gives −1 or 65535.
                            if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_16)
                                intValue = (short) inputRegisters[0].getValue();
                            else intValue = inputRegisters[0].getValue();
                        }
                        // Hex is shown without scaling, so 255 appears as "FF".
                        if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_HEX_16) {
                            displayValue = Integer.toHexString(intValue).toUpperCase();
                        } else
                            displayValue = sFormatNum(intValue, serverAddress);
                        // A boolean register counts as on only when it holds exactly 1; a value of
                        // 2 shows as off.
                        if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_BOOLEAN_INT_16) {
                            if (modbusResponseObj.getView() instanceof ToggleButton)
                                ((ToggleButton) modbusResponseObj.getView()).setChecked(intValue == 1);
                        } else if (modbusResponseObj.getView() instanceof TextView)
                            ((TextView) modbusResponseObj.getView()).
                                    setText(String.valueOf(displayValue));
                        // The bar uses the raw register value, not the scaled display value.
                        if (ViewCreator.isProgress(settingsElement.getrLayoutId())) {
                            ProgressBar progressBar = ViewCreator.getProgressBar(modbusResponseObj.getView());
                            progressBar.setProgress(getProgressValue(intValue, settingsElement));
                        }
                        if (ViewCreator.isSpinner(settingsElement.getrLayoutId())) {
                            Spinner spinner = (Spinner) ViewCreator.getInternalView(modbusResponseObj.getView());
                            int index = 0;
                            // The item value at the selected position, in ascending key order,
                            // becomes the write value, and the type steps up to the even write
                            // type. Example with keys 0, 5 and 10: position 2 writes 10.
                            if (serverAddress.isWriteAllowed()
                                    && spinner.getSelectedItemPosition() != serverAddress.spinnerValue) {
                                // The user changed the spinner: write the matching value
                                for (int itemValue : spinnersList.get(settingsElement.getStringHashId())
                                        .getIntegerStringHashMap().keySet()) {
                                    if (spinner.getSelectedItemPosition() == index) {
                                        serverAddress.setRequestWriteValue(itemValue);
                                        serverAddress.setModbusReqType(serverAddress.getModbusReqType() + 1);
                                        serverAddress.spinnerValue = spinner.getSelectedItemPosition();
                                        Log.d("Spinner", "Write value = " + itemValue);
                                        break;
                                    }
                                    index++;
                                }
                            } else {
                                // The position is the index of the value among the ascending keys:
                                // with keys 0, 5 and 10, a read of 10 selects position 2. A value
                                // not in the map, or a position past the spinner's count, selects
                                // the last entry.
                                MatchingStringsNumbers matchingStringsNumbers =
                                        spinnersList.get(settingsElement.getStringHashId());
                                if (matchingStringsNumbers != null) {
                                    TreeMap<Integer, String> integerStringHashMap =
                                            matchingStringsNumbers.getIntegerStringHashMap();
                                    if (integerStringHashMap.containsKey(intValue)) {
                                        for (int key : integerStringHashMap.keySet()) {
                                            if (key == intValue) break;
                                            index++;
                                        }
                                        if (index < spinner.getCount())
                                            spinnerSetSelection(spinner, serverAddress, index);
                                        else spinnerSetSelection(spinner, serverAddress,
                                                spinner.getCount() - 1);
                                    } else spinnerSetSelection(spinner, serverAddress,
                                            spinner.getCount() - 1);
                                }
                            }
                        }
                        // With conditionAfterCalc on a decimal-point type, the alarm compares the
                        // scaled display text parsed back to a float; otherwise it compares the
                        // raw register value. Text that does not parse leaves the alarm state as
                        // it was.
                        if (serverAddress.isConditionAfterCalc()
                                && ServerAddress.isDecimalPointValue(serverAddress.getModbusReqType()))
                            try {
                                if (getAlertConditionState(serverAddress,
                                        Float.parseFloat(displayValue.toString())))
                                    addWarning(modbusResponseObj.getView(), displayValue);
                                else removeWarning(modbusResponseObj.getView());
                            } catch (NumberFormatException ignore) {
                                // Если значение на этапе перевода в число дало не правильный результат
                            }
                        else {
                            if (getAlertConditionState(serverAddress, intValue))
                                addWarning(modbusResponseObj.getView(), displayValue);
                            else removeWarning(modbusResponseObj.getView());
                        }
                        break;

                    case ModbusReqType.READ_INT_32:
                    case ModbusReqType.READ_FLOAT:
                    case ModbusReqType.READ_FLOAT_SWAPPED:
                    case ModbusReqType.READ_HEX_32:
                    case ModbusReqType.READ_INT_32_UNSIGNED:
                    case ModbusReqType.READ_INT_32_LITTLE_ENDIAN:
                        float floatValue;
                        InputRegister[] registers = GetDataModbus.getRegister(modbusResponseObj.getResponse());
                        // Fewer than two registers leaves the view unchanged and displayValue
                        // null.
                        if (registers != null && registers.length >= 2) {
                            ByteBuffer inputBuffer;
                            if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_FLOAT_SWAPPED
                                    || modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_LITTLE_ENDIAN)
                                inputBuffer = modbusHelper.byte4Buffer(registers[1].toBytes(), registers[0].toBytes());
                            else inputBuffer = modbusHelper.byte4Buffer(registers[0].toBytes(), registers[1].toBytes());


                            if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32
                                    || modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_UNSIGNED
                                    || modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_HEX_32
                                    || modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_LITTLE_ENDIAN) {
                                // Unsigned and hex read the 32 bits as a non-negative long:
                                // 0xFFFFFFFF gives 4294967295 or "FFFFFFFF", and −1 for
                                // READ_INT_32.
                                Integer intResponseValue = inputBuffer.getInt(0);
                                long longValue;
                                if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_HEX_32) {
                                    longValue = intResponseValue & 0x0ffffffffL;
                                    displayValue = Long.toHexString(longValue).toUpperCase();
                                } else if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_UNSIGNED) {
                                    longValue = intResponseValue & 0x0ffffffffL;
                                    displayValue = sFormatNum(longValue, serverAddress);
                                } else {
                                    longValue = intResponseValue;
                                    displayValue = sFormatNum(longValue, serverAddress);
                                }
                                // A float keeps integers exact only up to 16777216; above that the
                                // bar and the alarm use the nearest float.
                                floatValue = longValue;
                            } else {
                                floatValue = inputBuffer.getFloat(0);
                                displayValue = sFormatNum(floatValue, serverAddress);
                            }
                            if (ViewCreator.isProgress(settingsElement.getrLayoutId())) {
                                ProgressBar progressBar = ViewCreator.getProgressBar(modbusResponseObj.getView());
                                progressBar.setProgress(getProgressValue(floatValue, settingsElement));
                            }

                            if (serverAddress.isConditionAfterCalc()
                                    && ServerAddress.isDecimalPointValue(serverAddress.getModbusReqType()))
                                try {
                                    if (getAlertConditionState(serverAddress,
                                            Float.parseFloat(displayValue.toString())))
                                        addWarning(modbusResponseObj.getView(), displayValue);
                                    else removeWarning(modbusResponseObj.getView());
                                } catch (NumberFormatException ignore) {
                                    // Если значение на этапе перевода в число дало не правильный результат
                                }
                            else if (getAlertConditionState(serverAddress, floatValue))
                                addWarning(modbusResponseObj.getView(), displayValue);
                            else removeWarning(modbusResponseObj.getView());

                            if (modbusResponseObj.getView() instanceof TextView)
                                ((TextView) modbusResponseObj.getView()).
                                        setText(String.valueOf(displayValue));
                        }
                        break;

                    // The view must be a ToggleButton; it is released after its constant was
                    // written.
                    case ModbusReqType.WRITE_CONSTANT_VALUE:
                    case ModbusReqType.WRITE_CONSTANT_VALUE_32_BIT:
                        ((ToggleButton) modbusResponseObj.getView()).setChecked(false);
                        break;

                    case ModbusReqType.READ_ASCII: // string: two characters per register
                        InputRegister[] stringRegisters = GetDataModbus.getRegister(modbusResponseObj.getResponse());

                        StringBuilder sb = new StringBuilder();
                        if (stringRegisters != null) {
                            for (InputRegister reg : stringRegisters) {
                                // Each register yields its low byte first, then its high byte,
                                // matching WRITE_ASCII, which puts the first character in the low
                                // byte.
                                sb.append((char) reg.toBytes()[1]).append((char) reg.toBytes()[0]);
                            }
                        }
                        displayValue = sb.toString();
                        if (modbusResponseObj.getView() instanceof TextView)
                            ((TextView) modbusResponseObj.getView()).
                                    setText(String.valueOf(displayValue));
                        break;

                    case ModbusReqType.READ_BIT_INT_16: // bits of one register shared by several toggle buttons
                        InputRegister[] readRegisters = GetDataModbus.getRegister(modbusResponseObj.getResponse());
                        if (readRegisters != null && readRegisters.length > 0) {
                            int registerValue = readRegisters[0].getValue();
                            // Every element with the same full address stores the register, and
                            // each toggle button shows its own bit, with the write constant
                            // clamped to 0 to 15. Example: register 9, binary 1001, checks bits 0
                            // and 3 and clears bit 1.
                            if (!modbusResponseObj.isAlreadyExecuted()) {
                                Set<View> viewSet = communicationElementsMap.keySet();
                                for (View view : viewSet) {
                                    SettingsElement repeatedElement = communicationElementsMap.get(view);
                                    ServerAddress address = repeatedElement.getServerAddress();
                                    if (serverAddress.getFullStringAddress(mDefaultPlcAddress).
                                            equals(address.getFullStringAddress(mDefaultPlcAddress))) {
                                        address.setRequestWriteValue(registerValue);
                                        if (view instanceof ToggleButton) {
                                            int index = address.getRequestWriteConstant();
                                            if (index < 0) index = 0;
                                            if (index > 15) index = 15;
                                            boolean setChecked = ((registerValue >> index) & 1) == 1;
                                            ((ToggleButton) view).setChecked(setChecked);
                                        }
                                    }
                                }
                            }
                            displayValue = registerValue;
                        }
                        break;
                }
                // Every successful element passes its display text to the chart.
                ModbusHelper.chartCommunication(String.valueOf(displayValue), settingsElement);
            } else mNumNullResponse++;

            // After an answered write of the element's own type, the type is stepped back to the
            // odd read type, so the next cycle reads the address again instead of writing it
            // again; a failed write stays queued and is tried again.
            if (serverAddress.getModbusReqType() == modbusResponseObj.getCurrentRequestType() &&
                    serverAddress.getModbusReqType() % 2 == 0 && modbusResponseObj.getResponse() != null) {
                serverAddress.setModbusReqType(serverAddress.getModbusReqType() - 1);
                // The log then shows the write-completed text instead of a value.
                displayValue = mContext.getString(R.string.write_completed);
            }

            addTextLog(mContext.getString(R.string.the_value__) + displayValue);
            // The view leaves the queue after every attempt; a write that failed keeps its even
            // type, so a later group read of its address queues it again.
            writeElements.remove(modbusResponseObj.getView());

            // Without the flag the next step waits mDelayBetweenRequest; with it the step is
            // posted at once.
            if (modbusResponseObj.isAlreadyExecuted()) handlerRunMethod.post(beginCommunicationRunnable);
            else handlerRunMethod.postDelayed(beginCommunicationRunnable, mDelayBetweenRequest);
        }
    }


    /**
     * <pre>
     * Asynchronous read request of a group of addresses and handling of the response
     * for every element of the group.
     *
     * Connection ---> transaction ---> request ---> assign a value based on the response.
     * A failed request is repeated once.
     * </pre>
     */
    class AsyncModbusResponseGroup extends AsyncTask<Map.Entry<Addresses, ArrayList<SettingsElement>>,
            String, Map.Entry<Addresses, ArrayList<SettingsElement>>> {

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            addTextLog(values[0]);
        }

        @Override
        protected Map.Entry<Addresses, ArrayList<SettingsElement>> doInBackground(
                Map.Entry<Addresses, ArrayList<SettingsElement>>... requestGroupEntry) {
            ModbusTransaction transaction;

            // The first element's address supplies the server, connection, function code and unit
            // id of the one request that reads for all elements of the group.
            ArrayList<SettingsElement> settingsElements = requestGroupEntry[0].getValue();
            ServerAddress firstServerAddress = settingsElements.get(0).getServerAddress();
            final int regStartAddress = requestGroupEntry[0].getKey().getStartAddress();
            // Inclusive range: start 100 and end 109 read 10 coils or registers.
            final int regLength = requestGroupEntry[0].getKey().getEndAddress() - regStartAddress + 1;

            // The label tells an automatic retry apart from a first attempt.
            publishProgress((isRepeatRequestAfterCommError? mContext.getString(R.string.the_repeated_request_) :
                    mContext.getString(R.string.the_request_)) +
                    firstServerAddress.getGroupCommString(mDefaultPlcAddress) +
                    " address:" + regStartAddress + " length:" + regLength);
            // Cleared first, so a failed connection or an unsupported function code leaves null
            // and the whole group counts as failed.
            modbusResponse = null;
            if (modbusHelper.noConnection(firstServerAddress)){
                publishProgress(mContext.getString(R.string.trying_to_connect_to_) +
                        firstServerAddress.toString());
                publishProgress(makeConnection(firstServerAddress));
            }
            if (!modbusHelper.noConnection(firstServerAddress)){
                int serverType = firstServerAddress.getServerType();
                switch (serverType) {
                    case 1:
                        transaction = new ModbusBluetoothTransaction(
                                connectionMap.get(firstServerAddress.toString()).getBluetoothConnection());
                        break;
                    case 2:
                        transaction = new ModbusUsbSerialTransaction(
                                connectionMap.get(firstServerAddress.toString()).getUsbSerialConnection());
                        break;
                    case 3:
                        transaction = new ModbusRtuOverTCPTransaction(
                                connectionMap.get(firstServerAddress.toString()).getRtuOverTCPMasterConnection());
                        break;
                    default:
                        transaction = new ModbusTCPTransaction(
                                connectionMap.get(firstServerAddress.toString()).getTCPConnection());
                }
                transaction.setRetries(0);

                ModbusRequest request;
                // Coils and discrete inputs are read as bits and registers through getReadRequest;
                // any other code returns the group untouched.
                if (firstServerAddress.getModbusFunctionCode() == ModbusFunctionType.COILS_REQUEST)
                    request = new ReadCoilsRequest(regStartAddress, regLength);
                else if (firstServerAddress.getModbusFunctionCode() == ModbusFunctionType.INPUT_DISCRETES_REQUEST)
                    request = new ReadInputDiscretesRequest(regStartAddress, regLength);
                else request = getReadRequest(firstServerAddress.getModbusFunctionCode(),
                        regStartAddress, regLength);

                if (request == null) return requestGroupEntry[0];

                request.setTransactionID(transaction.getTransactionID() + 1);
                request.setUnitID(firstServerAddress.getAddressPLC(mDefaultPlcAddress, true));

                // As in the write task: headless frames for serial and RTU over TCP, full TCP
                // frames otherwise, each logged in hex before sending.
                switch (serverType) {
                    case 1: // bluetooth
                    case 2: // usb serial
                        request.setHeadless();
                        publishProgress(mContext.getString(R.string.hex_request__) +
                                request.getHexMessage());
                        break;

                    case 3: // ModBus Rtu over Tcp
                        request.setHeadless();
                        publishProgress(mContext.getString(R.string.hex_request__) +
                                request.getHexMessage());
                        break;
                    default:
                        publishProgress(mContext.getString(R.string.hex_request__) +
                                request.getHexMessage());
                }

                // The overload runs the request and turns any ModbusException into null.
                switch (serverType) {
                    case 1: // bluetooth
                        modbusResponse = requestExecute((ModbusBluetoothTransaction) transaction, request,
                                firstServerAddress);
                        break;
                    case 2: // usb serial
                        modbusResponse = requestExecute((ModbusUsbSerialTransaction) transaction, request,
                                firstServerAddress);
                        break;

                    case 3: // ModBus Rtu over Tcp
                        modbusResponse = requestExecute((ModbusRtuOverTCPTransaction) transaction, request,
                                firstServerAddress);
                        break;
                    default:
                        modbusResponse = requestExecute((ModbusTCPTransaction)transaction, request,
                                firstServerAddress);
                }
                publishProgress(mContext.getString(R.string.hex_response__) +
                        ModbusReadGroup.this.getHexMessage(ModbusHelper.getInputBites(transaction)));
            }
            // The same entry goes to onPostExecute, which walks its elements.
            return requestGroupEntry[0];
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Map.Entry<Addresses, ArrayList<SettingsElement>> requestGroupEntry) {
            super.onPostExecute(requestGroupEntry);

            // Every element of the group is updated from the one shared response.
            Iterator<SettingsElement> iterator = requestGroupEntry.getValue().iterator();

            while (iterator.hasNext()) {
                SettingsElement settingsElement = iterator.next();
                ServerAddress serverAddress = settingsElement.getServerAddress();

                // The view is found through the group map, keyed by the group string with the
                // resolved unit address. Copying it into a HashMap makes the lookup use
                // SettingsElement's equals and hashCode instead of the TreeMap's ordering.
                TreeMap<SettingsElement, View> requestMap = requestsPlcMap.get(
                        serverAddress.getGroupCommString(
                                serverAddress.getAddressPLC(mDefaultPlcAddress, true)));
                Map<SettingsElement, View> elementMap = new HashMap<>(requestMap);
                View view = elementMap.get(settingsElement);

                ModbusResponseObj modbusResponseObj = new ModbusResponseObj(view,
                        settingsElement, serverAddress.getModbusReqType(), serverAddress.getModbusFunctionCode());
                modbusResponseObj.setResponse(modbusResponse);
                // Error counts are kept per address and view, so two views on one address count
                // separately.
                final String key = serverAddress.getFullStringAddress(mDefaultPlcAddress) + modbusResponseObj.getView().toString();
                Object displayValue = null;

                if (modbusResponseObj.getResponse() != null) {

                    mNumSuccessfulResponse++;
                    errorsCount.put(key, 0);
                    ViewCreator.setOverlayRect(modbusResponseObj.getView(), settingsElement.getrLayoutId(),
                            0, false);

                    // Position of the element in the response of the group
                    int positionInGroup = serverAddress.getCommAddress() - requestGroupEntry.getKey().getStartAddress();
                    // Example: a group starting at 100 with an element at 103 gives position 3, so
                    // the element takes bit 3, register 3, or registers 3 and 4 for 32-bit types.
                    switch (modbusResponseObj.getCurrentRequestType()) {
                        case ModbusReqType.READ_BOOLEAN:
                        case ModbusReqType.SET_BIT_ON_READ:
                        case ModbusReqType.SET_BIT_OFF_READ:
                            BitVector bitVector = GetDataModbus.getBits(modbusResponseObj.getResponse());
                            boolean isSet = false;

                            // A position past the bits returned shows false rather than reading
                            // outside the vector.
                            if (bitVector != null && positionInGroup < bitVector.size()) {
                                isSet = bitVector.getBit(positionInGroup);
                            }
                            displayValue = isSet;

                            if (modbusResponseObj.getView() instanceof ToggleButton)
                                ((ToggleButton) modbusResponseObj.getView()).setChecked(isSet);

                            if (serverAddress.getConditionIndex() == 1 && !isSet ||
                                    serverAddress.getConditionIndex() == 2 && isSet)
                                addWarning(modbusResponseObj.getView(), displayValue);
                            else removeWarning(modbusResponseObj.getView());
                            break;
                        case ModbusReqType.READ_SET_BIT_MOMENTARY:
                            BitVector responseBit = GetDataModbus.getBits(modbusResponseObj.getResponse());
                            boolean isOn = false;

                            if (responseBit != null && positionInGroup < responseBit.size()) {
                                isOn = responseBit.getBit(positionInGroup);
                            }
                            displayValue = isOn;

                            if (modbusResponseObj.getView() instanceof ToggleButton &&
                                    ViewCreator.isButton(modbusResponseObj.getElement().getrLayoutId()))
                                ViewCreator.setLevelListView(modbusResponseObj.getView(),
                                        modbusResponseObj.getElement(), ViewCreator.getLevelInt(isOn));

                            if (serverAddress.getConditionIndex() == 1 && !isOn ||
                                    serverAddress.getConditionIndex() == 2 && isOn)
                                addWarning(modbusResponseObj.getView(), displayValue);
                            else removeWarning(modbusResponseObj.getView());
                            break;
                        case ModbusReqType.READ_INT_16:
                        case ModbusReqType.READ_INT_16_UNSIGNED:
                        case ModbusReqType.READ_HEX_16:
                        case ModbusReqType.READ_BOOLEAN_INT_16:
                            InputRegister[] inputRegisters = GetDataModbus.getRegister(modbusResponseObj.getResponse());

                            // Missing or out-of-range registers leave the element untouched, with
                            // a null display value.
                            if (inputRegisters != null && positionInGroup < inputRegisters.length) {
                                int intValue;
                                if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_16)
                                    intValue = (short) inputRegisters[positionInGroup].getValue();
                                else intValue = inputRegisters[positionInGroup].getValue();

                                if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_HEX_16) {
                                    displayValue = Integer.toHexString(intValue).toUpperCase();
                                } else
                                    displayValue = sFormatNum(intValue, serverAddress);
                                if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_BOOLEAN_INT_16) {
                                    if (modbusResponseObj.getView() instanceof ToggleButton)
                                        ((ToggleButton) modbusResponseObj.getView()).setChecked(intValue == 1);
                                } else if (modbusResponseObj.getView() instanceof TextView)
                                    ((TextView) modbusResponseObj.getView()).
                                            setText(String.valueOf(displayValue));

                                if (ViewCreator.isProgress(settingsElement.getrLayoutId())) {
                                    ProgressBar progressBar = ViewCreator.getProgressBar(modbusResponseObj.getView());
                                    progressBar.setProgress(getProgressValue(intValue, settingsElement));
                                }
                                if (ViewCreator.isSpinner(settingsElement.getrLayoutId())) {
                                    Spinner spinner = (Spinner) ViewCreator.getInternalView(modbusResponseObj.getView());
                                    int index = 0;
                                    // A user choice sets the even write type here, so the check
                                    // after the switch queues the write in this same pass.
                                    if (serverAddress.isWriteAllowed()
                                            && spinner.getSelectedItemPosition() != serverAddress.spinnerValue) {
                                        // The user changed the spinner: write the matching value
                                        for (int itemValue : spinnersList.get(settingsElement.getStringHashId())
                                                .getIntegerStringHashMap().keySet()) {
                                            if (spinner.getSelectedItemPosition() == index) {
                                                serverAddress.setRequestWriteValue(itemValue);
                                                serverAddress.setModbusReqType(serverAddress.getModbusReqType() + 1);
                                                serverAddress.spinnerValue = spinner.getSelectedItemPosition();
                                                Log.d("Spinner", "Write value = " + itemValue);
                                                break;
                                            }
                                            index++;
                                        }
                                    } else {
                                        MatchingStringsNumbers matchingStringsNumbers =
                                                spinnersList.get(settingsElement.getStringHashId());
                                        if (matchingStringsNumbers != null) {
                                            TreeMap<Integer, String> integerStringHashMap =
                                                    matchingStringsNumbers.getIntegerStringHashMap();
                                            if (integerStringHashMap.containsKey(intValue)) {
                                                for (int itemKey : integerStringHashMap.keySet()) {
                                                    if (itemKey == intValue) break;
                                                    index++;
                                                }
                                                if (index < spinner.getCount())
                                                    spinnerSetSelection(spinner, serverAddress, index);
                                                else spinnerSetSelection(spinner, serverAddress,
                                                        spinner.getCount() - 1);
                                            } else spinnerSetSelection(spinner, serverAddress,
                                                    spinner.getCount() - 1);
                                        }
                                    }
                                }
                                if (serverAddress.isConditionAfterCalc()
                                        && ServerAddress.isDecimalPointValue(serverAddress.getModbusReqType()))
                                    try {
                                        if (getAlertConditionState(serverAddress,
                                                Float.parseFloat(displayValue.toString())))
                                            addWarning(modbusResponseObj.getView(), displayValue);
                                        else
                                            removeWarning(modbusResponseObj.getView());
                                    } catch (NumberFormatException ignore) {
                                        // Если значение на этапе перевода в число дало не правильный результат
                                    }
                                else {
                                    if (getAlertConditionState(serverAddress, intValue))
                                        addWarning(modbusResponseObj.getView(), displayValue);
                                    else removeWarning(modbusResponseObj.getView());
                                }
                            }
                            break;

                        case ModbusReqType.READ_INT_32:
                        case ModbusReqType.READ_FLOAT:
                        case ModbusReqType.READ_FLOAT_SWAPPED:
                        case ModbusReqType.READ_HEX_32:
                        case ModbusReqType.READ_INT_32_UNSIGNED:
                        case ModbusReqType.READ_INT_32_LITTLE_ENDIAN:
                            InputRegister[] registers = GetDataModbus.getRegister(modbusResponseObj.getResponse());
                            float floatValue;

                            // Both registers of the 32-bit value must lie inside the response.
                            if (registers != null && positionInGroup + 1 < registers.length) {
                                ByteBuffer inputBuffer;
                                // Swapped and little-endian types hand the second register to
                                // byte4Buffer first.
                                if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_FLOAT_SWAPPED
                                        || modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_LITTLE_ENDIAN)
                                    inputBuffer = modbusHelper.byte4Buffer(
                                            registers[positionInGroup + 1].toBytes(), registers[positionInGroup].toBytes());
                                else
                                    inputBuffer = modbusHelper.byte4Buffer(
                                            registers[positionInGroup].toBytes(), registers[positionInGroup + 1].toBytes());

                                if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32
                                        || modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_UNSIGNED
                                        || modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_HEX_32
                                        || modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_LITTLE_ENDIAN) {
                                    Integer intResponseValue = inputBuffer.getInt(0);
                                    long longValue;

                                    if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_HEX_32) {
                                        longValue = intResponseValue & 0x0ffffffffL;
                                        displayValue = Long.toHexString(longValue).toUpperCase();
                                    } else if (modbusResponseObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_UNSIGNED) {
                                        longValue = intResponseValue & 0x0ffffffffL;
                                        displayValue = sFormatNum(longValue, serverAddress);
                                    } else {
                                        longValue = intResponseValue;
                                        displayValue = sFormatNum(longValue, serverAddress);
                                    }
                                    floatValue = longValue;
                                } else {
                                    floatValue = inputBuffer.getFloat(0);
                                    displayValue = sFormatNum(floatValue, serverAddress);
                                }

                                if (ViewCreator.isProgress(settingsElement.getrLayoutId())) {
                                    ProgressBar progressBar = ViewCreator.getProgressBar(modbusResponseObj.getView());
                                    progressBar.setProgress(getProgressValue(floatValue, settingsElement));
                                }

                                if (serverAddress.isConditionAfterCalc()
                                        && ServerAddress.isDecimalPointValue(serverAddress.getModbusReqType()))
                                    try {
                                        if (getAlertConditionState(serverAddress,
                                                Float.parseFloat(displayValue.toString())))
                                            addWarning(modbusResponseObj.getView(), displayValue);
                                        else
                                            removeWarning(modbusResponseObj.getView());
                                    } catch (NumberFormatException ignore) {
                                        // Если значение на этапе перевода в число дало не правильный результат
                                    }
                                else if (getAlertConditionState(serverAddress, floatValue))
                                    addWarning(modbusResponseObj.getView(), displayValue);
                                else removeWarning(modbusResponseObj.getView());

                                if (modbusResponseObj.getView() instanceof TextView)
                                    ((TextView) modbusResponseObj.getView()).
                                            setText(String.valueOf(displayValue));
                            }
                            break;

                        case ModbusReqType.WRITE_CONSTANT_VALUE:
                        case ModbusReqType.WRITE_CONSTANT_VALUE_32_BIT:
                            ((ToggleButton) modbusResponseObj.getView()).setChecked(false);
                            break;

                        case ModbusReqType.READ_ASCII: // string: two characters per register
                            InputRegister[] stringRegisters = GetDataModbus.getRegister(modbusResponseObj.getResponse());

                            StringBuilder sb = new StringBuilder();
                            // Two bytes per register, rounded up as in the request. Example: 5
                            // bytes read 3 registers.
                            int size = (serverAddress.getDecimalPlaces() + 1) / 2;
                            if (stringRegisters != null) {
                                for (int i = 0; i < size; i++) {
                                    // A string running past the end of the response is cut off
                                    // there.
                                    if (positionInGroup + i < stringRegisters.length) {
                                        InputRegister reg = stringRegisters[positionInGroup + i];
                                        sb.append((char) reg.toBytes()[1]).append((char) reg.toBytes()[0]);
                                    }
                                }
                            }
                            displayValue = sb.toString();
                            if (modbusResponseObj.getView() instanceof TextView)
                                ((TextView) modbusResponseObj.getView()).
                                        setText(String.valueOf(displayValue));
                            break;

                        case ModbusReqType.READ_BIT_INT_16: // bits of one register shared by several toggle buttons
                            InputRegister[] readRegisters = GetDataModbus.getRegister(modbusResponseObj.getResponse());
                            // The same bit fan-out as in the write task, using the register at
                            // this element's position.
                            if (readRegisters != null && positionInGroup < readRegisters.length) {
                                int registerValue = readRegisters[positionInGroup].getValue();
                                if (!modbusResponseObj.isAlreadyExecuted()) {
                                    Set<View> viewSet = communicationElementsMap.keySet();
                                    for (View elementView : viewSet) {
                                        SettingsElement repeatedElement = communicationElementsMap.get(elementView);
                                        ServerAddress address = repeatedElement.getServerAddress();
                                        if (serverAddress.getFullStringAddress(mDefaultPlcAddress).
                                                equals(address.getFullStringAddress(mDefaultPlcAddress))) {
                                            address.setRequestWriteValue(registerValue);
                                            if (elementView instanceof ToggleButton) {
                                                int index = address.getRequestWriteConstant();
                                                if (index < 0) index = 0;
                                                if (index > 15) index = 15;
                                                boolean setChecked = ((registerValue >> index) & 1) == 1;
                                                ((ToggleButton) elementView).setChecked(setChecked);
                                            }
                                        }
                                    }
                                }
                                displayValue = registerValue;
                            }
                            break;
                    }
                    ModbusHelper.chartCommunication(String.valueOf(displayValue), settingsElement);
                    // The value is kept on the response object, which is what gets stored in
                    // responseListForCycle below.
                    modbusResponseObj.setResponseValue(displayValue);

                    String id;
                    // Only elements with a non-empty unique id and the virtual-communication
                    // layout are collected, one list per id, for the virtual requests at the end
                    // of the cycle.
                    if (!(id = modbusResponseObj.getElement().getServerAddress().getServerUniqueId()).isEmpty())
                        if (modbusResponseObj.getElement().getrLayoutId() == ViewCreator.VIRTUAL_COMMUNICATION) {
                            ArrayList<ModbusResponseObj> responseObjArrayList =
                                    ModbusHelper.responseListForCycle.get(id);
                            if (responseObjArrayList == null) {
                                responseObjArrayList = new ArrayList<>();
                                ModbusHelper.responseListForCycle.put(id, responseObjArrayList);
                            }
                            responseObjArrayList.add(modbusResponseObj);
                        }
                } else {
                    mNumNullResponse++;
                    Integer numErr = errorsCount.get(key);
                    // The first failure counts 1. With a threshold of 3, the fourth failure in a
                    // row grays the view, and any success resets the count.
                    numErr = (numErr == null) ? 1 : numErr + 1;
                    errorsCount.put(key, numErr);
                    if (numErr > ModbusHelper.NUM_ERRORS_TO_SET_GRAY_RECT)
                        ViewCreator.setOverlayRect(modbusResponseObj.getView(), settingsElement.getrLayoutId(),
                                Color.argb(150, 0, 0,0), false);
                }

                // An even request type marks a pending write. It is queued even when this read
                // failed, and the next step sends it before any further read.
                if (serverAddress.getModbusReqType() % 2 == 0)
                    setWriteElements(modbusResponseObj.getView(), modbusResponseObj.getElement());

                addTextLog(serverAddress.getStringAddressComm(mDefaultPlcAddress) +
                        " | " + mContext.getString(R.string.the_value__) + displayValue);
            }
            // A failed group is retried once, right away and with no delay. The retry's result,
            // good or bad, clears the flag and schedules the next step after the delay, and each
            // attempt counts its own element errors.
            if (modbusResponse == null && !isRepeatRequestAfterCommError) {
                asyncModbusResponseGroup = new AsyncModbusResponseGroup();
                asyncModbusResponseGroup.execute(requestGroupEntry);
                isRepeatRequestAfterCommError = true;
            } else {
                isRepeatRequestAfterCommError = false;
                handlerRunMethod.postDelayed(beginCommunicationRunnable, mDelayBetweenRequest);
            }
        }
    }

    /**
     * Connects to the server of the address by its type (bluetooth, usb serial,
     * RTU over TCP or TCP).
     *
     * @param serverAddress object address of the parameters
     * @return log message with the result of the connection
     */
    private String makeConnection(ServerAddress serverAddress) {
        // For Bluetooth and TCP types the returned message comes from checking the connection
        // afterwards; USB returns the helper's message directly.
        int serverType = serverAddress.getServerType();
        if (serverType == 1) { // Bluetooth
            modbusHelper.bluetoothConnect(serverAddress);
        } else if (serverType == 2) { // Usb
            return modbusHelper.usbSerialConnect(serverAddress);
        } else { // TCP/IP
            // TCP types need the host resolved first; a failed lookup returns at once without
            // trying to connect.
            InetAddress inetAddress = modbusHelper.getTcpAddress(serverAddress.getServerIp());
            if (inetAddress == null)
                return mContext.getString(R.string.obtaining_ip_address) + serverAddress.getServerIp()
                        + mContext.getString(R.string._failure_);
            // Type 3 is RTU over TCP; any other non-serial type uses a plain TCP connection.
            if (serverAddress.getServerType() == 3){
                modbusHelper.rtuOverTcpConnect(inetAddress, serverAddress);
            } else { // regular TCP-connection
                modbusHelper.tcpConnect(inetAddress, serverAddress);
            }
        }
        if (modbusHelper.noConnection(serverAddress))
            return mContext.getString(R.string.connection_to_) + serverAddress.toString() +
                    mContext.getString(R.string._failure_);
        else return mContext.getString(R.string.successfully_connected_to_) +
                serverAddress.toString();
    }
}
