package net.evdario.hmi_modbus.modbus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evdario.hmi_modbus.GraphViewAChart;
import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.ViewCreator;
import net.evdario.hmi_modbus.custom_views.BaseAChartView;
import net.evdario.hmi_modbus.custom_views.EnableDrawingGreyRect;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;
import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.io.InputBitesImpl;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.net.BluetoothMasterConnection;
import net.wimpi.modbus.net.RtuOverTCPMasterConnection;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.net.UsbSerialConnection;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Shared by ModbusRead and ModbusReadGroup: the connections per server type, the alarm
 * signalling, the charts with their CSV rows and the virtual (composite) elements.
 */
public class ModbusHelper {

    /**
     * PLC (unit) address used by addresses whose own PLC address is -1.
     */
    public static int mDefaultPlcAddress = 1;
    /**
     * An element is greyed after more consecutive failed requests than this.
     */
    public static final int NUM_ERRORS_TO_SET_GRAY_RECT = 3;

    /**
     * Virtual elements (request type 35) of the running project, each with the elements of the
     * same server unique id whose values it is computed from.
     */
    public static LinkedHashMap<Map.Entry<View, SettingsElement>, ArrayList<SettingsElement>> virtualElementsArray = new LinkedHashMap<>();
    /**
     * Responses of this cycle of the layout 16 elements, by server unique id.
     */
    public static final HashMap<String, ArrayList<ModbusResponseObj>> responseListForCycle = new HashMap<>();

    /**
     * Charts of the running project by the string hash id they share with their series.
     */
    public static final LinkedHashMap<String, ChartData> mGraphMap = new LinkedHashMap<>();
    /**
     * Per chart the CSV rows as column -> value maps; the last one is the row being filled.
     */
    public static final HashMap<String, ArrayList<LinkedHashMap<String, String>>> chartDataValuesListForCsv = new HashMap<>();
    /**
     * Per chart the finished CSV rows not yet written to the chart's file.
     */
    public static final HashMap<String, ArrayList<String>> stringsArraysDataValuesListForSaveToFile = new HashMap<>();
    /**
     * Cleared while the user drags a seek bar, so the chart takes no values meanwhile.
     */
    private static boolean isGraphEnabled = true;

    /**
     * Views in alarm with the value that raised it (used by ModbusReadGroup).
     */
    final HashMap<View, Object> responseAlertsViews = new HashMap<>();
    /**
     * Runs the blinking of the warning triangles (used by ModbusReadGroup).
     */
    final Handler blinkHandler = new Handler();

    private final Map<String, ConnectionValues> connectionMap;
    private final int mTimeout;
    private final Context mContext;

    public ModbusHelper(Map<String, ConnectionValues> connectionMap, int timeout, Context context) {
        this.connectionMap = connectionMap;
        mTimeout = timeout;
        mContext = context;
    }

    // ---------------------------------------------------------------- connections

