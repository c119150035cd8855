/*
 * Wraps one Modbus master connection of one of four kinds: Bluetooth, TCP, USB serial or RTU over
 * TCP. Each constructor sets only its own field, so the other three getters return null, and the
 * one non-null getter tells which transport it holds. Constructors and getters are
 * package-private, so only the modbus package can build or read one.
 */
package net.evdario.hmi_modbus.modbus;

import net.wimpi.modbus.net.BluetoothMasterConnection;
import net.wimpi.modbus.net.RtuOverTCPMasterConnection;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.net.UsbSerialConnection;

public class ConnectionValues {
    private BluetoothMasterConnection mBluetoothConnection;
    private TCPMasterConnection mTCPConnection;
    private UsbSerialConnection mUsbSerialConnection;
    private RtuOverTCPMasterConnection rtuOverTCPMasterConnection;


    ConnectionValues(BluetoothMasterConnection mBluetoothConnection){
        this.mBluetoothConnection = mBluetoothConnection;
    }
    ConnectionValues(TCPMasterConnection mTCPConnection){
        this.mTCPConnection = mTCPConnection;
    }
    ConnectionValues(UsbSerialConnection mUsbSerialConnection){
        this.mUsbSerialConnection = mUsbSerialConnection;
    }
    ConnectionValues(RtuOverTCPMasterConnection mRtuOverTCPMasterConnection){
        this.rtuOverTCPMasterConnection = mRtuOverTCPMasterConnection;
    }

    BluetoothMasterConnection getBluetoothConnection() {
        return mBluetoothConnection;
    }

    TCPMasterConnection getTCPConnection() {
        return mTCPConnection;
    }

    UsbSerialConnection getUsbSerialConnection() {
        return mUsbSerialConnection;
    }

    RtuOverTCPMasterConnection getRtuOverTCPMasterConnection() {
        return rtuOverTCPMasterConnection;
    }
}
