/*
 * Frames Modbus RTU messages over a Bluetooth socket. writeMessage drops stale input, appends a
 * CRC to the serialized message and sends it. readResponse reads the unit id and function code,
 * then lets getResponse pull the rest of the frame by a length rule chosen from the function code.
 * It then checks the CRC and parses the frame into a response object. Reads go through a
 * DataInputStreamMod, so getInputBytes returns the bytes of the last response, and the externally
 * set isTimeout flag ends waits for bytes that do not arrive.
 */
package net.wimpi.modbus.io;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

/**
 * Class implementing a <tt>ModbusTransport</tt>
 * that is used to read and write messages on Bluetooth.</p>
 */
@SuppressWarnings("DuplicateThrows")
public class ModbusBluetoothTransport implements ModbusTransport {


    /**
     * Records every received byte alongside normal reading.
     */
    private DataInputStreamMod m_Input;
    private DataOutputStream m_Output;
    /**
     * Receives the checked frame without its CRC so the response object can parse it.
     */
    private BytesInputStream m_ByteIn;
    private BytesOutputStream m_ByteOut;
    /**
     * Polled by timeoutCatch; readResponse returns null if it is set while waiting for the unit id
     * or function code.
     */
    private boolean isTimeout = false;

    public void setIsTimeout(boolean isTimeout) {
        this.isTimeout = isTimeout;
    }

    /**
     * Constructs a <tt>ModbusBluetoothTransport</tt>
     * instance based on the given
     * <tt>BluetoothSocket</tt>.</p>
     *
     * @param socket the <tt>BluetoothSocket</tt>
     *               to be used for this
     *               <tt>ModbusBluetoothTransport<tt>.
     */
    public ModbusBluetoothTransport(BluetoothSocket socket) {
        try {
            setSocket(socket);
        } catch (IOException ex) {
            if (Modbus.debug) {
                System.out.println("ModbusTCPTransport::Socket invalid.");
            }
            // The IOException becomes an unchecked exception so the constructor need not declare
            // it.
            throw new IllegalStateException("Socket invalid.");
        }
    }//constructor

    public void setSocket(BluetoothSocket socket) throws IOException {
        prepareStreams(socket);
    }

    @Override
    public void close() throws IOException {
        m_Input.close();
        m_Output.close();
    }//close

    @Override
    public void writeMessage(ModbusMessage msg) throws ModbusIOException {
        try {
            //clear input buffer
            ModbusClear.clearInput(m_Input.getDataInputStream());
            //reset output buffer
            m_ByteOut.reset();

            //write message
            msg.writeTo(m_ByteOut);
            // The CRC covers only the serialized message, before its two bytes are appended in the
            // order calculateCRC returns them.
            int msgLength = m_ByteOut.size();
            int[] crc = ModbusUtil.calculateCRC(m_ByteOut.getBuffer(),
                    0, msgLength);
            m_ByteOut.writeByte(crc[0]);
            m_ByteOut.writeByte(crc[1]);

            // write message
            int len = m_ByteOut.size();
            // Only the first len bytes of the backing array form the frame.
            byte buf[] = m_ByteOut.getBuffer();
            m_Output.write(buf, 0, len);
            // The output is buffered, so without flush the frame could stay unsent.
            m_Output.flush();

            //DEBUG
            if (Modbus.debug)
                System.out.println("Sent: " + ModbusUtil.toHex(buf, 0, len));
        } catch (Exception ex) {
            // Any failure, including clearing the input, becomes a ModbusIOException, which the
            // transaction retry loops catch.
            throw new ModbusIOException("I/O failed to write");
        }
    }//writeMessage

    @Override
    public ModbusRequest readRequest() throws ModbusIOException {
        // Only the master side, which sends requests and reads responses, is supported.
        throw new RuntimeException("Operation not supported.");
    }//readRequest

    @Override
    public ModbusResponse readResponse() throws ModbusIOException {
        // Starts a fresh record so getInputBytes holds only this response's bytes.
        m_Input.clearInputArray();
        try {
            // Holds the whole frame: unit id, function code, body and CRC.
            byte[] buffer = new byte[256];
            int dlength = 0;

            // Locking m_ByteIn keeps concurrent readResponse calls on this transport from
            // interleaving frames.
            synchronized (m_ByteIn) {
                if (timeoutCatch(1)) return null;
                int uid = m_Input.read(); //unit id
                // Only the unit id read is checked for end of stream.
                if (uid == -1) throw new IOException("Error reading response");
                if (timeoutCatch(1)) return null;
                int fc = m_Input.read(); //function code

                BytesOutputStream out = new BytesOutputStream(buffer);
                out.reset();
                out.writeByte(uid);
                out.writeByte(fc);

                //assign it (for readin)
                ModbusResponse response;
                response = ModbusResponse.createModbusResponse(fc);
                response.setHeadless();

                // Appends the rest of the frame, CRC included, to out; since out writes into
                // buffer, the CRC check below sees the full frame.
                getResponse(fc, out);
                //frame length without CRC
                dlength = out.size() - 2;

                if (Modbus.debug)
                    System.out.println("Response: " + ModbusUtil.toHex(out.getBuffer(), 0, dlength + 2));

                // For example, a reply 01 03 02 00 0A plus two CRC bytes gives out.size() 7, so
                // dlength is 5 and the CRC sits at buffer[5] and buffer[6].
                int[] crc = ModbusUtil.calculateCRC(buffer, 0, dlength);

                if ((ModbusUtil.unsignedByteToInt(buffer[dlength]) != crc[0]) ||
                        (ModbusUtil.unsignedByteToInt(buffer[dlength + 1]) != crc[1]))
                    throw new IOException("CRC Error in received frame: " +
                            dlength + " bytes: " + ModbusUtil.toHex(m_ByteIn.getBuffer(), 0, dlength));

                // Excluding the CRC, the stream starts at the unit id so readFrom parses the frame
                // from its first byte.
                m_ByteIn.reset(buffer, dlength);

                if (response != null) {
                    response.readFrom(m_ByteIn);
                }

                return response;
            }
        } catch (Exception ex) {
            // Every failure, including a CRC error or a bad length, reaches the caller as a
            // ModbusIOException.
            throw new ModbusIOException("" + ex);
        }
    }//readResponse