    /**
     * Resolves a host name or IP; null when it cannot be resolved.
     */
    InetAddress getTcpAddress(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Opens a Modbus TCP connection to the server's port; a failure leaves it unconnected, which
     * noConnection reports.
     */
    void tcpConnect(InetAddress inetAddress, ServerAddress serverAddress) {
        TCPMasterConnection connection = new TCPMasterConnection(inetAddress);
        connection.setPort(serverAddress.getServerPort());
        connection.setTimeout(mTimeout);
        try {
            connection.connect();
        } catch (Exception e) {
            Log.d("ModbusHelper", "TCP connect " + serverAddress + ": " + e);
        }
        connectionMap.put(serverAddress.toString(), new ConnectionValues(connection));
    }

    void rtuOverTcpConnect(InetAddress inetAddress, ServerAddress serverAddress) {
        RtuOverTCPMasterConnection connection = new RtuOverTCPMasterConnection(inetAddress);
        connection.setPort(serverAddress.getServerPort());
        connection.setTimeout(mTimeout);
        try {
            connection.connect();
        } catch (Exception e) {
            Log.d("ModbusHelper", "RTU over TCP connect " + serverAddress + ": " + e);
        }
        connectionMap.put(serverAddress.toString(), new ConnectionValues(connection));
    }

    /**
     * Connects to the Bluetooth device whose MAC address is the server's host.
     */
    void bluetoothConnect(ServerAddress serverAddress) {
        BluetoothMasterConnection connection = new BluetoothMasterConnection(serverAddress.getServerIp());
        connection.setTimeout(mTimeout);
        try {
            connection.connect();
        } catch (Exception e) {
            Log.d("ModbusHelper", "Bluetooth connect " + serverAddress + ": " + e);
        }
        connectionMap.put(serverAddress.toString(), new ConnectionValues(connection));
    }

    /**
     * Opens the first port of the USB serial device named by the server's host (the first device
     * found when none has that name), with the line settings held in the server's port field, as
     * "9600, 8, None, 1". Asks for the USB permission when it is not granted yet, so a later try
     * can connect.
     *
     * @return the log line with the result
     */
    String usbSerialConnect(ServerAddress serverAddress) {
        String failure = mContext.getString(R.string.connection_to_) + serverAddress + mContext.getString(R.string._failure_);
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            return failure;
        }
        UsbSerialDriver driver = drivers.get(0);
        for (UsbSerialDriver usbSerialDriver : drivers) {
            if (usbSerialDriver.getDevice().getDeviceName().equals(serverAddress.getServerIp())) {
                driver = usbSerialDriver;
            }
        }
        if (!usbManager.hasPermission(driver.getDevice())) {
            usbManager.requestPermission(driver.getDevice(), PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ModbusRead.ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
            return failure;
        }
        UsbSerialPort port = driver.getPorts().get(0);
        try {
            SerialParametersParcel parameters = new SerialParametersParcel(
                    (String) serverAddress.getServersParams().get(
                            ServerListVariables.SERVER_ATTRS_ARRAY[2]));
            port.open(usbManager.openDevice(driver.getDevice()));
            port.setParameters(parameters.getiBaudRate(), parameters.getiDataBits(),
                    parameters.getiStopBits(), parameters.getiParity());
            UsbSerialConnection connection = new UsbSerialConnection(port, serverAddress.getServerIp());
            connection.setTimeout(mTimeout);
            connection.connect();
            connectionMap.put(serverAddress.toString(), new ConnectionValues(connection));
        } catch (Exception e) {
            return failure + " " + e.getMessage();
        }
        return mContext.getString(R.string.successfully_connected_to_) + serverAddress;
    }

    /**
     * True when the server has no open connection of its type.
     */
    boolean noConnection(ServerAddress serverAddress) {
        ConnectionValues values = connectionMap.get(serverAddress.toString());
        if (values == null) {
            return true;
        }
        switch (serverAddress.getServerType()) {
            case 1:
                return values.getBluetoothConnection() == null || !values.getBluetoothConnection().isConnected();
            case 2:
                return values.getUsbSerialConnection() == null || !values.getUsbSerialConnection().isConnected();
            case 3:
                return values.getRtuOverTCPMasterConnection() == null || !values.getRtuOverTCPMasterConnection().isConnected();
            default:
                return values.getTCPConnection() == null || !values.getTCPConnection().isConnected();
        }
    }

    /**
     * The bytes of the transaction's last response: as received where the transaction records
     * them, otherwise (jamod's ModbusTCPTransaction) the response written out again, header
     * included. Empty when there was no response.
     */
    static ArrayList<Byte> getInputBites(ModbusTransaction transaction) {
        if (transaction instanceof InputBitesImpl) {
            return ((InputBitesImpl) transaction).getInputBites();
        }
        ArrayList<Byte> bytes = new ArrayList<>();
        ModbusResponse response = transaction.getResponse();
        if (response != null) {
            BytesOutputStream out = new BytesOutputStream(Modbus.MAX_MESSAGE_LENGTH);
            try {
                response.writeTo(out);
            } catch (IOException ignored) {
            }
            for (int i = 0; i < out.size(); i++) {
                bytes.add(out.getBuffer()[i]);
            }
        }
        return bytes;
    }

    // ---------------------------------------------------------------- values and views

    /**
     * Four bytes of a 32-bit value from its two registers: the high word first. The write side
     * puts the low word into the first register (the high word for the swapped types), so callers
     * pass (first, second) or, for the swapped types, (second, first).
     */
    ByteBuffer byte4Buffer(byte[] lowWord, byte[] highWord) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.put(highWord, 0, 2);
        byteBuffer.put(lowWord, 0, 2);
        return byteBuffer;
    }

