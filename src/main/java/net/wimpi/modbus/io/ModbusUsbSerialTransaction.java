/*
 * Runs one Modbus request and response over a USB serial connection, with a lock, retries and
 * optional closing after each transaction. setConnection takes the transport from the connection,
 * and setRequest marks the request headless. execute serialises callers on a per-instance Mutex
 * and connects first if needed, taking the transport again after connecting. It then writes the
 * request and reads the response, repeating on ModbusIOException. Transaction IDs come from one
 * static counter shared by every instance in the process.
 */
package net.wimpi.modbus.io;

import java.util.ArrayList;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.net.UsbSerialConnection;
import net.wimpi.modbus.util.AtomicCounter;
import net.wimpi.modbus.util.Mutex;

/**
 * Class implementing a <tt>ModbusTransaction</tt> that operates over a
 * USB serial port for a <tt>UsbSerialConnection</tt>, as ModbusBluetoothTransaction does for
 * Bluetooth.
 */
public class ModbusUsbSerialTransaction
        implements ModbusTransaction, InputBitesImpl {

    // class attributes
    private static AtomicCounter c_TransactionID = new AtomicCounter(0);

    // instance attributes
    private UsbSerialConnection m_Connection;
    /**
     * Replaced on every setConnection and after every connect inside execute, so it is always the
     * transport that the connection held last.
     */
    private ModbusTransport m_IO;
    private ModbusRequest m_Request;
    private ModbusResponse m_Response;
    private boolean m_ValidityCheck = true;
    private boolean m_Reconnecting = false;
    /**
     * Counts retries after the first attempt; with 3, up to four attempts are made.
     */
    private int m_Retries = 3;
    /**
     * One lock per transaction object; two objects sharing one connection do not lock each other
     * out.
     */
    private Mutex m_TransactionLock = new Mutex();

    public ModbusUsbSerialTransaction(UsbSerialConnection con) {
        setConnection(con);
    }//constructor(UsbSerialConnection)

    public void setConnection(UsbSerialConnection con) {
        m_Connection = con;
        m_IO = m_Connection.getModbusTransport();
    }//setConnection

    /**
     * Every request used here is made headless: serial frames carry no TCP header.
     */
    @Override
    public void setRequest(ModbusRequest req) {
        m_Request = req;
        m_Request.setHeadless();
    }//setRequest

    @Override
    public ModbusRequest getRequest() {
        return m_Request;
    }//getRequest

    @Override
    public ModbusResponse getResponse() {
        return m_Response;
    }//getResponse

    @Override
    public int getTransactionID() {
        // The static counter's current value: the ID given most recently by any instance, not
        // necessarily one this instance sent.
        return c_TransactionID.get();
    }//getTransactionID

    @Override
    public void setCheckingValidity(boolean b) {
        m_ValidityCheck = b;
    }//setCheckingValidity

    @Override
    public boolean isCheckingValidity() {
        return m_ValidityCheck;
    }//isCheckingValidity

    /**
     * If set true, the connection is closed after the transaction.
     */
    public void setReconnecting(boolean b) {
        m_Reconnecting = b;
    }//setReconnecting

    public boolean isReconnecting() {
        return m_Reconnecting;
    }//isReconnecting

    @Override
    public int getRetries() {
        return m_Retries;
    }//getRetries

    @Override
    public void setRetries(int count) {
        m_Retries = count;
    }//setRetries

    @Override
    public void execute()
            throws ModbusIOException, ModbusSlaveException, ModbusException {
        // Checked before the lock is taken, so this failure neither acquires nor releases it.
        if (m_Request == null || m_Connection == null) {
            throw new ModbusException("Assertion failed, transaction not executable");
        }
        try {
            m_TransactionLock.acquire();
            if (!m_Connection.isConnected()) {
                try {
                    m_Connection.connect();
                    m_IO = m_Connection.getModbusTransport();
                } catch (Exception ex) {
                    throw new ModbusIOException("Connecting failed.");
                }
            }
            // At most m_Retries + 1 attempts; only ModbusIOException is retried.
            for (int retryCounter = 0; retryCounter <= m_Retries; retryCounter++) {
                try {
                    // Each attempt takes a new ID, so a retry never reuses the ID of a failed
                    // attempt.
                    m_Request.setTransactionID(c_TransactionID.increment());
                    m_IO.writeMessage(m_Request);
                    m_Response = m_IO.readResponse();
                    break;
                } catch (ModbusIOException ex) {
                    // With m_Retries 3, attempts run for retryCounter 0 to 3, and the fourth
                    // failure is thrown. With a negative count no attempt runs, and m_Response
                    // keeps its earlier value.
                    if (retryCounter == m_Retries) {
                        throw new ModbusIOException("Executing transaction failed (tried " + m_Retries + " times)");
                    }
                }
            }
            // A slave exception skips the reconnecting close, so the connection stays open in that
            // case.
            if (m_Response instanceof ExceptionResponse) {
                throw new ModbusSlaveException(((ExceptionResponse) m_Response).getExceptionCode());
            }
            if (isReconnecting()) {
                m_Connection.close();
            }
        } catch (InterruptedException ex) {
            // Only InterruptedException is translated here; the Modbus exceptions thrown above
            // pass through, and the lock is released by finally.
            throw new ModbusIOException("Thread acquiring lock was interrupted.");
        } finally {
            m_TransactionLock.release();
        }
    }//execute

    @Override
    public ArrayList<Byte> getInputBites() {
        // Works only when the connection's transport is a ModbusUsbSerialTransport; any other
        // transport makes this cast throw ClassCastException.
        return ((ModbusUsbSerialTransport) m_IO).getInputBytes();
    }
}//class ModbusUsbSerialTransaction
