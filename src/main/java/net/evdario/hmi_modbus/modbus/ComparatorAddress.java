/*
 * Orders elements for sorting by PLC address first and communication address second, both read
 * from each element's ServerAddress.
 */
package net.evdario.hmi_modbus.modbus;

import java.util.Comparator;

import net.evdario.hmi_modbus.MainActivityEditWorkSpace;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;

class ComparatorAddress implements Comparator<SettingsElement>{
    @Override
    public int compare(SettingsElement a, SettingsElement b) {
        int commA = a.getServerAddress().getCommAddress();
        int commB= b.getServerAddress().getCommAddress();

        int plcA = a.getServerAddress().getAddressPLC(MainActivityEditWorkSpace.mDefaultPlcAddress,true);
        int plcB = b.getServerAddress().getAddressPLC(MainActivityEditWorkSpace.mDefaultPlcAddress,true);
        int result = 1;
        // The order comes from subtraction. PLC 5 against 7 yields -2, so a sorts first; equal
        // PLCs with comm 3 against 1 yield 2, so b sorts first. When both pairs match, the result
        // is 1, not 0.
        if(plcA == plcB) result = (commA != commB )? commA - commB: 1;
        else result = (plcA != plcB )? plcA - plcB: 1;
        return result;
    }
}