    /**
     * Sets the spinner position received from the server, if it differs from the stored one.
     */
    void spinnerSetSelection(Spinner spinnerView, ServerAddress serverAddress, int value) {
        if (value != serverAddress.spinnerValue) {
            spinnerView.setSelection(value);
            serverAddress.spinnerValue = value;
        }
    }

    /**
     * At stop: the blinking ends, and alarms triangles and grey rectangles leave the elements.
     */
    void resetElementsAtStop(LinkedHashMap<View, SettingsElement> elementsMap) {
        blinkHandler.removeCallbacksAndMessages(null);
        responseAlertsViews.clear();
        for (Map.Entry<View, SettingsElement> entry : elementsMap.entrySet()) {
            ViewCreator.setOverlayRect(entry.getKey(), entry.getValue().getrLayoutId(), 0, false);
            setWarningTriangle(entry.getKey(), entry.getValue(), false, 0);
        }
    }

    /**
     * Shows or hides the warning triangle of an element in the given colour, on the inner view
     * too for seek bars and spinners.
     */
    public static void setWarningTriangle(View view, SettingsElement element, boolean isWarning, int color) {
        ((EnableDrawingGreyRect) view).setIsWarningTriangle(isWarning, color);
        view.invalidate();
        View internalView = null;
        if (ViewCreator.isSeekBar(element.getrLayoutId())) {
            internalView = ViewCreator.getProgressBar(view);
        } else if (ViewCreator.isSpinner(element.getrLayoutId())) {
            internalView = ViewCreator.getInternalView(view);
        }
        if (internalView != null) {
            ((EnableDrawingGreyRect) internalView).setIsWarningTriangle(isWarning, color);
            internalView.invalidate();
        }
    }

