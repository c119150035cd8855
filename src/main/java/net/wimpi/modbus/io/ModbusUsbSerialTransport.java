/*
 * Carries Modbus RTU frames over a USB serial port. writeMessage serializes a message into a
 * shared byte buffer, appends the two CRC values and sends the copied frame. readResponse reads
 * the unit id and function code, then getResponse reads the rest of the frame using a length rule
 * chosen by function code. The CRC is checked over the collected bytes, and the frame without its
 * CRC is parsed by the response built for that function code. All streams come from
 * prepareStreams, which the constructor runs through setSocket, so reads and writes rely on that
 * setup having succeeded.
 */
package net.wimpi.modbus.io;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.ArrayList;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

public class ModbusUsbSerialTransport implements ModbusTransport {

    /**
     * Caps a whole frame, header through CRC; checkCount rejects declared lengths that would run
     * past it.
     */
    private static final int BUFFER_SIZE = 256;
    private DataOutputStreamSerial m_Output;//The output stream
    private BytesOutputStream m_ByteOut;//ByteOutputStream
    private DataInputStreamSerial m_Input;//The inputstream
    private BytesInputStream m_ByteIn;//ByteInputStream
    /**
     * Polled by timeoutCatch and set from outside through setIsTimeout.
     */
    private boolean isTimeout = false;
    /**
     * Passed to DataInputStreamSerial in prepareStreams, so the constructor assigns it before
     * calling setSocket.
     */
    int mTimeout = 1000;

    public ModbusUsbSerialTransport(UsbSerialPort port, int timeout) {
        mTimeout = timeout;
        try {
            setSocket(port);
        } catch (IOException ex) {
            if (Modbus.debug) System.out.println("ModbusTCPTransport::Socket invalid.");
            // The setup failure becomes an unchecked exception, so the constructor declares no
            // checked exception.
            throw new IllegalStateException("Socket invalid.");
        }
    }

    public void setIsTimeout(boolean isTimeout) {
        this.isTimeout = isTimeout;
    }

    public void setSocket(UsbSerialPort port) throws IOException {
        prepareStreams(port);
    }// setSocket

    public void close() throws IOException {

        m_Input.close();
        m_Output.close();
    }// close

    public void writeMessage(ModbusMessage msg) throws ModbusIOException {
        try {
            // Each frame must start at offset 0; leftover bytes from the previous message would
            // otherwise be sent and included in the CRC.
            m_ByteOut.reset();
            msg.writeTo(m_ByteOut);
            int len = m_ByteOut.size();

            // write CRC
            int[] crc = ModbusUtil.calculateCRC(m_ByteOut.getBuffer(), 0, len);
            // The CRC covers only the serialized message, and its two values are appended in array
            // order.
            m_ByteOut.writeByte(crc[0]);
            m_ByteOut.writeByte(crc[1]);
            len = m_ByteOut.size();
            // Copying exactly len bytes sends only this frame, not the rest of the shared buffer.
            byte[] buf = new byte[len];
            System.arraycopy(m_ByteOut.getBuffer(), 0, buf, 0, len);
            m_Output.write(buf);
            if (Modbus.debug) System.out.println("Sent: " + ModbusUtil.toHex(buf,0, len));
        } catch (Exception ex) {
            // Every failure, serialization included, ends here, and the cause's text is not kept.
            throw new ModbusIOException("I/O failed to write");
        }
    }// writeMessage

    public ModbusRequest readRequest() throws ModbusIOException {
        throw new RuntimeException("Operation not supported.");
    }// readRequest

