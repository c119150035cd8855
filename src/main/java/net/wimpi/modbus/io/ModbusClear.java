/*
 * Discards the bytes already waiting on a DataInputStream so the next reply does not start with
 * stale data, printing them in hex when Modbus.debug is set.
 */
package net.wimpi.modbus.io;

import java.io.DataInputStream;
import java.io.IOException;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.util.ModbusUtil;

public class ModbusClear {
	public static void clearInput(DataInputStream input) throws IOException {
		if (input.available() > 0) {
			int avl = input.available();

			byte[] buf = new byte[avl];

			//drop bytes from input stream
			input.read(buf, 0, buf.length);
			
			//DEBUG
			if (Modbus.debug) System.out.println("Clear input: "
					+ ModbusUtil.toHex(buf, 0, avl));
		}
	} // clearInput
}
