package net.evdario.hmi_modbus.settings_activity;

/**
 * Extra names of the virtual elements list: VIRTUAL_ELEMENTS_LIST holds an
 * ArrayList<ServerAddress> of the type 16 elements, VIRTUAL_ELEMENTS_ID the unique id the element
 * reads them by. Only the names are used; the list screen itself is not part of this build.
 */
public class ActivityVirtualElementsList {
    public static final String VIRTUAL_ELEMENTS_LIST = "virtual_elements_list";
    public static final String VIRTUAL_ELEMENTS_ID = "virtual_elements_id";
}
