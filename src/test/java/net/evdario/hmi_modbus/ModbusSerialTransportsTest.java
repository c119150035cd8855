package net.evdario.hmi_modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.plc.StandInPlc;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;
import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.InputBitesImpl;
import net.wimpi.modbus.io.ModbusBluetoothTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.io.ModbusUsbSerialTransaction;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.net.BluetoothMasterConnection;
import net.wimpi.modbus.net.UsbSerialConnection;
import net.wimpi.modbus.util.ModbusUtil;

/** Bluetooth and USB serial servers: polled and written through the host's stand-in devices, and a USB answer that comes in pieces. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.ShadowDeviceSocket.class)
public class ModbusSerialTransportsTest {
    /**
     * The PLC's RTU-over-TCP port, which the devices are pointed at through the system property.
     */
    private static final int RTU_PORT = 15400;
    /** Unit 1 reads holding register 10 ... */
    private static final String REQUEST = "01 03 00 0a 00 01 a4 08";
    /** ... which holds 1234. */
    private static final byte[] RESPONSE = {1, 3, 2, 0x04, (byte) 0xd2, 0x3a, (byte) 0xd9};

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInPlc plc;
    private ActivityController<MainActivityEditWorkSpace> controller;

    @After
    public void stop() throws Exception {
        // The activity is taken down in Android order, pause then stop then destroy; the fragment
        // test opens no activity and no PLC, so both are checked for null.
        if (controller != null) controller.pause().stop().destroy();
        if (plc != null) plc.stop();
        System.clearProperty("device");
    }

    /** The stand-in PLC, and the host's USB and Bluetooth devices carried to its RTU port. */
    private void attachDevicesToPlc() throws Exception {
        plc = new StandInPlc();
        // Only the RTU port is used here; the TCP port argument is 0.
        plc.start(0, RTU_PORT);
        // The PLC's host:port, set before attachDevices runs.
        System.setProperty("device", "127.0.0.1:" + RTU_PORT);
        AppLauncher.attachDevices();
    }

    @Test
    public void bluetoothAndUsbServersShowPlcValuesAndWriteThroughTheHostsDevices() throws Exception {
        attachDevicesToPlc();
        // The Bluetooth server is addressed by a device address and the USB one by a device path;
        // neither uses a network port, hence 0.
        HashMapServerAttrs bluetooth = TestProjects.server("bt", ServerListVariables.SERVER_TYPES[1], "00:11:22:33:44:55", 0);
        HashMapServerAttrs usb = TestProjects.server("usb", ServerListVariables.SERVER_TYPES[2], "/dev/bus/usb/001/002", 0);
        // The USB server's serial settings, in the order baud rate, data bits, parity, stop bits.
        usb.put(ServerListVariables.SERVER_ATTRS_ARRAY[2], "9600, 8, None, 1");
        SettingsElement toggle = TestProjects.element(ViewCreator.TOGGLE_BUTTON, 0, bluetooth, 1, 1, 5);
        toggle.getServerAddress().setIsWriteAllowed(true);
        TestProjects.write(context, "devices", Arrays.asList(toggle, TestProjects.element(ViewCreator.TEXT_LABEL, 0, bluetooth, 3, 4, 7),
                        TestProjects.element(ViewCreator.TEXT_LABEL, 0, usb, 3, 4, 8)), Arrays.asList(bluetooth, usb),
                Collections.singletonList(new ScreenParams(0, "Main", "")), Collections.emptyMap());
        controller = TestProjects.openWorkspace(context, "devices");
        Map<View, SettingsElement> views = controller.get().createdElementsMap;
        // Indexes 0 to 2 assume that createdElementsMap iterates in the order the elements were
        // written: toggle, Bluetooth text, USB text.
        View[] shown = views.keySet().toArray(new View[0]);
        TestProjects.waitFor(() -> "7".contentEquals(((TextView) shown[1]).getText()) && "8".contentEquals(((TextView) shown[2]).getText()));

        // The tap on the Bluetooth switch must reach coil 5 in the PLC's image.
        shown[0].performClick();
        TestProjects.waitFor(() -> plc.getProcessImage().getDigitalOut(5).isSet());
    }

    /** A slave's exception answer (a register beyond the PLC's) ends the transaction as such, and the next request is answered. */
    @Test
    public void exceptionAnswerEndsTheTransactionAndLeavesTheLineClean() throws Exception {
        attachDevicesToPlc();
        // Both connections are made directly, without a workspace; the USB port is the first port
        // of the first driver the default prober finds.
        BluetoothMasterConnection bluetooth = new BluetoothMasterConnection("00:11:22:33:44:55");
        bluetooth.connect();
        UsbSerialPort port = UsbSerialProber.getDefaultProber()
                .findAllDrivers((UsbManager) context.getSystemService(Context.USB_SERVICE)).get(0).getPorts().get(0);
        port.open(null);
        UsbSerialConnection usb = new UsbSerialConnection(port, "usb");
        usb.connect();
        for (ModbusTransaction transaction : new ModbusTransaction[]{new ModbusBluetoothTransaction(bluetooth), new ModbusUsbSerialTransaction(usb)}) {
            // With no retries, the first execute throws on the exception answer instead of sending
            // the request again.
            transaction.setRetries(0);
            // StandInPlc.SIZE lies outside the PLC's registers, so the answer is an illegal
            // address exception.
            transaction.setRequest(inputRegister(StandInPlc.SIZE));
            try {
                transaction.execute();
                fail("answered");
            } catch (ModbusSlaveException e) {
                assertEquals(Modbus.ILLEGAL_ADDRESS_EXCEPTION, e.getType());
            }
            // Reusing the same transaction for register 7 shows that no bytes of the exception
            // frame were left to spoil the next read.
            transaction.setRequest(inputRegister(7));
            transaction.execute();
            assertEquals(7, ((ReadInputRegistersResponse) transaction.getResponse()).getRegisterValue(0));
        }
        bluetooth.close();
        usb.close();
    }

    private static ReadInputRegistersRequest inputRegister(int address) {
        // One input register at the given address, for unit 1, the unit the PLC answers.
        ReadInputRegistersRequest request = new ReadInputRegistersRequest(address, 1);
        request.setUnitID(1);
        return request;
    }

    @Test
    public void usbSerialTransactionJoinsAnAnswerThatComesInPieces() throws Exception {
        // Collects every request byte the transaction sends.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        UsbSerialPort port = new UsbSerialPort() {
            // The answer not yet read; it stays empty until a request is written.
            private byte[] pending = new byte[0];

            public void open(UsbDeviceConnection connection) {
            }

            public void close() {
            }

            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
            }

            public int read(byte[] dest, int timeoutMillis) {
                // the answer comes in two pieces, as on a serial line
                int length = Math.min(pending.length, 3);
                System.arraycopy(pending, 0, dest, 0, length);
                pending = Arrays.copyOfRange(pending, length, pending.length);
                return length;
            }

            public int write(byte[] src, int timeoutMillis) {
                written.write(src, 0, src.length);
                // Each write makes RESPONSE the pending answer, as a device would reply to the
                // request just sent.
                pending = RESPONSE;
                return src.length;
            }
        };
        UsbSerialConnection connection = new UsbSerialConnection(port, "usb");
        connection.connect();
        ModbusUsbSerialTransaction transaction = new ModbusUsbSerialTransaction(connection);
        ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(10, 1);
        request.setUnitID(1);
        transaction.setRequest(request);
        // Retries are 0, so the single execute has to get the whole answer.
        transaction.setRetries(0);
        transaction.execute();
        // The written frame must be the request with its CRC, as REQUEST spells it out.
        assertEquals(REQUEST, hex(written.toByteArray()));
        assertEquals(1234, ((ReadMultipleRegistersResponse) transaction.getResponse()).getRegisterValue(0));
        // what the log's hex response line shows
        ArrayList<Byte> bytes = ((InputBitesImpl) transaction).getInputBites();
        // getInputBites gives the received bytes as boxed Bytes; copying them into an array lets
        // them go through hex and be compared with all seven bytes of RESPONSE.
        byte[] received = new byte[bytes.size()];
        for (int i = 0; i < received.length; i++) received[i] = bytes.get(i);
        assertEquals(hex(RESPONSE), hex(received));
    }

    private static String hex(byte[] bytes) {
        // The toHex output is trimmed so it compares with REQUEST, which has no spaces at its
        // ends.
        return ModbusUtil.toHex(bytes).trim();
    }
}
