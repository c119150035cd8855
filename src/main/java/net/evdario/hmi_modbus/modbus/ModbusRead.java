/*
 * Polls and writes Modbus values for the views of a workspace over TCP, RTU over TCP, Bluetooth or
 * USB serial, and shows the results on those views, in a log list, in warnings and notifications,
 * and in charts. BeginCommunication walks the element map in insertion order from loopItem and
 * starts one AsyncModbusResponse for the next active element. That task's onPostExecute then posts
 * the next step, so requests go out one after another. doInBackground connects if needed, builds
 * the request from the element's request type and sends it; onPostExecute decodes the answer on
 * the UI thread, updates the view, warnings and counters, and turns answered writes back into
 * reads. When a scan reaches the end of the map, cycle-end work runs (virtual elements, chart
 * rows, summary line), caches are cleared and the next cycle is posted after the configured delay.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
 * One instance drives one polling session over the element map it was built with;
 * beginCommunication starts or restarts it, stopCommunication ends it, and both may be called
 * repeatedly.
 */
public class ModbusRead {

    /**
     * Action for receiving permissions broadcast for USB devices
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Id to identify a alert notification
     */
    private static final int NOTIFICATION_ID = 1;
    /*
    Unique connections set: key - string modbus slave address,
    value - ConnectionValues class object
     */
    private final Map<String, ConnectionValues> connectionMap = new HashMap<>();

    /**
     * Elements to poll, keyed by their view; the map's insertion order is the request order within
     * a cycle, and the key list is copied again on every step.
     */
    private final LinkedHashMap<View, SettingsElement> communicationElementsMap;
    /**
     * Runs BeginCommunication on the thread that created this object; every later step is
     * scheduled through it, so clearing it in stopCommunication halts the loop.
     */
    private final Handler handlerRunMethod;
    /**
     * One reusable Runnable that is posted again after each response; because the same instance is
     * posted each time, removeCallbacksAndMessages on handlerRunMethod cancels any pending step.
     */
    private final BeginCommunication beginCommunicationRunnable;
    public boolean showLog = false;
    /**
     * Gates createNotification only; warnings still sound and blink when this is false.
     */
    public boolean showNotification = false;
    /**
     * Rebuilt on every beginCommunication with the shared connectionMap and the current timeout;
     * it is null until the first start, which stopCommunication checks for.
     */
    private ModbusHelper modbusHelper;
    private final Context mContext;
    /**
     * Shows the cycle summary line, or the message that communication stopped.
     */
    private final TextView textViewOutputMessage;
    /**
     * Backing adapter of the log list; addTextLog keeps it at 1500 lines at most.
     */
    private final ArrayAdapter<String> stringArrayAdapterLog;
    /*
   Collection storing key values :
   first - string modbus slave address
   second - Modbus response
    */
    private final HashMap<String, ModbusResponse> modbusResponseHashMap = new HashMap<>();
    /*
       Collection storing key values :
       first - string modbus slave address with the view
       second - errors count
        */
    private final HashMap<String, Integer> errorsCount = new HashMap<>();
    /**
     * Views currently in warning state, mapped to the value that raised the warning; a view is
     * added only once, so sound and notification fire on entry, and BlinkWarnings iterates these
     * keys every half second.
     */
    private final HashMap<View, Object> responseAlertsViews = new HashMap<>();
    /**
     * Spinner value tables keyed by the element's string hash id; the ascending key order of each
     * TreeMap gives the spinner item index.
     */
    private final HashMap<String, MatchingStringsNumbers> spinnersList;
    /*
    Debug logging flag, always off
     */
    private final boolean bLog = false;
    /**
     * Latest started task, kept so stopCommunication can cancel it.
     */
    private AsyncModbusResponse asyncModbusResponse;
    /*
    loopItem - number of actual element for asynchronous request
     */
    private int loopItem = 0;
    /**
     * Blink phase, flipped on each BlinkWarnings run: true paints the triangles red, false black.
     */
    private boolean changeState;
    /**
     * Set as soon as any element is requested; a scan that ends with it still false stops
     * communication.
     */
    private boolean anyRequestSent = false;
    /**
     * Pause in milliseconds after a fresh (not cached) response and before the next cycle.
     */
    private long mDelayBetweenRequest;
    /**
     * Created in beginCommunication on the starting thread; carries the Bluetooth timeout
     * runnables while the request itself blocks a worker thread.
     */
    private Handler handlerTimeout;
    /**
     * Request timeout in milliseconds, handed to ModbusHelper and used for the Bluetooth timeout.
     */
    private int mTimeout;
    /**
     * cycleNumber counts finished scans for the summary line and is not reset by a restart;
     * mNumSuccessfulResponse counts non-null responses in the current cycle and is zeroed at cycle
     * end.
     */
    private int cycleNumber = 0, mNumSuccessfulResponse = 0;
    /**
     * Null responses in the current cycle, including reused cached nulls; zeroed at cycle end.
     */
    private int mNumNullResponse = 0;
    /**
     * Drives the BlinkWarnings loop on the thread that created this object.
     */
    private final Handler blinkHandler = new Handler();

    /**
     * The log list's adapter must be an ArrayAdapter<String>; it is cleared here, so each instance
     * starts with an empty log, and no connection is opened until beginCommunication.
     */
    public ModbusRead(TextView textViewOutputMessage, ListView listViewLog, LinkedHashMap<View, SettingsElement> mapListElements,
                      HashMap<String, MatchingStringsNumbers> spinnersIdentifiersList, Context activityContext) {
        this.textViewOutputMessage = textViewOutputMessage;
        communicationElementsMap = mapListElements;
        handlerRunMethod = new Handler();
        stringArrayAdapterLog = (ArrayAdapter<String>) listViewLog.getAdapter();
        stringArrayAdapterLog.clear();
        mContext = activityContext;
        spinnersList = spinnersIdentifiersList;
        beginCommunicationRunnable = new BeginCommunication();
    }

    /**
     * Sets the default PLC address.
     * The ModbusHelper class contains a static field for
     * the default address, so it's enough to call this
     * method only once - from this class at any instance of it.
     */
    public void setDefaultPlcAddress(int defaultPlcAddress) {
        ModbusHelper.mDefaultPlcAddress = defaultPlcAddress;
    }

    /**
     * Begins communication with Modbus slaves. Selects the first item with
     * requests from the Collection, if this item is empty or without an
     * IP address then continues searching, after finding item, requested value.
     */

    public void beginCommunication(int delayBetweenRequests, int timeout, boolean setChart) {
        // Stopping first cancels the pending step and task and closes connections left from a
        // previous start, so a restart with new settings does not leave two loops running.
        stopCommunication();
        mDelayBetweenRequest = delayBetweenRequests;
        mTimeout = timeout;
        // A fresh helper per start picks up the new timeout; it shares connectionMap, so the
        // connections it opens are the ones stopCommunication closes.
        modbusHelper = new ModbusHelper(connectionMap, mTimeout, mContext);
        handlerTimeout = new Handler();
        // Charts are set up over the real elements plus the virtual elements; the LinkedHashSet
        // keeps the real elements first in map order and drops equal entries.
        LinkedHashSet<Map.Entry<View, SettingsElement>> entryLinkedHashSet = new LinkedHashSet<>(communicationElementsMap.entrySet());
        entryLinkedHashSet.addAll(ModbusHelper.virtualElementsArray.keySet());
        if (setChart)
            modbusHelper.chartInit(entryLinkedHashSet);
        // The first step runs synchronously on the calling thread; later steps are posted by
        // onPostExecute or at cycle end.
        beginCommunicationRunnable.run();
        // keep a single warning blinking cycle running
        blinkHandler.removeCallbacksAndMessages(null);
        blinkHandler.post(new BlinkWarnings());
    }

