package net.wimpi.modbus.io;

import java.util.ArrayList;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.net.RtuOverTCPMasterConnection;
import net.wimpi.modbus.util.AtomicCounter;
import net.wimpi.modbus.util.Mutex;

/**
 * Class implementing a <tt>ModbusTransaction</tt> that operates over
 * a <tt>RtuOverTCPMasterConnection</tt>.
 */
public class ModbusRtuOverTCPTransaction
        implements ModbusTransaction, InputBitesImpl{

  // class attributes
  private static AtomicCounter c_TransactionID = new AtomicCounter(0);

  // instance attributes
  private RtuOverTCPMasterConnection m_Connection;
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
   * Serialises execute calls on this instance.
   */
  private Mutex m_TransactionLock = new Mutex();
  
  /**
   * Constructs a new
   * <tt>ModbusRtuOverTCPTransaction</tt> instance.
   */
  public ModbusRtuOverTCPTransaction() {
  }//constructor

  /**
   * No connection is set here, so setConnection must be called before execute.
   */
  public ModbusRtuOverTCPTransaction(ModbusRequest req) {
    setRequest(req);
  }//constructor(ModbusRequest)
  
  
  /**
   * Constructs a new
   * <tt>ModbusRtuOverTCPTransaction</tt> instance
   * with a given <tt>RtuOverTCPMasterConnection</tt>
   * to be used for transacting.</p>
   *
   * @param con a <tt>RtuOverTCPMasterConnection</tt>.
   */
  public ModbusRtuOverTCPTransaction(RtuOverTCPMasterConnection con) {
    setConnection(con);
  }//constructor(RtuOverTCPMasterConnection)

  /**
   * Sets the <tt>RtuOverTCPMasterConnection</tt>
   * to be used for transacting.</p>
   *
   * @param con the <tt>RtuOverTCPMasterConnection</tt>
   *        to be used.
   */
  public void setConnection(RtuOverTCPMasterConnection con) {
    m_Connection = con;
    // The transport is taken from the connection now; con must not be null or this throws
    // NullPointerException.
    m_IO = m_Connection.getModbusTransport();
  }//setConnection

  /**
   * Sets the request that should be used for the
   * next transaction.
   *
   * @param req the <tt>ModbusRequest</tt> to be used.
   */
  @Override
  public void setRequest(ModbusRequest req) {
    // The request is stored as given and is not made headless.
    m_Request = req;
  }//setRequest
    
  /**
   * Returns the <tt>ModbusRequest</tt>
   * of this <tt>ModbusTransaction</tt>.
   *
   * @return the <tt>ModbusRequest</tt> of this
   *         <tt>ModbusTransaction</tt>.
   */
  @Override
  public ModbusRequest getRequest() {
    return m_Request;
  }//getRequest
  
	/**
	 * Returns the <tt>ModbusResponse</tt>
	 * of this <tt>ModbusTransaction</tt>.
	 *
	 * @return the <tt>ModbusResponse</tt> of this
	 *         <tt>ModbusTransaction</tt>.
	 */
	@Override
	public ModbusResponse getResponse() {
		return m_Response;
	}//getResponse

  /**
   * Returns the transaction id of the
   * <tt>ModbusMessage</tt> of this
   * <tt>ModbusTransaction</tt>.
   *
   * @return the transaction id of this
   *         <tt>ModbusTransaction</tt>
   *         as <tt>int</tt>.
   */
  @Override
  public int getTransactionID() {
  	// Returns the latest id from the counter shared by all instances, so it may belong to another
  	// transaction's request.
  	return c_TransactionID.get();
  }//getTransactionID
  
  
  /**
   * Sets whether the validity of the response should be checked.
   *
   * @param b true if validity should be checked,
   *          false otherwise.
   */
  @Override
  public void setCheckingValidity(boolean b) {
    m_ValidityCheck = b;
  }//setCheckingValidity
  
  /**
   * Tests if the validity of the <tt>ModbusResponse</tt>
   * of this <tt>ModbusTransaction</tt> is checked.
   *
   * @return true if validity of <tt>ModbusResponse</tt>
   *         is checked, false otherwise. 
   */
  @Override
  public boolean isCheckingValidity() {
    return m_ValidityCheck;
  }//isCheckingValidity
  
  /**
   * Sets the reconnect mode for the next transaction.
   * <p>
   * If set true, the connection is closed after the transaction.
   * Otherwise the already existing connection will be kept.
   * <p>
   * 
   * @param b true if the connection should be closed after the transaction,
   *          false otherwise.
   */
  public void setReconnecting(boolean b) {
    m_Reconnecting = b;
  }//setReconnecting
  
  /**
   * Tests if a connection is (re)opened and closed by this
   * <tt>ModbusTransaction</tt>.
   *
   * @return true if this <tt>ModbusTransaction</tt>
   *         is reopening the connection, false otherwise.
   */
  public boolean isReconnecting() {
    return m_Reconnecting;
  }//isReconnecting()
  
  /**
   * Returns the number of retries that are
   * done upon I/O errors.
   * 
   * @return the number of retries as <tt>int</tt>.
   */
  @Override
  public int getRetries() {
    return m_Retries;
  }//getRetries

  /**
   * Sets the number of retries.
   *
   * @param count the number of retries.
   */
  @Override
  public void setRetries(int count) {
    m_Retries = count;
  }//setRetries
  
  /**
   * Executes this <tt>ModbusTransaction</tt>.
   *
   * @exception ModbusIOException if an I/O related error
   *            occurs.
   * @exception ModbusSlaveException if a slave error
   *            occurs.
   * @exception ModbusException if an error occurs.
   */
  @Override
  public void execute()
      throws ModbusIOException, ModbusSlaveException, ModbusException {
    assertExecutable();
    try {
      m_TransactionLock.acquire();
      int retryCounter = 0;
      // if not connected, connect and create new transport.
      if(!m_Connection.isConnected()) {
        // A failed connect is reported as ModbusIOException and no request is sent.
        try {
          m_Connection.connect();
          m_IO = m_Connection.getModbusTransport();
        } catch(Exception ex) {
          throw new ModbusIOException("Connecting failed.");
        }
      }

      // At most m_Retries + 1 attempts. With a negative count the loop does not run and m_Response
      // keeps its previous value.
      while (retryCounter <= m_Retries) {
        // Each attempt takes a new transaction id.
        try {
          // 1. assert transaction id
          m_Request.setTransactionID(c_TransactionID.increment());
          // 2. write request
          m_IO.writeMessage(m_Request);
          // 3. read response
          m_Response = m_IO.readResponse();
          break;
        } catch (ModbusIOException ex) {
          // Only ModbusIOException is retried; any other exception leaves execute at once.
          if (retryCounter == m_Retries) {
              throw new ModbusIOException("Executing transaction failed (tried " + m_Retries + " times)");
          }
          retryCounter++;
        }
      }

      // A slave exception is thrown before the reconnect close, so the connection stays open in
      // that case.
      if ((m_Response instanceof ExceptionResponse)) {
        throw new ModbusSlaveException(((ExceptionResponse) m_Response).getExceptionCode());
      }
      else {
        if(isReconnecting()) {
          m_Connection.close();
        }
       
        if (isCheckingValidity()) {
          checkValidity();
        }
      }
    }
    catch(InterruptedException ex) {
      throw new ModbusIOException("Thread acquiring lock was interrupted.");
    }
    finally {
      m_TransactionLock.release();
    }
  }//execute

  /**
   * Both a request and a connection must be set before execute.
   */
  private void assertExecutable() throws ModbusException {
    if(m_Request == null || m_Connection == null) {
      throw new ModbusException("Assertion failed, transaction not executable");
    }
  }//assertExecutable

  
  protected void checkValidity()
      throws ModbusException {
    //TODO: implement validity check
  }//checkValidity


  @Override
  public ArrayList<Byte> getInputBites() {
    // m_IO must be a ModbusRtuOverTCPTransport, otherwise this throws ClassCastException.
    return ((ModbusRtuOverTCPTransport)m_IO).getInputBytes();
  }
}//class ModbusRtuOverTCPTransaction