    /**
     * Plays the default notification sound once.
     */
    void playNotificationSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(mContext,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    // ---------------------------------------------------------------- charts and CSV

    public static void setIsGraphEnabled(boolean isEnabled) {
        isGraphEnabled = isEnabled;
    }

    public static String getTimeStringForCsv() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * One CSV line of the values.
     */
    public static String getStringRow(Collection<String> values) {
        return String.join(",", values);
    }

    /**
     * Prepares every chart among the elements: one series per polled address, the chart's own
     * first, then its series elements (layout 15 with the chart's string hash id), each in its
     * paint colour; the axes from the chart's settings; an empty CSV row with one column per
     * series and "Time" last.
     */
    void chartInit(LinkedHashSet<Map.Entry<View, SettingsElement>> elements) {
        mGraphMap.clear();
        chartDataValuesListForCsv.clear();
        stringsArraysDataValuesListForSaveToFile.clear();
        isGraphEnabled = true;
        for (Map.Entry<View, SettingsElement> chartEntry : elements) {
            SettingsElement chartElement = chartEntry.getValue();
            if (!ViewCreator.isChartView(chartElement.getrLayoutId())) {
                continue;
            }
            String key = chartElement.getStringHashId();
            ChartData chartData = new ChartData(ViewCreator.getGraphView(chartEntry.getKey()), chartElement, mContext);
            LinkedHashMap<String, String> row = new LinkedHashMap<>();
            for (Map.Entry<View, SettingsElement> seriesEntry : elements) {
                SettingsElement seriesElement = seriesEntry.getValue();
                if (seriesElement == chartElement || (ViewCreator.isSeriesForChartView(seriesElement.getrLayoutId())
                        && key.equals(seriesElement.getStringHashId()))) {
                    String column = seriesElement.getServerAddress().getStringAddressComm(mDefaultPlcAddress);
                    while (row.containsKey(column)) {
                        column = column + "'";
                    }
                    row.put(column, "");
                    chartData.addSeries(seriesElement, column);
                }
            }
            row.put("Time", "");
            ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();
            rows.add(row);
            mGraphMap.put(key, chartData);
            chartDataValuesListForCsv.put(key, rows);
            stringsArraysDataValuesListForSaveToFile.put(key, new ArrayList<>());
        }
    }

    /**
     * Puts a polled value of an element on the charts it is a series of, and into their CSV rows,
     * in cycles a chart takes values. Booleans count as 1 and 0; other non-numbers are skipped.
     */
    public static void chartCommunication(String value, SettingsElement element) {
        double y;
        if ("true".equals(value) || "false".equals(value)) {
            y = "true".equals(value) ? 1 : 0;
        } else {
            try {
                y = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return;
            }
        }
        for (Map.Entry<String, ChartData> entry : mGraphMap.entrySet()) {
            ChartData chartData = entry.getValue();
            XYSeries series = chartData.series.get(element);
            if (series != null && chartData.chartEnableForPeriod && isGraphEnabled) {
                series.add(chartData.x, y);
                chartData.graphView.repaint();
                ArrayList<LinkedHashMap<String, String>> rows = chartDataValuesListForCsv.get(entry.getKey());
                if (rows != null && !rows.isEmpty()) {
                    rows.get(rows.size() - 1).put(chartData.columns.get(element), value);
                }
            }
        }
    }

    /**
     * A chart element at run time. A chart takes values in a cycle when its update period (the
     * write constant of the chart's address, in seconds; 0 = every cycle) has passed since the
     * last cycle it took values in; each such cycle is one point on the x axis, which shows the
     * last "maximal value" points.
     */
    public static class ChartData {
        /**
         * True while the values of the current cycle go on the chart and into its CSV row.
         */
        public boolean chartEnableForPeriod = true;
        private final BaseAChartView graphView;
        private final XYMultipleSeriesDataset dataset;
        private final XYMultipleSeriesRenderer renderer;
        private final LinkedHashMap<SettingsElement, XYSeries> series = new LinkedHashMap<>();
        private final HashMap<SettingsElement, String> columns = new HashMap<>();
        private final String key;
        private final float xRange;
        private final long periodMillis;
        private final File csvFile;
        private long periodStart = System.currentTimeMillis();
        private int x;

        ChartData(BaseAChartView graphView, SettingsElement chartElement, Context context) {
            this.graphView = graphView;
            key = chartElement.getStringHashId();
            LineChart chart = (LineChart) graphView.getChart();
            dataset = chart.getDataset();
            renderer = chart.getRenderer();
            // the sample data of the view in edit mode goes
            dataset.clear();
            renderer.removeAllRenderers();
            xRange = chartElement.getMaximalAndXRangeValue();
            renderer.setXAxisMin(0);
            renderer.setXAxisMax(xRange);
            if (chartElement.getMaximalValueYForChart() > chartElement.getMinimalValue()) {
                renderer.setYAxisMin(chartElement.getMinimalValue());
                renderer.setYAxisMax(chartElement.getMaximalValueYForChart());
            }
            periodMillis = chartElement.getServerAddress().getRequestWriteConstant() * 1000L;
            String path = chartElement.getDrawableImagePath();
            if (path == null || path.isEmpty()) {
                csvFile = null;
            } else if (new File(path).isAbsolute()) {
                csvFile = new File(path);
            } else {
                csvFile = new File(context.getExternalFilesDir(null), path);
            }
            graphView.repaint();
        }

        void addSeries(SettingsElement element, String column) {
            XYSeries xySeries = new XYSeries(column);
            dataset.addSeries(xySeries);
            renderer.addSeriesRenderer(GraphViewAChart.getXYSeriesRenderer(element.getServerAddress().getPaintColor()));
            series.put(element, xySeries);
            columns.put(element, column);
        }

        /**
         * Called at the end of every cycle, after its CSV row was finished: writes the finished
         * rows to the CSV file, moves the x axis on after a cycle that took values and decides
         * whether the next cycle takes values.
         */
        public void checkEnablingChart() {
            if (chartEnableForPeriod) {
                x++;
                if (x > xRange) {
                    renderer.setXAxisMin(x - xRange);
                    renderer.setXAxisMax(x);
                    for (XYSeries xySeries : series.values()) {
                        while (xySeries.getItemCount() > 0 && xySeries.getX(0) < x - xRange) {
                            xySeries.remove(0);
                        }
                    }
                }
                graphView.repaint();
                saveRows();
            }
            long now = System.currentTimeMillis();
            chartEnableForPeriod = now - periodStart >= periodMillis;
            if (chartEnableForPeriod) {
                periodStart = now;
            }
        }

        /**
         * Appends the finished rows to the CSV file, with a header line when the file is new, and
         * keeps only the row being filled.
         */
        private void saveRows() {
            ArrayList<String> strings = stringsArraysDataValuesListForSaveToFile.get(key);
            ArrayList<LinkedHashMap<String, String>> rows = chartDataValuesListForCsv.get(key);
            if (strings == null || rows == null || strings.isEmpty()) {
                return;
            }
            if (csvFile != null) {
                boolean isNew = !csvFile.exists() || csvFile.length() == 0;
                try (FileWriter writer = new FileWriter(csvFile, true)) {
                    if (isNew) {
                        writer.write(getStringRow(rows.get(rows.size() - 1).keySet()) + "\n");
                    }
                    for (String row : strings) {
                        writer.write(row + "\n");
                    }
                } catch (IOException e) {
                    Log.d("ModbusHelper", "CSV " + csvFile + ": " + e);
                }
            }
            strings.clear();
            LinkedHashMap<String, String> current = rows.get(rows.size() - 1);
            rows.clear();
            rows.add(current);
        }
    }

    // ---------------------------------------------------------------- virtual elements

    /**
     * Computes a virtual element at the end of a cycle from this cycle's responses of its
     * elements (the hidden layout 16 elements with its server unique id), in their order: the
     * first value, then each further value joined by that element's arithmetical operation
     * ("+", "-", "*", "/"; empty is "+"). The result, scaled and formatted by the virtual
     * element's own address, goes to its view and its chart.
     *
     * @return false when an element has no usable response this cycle
     */
    public static boolean virtualCommunication(Map.Entry<View, SettingsElement> entry) {
        SettingsElement element = entry.getValue();
        ServerAddress serverAddress = element.getServerAddress();
        ArrayList<SettingsElement> elements = virtualElementsArray.get(entry);
        ArrayList<ModbusResponseObj> responses = responseListForCycle.get(serverAddress.getServerUniqueId());
        if (elements == null || elements.isEmpty() || responses == null) {
            return false;
        }
        double result = 0;
        for (int i = 0; i < elements.size(); i++) {
            Object responseValue = null;
            for (ModbusResponseObj responseObj : responses) {
                if (responseObj.getElement() == elements.get(i)) {
                    responseValue = responseObj.getResponseValue();
                }
            }
            double value;
            if (responseValue instanceof Boolean) {
                value = (Boolean) responseValue ? 1 : 0;
            } else {
                try {
                    value = Double.parseDouble(String.valueOf(responseValue));
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            if (i == 0) {
                result = value;
                continue;
            }
            switch (elements.get(i).getServerAddress().getArithmeticalOperation()) {
                case "-":
                    result -= value;
                    break;
                case "*":
                    result *= value;
                    break;
                case "/":
                    result /= value;
                    break;
                default:
                    result += value;
            }
        }
        result = result * serverAddress.getScalingValue() + serverAddress.getOffsetValue();
        String text;
        if (serverAddress.getDecimalPlaces() >= 0) {
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setMaximumFractionDigits(serverAddress.getDecimalPlaces());
            decimalFormat.setMinimumFractionDigits(serverAddress.getDecimalPlaces());
            text = decimalFormat.format(result);
        } else if (result == Math.rint(result) && !Double.isInfinite(result)) {
            text = String.valueOf((long) result);
        } else {
            text = String.valueOf(result);
        }
        View view = entry.getKey();
        if (view instanceof ToggleButton) {
            ((ToggleButton) view).setChecked(result != 0);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        if (ViewCreator.isProgress(element.getrLayoutId())) {
            ProgressBar progressBar = ViewCreator.getProgressBar(view);
            float range = element.getMaximalAndXRangeValue() - element.getMinimalValue();
            double progress = range != 0 ? (result - element.getMinimalValue()) / range : 1;
            progressBar.setProgress((int) Math.round(Math.max(0, Math.min(1, progress)) * progressBar.getMax()));
        }
        chartCommunication(text, element);
        return true;
    }
}