    public ModbusResponse readResponse() throws ModbusIOException {
        m_Input.clearInputArray();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            // Concurrent readResponse calls share m_ByteIn, so this lock lets only one frame be
            // assembled and parsed at a time.
            synchronized (m_ByteIn) {
                // read header, 2 bytes
                ModbusResponse response = null;
                m_Input.resetRequest();
                int data = m_Input.read();
                if (data == -1) {
                    throw new IOException("Error reading response");
                }
                int uid = data;
                int fc = m_Input.read();

                BytesOutputStream bOut;

                bOut = new BytesOutputStream(buffer);

                bOut.reset();
                // write header and function code
                bOut.writeByte(uid);
                bOut.writeByte(fc);
                // read the rest of the response

                response = ModbusResponse.createModbusResponse(fc);
                response.setHeadless();
                // Appends everything after the two header bytes, including the trailing CRC, to
                // bOut.
                getResponse(fc, bOut);

                int len;

                {
                    // Frame length without its CRC. For example, function code 3 with byte count 4
                    // gives 2 header + 1 count + 4 data + 2 CRC = 9 bytes, so len is 7, the CRC is
                    // computed over buffer[0..6] and compared with buffer[7] and buffer[8].
                    len = bOut.size() - 2;

                    if (Modbus.debug) {
                        System.out.println("Response: " + ModbusUtil.toHex(bOut.getBuffer(), 0, len+2));
                    }
                    int crc[] = ModbusUtil.calculateCRC(buffer, 0, len);

                    // The buffer holds signed bytes, so each one is widened to 0..255 before being
                    // compared with the CRC values.
                    if (ModbusUtil.unsignedByteToInt(buffer[len]) != crc[0] || ModbusUtil.unsignedByteToInt(buffer[len + 1]) != crc[1]) {
                        throw new IOException("CRC Error in received frame: " + len + " bytes: " + ModbusUtil.toHex(buffer, 0, len));
                    }
                }
                // ok create new buffer
                m_ByteIn.reset(buffer, len);
                if (response != null) {
                    // The parse sees len bytes starting at the unit id, with the CRC left out.
                    response.readFrom(m_ByteIn);
                }

                return response;
            }// synchronized(m_ByteIn)
        } catch (Exception ex) {
            // CRC mismatches and read errors both surface here as a ModbusIOException carrying the
            // original exception's text.
            throw new ModbusIOException("" + ex);
        }
    }// readResponse

    public ArrayList<Byte> getInputBytes() {
        return m_Input.getBytesInput();
    }

    private boolean timeoutCatch(int length) throws IOException, InterruptedException {
        while (m_Input.available() < length) {
            Thread.sleep(1);
            if (isTimeout) return true;
        }
        return false;
    }

    public byte[] getOutputBytes() {
        // Returns the shared write buffer itself, whose contents are replaced by the next
        // writeMessage.
        return m_ByteOut.getBuffer();
    }

    /**
     * Every branch returns false; the real result is the bytes appended to bOut.
     */
    private boolean getResponse(int fc, BytesOutputStream bOut) throws IOException  {
        switch (fc) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 12:
            case 17:
            case 20:
            case 21:
            case 23:
                // byte count n, then n data bytes followed by the 2 CRC bytes
                try {
                    int byteCount = m_Input.read();
                    bOut.write(byteCount);

                    // Two bytes are added for the CRC. With 3 bytes already in bOut, a byte count
                    // of 250 needs 255 bytes in total and passes, while 252 would need 257 and is
                    // rejected.
                    int count = checkCount(byteCount + 2, bOut);
                    byte[] inbuf = new byte[count];
                    // A short read is only logged; bOut keeps what arrived, and the CRC check then
                    // runs over that shorter frame.
                    int bytesRead = m_Input.read(inbuf);

                    bOut.write(inbuf, 0, bytesRead);

                    if (bytesRead != count) {
                        System.out.println("Error: looking for " + count + " bytes, received " + bytesRead);
                    }
                } catch (IOException e) {
                    throw new IOException("getResponse serial port exception");
                }
                return false;
            case 5:
            case 6:
            case 11:
            case 15:
            case 16:
            case 8:
                //Bytes after header: adrhi adrlo quantityhi quantitylo crchi crclo = 6
                // (for 8: sub-function, data and CRC)
                try {
                    // 4 body bytes plus 2 CRC bytes.
                    byte[] inbuf3 = new byte[6];
                    int br = m_Input.read(inbuf3);
                    bOut.write(inbuf3, 0, br);
                } catch (IOException e) {
                    throw new IOException("getResponse serial port exception");
                }
                return false;
            case 7:
                // fixed 3 bytes after header
                try {
                    // One data byte plus 2 CRC bytes.
                    byte[] inbuf2 = new byte[3];
                    int br = m_Input.read(inbuf2);
                    bOut.write(inbuf2, 0, br);
                } catch (IOException e) {
                    throw new IOException("getResponse serial port exception");
                }
                return false;
            case 22:
                //Bytes after header: adrhi adrlo anddatahi anddatalo ordatahi ordatalo crchi crclo = 8
                try {
                    byte[] inbuf3 = new byte[8];
                    int br = m_Input.read(inbuf3);
                    bOut.write(inbuf3, 0, br);
                } catch (IOException e) {
                    throw new IOException("getResponse serial port exception");
                }
                return false;
            case 24:
                // 2-byte byte count, then that many bytes followed by the 2 CRC bytes
                try {
                    int countHigh = m_Input.read();
                    bOut.write(countHigh);
                    int countLow = m_Input.read();
                    bOut.write(countLow);
                    // A two-byte count can be far larger than BUFFER_SIZE, so checkCount is what
                    // stops an oversized allocation.
                    int count = ModbusUtil.makeWord(countHigh,countLow);
                    byte[] inbuf3 = new byte[checkCount(count+2, bOut)];
                    int br = m_Input.read(inbuf3);
                    bOut.write(inbuf3, 0, br);
                } catch (IOException e) {
                    throw new IOException("getResponse serial port exception");
                }
                return false;
            // An exception response (high bit set) carries its exception code and the 2 CRC
            // bytes; other unknown function codes read nothing more, leaving only the header for
            // the CRC check.
            default:
                if ((fc & 0x80) != 0) {
                    byte[] inbuf2 = new byte[3];
                    bOut.write(inbuf2, 0, m_Input.read(inbuf2));
                }
                return false;
        }
    }

    /**
     * Counts the bytes already in bOut, so the limit applies to the whole frame, not just the
     * remaining part.
     */
    private static int checkCount(int count, BytesOutputStream bOut) throws IOException {
        if (count < 0 || bOut.size() + count > BUFFER_SIZE) {
            throw new IOException("Invalid byte count in response: " + count);
        }
        return count;
    }

    /**
     * All four streams are replaced together, so a new port never mixes with state from the old
     * one.
     */
    private void prepareStreams(UsbSerialPort port) throws IOException {
        m_Input = new DataInputStreamSerial(port, mTimeout);
        m_Output = new DataOutputStreamSerial(port);
        m_ByteIn = new BytesInputStream(BUFFER_SIZE);
        m_ByteOut = new BytesOutputStream(BUFFER_SIZE);
    }//prepareStreams

    /**
     * close() here closes the whole port, which close() does after closing the input side.
     */
    private class DataOutputStreamSerial {
        UsbSerialPort port;

        public DataOutputStreamSerial(UsbSerialPort port) {
            this.port = port;
        }

        public void close() throws IOException {
            port.close();
        }

        public int write(byte[] buffer) throws IOException {
            // Uses a fixed 1000 ms write timeout, independent of mTimeout.
            return port.write(buffer, 1000);
        }
    }
}
