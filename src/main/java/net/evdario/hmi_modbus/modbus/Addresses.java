/*
 * A mutable pair of start and end addresses, stored as given; set replaces both in one call, and
 * the other setters change one each.
 */
package net.evdario.hmi_modbus.modbus;

public class Addresses {
    private int startAddress;
    private int endAddress;

    public Addresses(int startAddress, int endAddress){
        this.startAddress = startAddress;
        this.endAddress = endAddress;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(int startAddress) {
        this.startAddress = startAddress;
    }
    public void set(int startAddress, int endAddress) {
        this.startAddress = startAddress;
        this.endAddress=endAddress;
    }

    public int getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(int endAddress) {
        this.endAddress = endAddress;
    }
}
