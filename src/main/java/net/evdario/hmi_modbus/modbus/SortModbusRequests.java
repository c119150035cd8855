package net.evdario.hmi_modbus.modbus;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import net.evdario.hmi_modbus.MainActivityEditWorkSpace;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;

/**
 * Class sorts modbus requests, to combine them into groups
 */
public class SortModbusRequests {

    /**
     * Both maps are static, so each new instance replaces the results seen through every other
     * instance.
     */
    private static LinkedHashMap<String, TreeMap<SettingsElement, View>> requestsPlcMap;
    private static LinkedHashMap<Addresses, ArrayList<SettingsElement>> addressesPlcCommunicationIds;

    /**
     * Get sorted map request by PLC
     *
     * @return LinkedHashMap<String, TreeMap < SettingsElement, View>>
     */
    public LinkedHashMap<String, TreeMap<SettingsElement, View>> getRequestsPlcMap() {
        return requestsPlcMap;
    }

    public LinkedHashMap<Addresses, ArrayList<SettingsElement>> getPointPlcCommunicationIds() {
        return addressesPlcCommunicationIds;
    }

    /**
     * Constructor @method, collect all addresses with the message in the map
     *
     * @param elementsOfWorkSpace LinkedHashMap<View, SettingsElement> elementsindevice workspace
     */
    public SortModbusRequests(LinkedHashMap<View, SettingsElement> elementsOfWorkSpace, int modbusPackSize) {
        requestsPlcMap = new LinkedHashMap<>();
        ComparatorAddress comparatorAddress = new ComparatorAddress();
        // Sort in a specific order
        for (View view : elementsOfWorkSpace.keySet()) {
            SettingsElement settingsElement = elementsOfWorkSpace.get(view);
            ServerAddress serverAddress = settingsElement.getServerAddress();
            // Elements with an empty server address or request type 0 are left out of every group.
            // A null server address here throws.
            if (!serverAddress.getServerIp().isEmpty() &&
                    serverAddress.getModbusReqType() != ModbusReqType.NO_REQUEST) {
                if (requestsPlcMap.get(serverAddress
                        .getGroupCommString(MainActivityEditWorkSpace.mDefaultPlcAddress)) == null) {
                    requestsPlcMap.put(serverAddress
                            .getGroupCommString(MainActivityEditWorkSpace.mDefaultPlcAddress), new TreeMap<>(comparatorAddress));

                }
                requestsPlcMap.get(serverAddress
                        .getGroupCommString(MainActivityEditWorkSpace.mDefaultPlcAddress))
                        .put(settingsElement, view);
            }
        }
        //Collect ranges addresses to reduce the number of queries
        addressesPlcCommunicationIds = new LinkedHashMap<>();
        for (String groupKey : requestsPlcMap.keySet()) {
            int startAddress = 0;
            int endAddress;
            Addresses addresses = null;
            ArrayList<SettingsElement> settingsElementForRead = null;
            for (SettingsElement settingsElement : requestsPlcMap.get(groupKey).keySet()) {
                Log.d("Sort", "IP:" + settingsElement.getServerAddress().getFullStringAddress(0));
                ServerAddress serverAddress = settingsElement.getServerAddress();
                // The length is counted from zero, so a 2-register request at address 10 ends at
                // 11.
                int length = serverAddress.getLengthRequest() - 1;
                endAddress = serverAddress.getCommAddress() + length;
                // A new range starts when the request would end modbusPackSize or more registers
                // past the range start. For example, with a size of 100 and a start of 0, an end
                // of 99 fits, but an end of 100 opens a new range at that address.
                if (addresses == null || endAddress - startAddress >= modbusPackSize) {
                    settingsElementForRead = new ArrayList<>();
                    startAddress = serverAddress.getCommAddress();
                    addresses = new Addresses(startAddress, startAddress + length);
                    addressesPlcCommunicationIds.put(addresses, settingsElementForRead);
                } else {
                    // Extends the current range's end but never shrinks it, because an earlier
                    // longer request may reach further.
                    addresses.set(startAddress, Math.max(endAddress, addresses.getEndAddress()));
                }
                //Add a link to a settingsElement with array addresses to collect in one main map
                // Just pointed. By reference to change a single array
                settingsElementForRead.add(settingsElement);
            }
        }
    } // Constructor @method
} // Class end
