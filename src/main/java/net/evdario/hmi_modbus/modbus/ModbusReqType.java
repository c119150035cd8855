/*
 * Integer codes for how an element reads or writes its value: data types, bit commands, constants
 * and virtual tags. Parallel arrays hold the codes as decimal strings, with READ_INT_16 as "3",
 * and pair them by index with menu labels. mapRequest merges all the pairs into one lookup from
 * code string to label.
 */
package net.evdario.hmi_modbus.modbus;

import java.util.HashMap;
import java.util.Map;

public abstract class ModbusReqType {

    /**
     * READ requests
     */
    public static final int READ_BOOLEAN = 1;
    /**
     * In every defined read and write pair the read code is odd and the write code is the next
     * even number, such as READ_INT_16 3 with WRITE_INT_16 4, or READ_ASCII 23 with WRITE_ASCII
     * 24. A reused number would give one mapRequest key two meanings.
     */
    public static final int READ_INT_16 = 3;
    public static final int READ_INT_16_UNSIGNED = 11;
    public static final int READ_INT_32 = 5;
    public static final int READ_INT_32_UNSIGNED = 29;
    public static final int READ_INT_32_LITTLE_ENDIAN=37;
    public static final int READ_FLOAT = 7;
    public static final int READ_FLOAT_SWAPPED = 9;
    public static final int READ_HEX_16 = 19;
    public static final int READ_HEX_32 = 21;
    public static final int READ_ASCII = 23;
    // 24 and 22 reserved for write hex and ASCII
    public static final int READ_BOOLEAN_INT_16 = 25;
    // 26 reserved for Boolean INT 16
    public static final int READ_BIT_INT_16 = 31;
    // 32 reserved for write bits Int16
    public static final int READ_SET_BIT_MOMENTARY = 33;


    /**
     * WRITE requests
     */
    public static final int WRITE_BOOLEAN = 2;
    public static final int WRITE_INT_16 = 4;
    public static final int WRITE_INT_16_UNSIGNED = 12;
    public static final int WRITE_INT_32 = 6;
    public static final int WRITE_INT_32_UNSIGNED = 30;
    public static final int WRITE_INT_32_LITTLE_ENDIAN=38;
    public static final int WRITE_FLOAT = 8;
    public static final int WRITE_FLOAT_SWAPPED = 10;
    public static final int WRITE_HEX_16 = 20;
    public static final int WRITE_HEX_32 = 22;
    public static final int WRITE_ASCII = 24;
    public static final int WRITE_BOOLEAN_INT_16 = 26;
    /**
     * Code 13 sits in the button list as "Write constant Int16", and its partner 14 sits in the
     * write list as "Write const Int16"; 27 and 28 pair the same way for 32 bits.
     */
    public static final int WRITE_CONSTANT_VALUE_NONE_ACTION = 13;
    public static final int WRITE_CONSTANT_VALUE = 14;
    public static final int WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT = 27;
    public static final int WRITE_CONSTANT_VALUE_32_BIT = 28;
    public static final int WRITE_BIT_INT_16 = 32;
    public static final int WRITE_SET_BIT_MOMENTARY = 34;


    /**
     *       COMMANDS in bit mode
     */
    public static final int SET_BIT_ON_READ = 15;
    public static final int SET_BIT_ON_WRITE = 16;
    public static final int SET_BIT_OFF_READ = 17;
    public static final int SET_BIT_OFF_WRITE = 18;
    /**
     * 0 heads both the read list and the button list as "None", so mapRequest writes that key
     * twice with the same label.
     */
    public static final int NO_REQUEST = 0;


    /**
     *       Virtual communication
     */
    public static final int READ_VIRTUAL_COMMUNICATION = 35;
    /**
     * Only 35 gets a label in mapRequest; 36 has none.
     */
    public static final int WRITE_VIRTUAL_COMMUNICATION = 36;

    /**
     *      Data type for element
     **/
    public final static CharSequence[] requestValuesForSettings = {
            String.valueOf(NO_REQUEST),
            String.valueOf(READ_INT_16),
            String.valueOf(READ_INT_16_UNSIGNED),
            String.valueOf(READ_INT_32),
            String.valueOf(READ_INT_32_UNSIGNED),
            String.valueOf(READ_INT_32_LITTLE_ENDIAN),
            String.valueOf(READ_FLOAT),
            String.valueOf(READ_FLOAT_SWAPPED),
            String.valueOf(READ_HEX_16),
            String.valueOf(READ_HEX_32),
            String.valueOf(READ_ASCII)};
    /**
     * Labels line up by index with the codes above, eleven each: index 1 pairs "3" with "Int16",
     * and index 10 pairs "23" with "Text ASCII".
     */
    public final static CharSequence[] requestTypeStringForSettings = {
            "None",
            "Int16",
            "Int16 unsigned",
            "Int32",
            "Int32 unsigned",
            "Int32 little endian",
            "Float",
            "Float swapped",
            "Hex16",
            "Hex32",
            "Text ASCII"
    };