    public ArrayList<Byte> getInputBytes(){
        return  m_Input.getBytesInput();
    }

    // waits until "length" bytes are available; true if the timeout flag was set meanwhile
    private boolean timeoutCatch(int length) throws IOException, InterruptedException {
        // Polls in 1 ms steps; it loops as long as fewer than length bytes are buffered and the
        // flag stays false.
        while (m_Input.available() < length) {
            Thread.sleep(1);
            if (isTimeout) return true;
        }

        return false;
    }

    public byte[] getOutputBytes(){

        return m_ByteOut.getBuffer();
    }

    /**
     * Reads the rest of a response after the function code into out, using a fixed length, a byte
     * count or a word count chosen by function code; returns true only when a wait was cut short
     * by isTimeout.
     */
    private boolean getResponse(int functionCode, BytesOutputStream out) throws IOException {
        byte[] buffer = new byte[256];
        int dlength = 0;
        try {
            switch (functionCode) {
                //fixed-length responses
                case 5:
                case 6:
                case 15:
                case 16:
                case 11:
                case 8:
                    // Four data bytes plus the two CRC bytes.
                    if (timeoutCatch(6)) return true;
                    out.write(buffer, 0, m_Input.read(buffer, 0, 6));
                    break;
                //fixed-length responses
                case 7:
                    if (timeoutCatch(3)) return true;
                    // One data byte plus the two CRC bytes.
                    out.write(buffer, 0, m_Input.read(buffer, 0, 3));
                    break;
                //fixed-length responses
                case 22:
                    if (timeoutCatch(8)) return true;
                    // Six data bytes plus the two CRC bytes.
                    out.write(buffer, 0, m_Input.read(buffer, 0, 8));
                    break;
                //responses prefixed with a byte count
                case 1:
                case 2:
                case 3:
                case 4:
                case 12:
                case 17:
                case 20:
                case 21:
                case 23:
                    if (timeoutCatch(1)) return true;
                    dlength = m_Input.read(); //size of data
                    out.write(dlength);
                    // For example, a byte count of 4 means six more bytes are read: four data
                    // bytes and two CRC bytes.
                    dlength += 2; //include CRC !!!
                    int expected = dlength;
                    // With unit id, function code and count already in out, at most 253 more bytes
                    // fit in the 256-byte frame.
                    if (dlength > buffer.length - out.size()) {
                        throw new IOException("Response length out of range: " + dlength);
                    }

                    if (timeoutCatch(dlength)) return true;
                    // read may return fewer bytes than asked; the mismatch is only printed, and
                    // the CRC check in readResponse handles the short frame.
                    dlength = m_Input.read(buffer, 0, dlength);
                    out.write(buffer, 0, dlength);

                    if (dlength != expected) {
                        System.out.println("Error: looking for " + expected + " bytes, received " + dlength);
                    }
                    break;
                //response prefixed with a word count
                case 24:
                    if (timeoutCatch(1)) return true;
                    int dw0 = m_Input.read(); //size of data
                    out.write(dw0);
                    if (timeoutCatch(1)) return true;
                    int dw1 = m_Input.read(); //size of data
                    out.write(dw1);
                    // Combines the two count bytes into one length before the CRC bytes are added.
                    dlength = ModbusUtil.makeWord(dw0, dw1);
                    dlength += 2; //include CRC !!!!,
                    if (dlength > buffer.length - out.size()) {
                        throw new IOException("Response length out of range: " + dlength);
                    }
                    if (timeoutCatch(dlength)) return true;
                    dlength = m_Input.read(buffer, 0, dlength);
                    out.write(buffer, 0, dlength);
                    break;
                default:
                    // An exception response (high bit set): the exception code plus the two CRC
                    // bytes.
                    if ((functionCode & 0x80) != 0) {
                        if (timeoutCatch(3)) return true;
                        out.write(buffer, 0, m_Input.read(buffer, 0, 3));
                    }
                    return false;
            }
        } catch (IOException e) {
            throw new IOException("getResponse serial port exception");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The 256-byte buffers match the largest frame readResponse accepts.
     */
    private void prepareStreams(BluetoothSocket socket) throws IOException {
        m_Input = new DataInputStreamMod(new DataInputStream(new
                BufferedInputStream(socket.getInputStream())));
        m_Output = new DataOutputStream(new
                BufferedOutputStream(socket.getOutputStream()));
        m_ByteIn = new BytesInputStream(256);
        m_ByteOut = new BytesOutputStream(256);
    }
}//class ModbusBluetoothTransport
