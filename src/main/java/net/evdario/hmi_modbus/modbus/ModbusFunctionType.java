/*
 * Standard Modbus read function codes as ints: 1 for coils, 2 for discrete inputs, 3 for holding
 * registers and 4 for input registers.
 */
package net.evdario.hmi_modbus.modbus;

public abstract class ModbusFunctionType {
        /**
         * REQUEST
         */
        public static final int COILS_REQUEST = 1;
        public static final int INPUT_DISCRETES_REQUEST = 2;
        public static final int HOLDING_REGISTERS_REQUEST = 3;
        public static final int INPUT_REGISTERS_REQUEST = 4;
}
