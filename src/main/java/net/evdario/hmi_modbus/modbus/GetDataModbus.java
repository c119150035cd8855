/*
 * Extracts the payload from a Modbus read response: registers from holding or input register
 * reads, bits from coil or discrete input reads.
 */
package net.evdario.hmi_modbus.modbus;

import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.util.BitVector;

public class GetDataModbus {
    /**
     * Any other response, including a bit response or null, gives null, so the caller must check
     * before indexing.
     */
    public static InputRegister [] getRegister(ModbusResponse response){
        if (response instanceof ReadMultipleRegistersResponse) {
            return ((ReadMultipleRegistersResponse) response).getRegisters();
        } else if (response instanceof ReadInputRegistersResponse) {
            return ((ReadInputRegistersResponse) response).getRegisters();
        }else return null;
    }
    /**
     * Any other response, including a register response or null, gives null.
     */
    public static BitVector getBits(ModbusResponse response){
        if (response instanceof ReadCoilsResponse) {
            return ((ReadCoilsResponse) response).getCoils();
        } else if (response instanceof ReadInputDiscretesResponse) {
            return ((ReadInputDiscretesResponse) response).getDiscretes();
        }else return null;
    }
}
