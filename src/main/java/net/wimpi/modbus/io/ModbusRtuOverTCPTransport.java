/*
 * Acts as the Modbus master's side of an RTU-over-TCP link: it writes requests and reads their
 * responses as RTU frames. writeMessage clears pending input, serializes the message into
 * m_ByteOut, appends the CRC and flushes the frame to the socket. readResponse reads the unit id
 * and function code, works out the rest of the frame's length from the function code and any byte
 * count, checks the CRC, and parses the frame without its CRC through m_ByteIn. The constructor
 * wires the streams through setSocket, and BUFFER_SIZE caps the frames in both directions.
 */
package net.wimpi.modbus.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

/**
 * Class implementing a <tt>ModbusTransport</tt> for RTU frames (unit id, function code, data and
 * CRC, without the MBAP header) on a TCP socket. Reads block on the socket, so the socket timeout
 * ends the wait for a response that does not come.
 */
public class ModbusRtuOverTCPTransport implements ModbusTransport {

    /**
     * 256 bytes is the largest RTU frame the Modbus standard allows, and readBytes rejects any
     * response that would go past it.
     */
    private static final int BUFFER_SIZE = 256;
    private DataInputStreamMod m_Input;
    private DataOutputStream m_Output;
    private final BytesInputStream m_ByteIn = new BytesInputStream(BUFFER_SIZE);
    private final BytesOutputStream m_ByteOut = new BytesOutputStream(BUFFER_SIZE);

    public ModbusRtuOverTCPTransport(Socket socket) {
        try {
            setSocket(socket);
        } catch (IOException ex) {
            if (Modbus.debug) System.out.println("ModbusRtuOverTCPTransport::Socket invalid.");
            throw new IllegalStateException("Socket invalid.");
        }
    }//constructor

    public void setSocket(Socket socket) throws IOException {
        m_Input = new DataInputStreamMod(new DataInputStream(
                new BufferedInputStream(socket.getInputStream())));
        m_Output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }//setSocket

    @Override
    public void close() throws IOException {
        m_Input.close();
        m_Output.close();
    }//close

    @Override
    public void writeMessage(ModbusMessage msg) throws ModbusIOException {
        try {
            // a late answer to an earlier request must not be taken for this one
            ModbusClear.clearInput(m_Input.getDataInputStream());
            m_ByteOut.reset();
            msg.writeTo(m_ByteOut);
            // The CRC covers every byte serialized so far (unit id, function code and data) and is
            // appended in the order calculateCRC returns it.
            int[] crc = ModbusUtil.calculateCRC(m_ByteOut.getBuffer(), 0, m_ByteOut.size());
            m_ByteOut.writeByte(crc[0]);
            m_ByteOut.writeByte(crc[1]);
            m_Output.write(m_ByteOut.getBuffer(), 0, m_ByteOut.size());
            m_Output.flush();
            if (Modbus.debug)
                System.out.println("Sent: " + ModbusUtil.toHex(m_ByteOut.getBuffer(), 0, m_ByteOut.size()));
        } catch (Exception ex) {
            throw new ModbusIOException("I/O failed to write");
        }
    }//writeMessage

    @Override
    public ModbusRequest readRequest() throws ModbusIOException {
        // This transport only sends requests and reads responses, so there are no incoming
        // requests to read.
        throw new RuntimeException("Operation not supported.");
    }//readRequest

    @Override
    public ModbusResponse readResponse() throws ModbusIOException {
        m_Input.clearInputArray();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            // out writes into buffer itself, so buffer[1], buffer[2] and buffer[3] can be read as
            // soon as readBytes has filled them.
            BytesOutputStream out = new BytesOutputStream(buffer);
            out.reset();
            // m_ByteIn is a single instance reused for every response, so parsing is serialized on
            // it.
            synchronized (m_ByteIn) {
                readBytes(out, 2); // unit id, function code
                int fc = ModbusUtil.unsignedByteToInt(buffer[1]);
                // the rest of the frame, CRC included, by function code
                if ((fc & 0x80) != 0) {
                    // An exception response has one exception code byte and the two CRC bytes.
                    readBytes(out, 3); // exception code
                } else {
                    switch (fc) {
                        case 1: case 2: case 3: case 4: case 12: case 17: case 20: case 21: case 23:
                            // Byte count, then that many data bytes plus the CRC: a function 3
                            // reply with count 4 reads 2+1+6 = 9 bytes, so dlength = 7.
                            readBytes(out, 1);
                            readBytes(out, ModbusUtil.unsignedByteToInt(buffer[2]) + 2);
                            break;
                        case 5: case 6: case 8: case 11: case 15: case 16:
                            // Four fixed data bytes plus the CRC.
                            readBytes(out, 6);
                            break;
                        case 7:
                            readBytes(out, 3);
                            break;
                        case 22:
                            readBytes(out, 8);
                            break;
                        case 24:
                            readBytes(out, 2);
                            // A 16-bit byte count in bytes 2 and 3, then that many bytes plus the
                            // CRC.
                            readBytes(out, ModbusUtil.makeWord(buffer[2], buffer[3]) + 2);
                            break;
                        default:
                            throw new IOException("Unsupported function code: " + fc);
                    }
                }
                // frame length without CRC
                int dlength = out.size() - 2;
                if (Modbus.debug)
                    System.out.println("Response: " + ModbusUtil.toHex(buffer, 0, dlength + 2));
                int[] crc = ModbusUtil.calculateCRC(buffer, 0, dlength);
                if (ModbusUtil.unsignedByteToInt(buffer[dlength]) != crc[0]
                        || ModbusUtil.unsignedByteToInt(buffer[dlength + 1]) != crc[1])
                    throw new IOException("CRC Error in received frame: " +
                            dlength + " bytes: " + ModbusUtil.toHex(buffer, 0, dlength));
                ModbusResponse response = ModbusResponse.createModbusResponse(fc);
                response.setHeadless();
                // Only the dlength bytes before the CRC are handed to the response, which reads
                // them with no MBAP header because setHeadless was called.
                m_ByteIn.reset(buffer, dlength);
                response.readFrom(m_ByteIn);
                return response;
            }
        } catch (Exception ex) {
            // A socket timeout, a closed socket or a CRC mismatch all end here.
            throw new ModbusIOException("" + ex);
        }
    }//readResponse

    /**
     * Returns whatever m_Input's getBytesInput gives; readResponse calls clearInputArray on that
     * same m_Input before it reads each frame.
     */
    public ArrayList<Byte> getInputBytes() {
        return m_Input.getBytesInput();
    }

    /**
     * Reads exactly count bytes into out, blocking under the socket timeout.
     */
    private void readBytes(BytesOutputStream out, int count) throws IOException {
        // With 3 bytes already read, a byte count of 255 asks for 257 more; 260 exceeds 256, so
        // the response fails before anything is read.
        if (count < 0 || out.size() + count > BUFFER_SIZE) {
            throw new IOException("Response length out of range: " + count);
        }
        byte[] data = new byte[count];
        for (int done = 0; done < count; ) {
            // A single read may return fewer bytes than asked for, so the loop goes on until count
            // bytes have arrived or the stream reports its end.
            int n = m_Input.read(data, done, count - done);
            if (n < 0) throw new EOFException("Connection closed");
            done += n;
        }
        out.write(data, 0, count);
    }
}//class ModbusRtuOverTCPTransport