    /**
     *      Write request types and their names for the settings menu
     **/
    public final static CharSequence[] requestWriteValues = {
            String.valueOf(WRITE_BOOLEAN),
            String.valueOf(WRITE_INT_16),
            String.valueOf(WRITE_INT_32),
            String.valueOf(WRITE_FLOAT),
            String.valueOf(WRITE_FLOAT_SWAPPED),
            String.valueOf(WRITE_INT_16_UNSIGNED),

            String.valueOf(WRITE_CONSTANT_VALUE),
            String.valueOf(SET_BIT_ON_WRITE),
            String.valueOf(SET_BIT_OFF_WRITE),
            String.valueOf(WRITE_HEX_16),
            String.valueOf(WRITE_HEX_32),
            String.valueOf(WRITE_ASCII),
            String.valueOf(WRITE_BOOLEAN_INT_16),
            String.valueOf(WRITE_CONSTANT_VALUE_32_BIT),
            String.valueOf(WRITE_INT_32_UNSIGNED),
            String.valueOf(WRITE_BIT_INT_16),
            String.valueOf(WRITE_SET_BIT_MOMENTARY),
    };
    /**
     * Seventeen labels match the seventeen write codes by index. A code added without its label at
     * the same index shifts every later label, and a shorter label array makes mapRequest throw
     * ArrayIndexOutOfBoundsException.
     */
    public final static CharSequence[] requestTypeStringForWriteRequests = {
            "Write boolean",
            "Write Int16",
            "Write Int32",
            "Write Float",
            "Write Float swapped",
            "Write Int16 unsigned",

            "Write const Int16",
            "Set bit",
            "Reset bit",
            "Write Hex16 bit",
            "Write Hex32 bit",
            "Write ASCII",

            "Write Int Boolean",
            "Write const Int32",
            "Write Int 32 unsigned",
            "Write bit Int16",
            "Set momentary",
    };

    /***
     *          Data type for Buttons
     ***/
    public final static CharSequence[] requestBitsValuesForSettings = {
            String.valueOf(NO_REQUEST),
            String.valueOf(READ_BOOLEAN),
            String.valueOf(SET_BIT_ON_READ),
            String.valueOf(SET_BIT_OFF_READ),
            String.valueOf(WRITE_CONSTANT_VALUE_NONE_ACTION),
            String.valueOf(WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT),
            String.valueOf(READ_BIT_INT_16),
            String.valueOf(READ_SET_BIT_MOMENTARY),
            String.valueOf(READ_BOOLEAN_INT_16)
    };

    /**
     * Nine labels for the nine button codes, by index: "15" maps to "Set bit" and "17" to "Reset
     * bit".
     */
    public final static CharSequence[] requestBitsStringForSettings = {
            "None",
            "Read bit state (Switch)",
            "Set bit",
            "Reset bit",
            "Write constant Int16",
            "Write constant Int32",
            "Read Int16_bit",
            "Set momentary",
            "Int16: 0 = Off, 1 = On"
    };

    /***
     *          Function codes (command type) from PLC
     ***/
    public final static CharSequence[] functionCodeRegisters = {
            "Read Holding Registers 0x03",
            "Read Input Registers 0x04",
    };

    /**
     * Same order as functionCodeRegisters, so index 0 pairs "3" with the holding-register label
     * and index 1 pairs "4" with the input-register label.
     */
    public final static CharSequence[] functionCodeRegistersValues = {

            String.valueOf(ModbusFunctionType.HOLDING_REGISTERS_REQUEST), // 3 - 40000
            String.valueOf(ModbusFunctionType.INPUT_REGISTERS_REQUEST), // 4 - 30000

    };

    public final static CharSequence[] functionCodeBits = {
            "Read Coil Status 0x01",
            "Read Discrete Inputs 0x02",
    };

    /**
     * Pairs by index with functionCodeBits: "1" for coils, "2" for discrete inputs.
     */
    public final static CharSequence[] functionCodeBitsValues = {
            String.valueOf(ModbusFunctionType.COILS_REQUEST), // 1 - 00000
            String.valueOf(ModbusFunctionType.INPUT_DISCRETES_REQUEST), // 2 - 10000
    };

    /**
     * Builds a fresh map on each call, so a caller may change it without affecting others. For
     * example, mapRequest().get("3") returns "Int16" and get("16") returns "Set bit". Lookups need
     * String keys, since a CharSequence of another class does not equal a String with the same
     * characters.
     */
    public static Map<CharSequence, CharSequence> mapRequest() {
        Map<CharSequence, CharSequence> requestMap = new HashMap<>();

        addArrToMap(requestValuesForSettings, requestTypeStringForSettings, requestMap);

        addArrToMap(requestBitsValuesForSettings, requestBitsStringForSettings, requestMap);

        // Later arrays overwrite earlier ones on equal keys; among these three arrays only "0"
        // repeats, with the same label both times.
        addArrToMap(requestWriteValues, requestTypeStringForWriteRequests, requestMap);

        // function request virtual register
        requestMap.put(String.valueOf(READ_VIRTUAL_COMMUNICATION), "The TAG request");

        return requestMap;
    }

    /**
     * Puts keys[i] to values[i] for each key index; values must be at least as long as keys, and
     * any extra values are ignored.
     */
    private static void addArrToMap(CharSequence[] keys, CharSequence[] values, Map<CharSequence, CharSequence> toMap) {
        for (int i = 0; i < keys.length; i++) {
            toMap.put(keys[i], values[i]);
        }
    }
}
