package net.evdario.hmi_modbus.servers_list;

import java.util.HashMap;

/**
 * Attributes of a server (keys of ServerListVariables.SERVER_ATTRS_ARRAY) and, inside
 * ServerAddress, the request settings of an element.
 */
public class HashMapServerAttrs extends HashMap<String, Object> {
}
