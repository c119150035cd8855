/*
 * Buffers bytes from a USB serial port under a time budget for each frame and records every byte
 * handed to callers. resetRequest must be called before each frame to restore the budget and drop
 * leftover bytes. readRequest then pulls port data into an in-memory stream until the wanted count
 * is buffered or the budget is spent, and read, read(byte[]) and available work only on that
 * buffer.
 */
package net.wimpi.modbus.io;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DataInputStreamSerial {
    private UsbSerialPort port;
    private ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(new byte[0]);
    private ArrayList<Byte> bytesInput = new ArrayList<>();
    /**
     * Milliseconds, used both as the port read timeout and as the per-frame budget.
     */
    private int mTimeout = 1000;
    /**
     * Shrinks with each readRequest that touches the port and is restored only by resetRequest.
     */
    private long timeoutLeft;


    public DataInputStreamSerial(UsbSerialPort serialPort, int timeout) {
        this.port = serialPort;
        mTimeout = timeout;
    }

    public void resetRequest() {
        timeoutLeft = mTimeout;
        byteArrayInputStream = new ByteArrayInputStream(new byte[0]);
    }

    public int readRequest(int required) throws IOException {
        if (byteArrayInputStream.available() < required) { // read from the port until at least "required" bytes are buffered or the timeout is used up
            if (timeoutLeft <= 0) {
                return -1;
            } else {
                byte[] temp = new byte[128];
                int len;
                long start = System.currentTimeMillis(), delta;

                // Unread bytes are copied out first, so the new stream holds them followed by
                // fresh port data.
                byte[] availableData = new byte[byteArrayInputStream.available()];
                byteArrayInputStream.read(availableData);

                ByteArrayOutputStream outArray = new ByteArrayOutputStream();
                outArray.write(availableData);

                do {
                    len = port.read(temp, (int) timeoutLeft);
                    if (len > 0) {
                        outArray.write(temp, 0, len);
                    }
                    // The extra 50 ms makes the loop stop before the budget is used up; for
                    // example, with 1000 ms left it ends once 950 ms have passed.
                    delta = System.currentTimeMillis() - start + 50;
                } while ((delta < timeoutLeft) && (outArray.size() < required));
                timeoutLeft -= delta;
                byteArrayInputStream = new ByteArrayInputStream(outArray.toByteArray());
                // This count is below required when time ran out.
                return byteArrayInputStream.available();
            }
        }
        return byteArrayInputStream.available();
    }

    public ArrayList<Byte> getBytesInput() {
        return bytesInput;
    }

    public void close() throws IOException {
        port.close();
    }

    public int read() throws IOException {
        // Records the byte as read(byte[]) does. It returns -1 when nothing could be buffered.
        readRequest(1);
        int returnValue = byteArrayInputStream.read();
        bytesInput.add((byte) returnValue);
        return returnValue;
    }

    public int read(byte[] data) throws IOException {
        readRequest(data.length);

        int returnValue = byteArrayInputStream.read(data);
        for (int i = 0; i < returnValue; i++) {
            bytesInput.add(data[i]);
        }
        return returnValue;
    }

    public int available() {
        return byteArrayInputStream.available();
    }

    public void clearInputArray(){
        bytesInput.clear();
    }
}
