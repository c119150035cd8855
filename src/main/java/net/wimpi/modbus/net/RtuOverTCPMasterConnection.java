package net.wimpi.modbus.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.io.ModbusRtuOverTCPTransport;
import net.wimpi.modbus.io.ModbusTransport;

/**
 * Master connection for RTU-over-TCP encapsulation.
 *
 */
public class RtuOverTCPMasterConnection {

  //Private instance variables
  private Socket m_Socket;
  private ModbusRtuOverTCPTransport m_ModbusTransport;
  private InetAddress m_Address;
  /**
   * 502 is the standard Modbus TCP port; use setPort() before connect() to change it.
   */
  private int m_Port = 502;
  private int m_Timeout = 3000;
  private boolean m_Connected;

  /**
   * Constructs a RtuOverTCPMasterConnection instance
   * with the given host to connect to.
   *
   * Use the setPort method to choose a different port than the standard
   * one (502).
   *
   * @param adr the Internet address of the slave device.
   */
  public RtuOverTCPMasterConnection(InetAddress adr) {
    m_Address = adr;
  }//constructor

  /**
   * Connects this <tt>RtuOverTCPMasterConnection</tt> with the slave.
   *
   * @throws Exception if the connection cannot be established.
   */
  public synchronized void connect() throws Exception {
    if (!m_Connected) {
      if (Modbus.debug) System.out.println("connect()");
      //1. create a socket and
      m_Socket = new Socket();
      //  set socket Timeout
      setTimeout(m_Timeout);
      //2. connect remote address and port
      m_Socket.connect(
          new InetSocketAddress(m_Address, m_Port), m_Timeout);
      //3. prepare transport
      prepareTransport();
      // This is reached only if both the connect and the transport setup returned without
      // throwing; otherwise the flag stays false.
      m_Connected = true;
    }
  }//connect

  /**
   * Closes this {@link RtuOverTCPMasterConnection}.
   */
  public void close() {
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
    //prepare the transport
    if (m_ModbusTransport == null) {
      // The first connect builds the transport, and later reconnects rebind it to the new socket.
      m_ModbusTransport = new ModbusRtuOverTCPTransport(m_Socket);
    } else {
      m_ModbusTransport.setSocket(m_Socket);
    }
  }//prepareTransport


  // Setters and Getters
  public int getTimeout() {
    return m_Timeout;
  }

  /**
   * The new value takes effect immediately on an open socket; otherwise it is only stored for the
   * next connect().
   */
  public void setTimeout(int timeout) {
    m_Timeout = timeout;
    if (m_Socket != null) {
      try {
        m_Socket.setSoTimeout(timeout);
      } catch (IOException ex) {

      }
    }
  }

  public int getPort() {
    return m_Port;
  }

  public void setPort(int port) {
    m_Port = port;
  }

  public InetAddress getAddress() {
    return m_Address;
  }

  public void setAddress(InetAddress adr) {
    m_Address = adr;
  }

  public boolean isConnected() {
    return m_Connected;
  }


}//class RtuOverTCPMasterConnection
