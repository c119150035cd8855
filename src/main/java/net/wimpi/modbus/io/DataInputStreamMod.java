/*
 * Wraps a DataInputStream so each byte delivered by either read method is also appended to a list,
 * letting callers see the raw bytes of a frame; clearInputArray empties that list before the next
 * frame is read.
 */
package net.wimpi.modbus.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DataInputStreamMod {
    ArrayList<Byte> bytesInput = new ArrayList<>();
    DataInputStream dataInputStream;

    public DataInputStreamMod(DataInputStream dataInputStream){
        this.dataInputStream = dataInputStream;
    }

    public int available() throws IOException {
        return dataInputStream.available();
    }

    public DataInputStream getDataInputStream() {
        return dataInputStream;
    }

    public ArrayList<Byte> getBytesInput() {
        return bytesInput;
    }

    public void close() throws IOException {
        dataInputStream.close();
    }

    public int read() throws IOException {
        int returnValue = dataInputStream.read();
        // At end of stream read() returns -1, and that value is recorded as the byte -1.
        bytesInput.add((byte) returnValue);
        return returnValue;
    }

    public int read(byte[] data, int start, int len) throws IOException {

        int returnValue = dataInputStream.read(data, start, len);
        // Only the bytes actually read are recorded; a -1 return makes the loop run zero times.
        for (int i = start; i < start + returnValue; i++) {

            bytesInput.add(data[i]);
        }
        return returnValue;
    }

    public void clearInputArray(){
        bytesInput.clear();
    }
}
