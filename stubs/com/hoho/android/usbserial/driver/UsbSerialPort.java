// Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort of usb-serial-for-android (the USB
// serial device driver library, not served; no real device here): the port members the app's USB
// serial transport and ModbusHelper's USB connect use.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    /**
     * Opens the port on a connection to its device.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Sets the line; parity 0 none, 1 odd, 2 even.
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Reads what arrives within timeoutMillis into dest; returns the number of bytes read, 0 when
     * nothing came.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Writes src; returns the number of bytes written.
     */
    int write(byte[] src, int timeoutMillis) throws IOException;
}
