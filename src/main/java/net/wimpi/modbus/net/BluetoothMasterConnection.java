/*
 * Opens a Modbus master link to a remote Bluetooth device, found by its MAC address, over an
 * RFCOMM socket, and hands that socket to a ModbusBluetoothTransport that callers get from
 * getModbusTransport. connect() looks the device up through the default adapter, builds the socket
 * on channel 1 by reflection, cancels discovery, connects, and then creates or rebinds the
 * transport. close() closes through the transport and clears the connected flag. The transport is
 * null until the first connect(), so setIsTimeout has an effect only after that call.
 */
package net.wimpi.modbus.net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.io.ModbusBluetoothTransport;
import net.wimpi.modbus.io.ModbusTransport;

/**
 * Master connection for Bluetooth RFCOMM-based communication.
 *
 */
public class BluetoothMasterConnection {
    /**
     * Turns the Log.d output in connect() on or off.
     */
    public boolean LOG = false;

    private final String BT_TAG = "bt";
    private ModbusBluetoothTransport m_ModbusTransport;
    private String m_Address;
    /**
     * Timeout in milliseconds, 3000 by default, returned by getTimeout.
     */
    private int m_Timeout = 3000; //ms
    /**
     * Set to true only after btSocket.connect() returns normally. It stops connect() from
     * reconnecting and close() from closing twice.
     */
    private boolean m_Connected;

    /**
     * Replaced on each connect() call made while disconnected.
     */
    private BluetoothSocket btSocket = null;
    private BluetoothAdapter btAdapter = null;

    /**
     * Forwards to the transport, so it does nothing before the first connect().
     */
    public void setIsTimeout(boolean mIsTimeout) {
        if (m_ModbusTransport != null) {
            m_ModbusTransport.setIsTimeout(mIsTimeout);
        }
    }

    //-- Constructors

    /**
     * Constructs a <tt>BluetoothMasterConnection</tt> instance
     * with the given Bluetooth MAC address.
     *
     * @param address the Bluetooth MAC address to be wrapped.
     */
    public BluetoothMasterConnection(String address) {
        m_Address = address;
        // The adapter is fetched once, here; getDefaultAdapter returns null when the device has no
        // Bluetooth support.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }//constructor

    //-- Operations
    public synchronized void connect() throws Exception {
        // When already connected, the whole body is skipped and the existing socket is kept.
        if (!m_Connected) {
            BluetoothDevice remoteDevice = btAdapter.getRemoteDevice(m_Address);

            if (LOG) {
                Log.d(BT_TAG, "***Получили удаленный Device***" + remoteDevice.getName());
            }

            Method method = null;
            try {
                // Looks up createRfcommSocket(int) on the device's runtime class; it takes an
                // RFCOMM channel number instead of a service UUID.
                method = remoteDevice.getClass().getMethod("createRfcommSocket", int.class);
            } catch (NoSuchMethodException e) {
                if (LOG) {
                    Log.d(BT_TAG, "" + e.getLocalizedMessage());
                }
                e.printStackTrace();
            }

            try {
                // Opens the socket on channel 1; the int is boxed for the reflective call.
                btSocket = (BluetoothSocket) method.invoke(remoteDevice, 1);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                if (LOG) {
                    Log.d(BT_TAG, "" + e.getLocalizedMessage());
                }
                e.printStackTrace();
            }

            if (LOG) {
                Log.d(BT_TAG, "...Создали сокет...");
            }

            setTimeout(m_Timeout);

            // Discovery is cancelled before connecting because an active discovery slows the
            // connection down.
            btAdapter.cancelDiscovery();

            if (LOG) {
                Log.d(BT_TAG, "***Отменили поиск других устройств***");
            }

            try {
                // Blocks until the link is up or an IOException is thrown.
                btSocket.connect();
                if (LOG) {
                    Log.d(BT_TAG, "***Соединение успешно установлено***");
                }
                m_Connected = true;
            } catch (IOException e) {
                if (LOG) {
                    Log.d(BT_TAG, "" + e.getLocalizedMessage());
                }
                // On failure the socket is closed and m_Connected stays false, so a later
                // connect() builds a fresh socket.
                try {
                    btSocket.close();
                } catch (IOException ignored) {
                }
            }

            // The first call creates the transport; later calls pass the new socket to the same
            // transport object, so references taken from getModbusTransport stay current.
            prepareTransport();
        }
    }

    /**
     * Closes this {@link BluetoothMasterConnection}.
     */
    public void close() {
        // An IOException from the transport is printed only when Modbus.debug is set, and the flag
        // is cleared either way.
        if (m_Connected) {
            try {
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
            m_ModbusTransport = new ModbusBluetoothTransport(btSocket);
        } else {
            m_ModbusTransport.setSocket(btSocket);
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
     * Same effect as setMacAddress; the address is read at the next connect() made while
     * disconnected.
     */
    public void setAddress(String address) {
        m_Address = address;
    }


    public boolean isConnected() {
        return m_Connected;
    }

}//class BluetoothMasterConnection
