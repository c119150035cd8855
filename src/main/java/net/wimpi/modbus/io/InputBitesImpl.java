/*
 * Lets a transaction expose the raw bytes of its last response.
 */
package net.wimpi.modbus.io;

import java.util.ArrayList;

public interface InputBitesImpl {
    ArrayList<Byte> getInputBites();
}