    /**
     * Stores the line's text, then drops the oldest entry once more than 1500 are held: the 1501st
     * add removes item 0, leaving 1500.
     */
    private void addTextLog(SpannableString strLog) {
        stringArrayAdapterLog.add("" + strLog);
        if (stringArrayAdapterLog.getCount() > 1500) {
            stringArrayAdapterLog.remove(stringArrayAdapterLog.getItem(0));
        }
        stringArrayAdapterLog.notifyDataSetChanged();
    }

    private void addTextLog(String strLog) {
        addTextLog(new SpannableString(strLog));
    }

    /**
     * Stops communication - canceling pending AsyncTask and posted
     * delay. Closes the TCP, RTU over TCP, USB serial and Bluetooth connections.
     */
    public void stopCommunication() {
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a response
        // that arrives after the stop does not post a new step.
        cancelNotification();
        handlerRunMethod.removeCallbacksAndMessages(null);
        if (asyncModbusResponse != null)
            asyncModbusResponse.cancel(true);
        // One entry may hold several kinds of connection; every non-null one is closed. The map
        // itself keeps its entries for the next start.
        for (ConnectionValues connectionValues : connectionMap.values()) {
            if (connectionValues.getTCPConnection() != null) {
                connectionValues.getTCPConnection().close();
            }
            if (connectionValues.getBluetoothConnection() != null) {
                connectionValues.getBluetoothConnection().close();
            }
            if (connectionValues.getRtuOverTCPMasterConnection() != null) {
                connectionValues.getRtuOverTCPMasterConnection().close();
            }
            if (connectionValues.getUsbSerialConnection() != null) {
                connectionValues.getUsbSerialConnection().close();
            }

        }
        blinkHandler.removeCallbacksAndMessages(null);
        // Null before the first start, because beginCommunication calls this before it creates the
        // helper.
        if (modbusHelper != null)
            modbusHelper.resetElementsAtStop(communicationElementsMap);
    }

    /**
     * Only holding and input register function codes yield a request; any other code gives null,
     * and doInBackground then sends nothing and leaves the response unset.
     */
    private ModbusRequest getReadRequest(int modbusFunctionCode, int commAddress, int numberOfRegisters) {
        if (modbusFunctionCode == ModbusFunctionType.HOLDING_REGISTERS_REQUEST)
            return new ReadMultipleRegistersRequest(commAddress,
                    numberOfRegisters);
        else if (modbusFunctionCode == ModbusFunctionType.INPUT_REGISTERS_REQUEST)
            return new ReadInputRegistersRequest(commAddress, numberOfRegisters);
        return null;
    }

    /**
     * Method for calculating the value of the progress bar depending on the
     * current value and maximum values
     */
    private int getProgressValue(float responseValue, SettingsElement element) {
        final float fMinimumValue = element.getMinimalValue();
        final float fMaximumValue = element.getMaximalAndXRangeValue();
        final int progressMax = mContext.getResources().getInteger(R.integer.progress_max);

        int returnValue;
        // if MaximumValue equals MinimumValue then always return max Progress value
        if (fMaximumValue != fMinimumValue) {
            // Linear map from the element's range to 0..progressMax; the divisor is a float, so
            // the division is not truncated. Example: min 0, max 50 and a progress maximum of 100
            // turn a reading of 25 into round(25 * (100 / 50.0)) = 50; readings outside the range
            // are clamped to the ends.
            returnValue = Math.round((responseValue - fMinimumValue) * (progressMax / (fMaximumValue - fMinimumValue)));
            if (responseValue > fMaximumValue)
                returnValue = progressMax;
            else if (responseValue < fMinimumValue)
                returnValue = 0;
        } else {
            returnValue = progressMax;
        }
        return returnValue;
    }

    /**
     * Method adds view to list views with warnings about
     * exceeded or not reached the set limit
     */
    private void addWarning(View view, Object responseValue) {
        // Chart and chart-series elements never enter warning state. A view that is already warned
        // keeps its first value, so the sound and the notification are not repeated on every cycle
        // while the condition holds.
        int rLayoutId = communicationElementsMap.get(view).getrLayoutId();
        if (!ViewCreator.isChartView(rLayoutId)
                && !ViewCreator.isSeriesForChartView(rLayoutId)
                && !responseAlertsViews.containsKey(view)) {
            // The stored value is what a rebuilt notification shows later; further readings do not
            // update it.
            responseAlertsViews.put(view, responseValue);
            modbusHelper.playNotificationSound();
            createNotification(view, responseValue);
        }
    }

