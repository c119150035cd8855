package net.wimpi.modbus.msg;

import net.wimpi.modbus.io.Transportable;

public interface ModbusMessage
    extends Transportable {

  /**
   * Marks the message as using the serial layout without the transaction and protocol id header.
   */
  void setHeadless();

  public String getHexMessage();

  /**
   * hasSlaveUnitId selects whether the unit id is included in the hex string.
   */
  public String getHexMessage(boolean hasSlaveUnitId);


  /**
   * Returns the function code of this <tt>ModbusMessage</tt>.
   *
   * @return the code of this <tt>ModbusMessage</tt> as <tt>int</tt>.
   */
  public int getFunctionCode();

  /**
   * Returns the length of the data read/written within the ModbusMessage
   *
   * @return The length of the data read/written.
   */
  public int getDataLength();

  /**
   * Returns the protocol identifier of this <tt>ModbusMessage</tt>.
   *
   * @return a <tt>int</tt> representing the protocol
   *         identifier.
   */
  public int getProtocolID();

  /**
   * Returns the transaction identifier of this <tt>ModbusMessage</tt>.
   *
   * @return a <tt>int</tt> representing the transaction
   *         identifier.
   */
  public int getTransactionID();

  /**
   * Returns the unit identifier associated with this <tt>ModbusMessage</tt>.
   *
   * @return an <tt>int</tt> representing the unit identifier.
   */
  public int getUnitID();

}
