/*
 * Checks that ModbusReqType.mapRequest names request codes by their decimal strings, sampling
 * read, write, bit, no-request and communication codes.
 */
package net.evdario.hmi_modbus.modbus;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import org.junit.Test;

public class ModbusReqTypeTest {

    @Test
    public void mapRequestNamesEveryReadWriteAndBitCode() {
        // The map's keys are strings, so each code is passed through String.valueOf before the
        // lookup.
        Map<CharSequence, CharSequence> map = ModbusReqType.mapRequest();
        assertEquals("Int32", map.get(String.valueOf(ModbusReqType.READ_INT_32)));
        assertEquals("Write Float swapped", map.get(String.valueOf(ModbusReqType.WRITE_FLOAT_SWAPPED)));
        assertEquals("Set momentary", map.get(String.valueOf(ModbusReqType.READ_SET_BIT_MOMENTARY)));
        assertEquals("None", map.get(String.valueOf(ModbusReqType.NO_REQUEST)));
        assertEquals("The TAG request", map.get(String.valueOf(ModbusReqType.READ_VIRTUAL_COMMUNICATION)));
    }
}
