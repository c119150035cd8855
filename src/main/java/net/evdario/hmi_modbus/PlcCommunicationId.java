/*
 * Holds a copy of the fields that identify one Modbus communication channel, taken from a
 * ServerAddress at construction, and formats them as text. isEqual matches a ServerAddress on IP,
 * PLC address, function code and server type, and leaves the port out of the comparison.
 */
package net.evdario.hmi_modbus;

import net.evdario.hmi_modbus.modbus.ServerAddress;

public class PlcCommunicationId {

    PlcCommunicationId(ServerAddress serverAddress) {
        serverIp = serverAddress.getServerIp();
        // The PLC address is read with the same getAddressPLC(0, true) call that isEqual uses, so
        // stored and compared values are obtained alike.
        nPlc = serverAddress.getAddressPLC(0,true);
        modbusFunction = serverAddress.getModbusFunctionCode();
        serverType = serverAddress.getServerType();
        serverPort = serverAddress.getServerPort();
    }

    private String serverIp; //IP address of server
    private int nPlc; //PLC address, -1 means the placeholder value is used
    private int modbusFunction; //modbus function code
    private int serverType; //modbus server type
    private int serverPort; //modbus server port

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * A stored -1 is replaced by the caller's placeholder: with nPlc -1 and a placeholder of 5,
     * the result is 5.
     */
    public int getAddressPLC(int valuePlaceHolder) {
        return (nPlc == -1 ? valuePlaceHolder : nPlc);
    }

    public int getModbusFunctionCode() {
        return modbusFunction;
    }

    public int getServerType() {
        return serverType;
    }

    public boolean isEqual(ServerAddress serverAddress) {
        return(this.serverIp.equals(serverAddress.getServerIp())
                && this.nPlc == serverAddress.getAddressPLC(0, true)
                && this.modbusFunction == serverAddress.getModbusFunctionCode()
                && this.serverType == serverAddress.getServerType());
    }

    public String getServerIpPort() {
        String servPort = "";
        // server type 1 has no port
        if (getServerType() != 1)
            servPort = ":" + getServerPort();
        return(getServerIp() + servPort);
    }

    /**
     * Starts with the IP and port text, then appends the PLC address, " #" and the function code
     * directly after it.
     */
    public String getFullCommString(int valuePlaceHolder) {
        String commString = "";
        commString = commString + getAddressPLC(valuePlaceHolder)
                + " #" + getModbusFunctionCode();
        commString = getServerIpPort() + commString;
        return(commString);
    }

    @Override
    public String toString() {
        return(getServerIpPort());
    }
}
