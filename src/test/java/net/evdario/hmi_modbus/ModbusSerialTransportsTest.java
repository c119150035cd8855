package net.evdario.hmi_modbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.wimpi.modbus.io.InputBitesImpl;
import net.wimpi.modbus.io.ModbusBluetoothTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.io.ModbusUsbSerialTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.net.BluetoothMasterConnection;
import net.wimpi.modbus.net.UsbSerialConnection;
import net.wimpi.modbus.util.ModbusUtil;

/** The USB serial and Bluetooth transactions exchange one RTU request and response with a stand-in port or stream. */
@RunWith(RobolectricTestRunner.class)
public class ModbusSerialTransportsTest {
    /** Unit 1 reads holding register 10 ... */
    private static final String REQUEST = "01 03 00 0a 00 01 a4 08";
    /** ... which holds 1234. */
    private static final byte[] RESPONSE = {1, 3, 2, 0x04, (byte) 0xd2, 0x3a, (byte) 0xd9};

    @Test
    public void usbSerialTransactionExchangesOneRequestAndResponse() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        UsbSerialPort port = new UsbSerialPort() {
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
                pending = RESPONSE;
                return src.length;
            }
        };
        UsbSerialConnection connection = new UsbSerialConnection(port, "usb");
        connection.connect();
        ModbusUsbSerialTransaction transaction = new ModbusUsbSerialTransaction(connection);
        exchange(transaction);
        assertEquals(REQUEST, hex(written.toByteArray()));
    }

    @Test
    public void bluetoothTransactionExchangesOneRequestAndResponse() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothMasterConnection connection = new BluetoothMasterConnection("00:11:22:33:44:55");
        connection.connect();
        java.lang.reflect.Field field = BluetoothMasterConnection.class.getDeclaredField("btSocket");
        field.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) field.get(connection);
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        StringBuilder request = new StringBuilder();
        Thread answer = new Thread(() -> {
            try {
                byte[] frame = new byte[8];
                for (int read = 0; read < frame.length; ) read += sent.read(frame, read, frame.length - read);
                request.append(hex(frame));
                device.write(RESPONSE);
                device.flush();
            } catch (Exception e) {
                request.append(e);
            }
        });
        answer.start();
        exchange(new ModbusBluetoothTransaction(connection));
        answer.join(2000);
        assertEquals(REQUEST, request.toString());
    }

    private static void exchange(ModbusTransaction transaction) throws Exception {
        ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(10, 1);
        request.setUnitID(1);
        transaction.setRequest(request);
        transaction.setRetries(0);
        transaction.execute();
        assertEquals(1234, ((ReadMultipleRegistersResponse) transaction.getResponse()).getRegisterValue(0));
        // what the log's hex response line shows
        ArrayList<Byte> bytes = ((InputBitesImpl) transaction).getInputBites();
        byte[] received = new byte[bytes.size()];
        for (int i = 0; i < received.length; i++) received[i] = bytes.get(i);
        assertEquals(hex(RESPONSE), hex(received));
    }

    private static String hex(byte[] bytes) {
        return ModbusUtil.toHex(bytes).trim();
    }
}