    /**
     * Does nothing while showNotification is false. All alerts share NOTIFICATION_ID, so each call
     * replaces the notification on screen rather than adding one; tapping it opens
     * MainActivityEditWorkSpace and removes it.
     */
    private void createNotification(View view, Object responseValue) {
        if (showNotification) {
            Intent intent = new Intent(mContext, MainActivityEditWorkSpace.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            // Request code 0 with FLAG_UPDATE_CURRENT means every alert reuses one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ServerAddress serverAddress = communicationElementsMap.get(view).getServerAddress();
            String notificationTitle = mContext.getString(R.string.server_) + communicationElementsMap.get(view).getServerAddress().getServerIp();
            String notificationMessage = "PLC:" + serverAddress.getStringAddressComm(ModbusHelper.mDefaultPlcAddress) + " = " +
                    responseValue;
            final Notification notification =
                    new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.drawable.ic_notifications_active_white_24dp)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationMessage)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .build();

            final NotificationManager notificationManager = (NotificationManager)
                    mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Method removes the view from the list views with warnings about
     * exceeded or not reached the set limit
     */
    private void removeWarning(View view) {
        // Only views in warning state are touched, so calling this after every normal reading does
        // no extra work.
        if (responseAlertsViews.containsKey(view)) {
            responseAlertsViews.remove(view);
            // The triangle is repainted black with its warning flag off.
            ModbusHelper.setWarningTriangle(view, communicationElementsMap.get(view), false, Color.argb(200, 0, 0, 0));
            // When no warnings remain the notification goes away; otherwise it is rebuilt for the
            // first entry the HashMap yields, which need not be the most recent warning.
            if (responseAlertsViews.isEmpty()) {
                cancelNotification();
            } else {
                Map.Entry<View, Object> previousItem = responseAlertsViews.entrySet().iterator().next();
                createNotification(previousItem.getKey(), previousItem.getValue());
            }
        }
    }

    /**
     * Cancels the one shared alert notification; also called on every stop.
     */
    private void cancelNotification() {
        final NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Method to check condition, returns true if condition satisfied
     */
    private boolean getAlertConditionState(ServerAddress serverElementScheme, float responseValue) {
        // The condition index picks how the reading is compared with the configured value: 0
        // never, 1 equal, 2 not equal, 3 less, 4 greater, 5 less or equal, 6 greater or equal, and
        // any other index gives false. Example: index 4 with condition value 50 and a reading of
        // 51.5 gives true. The comparisons are on floats, so equality depends on exact float
        // values.
        boolean conditionState = false;
        switch (serverElementScheme.getConditionIndex()) {
            case 0:
                break;
            case 1:
                if (responseValue == serverElementScheme.getConditionValue())
                    conditionState = true;
                break;
            case 2:
                if (responseValue != serverElementScheme.getConditionValue())
                    conditionState = true;
                break;
            case 3:
                if (responseValue < serverElementScheme.getConditionValue())
                    conditionState = true;
                break;
            case 4:
                if (responseValue > serverElementScheme.getConditionValue())
                    conditionState = true;
                break;
            case 5:
                if (responseValue <= serverElementScheme.getConditionValue())
                    conditionState = true;
                break;
            case 6:
                if (responseValue >= serverElementScheme.getConditionValue())
                    conditionState = true;
                break;
        }
        return conditionState;
    }

    /**
     * Runs one request on a TCP transaction. A null request or a ModbusException yields null,
     * which onPostExecute counts as a failed response; on an exception the TCP connection of this
     * address is closed.
     */
    private ModbusResponse requestExecute(ModbusTCPTransaction transaction, ModbusRequest modbusRequest, ServerAddress serverAddress) {

        ConnectionValues connectionValues = connectionMap.get(serverAddress.toString());
        if (modbusRequest != null)
            try {
                transaction.setRequest(modbusRequest);
                transaction.execute();
            } catch (ModbusException e) {
                if (connectionValues.getTCPConnection() != null) {
                    connectionValues.getTCPConnection().close();
                }
                return null;
            }
        else
            return null;
        return transaction.getResponse();
    }

    /**
     * Same flow as the TCP variant for RTU over TCP; an exception closes that connection.
     */
    private ModbusResponse requestExecute(ModbusRtuOverTCPTransaction transaction, ModbusRequest modbusRequest, ServerAddress serverAddress) {

        ConnectionValues connectionValues = connectionMap.get(serverAddress.toString());
        if (modbusRequest != null)
            try {
                transaction.setRequest(modbusRequest);
                transaction.execute();
            } catch (ModbusException e) {
                if (connectionValues.getRtuOverTCPMasterConnection() != null) {
                    connectionValues.getRtuOverTCPMasterConnection().close();
                }
                return null;
            }
        else
            return null;
        return transaction.getResponse();
    }

    /**
     * Same flow for USB serial; an exception closes the serial connection.
     */
    private ModbusResponse requestExecute(ModbusUsbSerialTransaction transaction, ModbusRequest modbusRequest, ServerAddress serverAddress) {

        ConnectionValues connectionValues = connectionMap.get(serverAddress.toString());
        if (modbusRequest != null)
            try {
                transaction.setRequest(modbusRequest);
                transaction.execute();
            } catch (ModbusException e) {
                if (connectionValues.getUsbSerialConnection() != null) {
                    connectionValues.getUsbSerialConnection().close();
                }
                return null;
            }
        else
            return null;
        return transaction.getResponse();
    }

    /**
     * Bluetooth variant: a TimeoutBluetooth is posted on handlerTimeout for mTimeout ms before
     * execute and removed when execute returns, so the flag is raised only while execute is still
     * running. handlerTimeout lives on the starting thread, which lets it fire while execute
     * blocks the task's worker thread.
     */
    private ModbusResponse requestExecute(ModbusBluetoothTransaction transaction, ModbusRequest modbusRequest, ServerAddress serverAddress) {

        ConnectionValues connectionValues = connectionMap.get(serverAddress.toString());
        if (modbusRequest != null)
            try {
                transaction.setRequest(modbusRequest);
                TimeoutBluetooth timeoutBluetooth = new TimeoutBluetooth(connectionValues);

                // Cleared before each request so that a flag set by an earlier timeout does not
                // carry over into this one.
                connectionValues.getBluetoothConnection().setIsTimeout(false);
                handlerTimeout.postDelayed(timeoutBluetooth, mTimeout);
                transaction.execute();
                handlerTimeout.removeCallbacks(timeoutBluetooth);

            } catch (ModbusException e) {
                // On failure every pending callback on handlerTimeout is removed, not only this
                // request's.
                handlerTimeout.removeCallbacksAndMessages(null);
                if (connectionValues.getBluetoothConnection() != null) {
                    connectionValues.getBluetoothConnection().close();
                }
                return null;
            }
        else
            return null;
        return transaction.getResponse();
    }

    /**
     * Raises the timeout flag on the Bluetooth connection of the ConnectionValues it was built
     * with; requestExecute posts it and removes it again.
     */
    static class TimeoutBluetooth implements Runnable {
        ConnectionValues connectionValues;

        TimeoutBluetooth(ConnectionValues connectionValues) {
            this.connectionValues = connectionValues;
        }

        @Override
        public void run() {
            connectionValues.getBluetoothConnection().setIsTimeout(true);
        }
    }

    /**
     * Copies the boxed bytes into an array for ModbusUtil.toHex; null or empty input gives an
     * empty string, so a request without received bytes still logs its line.
     */
    @SuppressWarnings("SameParameterValue")
    private String getHexMessage(ArrayList<Byte> inputBytes) {

        if (inputBytes != null && !inputBytes.isEmpty()) {
            byte[] data = new byte[inputBytes.size()];
            for (int i = 0; i < inputBytes.size(); i++) {
                data[i] = inputBytes.get(i);
            }
            return ModbusUtil.toHex(data);
        }
        return "";
    }

    /**
     * Range formatted number before displaying
     */
    private String sFormatNum(Object responseValue, ServerAddress serverAddress) {

        // A non-negative decimalPlaces fixes the number of fraction digits; a negative value
        // selects plain output, where Integer and Long readings are rounded to whole numbers and
        // Float readings printed by String.valueOf.
        int decimalPlaces = serverAddress.getDecimalPlaces();
        if (decimalPlaces >= 0) {
            double multiplier = Math.pow(10., decimalPlaces);
            double rounded;
            // English symbols with grouping off give '.' as the separator and no thousands commas,
            // so the text can be read back by Float.parseFloat in the condition checks.
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setMaximumFractionDigits(decimalPlaces);
            // Equal minimum and maximum fraction digits pad the result, so 3 prints as 3.00 with
            // two places.
            decimalFormat.setMinimumFractionDigits(decimalPlaces);
            if (responseValue instanceof Integer) {
                rounded = (Integer) responseValue * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue() * multiplier;
                rounded = Math.round(rounded);
                return decimalFormat.format(rounded / Math.pow(10d, decimalPlaces));
            } else if (responseValue instanceof Long) {
                rounded = (double) (Long) responseValue * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue() * multiplier;
                rounded = Math.round(rounded);
                return decimalFormat.format(rounded / Math.pow(10d, decimalPlaces));
            } else {
                // Float readings are scaled, offset and formatted directly. Example: 2.5 with
                // scale 2, offset 1 and two decimal places prints 6.00.
                return decimalFormat.format((Float) responseValue * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue());
            }
        } else {
            if (responseValue instanceof Integer) {
                // Example: an Integer reading of 7 with scale 1.5 and offset 0 gives
                // Math.round(10.5) = 11.
                return String.valueOf(Math.round((Integer) responseValue * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue()));
            } else if (responseValue instanceof Long) {
                // Multiplying by 1.d first makes the arithmetic double, so large Long readings
                // keep more precision than float would.
                return String.valueOf(Math.round(1.d * (Long) responseValue * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue()));
            } else {
                return String.valueOf((Float) responseValue * serverAddress.getScalingValue()
                        + serverAddress.getOffsetValue());
            }
        }
    }

    /**
     * Connects according to server type and returns a log line: 1 is Bluetooth, 2 USB serial, 3
     * RTU over TCP and any other value plain TCP. The two TCP kinds resolve the host first and
     * return a failure line without connecting if it cannot be resolved.
     */
    private String makeConnection(ServerAddress serverAddress) {
        switch (serverAddress.getServerType()) {
            default: {

                InetAddress inetAddress = modbusHelper.getTcpAddress(serverAddress.getServerIp());
                if (inetAddress == null) {
                    return mContext.getString(R.string.obtaining_ip_address) + serverAddress.getServerIp()
                            + mContext.getString(R.string._failure_);
                } else {
                    if (serverAddress.getServerType() == 3) {
                        modbusHelper.rtuOverTcpConnect(inetAddress, serverAddress);
                    } else {
                        modbusHelper.tcpConnect(inetAddress, serverAddress);
                    }
                }
                break;
            }
            case 1: {
                //Bluetooth Modbus connection, select the server
                modbusHelper.bluetoothConnect(serverAddress);
                break;
            }
            case 2: {
                //USB connection, select the server device
                return modbusHelper.usbSerialConnect(serverAddress);
            }
        }

        // For TCP, RTU over TCP and Bluetooth the outcome is judged by noConnection afterwards,
        // not by the connect call.
        if (modbusHelper.noConnection(serverAddress)) {
            return mContext.getString(R.string.connection_to_) + serverAddress.toString() +
                    mContext.getString(R.string._failure_);
        } else
            return mContext.getString(R.string.successfully_connected_to_) + serverAddress;

    }

    /**
     * Carries one element's request: doInBackground builds and sends it on a worker thread,
     * onProgressUpdate writes log lines on the UI thread, and onPostExecute applies the result and
     * posts the next BeginCommunication step. A cancelled task never reaches onPostExecute, which
     * is how stopCommunication breaks the chain.
     */
    class AsyncModbusResponse extends AsyncTask<View, String, ModbusResponseObj> {

        AsyncModbusResponse() {
            super();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call passes one line, so only the first value is logged.
            addTextLog(values[0]);
        }

        @Override
        protected ModbusResponseObj doInBackground(View... views) {
            // BeginCommunication passes exactly one view per task.
            View view = views[0];
            SettingsElement element = communicationElementsMap.get(view);
            ServerAddress serverAddress = element.getServerAddress();
            publishProgress(mContext.getString(R.string.the_request_) + serverAddress.getFullStringAddress(ModbusHelper.mDefaultPlcAddress));

            // The request type and function code are copied into the result now, so a later change
            // to the element's type, such as a write reverting to a read, does not alter how this
            // response is decoded.
            ModbusResponseObj respObj = new ModbusResponseObj(view, element,
                    serverAddress.getModbusReqType(),
                    serverAddress.getModbusFunctionCode());
            // Another element with the same full address already got an answer this cycle, cached
            // even when it was null, so that answer is reused without traffic and marked
            // alreadyExecuted; onPostExecute then posts the next step with no delay.
            if (modbusResponseHashMap.containsKey(serverAddress.getFullStringAddress(ModbusHelper.mDefaultPlcAddress))) {
                publishProgress(mContext.getString(R.string.has_already_executed));
                respObj.setResponse(modbusResponseHashMap.get(serverAddress.getFullStringAddress(ModbusHelper.mDefaultPlcAddress)));
                respObj.setAlreadyExecuted(true);
                return respObj;
            } else
                respObj.setAlreadyExecuted(false);

            // Connects on demand; if the second check below still finds no connection, the request
            // is abandoned with its response unset.
            if (modbusHelper.noConnection(serverAddress)) {
                publishProgress(mContext.getString(R.string.trying_to_connect_to_) + serverAddress.toString());
                publishProgress(makeConnection(serverAddress));
            }

            if (modbusHelper.noConnection(serverAddress)) {
                return respObj;
            }

            ModbusTransaction transaction;

            // Server type numbers match those in makeConnection, so the transaction wraps the
            // connection that was opened; the casts in the execute switch below rely on this
            // pairing.
            switch (serverAddress.getServerType()) {
                case 2:
                    transaction = new ModbusUsbSerialTransaction(
                            connectionMap.get(serverAddress.toString()).getUsbSerialConnection());
                    break;
                case 1:
                    transaction = new ModbusBluetoothTransaction(
                            connectionMap.get(serverAddress.toString()).getBluetoothConnection());
                    break;
                case 3:
                    transaction = new ModbusRtuOverTCPTransaction(
                            connectionMap.get(serverAddress.toString()).getRtuOverTCPMasterConnection());
                    break;
                default:
                    transaction = new ModbusTCPTransaction(
                            connectionMap.get(serverAddress.toString()).getTCPConnection());
            }

            // No library retries: a failure is reported at once, and the element is requested
            // again in the next cycle.
            transaction.setRetries(0);

            ModbusRequest modbusRequest = null;

            // The captured request type picks the function and the size: bit reads take one coil
            // or discrete input, 16-bit reads one register, and 32-bit, float and hex-32 reads two
            // registers.
            switch (respObj.getCurrentRequestType()) {

                case ModbusReqType.READ_BOOLEAN:
                case ModbusReqType.SET_BIT_ON_READ:
                case ModbusReqType.SET_BIT_OFF_READ:
                case ModbusReqType.READ_SET_BIT_MOMENTARY:
                    // Only the coil and discrete input codes produce a bit read; any other code
                    // leaves the request null.
                    if (respObj.getCurrentFunctionCode() == ModbusFunctionType.COILS_REQUEST)
                        modbusRequest = new ReadCoilsRequest(serverAddress.getCommAddress(), 1);
                    else if (respObj.getCurrentFunctionCode() == ModbusFunctionType.INPUT_DISCRETES_REQUEST)
                        modbusRequest = new ReadInputDiscretesRequest(serverAddress.getCommAddress(), 1);
                    break;
                case ModbusReqType.WRITE_BOOLEAN:
                case ModbusReqType.SET_BIT_ON_WRITE:
                case ModbusReqType.SET_BIT_OFF_WRITE:
                case ModbusReqType.WRITE_SET_BIT_MOMENTARY:
                    // The write value must be a Boolean for coil writes, or the cast throws.
                    Boolean coilValue = (Boolean) serverAddress.getRequestWriteValue();
                    modbusRequest = new WriteCoilRequest(serverAddress.getCommAddress(), coilValue);
                    break;
                case ModbusReqType.READ_INT_16:
                case ModbusReqType.READ_INT_16_UNSIGNED:
                case ModbusReqType.READ_HEX_16:
                case ModbusReqType.READ_BOOLEAN_INT_16:
                case ModbusReqType.READ_BIT_INT_16:
                    modbusRequest = getReadRequest(respObj.getCurrentFunctionCode(), serverAddress.getCommAddress(), 1);
                    break;
                case ModbusReqType.WRITE_INT_16:
                case ModbusReqType.WRITE_INT_16_UNSIGNED:
                case ModbusReqType.WRITE_CONSTANT_VALUE:
                case ModbusReqType.WRITE_HEX_16:
                case ModbusReqType.WRITE_BOOLEAN_INT_16:
                    // A non-Integer write value is not sent; a log line says why and the response
                    // stays unset.
                    if (serverAddress.getRequestWriteValue() instanceof Integer) {
                        Register singleRegister = new SimpleRegister((Integer)
                                serverAddress.getRequestWriteValue());
                        modbusRequest = new WriteSingleRegisterRequest(serverAddress.getCommAddress(), singleRegister);
                    } else {
                        publishProgress("\"" +
                                serverAddress.getRequestWriteValue() +
                                mContext.getString(R.string.value_is_not_integer));
                    }
                    break;
                case ModbusReqType.READ_INT_32:
                case ModbusReqType.READ_FLOAT:
                case ModbusReqType.READ_FLOAT_SWAPPED:
                case ModbusReqType.READ_HEX_32:
                case ModbusReqType.READ_INT_32_UNSIGNED:
                case ModbusReqType.READ_INT_32_LITTLE_ENDIAN:
                    modbusRequest = getReadRequest(respObj.getCurrentFunctionCode(), serverAddress.getCommAddress(), 2);
                    break;
                case ModbusReqType.WRITE_INT_32:
                case ModbusReqType.WRITE_FLOAT:
                case ModbusReqType.WRITE_FLOAT_SWAPPED:
                case ModbusReqType.WRITE_HEX_32:
                case ModbusReqType.WRITE_CONSTANT_VALUE_32_BIT:
                case ModbusReqType.WRITE_INT_32_UNSIGNED:
                case ModbusReqType.WRITE_INT_32_LITTLE_ENDIAN:
                    // The value is laid out big-endian in four bytes, and the default order puts
                    // the low word in the first register. Example: 0x12345678 goes out as
                    // registers 0x5678, 0x1234, while the two swapped types send 0x1234, 0x5678.
                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    Object writeValue = serverAddress.getRequestWriteValue();
                    if (writeValue instanceof Integer) {
                        buffer.putInt((Integer) writeValue);
                    } else {
                        // Any write value that is not an Integer is cast to Float here.
                        buffer.putFloat((Float) writeValue);
                    }
                    Register[] registersArray = new Register[2];
                    // request types 10 and 38 use swapped word order
                    if (respObj.getCurrentRequestType() != ModbusReqType.WRITE_FLOAT_SWAPPED &&
                            respObj.getCurrentRequestType() != ModbusReqType.WRITE_INT_32_LITTLE_ENDIAN) {
                        registersArray[0] = new SimpleRegister(buffer.get(2), buffer.get(3));
                        registersArray[1] = new SimpleRegister(buffer.get(0), buffer.get(1));
                    } else {
                        registersArray[1] = new SimpleRegister(buffer.get(2), buffer.get(3));
                        registersArray[0] = new SimpleRegister(buffer.get(0), buffer.get(1));
                    }
                    modbusRequest = new WriteMultipleRegistersRequest(serverAddress.getCommAddress(), registersArray);
                    break;
                case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION:
                case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT:
                    // These types send nothing: an empty ReadCoilsResponse is set so onPostExecute
                    // sees a non-null response and counts a success without any traffic.
                    respObj.setResponse(new ReadCoilsResponse());
                    return respObj;
                case ModbusReqType.READ_ASCII:
                    // decimalPlaces serves as the character count here, with at least one
                    // character; two characters fit per register, so 5 characters read (5 + 1) / 2
                    // = 3 registers.
                    final int numberOfChars;
                    int decimalPlaces = serverAddress.getDecimalPlaces();
                    if (decimalPlaces <= 0)
                        numberOfChars = 1;
                    else
                        numberOfChars = decimalPlaces;
                    modbusRequest = getReadRequest(respObj.getCurrentFunctionCode(),
                            serverAddress.getCommAddress(), (numberOfChars + 1) / 2);
                    break;
                case ModbusReqType.WRITE_ASCII:
                    // Text is taken as bytes in the platform default charset. Each register holds
                    // the next two bytes with the first one in the low byte, mirroring the read
                    // side. Example: "ABC" with a count of 3 gives two registers, high 'B' low 'A'
                    // and high 0 low 'C'. Longer text is cut at the count; shorter text is padded
                    // with zero registers.
                    byte[] bytes = ((String) serverAddress.getRequestWriteValue()).getBytes();
                    int writeDecimalPlaces = serverAddress.getDecimalPlaces();
                    int numberOfCharsToWrite = writeDecimalPlaces <= 0 ? 1 : writeDecimalPlaces;
                    int arraySize = (numberOfCharsToWrite + 1) / 2;
                    Register[] textRegisters = new Register[arraySize];

                    for (int i = 0; i < arraySize; i++) {

                        if (bytes.length >= (i * 2) + 2)
                            textRegisters[i] = new SimpleRegister(bytes[(i * 2) + 1], bytes[(i) * 2]);
                        else if (bytes.length == (i * 2) + 1)
                            textRegisters[i] = new SimpleRegister((byte) 0, bytes[(i) * 2]);
                        else
                            textRegisters[i] = new SimpleRegister((byte) 0, (byte) 0);
                    }
                    modbusRequest = new WriteMultipleRegistersRequest(serverAddress.getCommAddress(), textRegisters);
                    break;
                //Bit output values to registers
                case ModbusReqType.WRITE_BIT_INT_16:
                    // Builds the whole register from every ToggleButton that shares this element's
                    // 16-bit register address: each checked button sets its bit
                    // getRequestWriteConstant, each unchecked one clears it. Example: buttons for
                    // bits 0 and 3 checked and bit 1 unchecked give binary 1001 = 9. Other views
                    // at that address do not contribute.
                    int int16bitsUnsigned = 0;
                    for (View viewWriteBitValue : communicationElementsMap.keySet()) {
                        ServerAddress serverAddressBit = communicationElementsMap.get(viewWriteBitValue).getServerAddress();
                        if (serverAddress.getStringAddressForInt16bit().equals(serverAddressBit.getStringAddressForInt16bit())
                                && viewWriteBitValue instanceof ToggleButton) {
                            boolean toggleButtonOnOff = ((ToggleButton) viewWriteBitValue).isChecked();
                            int bitNumberOfConstant = serverAddressBit.getRequestWriteConstant();
                            if (toggleButtonOnOff)
                                int16bitsUnsigned = int16bitsUnsigned | (1 << bitNumberOfConstant);
                            else
                                int16bitsUnsigned = int16bitsUnsigned & (~(1 << bitNumberOfConstant));
                        }
                    }
                    serverAddress.setRequestWriteValue(0);
                    Register register = new SimpleRegister(int16bitsUnsigned);
                    modbusRequest = new WriteSingleRegisterRequest(serverAddress.getCommAddress(), register);
                    break;
                default:
                    // Request types not listed return here without setting a response.
                    return respObj;
            }

            if (modbusRequest != null) {
                // The transaction id is one above the transaction's current id; the unit id comes
                // from the element's PLC address, or from the default when the element has none.
                modbusRequest.setTransactionID(transaction.getTransactionID() + 1);
                modbusRequest.setUnitID(serverAddress.getAddressPLC(ModbusHelper.mDefaultPlcAddress, true));
                // Bluetooth, USB serial and RTU over TCP requests are marked headless before their
                // hex is logged; plain TCP keeps the default framing.
                switch (serverAddress.getServerType()) {
                    case 2:
                        modbusRequest.setHeadless();
                        publishProgress(mContext.getString(R.string.hex_request__) +
                                modbusRequest.getHexMessage());
                        respObj.setResponse(requestExecute((ModbusUsbSerialTransaction) transaction, modbusRequest, serverAddress));
                        break;
                    case 1:
                        modbusRequest.setHeadless();
                        publishProgress(mContext.getString(R.string.hex_request__) +
                                modbusRequest.getHexMessage());
                        respObj.setResponse(requestExecute((ModbusBluetoothTransaction) transaction, modbusRequest, serverAddress));
                        break;
                    case 3:
                        modbusRequest.setHeadless();
                        publishProgress(mContext.getString(R.string.hex_request__) +
                                modbusRequest.getHexMessage());
                        respObj.setResponse(requestExecute((ModbusRtuOverTCPTransaction) transaction, modbusRequest, serverAddress));
                        break;
                    default:
                        publishProgress(mContext.getString(R.string.hex_request__) +
                                modbusRequest.getHexMessage());
                        respObj.setResponse(requestExecute((ModbusTCPTransaction) transaction, modbusRequest, serverAddress));
                }

                // The received bytes are logged after every executed request, whether or not it
                // failed.
                publishProgress(mContext.getString(R.string.hex_response__) +
                        getHexMessage(ModbusHelper.getInputBites(transaction)));
            }
            return respObj;
        }

        @Override
        protected void onPostExecute(ModbusResponseObj respObj) {
            super.onPostExecute(respObj);

            SettingsElement element = respObj.getElement();
            ServerAddress serverAddress = element.getServerAddress();

            ModbusResponse modbusResponse = respObj.getResponse();
            String resultText = null;
            Object fullResponse = null;

            if (modbusResponse != null) {
                mNumSuccessfulResponse++;
                // Error counts are kept per address and view, so two views on one address are
                // tracked separately.
                String responseKey = serverAddress.getFullStringAddress(ModbusHelper.mDefaultPlcAddress) + respObj.getView().toString();
                errorsCount.put(responseKey, 0);
                // Clears any grey no-response overlay left from earlier failures.
                ViewCreator.setOverlayRect(respObj.getView(), element.getrLayoutId(), 0, false);
                switch (respObj.getCurrentRequestType()) {
                    case ModbusReqType.READ_BOOLEAN:
                    case ModbusReqType.SET_BIT_ON_READ:
                    case ModbusReqType.SET_BIT_OFF_READ:
                        // Missing bit data reads as false.
                        boolean bitValue = false;
                        BitVector bitVector = GetDataModbus.getBits(respObj.getResponse());
                        if (bitVector != null) {
                            bitValue = bitVector.getBit(0);
                        }
                        resultText = String.valueOf(bitValue);
                        fullResponse = bitValue;
                        if (respObj.getView() instanceof ToggleButton)
                            ((ToggleButton) respObj.getView()).setChecked(bitValue);

                        // For bit reads, condition 1 warns when the bit is off and condition 2
                        // when it is on; every other index clears the warning.
                        if ((serverAddress.getConditionIndex() == 1 && !bitValue)
                                || (serverAddress.getConditionIndex() == 2 && bitValue))
                            addWarning(respObj.getView(), fullResponse);
                        else
                            removeWarning(respObj.getView());

                        break;
                    case ModbusReqType.READ_ASCII:
                        InputRegister[] textRegisters = GetDataModbus.getRegister(respObj.getResponse());
                        StringBuilder returnedWord = new StringBuilder();
                        if (textRegisters != null) {
                            for (InputRegister textRegister : textRegisters) {
                                // The low byte holds the first character, mirroring the write
                                // side; since whole registers are read, an odd character count
                                // shows one extra character.
                                returnedWord.append((char) textRegister.toBytes()[1]);
                                returnedWord.append((char) textRegister.toBytes()[0]);
                            }
                        }
                        resultText = String.valueOf(returnedWord);
                        fullResponse = resultText;
                        if (respObj.getView() instanceof TextView)
                            ((TextView) respObj.getView()).setText(resultText);
                        break;
                    case ModbusReqType.READ_INT_16:
                    case ModbusReqType.READ_INT_16_UNSIGNED:
                    case ModbusReqType.READ_HEX_16:
                    case ModbusReqType.READ_BOOLEAN_INT_16:
                        float floatValue = 0;
                        InputRegister[] registers = GetDataModbus.getRegister(respObj.getResponse());
                        if (registers != null && registers.length > 0) {
                            int signedValue16bits;
                            // request type 3 is read as a signed 16-bit value
                            if (respObj.getCurrentRequestType() == ModbusReqType.READ_INT_16)
                                signedValue16bits = (short) registers[0].getValue();
                            else
                                signedValue16bits = registers[0].getValue();
                            floatValue = signedValue16bits;
                            // Hex shows the unscaled value, so 255 prints as FF; the other types
                            // go through scale, offset and decimal formatting.
                            if (respObj.getCurrentRequestType() == ModbusReqType.READ_HEX_16) {
                                resultText = Integer.toHexString(signedValue16bits).toUpperCase();
                            } else {
                                resultText = sFormatNum(signedValue16bits, serverAddress);
                            }
                            fullResponse = resultText;
                            // A ToggleButton shows on only for a value of exactly 1.
                            if (respObj.getCurrentRequestType() == ModbusReqType.READ_BOOLEAN_INT_16) {
                                if (respObj.getView() instanceof ToggleButton)
                                    ((ToggleButton) respObj.getView()).setChecked(signedValue16bits == 1);
                            } else {
                                if (respObj.getView() instanceof TextView)
                                    ((TextView) respObj.getView()).setText(resultText);
                            }

                            // Progress uses the raw register value, before scale and offset.
                            if (ViewCreator.isProgress(element.getrLayoutId())) {
                                ViewCreator.getProgressBar(respObj.getView())
                                        .setProgress(getProgressValue(signedValue16bits, element));
                            }

                            //Spinner list processing
                            if (ViewCreator.isSpinner(element.getrLayoutId())) {
                                Spinner spinner = (Spinner) ViewCreator.getInternalView(respObj.getView());
                                //If write a value, then compare with spinner selected index and send a request to write
                                if (serverAddress.isWriteAllowed()
                                        && spinner.getSelectedItemPosition() != serverAddress.spinnerValue) {
                                    // A user selection that differs from the last applied one
                                    // becomes a write: the key at the selected position in
                                    // ascending key order is the write value, and the element's
                                    // type moves up by one, from its read type to the paired write
                                    // type. Example: keys 0, 5, 10 with item 2 selected write 10.
                                    int index = 0;
                                    for (int itemValue : spinnersList.get(element.getStringHashId()).getIntegerStringHashMap().keySet()) {
                                        if (spinner.getSelectedItemPosition() == index) {
                                            serverAddress.setRequestWriteValue(itemValue);
                                            serverAddress.setModbusReqType(serverAddress.getModbusReqType() + 1);
                                            // Recording the index stops the same selection from
                                            // being written again on the next cycle.
                                            serverAddress.spinnerValue = spinner.getSelectedItemPosition();
                                            Log.d("Spinner", "Write value = " + itemValue);
                                            break;
                                        }
                                        index++;
                                    }
                                } else { //Compare spinnerValue with TreeMap

                                    // Otherwise the reading selects the spinner item at its rank
                                    // among the keys, so keys 0, 5, 10 and a reading of 5 select
                                    // item 1. A reading missing from the table, or a rank past the
                                    // spinner's count, selects the last item; with no table the
                                    // spinner is left as it is.
                                    MatchingStringsNumbers matchingStringsNumbers = spinnersList.get(element.getStringHashId());
                                    if (matchingStringsNumbers != null) {
                                        TreeMap<Integer, String> treeStringList = matchingStringsNumbers.getIntegerStringHashMap();
                                        if (treeStringList.containsKey(signedValue16bits)) {
                                            Iterator<Integer> iterator = treeStringList.keySet().iterator();
                                            int index = 0;
                                            while (iterator.hasNext()) {
                                                int key = iterator.next();
                                                if (key == signedValue16bits)
                                                    break;
                                                index++;
                                            }
                                            if (index < spinner.getCount())
                                                modbusHelper.spinnerSetSelection(spinner, serverAddress, index);
                                            else
                                                modbusHelper.spinnerSetSelection(spinner, serverAddress, spinner.getCount() - 1);
                                        } else {
                                            modbusHelper.spinnerSetSelection(spinner, serverAddress, spinner.getCount() - 1);
                                        }
                                    }
                                }
                            }

                            // checking conditions
                            if (serverAddress.isConditionAfterCalc()
                                    && ServerAddress.isDecimalPointValue(serverAddress.getModbusReqType())) {
                                // For decimal-point types checked after calculation, the scaled
                                // and offset text is compared; otherwise the raw value is. Text
                                // that does not parse as a float leaves the warning state
                                // unchanged.
                                try {
                                    if (getAlertConditionState(serverAddress, Float.parseFloat(resultText)))
                                        addWarning(respObj.getView(), fullResponse);
                                    else
                                        removeWarning(respObj.getView());
                                } catch (NumberFormatException ignored) {
                                }
                            } else if (getAlertConditionState(serverAddress, floatValue))
                                addWarning(respObj.getView(), fullResponse);
                            else
                                removeWarning(respObj.getView());
                        }
                        break;
                    case ModbusReqType.READ_SET_BIT_MOMENTARY:
                        // Same bit decode as READ_BOOLEAN, but a button shows the bit through its
                        // level-list drawable instead of its checked state.
                        bitValue = false;
                        BitVector momentaryBitVector = GetDataModbus.getBits(respObj.getResponse());
                        if (momentaryBitVector != null) {
                            bitValue = momentaryBitVector.getBit(0);
                        }
                        resultText = String.valueOf(bitValue);
                        fullResponse = bitValue;
                        if (respObj.getView() instanceof ToggleButton && ViewCreator.isButton(respObj.getElement().getrLayoutId())) {
                            int initLevel = ViewCreator.getLevelInt(bitValue);
                            ViewCreator.setLevelListView(respObj.getView(), respObj.getElement(), initLevel);
                        }
                        if ((serverAddress.getConditionIndex() == 1 && !bitValue)
                                || (serverAddress.getConditionIndex() == 2 && bitValue))
                            addWarning(respObj.getView(), fullResponse);
                        else
                            removeWarning(respObj.getView());

                        break;
                    case ModbusReqType.WRITE_CONSTANT_VALUE:
                    case ModbusReqType.WRITE_CONSTANT_VALUE_32_BIT:
                        // After a constant write the button is switched back off; the view must be
                        // a ToggleButton for this type.
                        ToggleButton buttonSysOff = (ToggleButton) respObj.getView();
                        buttonSysOff.setChecked(false);
                        break;
                    case ModbusReqType.READ_INT_32:
                    case ModbusReqType.READ_FLOAT:
                    case ModbusReqType.READ_FLOAT_SWAPPED:
                    case ModbusReqType.READ_HEX_32:
                    case ModbusReqType.READ_INT_32_UNSIGNED:
                    case ModbusReqType.READ_INT_32_LITTLE_ENDIAN:
                        float float32val;
                        ByteBuffer byteBuffer = null;
                        InputRegister[] registers32b = GetDataModbus.getRegister(respObj.getResponse());
                        // No register data, or fewer than two registers, leaves resultText and
                        // fullResponse null for this response.
                        if (registers32b != null) {
                            if (registers32b.length < 2)
                                break;
                        }
                        else
                            break;

                        // request types 9 and 37 use swapped word order
                        if (respObj.getCurrentRequestType() == ModbusReqType.READ_FLOAT_SWAPPED ||
                                respObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_LITTLE_ENDIAN) {
                            byteBuffer = modbusHelper.byte4Buffer(registers32b[1].toBytes(), registers32b[0].toBytes());
                        } else {
                            byteBuffer = modbusHelper.byte4Buffer(registers32b[0].toBytes(), registers32b[1].toBytes());
                        }

                        // 32 bit int
                        if (respObj.getCurrentRequestType() == ModbusReqType.READ_INT_32 ||
                                respObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_LITTLE_ENDIAN) {
                            // getInt gives the signed value; holding it in a long makes sFormatNum
                            // take its Long branch.
                            long intValue32 = byteBuffer.getInt(0);
                            resultText = sFormatNum(intValue32, serverAddress);
                            float32val = intValue32;
                        }
                        // 32-bit hex integers
                        else if (respObj.getCurrentRequestType() == ModbusReqType.READ_HEX_32) {
                            long unsignedValue32 = byteBuffer.getInt(0);
                            unsignedValue32 = unsignedValue32 & 0X00000000ffffffffL; // conversion to unsigned int
                            // Example: a raw value of -1 becomes 4294967295 after the mask and
                            // prints as FFFFFFFF.
                            resultText = Long.toHexString(unsignedValue32).toUpperCase();
                            float32val = unsignedValue32;
                        }
                        // 32-bit unsigned ints
                        else if (respObj.getCurrentRequestType() == ModbusReqType.READ_INT_32_UNSIGNED) {
                            long unsignedValue32 = byteBuffer.getInt(0);
                            unsignedValue32 = unsignedValue32 & 0X00000000ffffffffL; // conversion to unsigned int
                            resultText = sFormatNum(unsignedValue32, serverAddress);
                            float32val = unsignedValue32;
                        }
                        // 32-bit floats
                        else {
                            // The remaining types here are the two float reads, in either word
                            // order.
                            float32val = byteBuffer.getFloat(0);
                            resultText = sFormatNum(float32val, serverAddress);
                        }
                        fullResponse = resultText;

                        // Progress again uses the unscaled value.
                        if (ViewCreator.isProgress(element.getrLayoutId())) {
                            ViewCreator.getProgressBar(respObj.getView())
                                    .setProgress(getProgressValue(float32val, element));
                        }
                        // Checking conditions
                        if (serverAddress.isConditionAfterCalc()
                                && ServerAddress.isDecimalPointValue(serverAddress.getModbusReqType())) {
                            try {
                                if (getAlertConditionState(serverAddress, Float.parseFloat(resultText)))
                                    addWarning(respObj.getView(), fullResponse);
                                else
                                    removeWarning(respObj.getView());
                            } catch (NumberFormatException ignored) {
                            }
                        } else if (getAlertConditionState(serverAddress, float32val))
                            addWarning(respObj.getView(), fullResponse);
                        else
                            removeWarning(respObj.getView());

                        if (respObj.getView() instanceof TextView)
                            ((TextView) respObj.getView()).setText(resultText);
                        break;
                     //Bit output values to registers
                    case ModbusReqType.READ_BIT_INT_16:
                        // For a fresh response, every element with the same full address stores
                        // the register as its write value, and the ToggleButtons among them show
                        // bit getRequestWriteConstant, clamped to 0..15. Example: a register value
                        // of 10 (binary 1010) checks a button for bit 1 and clears one for bit 2.
                        // A reused cached response skips this, because the first element already
                        // did it.
                        InputRegister[] bitRegisters = GetDataModbus.getRegister(respObj.getResponse());
                        if (bitRegisters != null && bitRegisters.length > 0) {
                            int registerValue = bitRegisters[0].getValue();
                            if (!respObj.isAlreadyExecuted()) {
                                for (View writeBitToRegView : communicationElementsMap.keySet()) {
                                    ServerAddress serverAddressBit = communicationElementsMap.get(writeBitToRegView).getServerAddress();
                                    if (serverAddress.getFullStringAddress(ModbusHelper.mDefaultPlcAddress).equals(serverAddressBit.getFullStringAddress(ModbusHelper.mDefaultPlcAddress))) {
                                        int writeValue = registerValue;
                                        int bitNumber = serverAddressBit.getRequestWriteConstant();
                                        bitNumber = Math.min(Math.max(bitNumber, 0), 15);
                                        serverAddressBit.setRequestWriteValue(writeValue);
                                        if (writeBitToRegView instanceof ToggleButton) {
                                            int bitMask = 1;
                                            bitMask = bitMask << bitNumber;
                                            boolean bit = (writeValue & bitMask) == bitMask;
                                            ((ToggleButton) writeBitToRegView).setChecked(bit);
                                        }
                                    }
                                }
                            }
                            resultText = String.valueOf(registerValue);
                            fullResponse = registerValue;
                        }
                        break;
                    default:
                        break;
                }

                String chartStringValue = String.valueOf(fullResponse);
                // The chart receives the decoded value as text for this element.
                ModbusHelper.chartCommunication(chartStringValue, element);

                respObj.setResponseValue(fullResponse);
                String attachedId = respObj.getElement().getServerAddress().getServerUniqueId();
                // Virtual-communication elements with an attached id collect their responses in a
                // list per id; the lists live until the end of the cycle clears them.
                if (!attachedId.isEmpty() && respObj.getElement().getrLayoutId() == ViewCreator.VIRTUAL_COMMUNICATION) {
                    ArrayList<ModbusResponseObj> responseObjArrayList = ModbusHelper.responseListForCycle.get(attachedId);
                    if (responseObjArrayList == null) {
                        responseObjArrayList = new ArrayList<>();
                        ModbusHelper.responseListForCycle.put(attachedId, responseObjArrayList);
                    }
                    responseObjArrayList.add(respObj);
                }

            } else {
                // A null response raises this view's error count; once the count exceeds
                // NUM_ERRORS_TO_SET_GRAY_RECT in a row the view gets a grey overlay, which the
                // next success removes.
                mNumNullResponse++;
                String responseKey = serverAddress.getFullStringAddress(ModbusHelper.mDefaultPlcAddress) + respObj.getView().toString();
                Integer errorCount = errorsCount.get(responseKey);
                if (errorCount != null) {
                    errorCount = errorCount + 1;
                } else errorCount = 1;
                errorsCount.put(responseKey, errorCount);
                // set grey overlay rectangle if no response
                if (errorCount > ModbusHelper.NUM_ERRORS_TO_SET_GRAY_RECT)
                    ViewCreator.setOverlayRect(respObj.getView(), element.getrLayoutId(), Color.argb(150, 0, 0, 0), false);
            }

            // Only the first response per full address in a cycle is cached, null included, so
            // later elements on that address reuse it until the cycle end clears the cache.
            if (!modbusResponseHashMap.keySet().contains(serverAddress.getFullStringAddress(ModbusHelper.mDefaultPlcAddress))) {
                modbusResponseHashMap.put(serverAddress.getFullStringAddress(ModbusHelper.mDefaultPlcAddress), respObj.getResponse());
            }
            // Even request types are writes paired with the odd read type just below them. Once
            // the write for the current type has been answered, the element drops back to its
            // read type, so the next cycle reads the value again. The log then shows the write as
            // completed instead of a read value; a failed write stays and is tried again.
            if (serverAddress.getModbusReqType() == respObj.getCurrentRequestType()
                    && serverAddress.getModbusReqType() % 2 == 0 && respObj.getResponse() != null) {
                serverAddress.setModbusReqType(serverAddress.getModbusReqType() - 1);
                resultText = mContext.getString(R.string.write_completed);
            }
            addTextLog(mContext.getString(R.string.the_value__) + resultText);
            // A cached answer took no network time, so the next element starts at once; after a
            // real request the configured delay applies.
            if (respObj.isAlreadyExecuted())
                handlerRunMethod.post(beginCommunicationRunnable);
            else
                handlerRunMethod.postDelayed(beginCommunicationRunnable, mDelayBetweenRequest);
        }
    }

    /**
     * Advances the scan by one element per run: starting at loopItem it finds the next element
     * that has server attributes, an active request and a non-empty server IP, starts its task and
     * stores the following index. That task's onPostExecute posts the next run. If the scan
     * reaches the end without starting a task, cycle-end work runs and loopItem goes back to 0.
     */
    class BeginCommunication implements Runnable {

        @Override
        public void run() {
            boolean receivingData = false;
            // The key list is copied on each run, so loopItem indexes the map's current order;
            // adding or removing elements mid-cycle shifts which element comes next.
            ArrayList<View> communicationViewsArray = new ArrayList<>(communicationElementsMap.keySet());
            int i = loopItem;
            for (; i < communicationViewsArray.size(); i++) {

                final SettingsElement settingsElement = communicationElementsMap.get(communicationViewsArray.get(i));

                if (settingsElement != null) {
                    HashMapServerAttrs hashMapServerAttrs = settingsElement.getHashMapServerAttrs();
                    ServerAddress serverAddress = settingsElement.getServerAddress();
                    // Elements that fail any of these tests are skipped without a request or log
                    // entry.
                    if (!hashMapServerAttrs.isEmpty()
                            && serverAddress.isActiveRequest()
                            && !serverAddress.getServerIp().isEmpty()) {
                        // Getting the view to handle response from slave devices
                        final View view = communicationViewsArray.get(i);

                        // Only one task is started per run; the loop breaks right away, leaving i
                        // at this element.
                        asyncModbusResponse = new AsyncModbusResponse();
                        asyncModbusResponse.execute(view);
                        anyRequestSent = true;
                        receivingData = true;
                        break;
                    }
                }
            }
            // Setting initial values when all items are processed
            if (i == communicationViewsArray.size()) {

                // processing individual items for communication values
                Iterator<Map.Entry<View, SettingsElement>> iterator = ModbusHelper.virtualElementsArray.keySet().iterator();
                // Reaching the end means no task was started in this run. Each virtual element is
                // evaluated after the cycle's responses are in, and a failed evaluation is logged
                // by its unique id.
                while (iterator.hasNext()) {
                    Map.Entry<View, SettingsElement> entry = iterator.next();
                    ServerAddress virtualServerAddress = entry.getValue().getServerAddress();
                    String uniqueString = virtualServerAddress.getServerUniqueId();
                    if (!ModbusHelper.virtualCommunication(entry)) {
                        String notAllValues = uniqueString + " : error of the composite communication";
                        addTextLog(notAllValues);
                    }
                }

                // Chart rows are saved only in a cycle with at least one success. For each enabled
                // graph with CSV data, the last value row is stamped with the time, turned into a
                // saved text row when there are more value rows than saved ones, and then copied
                // as the start of the next row.
                if (mNumSuccessfulResponse > 0) {
                    Iterator<String> iteratorString = ModbusHelper.mGraphMap.keySet().iterator();
                    while (iteratorString.hasNext()) {
                        // end and start of cycle check
                        String graphKey = iteratorString.next();
                        ModbusHelper.ChartData chartData = ModbusHelper.mGraphMap.get(graphKey);
                        if (chartData != null) {
                            if (chartData.chartEnableForPeriod
                                    && ModbusHelper.chartDataValuesListForCsv.containsKey(graphKey)) {
                                final ArrayList<LinkedHashMap<String, String>> chartVariableHashMapArray = ModbusHelper.chartDataValuesListForCsv.get(graphKey);
                                final ArrayList<String> rowsToSave = ModbusHelper.stringsArraysDataValuesListForSaveToFile.get(graphKey);

                                if (chartVariableHashMapArray != null && rowsToSave != null) {
                                    LinkedHashMap<String, String> sValuesHashMap = chartVariableHashMapArray.get(chartVariableHashMapArray.size() - 1);
                                    sValuesHashMap.put("Time", ModbusHelper.getTimeStringForCsv());
                                    if (chartVariableHashMapArray.size() > rowsToSave.size()) {
                                        rowsToSave.add(ModbusHelper.getStringRow(sValuesHashMap.values()));
                                    }
                                    chartVariableHashMapArray.add(new LinkedHashMap<>(sValuesHashMap));
                                }
                            }
                            chartData.checkEnablingChart();
                        }
                    }
                }

                // reset matching lists when all request items processed
                ModbusHelper.responseListForCycle.clear();

                // The next run starts the scan again from the first element.
                loopItem = 0;
                // ++cycleNumber numbers cycles from 1 and keeps counting across restarts of this
                // instance; the summary shows this cycle's counts before they are zeroed.
                String cycleString = mContext.getString(R.string.cycle_n___) + (++cycleNumber) + mContext.getString(R.string._success_) + mNumSuccessfulResponse + mContext.getString(R.string._error_) + mNumNullResponse;
                textViewOutputMessage.setText(cycleString);
                SpannableString spannableString = new SpannableString(cycleString);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, cycleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                addTextLog(spannableString);
                // An empty line separates cycles in the log.
                addTextLog("");
                mNumSuccessfulResponse = 0;
                mNumNullResponse = 0;
                // Clearing the cache makes every address be requested again in the next cycle.
                modbusResponseHashMap.clear();

                // If no element was ever requested, the loop stops itself and says so.
                if (!anyRequestSent) {
                    textViewOutputMessage.setText(mContext.getString(R.string.no_active_request__communication_stopped));
                    stopCommunication();
                } else if (!receivingData) {
                    // receivingData is false whenever the scan has reached the end, so this branch
                    // schedules the next cycle after the delay.
                    handlerRunMethod.postDelayed(beginCommunicationRunnable, mDelayBetweenRequest);
                }
            } else {
                // The next run continues from the element after the one just requested.
                loopItem = ++i;
            }
        }
    }

    /**
     * Flashes the triangles of all views in responseAlertsViews by alternating red and black every
     * 500 ms and reschedules itself each time; views missing from the element map are skipped.
     */
    class BlinkWarnings implements Runnable {
        @Override
        public void run() {
            changeState = !changeState;
            for (final View view : responseAlertsViews.keySet()) {
                SettingsElement element = communicationElementsMap.get(view);
                if (element != null) {
                    if (changeState)
                        ModbusHelper.setWarningTriangle(view, element, true, Color.argb(200, 255, 0, 0));
                    else
                        ModbusHelper.setWarningTriangle(view, element, true, Color.argb(200, 0, 0, 0));
                }
            }
            // A new instance is posted each time; removeCallbacksAndMessages(null) on blinkHandler
            // still removes it, because that clears everything queued on the handler.
            blinkHandler.postDelayed(new BlinkWarnings(), 500);
        }
    }

}
