/*
 * Wraps an already-obtained UsbSerialPort as a Modbus master connection by passing it to a
 * ModbusUsbSerialTransport. connect() does not open anything itself: on the first call it builds
 * the transport from the port and the current timeout, on later calls it rebinds the port, and
 * then it marks the connection as up. close() closes the port first and then the transport. The
 * address is only stored and returned.
 */
package net.wimpi.modbus.net;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.io.ModbusTransport;
import net.wimpi.modbus.io.ModbusUsbSerialTransport;

/**
 * Master connection for USB serial communication.
 *
 */
public class UsbSerialConnection {
    public boolean LOG = false;

    private final String BT_TAG = "bt";
    private ModbusUsbSerialTransport m_ModbusTransport;
    private String m_Address;
    /**
     * Passed to the transport constructor on the first connect() only; changes made after that do
     * not reach the existing transport.
     */
    private int m_Timeout = 3000; //ms
    private boolean m_Connected;

    private UsbSerialPort mUsbSerialPort;

    /**
     * Has no effect until connect() has created the transport.
     */
    public void setIsTimeout(boolean mIsTimeout) {
        if (m_ModbusTransport != null) {
            m_ModbusTransport.setIsTimeout(mIsTimeout);
        }
    }

    //-- Constructors

    /**
     * Constructs a <tt>UsbSerialConnection</tt> instance
     * with the given serial port.
     *
     * @param address the device address to be wrapped.
     */
    public UsbSerialConnection(UsbSerialPort mUsbSerialPort, String address) {
        m_Address = address;
        this.mUsbSerialPort = mUsbSerialPort;
    }//constructor

    //-- Operations
    public synchronized void connect() throws Exception {
        // There is no already-connected check, so each call rebinds the port to the transport.
        prepareTransport();
        m_Connected = true;
    }

    /**
     * Closes this {@link UsbSerialConnection}.
     */
    public void close() {
        if (m_Connected) {
            try {
                // If closing the port throws, the transport close is skipped, but the flag is
                // still cleared below.
                mUsbSerialPort.close();
                m_ModbusTransport.close();
            } catch (IOException ex) {
                if (Modbus.debug) System.out.println("close()");
            }
            m_Connected = false;
        }
    }//close

    public ModbusTransport getModbusTransport() {
        return m_ModbusTransport;
    }//getModbusTransport

    //-- Helpers
    private void prepareTransport() throws IOException {
        if (m_ModbusTransport == null) {
            m_ModbusTransport = new ModbusUsbSerialTransport(mUsbSerialPort, m_Timeout);
        } else {
            // Keeps the same transport object, so references from getModbusTransport stay valid.
            m_ModbusTransport.setSocket(mUsbSerialPort);
        }
    }//prepareTransport

    // Getters and setters

    public int getTimeout() {
        return m_Timeout;
    }

    public void setTimeout(int timeout) {
        m_Timeout = timeout;
    }

    public void setMacAddress(String address) {
        m_Address = address;
    }

    public String getMacAddress() {
        return m_Address;
    }

    /**
     * Same effect as setMacAddress; m_Address is read only by getMacAddress.
     */
    public void setAddress(String address) {
        m_Address = address;
    }


    public boolean isConnected() {
        return m_Connected;
    }

}//class UsbSerialConnection
