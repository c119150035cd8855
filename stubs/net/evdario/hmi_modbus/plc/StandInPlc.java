// Stand-in for a PLC (a Modbus slave device; none is at hand here): a small Modbus slave on
// 127.0.0.1 serving coils, discrete inputs, holding and input registers over Modbus TCP (jamod's
// slave side) and over RTU over TCP (RTU frames with CRC on a plain socket). Reads return what it
// holds, writes change it.
//   java -cp target/classes:<jamod-1.2.jar> net.evdario.hmi_modbus.plc.StandInPlc <tcpPort> [<rtuOverTcpPort>]
package net.evdario.hmi_modbus.plc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.ModbusUtil;

public class StandInPlc {
    /**
     * Number of coils, discrete inputs, holding and input registers (addresses 0 to SIZE - 1).
     */
    public static final int SIZE = 1000;

    private final SimpleProcessImage processImage = new SimpleProcessImage();
    private ModbusTCPListener tcpListener;
    private ServerSocket rtuServerSocket;

    /**
     * Coils and holding registers start at 0; as they cannot be written over Modbus, input
     * register n holds n and discrete input n is set for odd n. jamod's slave side serves one
     * process image per process, so this one becomes it.
     */
    public StandInPlc() {
        for (int i = 0; i < SIZE; i++) {
            processImage.addDigitalOut(new SimpleDigitalOut(false));
            processImage.addDigitalIn(new SimpleDigitalIn(i % 2 == 1));
            processImage.addRegister(new SimpleRegister(0));
            processImage.addInputRegister(new SimpleInputRegister(i));
        }
        ModbusCoupler.getReference().setProcessImage(processImage);
    }

    public SimpleProcessImage getProcessImage() {
        return processImage;
    }

    /**
     * Listens on 127.0.0.1: Modbus TCP on tcpPort, RTU over TCP on rtuPort; a port of 0 or less
     * is not served.
     */
    public void start(int tcpPort, int rtuPort) throws IOException {
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        if (tcpPort > 0) {
            tcpListener = new ModbusTCPListener(5, localhost);
            tcpListener.setPort(tcpPort);
            tcpListener.start();
        }
        if (rtuPort > 0) {
            rtuServerSocket = new ServerSocket(rtuPort, 5, localhost);
            Thread acceptThread = new Thread(() -> {
                while (!rtuServerSocket.isClosed()) {
                    try {
                        Socket socket = rtuServerSocket.accept();
                        Thread connectionThread = new Thread(() -> serveRtu(socket));
                        connectionThread.setDaemon(true);
                        connectionThread.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            });
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
    }

    public void stop() throws IOException {
        if (tcpListener != null) {
            tcpListener.stop();
        }
        if (rtuServerSocket != null) {
            rtuServerSocket.close();
        }
    }

    /**
     * Answers the RTU requests of one connection (function codes 1-6, 15, 16) until it closes;
     * a frame with a wrong CRC gets no answer, as on a serial line.
     */
    private void serveRtu(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            byte[] frame = new byte[300];
            while (true) {
                in.readFully(frame, 0, 2);
                int fc = frame[1] & 0xFF;
                int length;
                if (fc >= 1 && fc <= 6) {
                    length = 2 + 4;
                    in.readFully(frame, 2, 4);
                } else if (fc == 15 || fc == 16) {
                    in.readFully(frame, 2, 5);
                    length = 2 + 5 + (frame[6] & 0xFF);
                    in.readFully(frame, 7, length - 7);
                } else {
                    return;
                }
                in.readFully(frame, length, 2);
                int[] crc = ModbusUtil.calculateCRC(frame, 0, length);
                if ((frame[length] & 0xFF) != crc[0] || (frame[length + 1] & 0xFF) != crc[1]) {
                    continue;
                }
                ModbusRequest request = ModbusRequest.createModbusRequest(fc);
                request.setHeadless();
                request.readFrom(new BytesInputStream(Arrays.copyOf(frame, length)));
                ModbusResponse response = request.createResponse();
                response.setHeadless();
                response.setUnitID(request.getUnitID());
                BytesOutputStream bytesOut = new BytesOutputStream(300);
                response.writeTo(bytesOut);
                int[] responseCrc = ModbusUtil.calculateCRC(bytesOut.getBuffer(), 0, bytesOut.size());
                bytesOut.writeByte(responseCrc[0]);
                bytesOut.writeByte(responseCrc[1]);
                out.write(bytesOut.getBuffer(), 0, bytesOut.size());
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int tcpPort = Integer.parseInt(args[0]);
        int rtuPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        new StandInPlc().start(tcpPort, rtuPort);
        System.out.println("Stand-in PLC on 127.0.0.1: Modbus TCP port " + tcpPort
                + (rtuPort > 0 ? ", RTU over TCP port " + rtuPort : ""));
        Thread.currentThread().join();
    }
}
