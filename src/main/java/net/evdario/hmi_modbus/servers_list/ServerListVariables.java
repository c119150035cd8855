package net.evdario.hmi_modbus.servers_list;

/**
 * Names of the server attributes. They are keys of the servers maps and column names of the
 * servers_list and elements_settings tables, so they must stay valid SQL identifiers and differ
 * from the element's and the request's keys. All values are strings.
 */
public class ServerListVariables {
    public static final String[] SERVER_ATTRS_ARRAY = {
            "server_name",      // 0 name shown in the list
            "server_ip",        // 1 host name, IP, or Bluetooth MAC; empty means no server
            "server_port",      // 2 TCP port
            "server_type",      // 3 LAN_Server, Bluetooth_Server, UsbSerial_Server, RTU_over_TCP_Server
            "server_login",     // 4
            "server_password"   // 5
    };

    /**
     * Values of SERVER_ATTRS_ARRAY[3], in the order of ServerAddress.getServerType (0-3).
     */
    public static final String[] SERVER_TYPES = {
            "LAN_Server", "Bluetooth_Server", "UsbSerial_Server", "RTU_over_TCP_Server"
    };
}
