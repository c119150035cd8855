// Stand-in for a device driver of usb-serial-for-android (the USB serial device driver library, not
// served; no USB serial adapter here): the driver of an attached USB device, whose one port is a
// serial line carried over TCP. What is written to the port goes to the HOST:PORT that the system
// property "device" names (the stand-in PLC's RTU over TCP port), and what comes from there is read
// back. Without the setting the port does not open.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

public class SocketSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = Collections.singletonList(new SocketSerialPort());

    public SocketSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private static class SocketSerialPort implements UsbSerialPort {

        private Socket socket;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            String address = System.getProperty("device");
            if (address == null) {
                throw new IOException("no serial line: the setting \"device\" is not given");
            }
            int colon = address.lastIndexOf(':');
            socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        }

        @Override
        public void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
        }

        /**
         * The line settings do not apply to a line carried over TCP.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            socket.setSoTimeout(Math.max(timeoutMillis, 1));
            try {
                int length = socket.getInputStream().read(dest);
                if (length < 0) {
                    throw new IOException("the serial line was closed");
                }
                return length;
            } catch (SocketTimeoutException e) {
                return 0;
            }
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            socket.getOutputStream().write(src);
            return src.length;
        }
    }
}
