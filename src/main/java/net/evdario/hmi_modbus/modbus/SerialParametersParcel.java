/*
 * Parses a serial setting string of the form "baud, data bits, parity, stop bits" into both its
 * text parts and integers. For "9600, 8, Even, 1" the strings are "9600", "8", "Even" and "1", and
 * the ints are 9600, 8, 2 and 1.
 */
package net.evdario.hmi_modbus.modbus;

public class SerialParametersParcel {
    private int iBaudRate;
    private int iParity;
    private int iStopBits;
    private int iDataBits;
    private String sBaudRate;
    private String sParity;
    private String sStopBits;
    private String sDataBits;

    public SerialParametersParcel(String settings) {
        // Get serial settings
        int index = settings.indexOf(", ");
        // Fields must be separated by exactly a comma and a space; if a separator is absent,
        // indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        sBaudRate = settings.substring(0, index);
        index = index + 2;
        int nextIndex = settings.indexOf(", ", index);
        sDataBits = settings.substring(index, nextIndex);
        index = nextIndex + 2;
        nextIndex = settings.indexOf(", ", index);
        sParity = settings.substring(index, nextIndex);
        index = nextIndex + 2;
        sStopBits = settings.substring(index, settings.length());
        // A number that fails to parse is swallowed. Ints parsed before it keep their values, and
        // the rest stay 0, while the four strings are set either way. Parity is matched after stop
        // bits, so a bad stop bits value also leaves parity at 0.
        try {
            iBaudRate = Integer.parseInt(sBaudRate);
            iDataBits = Integer.parseInt(sDataBits);
            iStopBits = Integer.parseInt(sStopBits);
            // Parity labels must match exactly; any other text leaves iParity at 0, the same as
            // "None".
            if (sParity.equals("None")) iParity = 0;
            if (sParity.equals("Odd")) iParity = 1;
            if (sParity.equals("Even")) iParity = 2;
            iDataBits = Integer.parseInt(sDataBits);
        } catch (NumberFormatException ignored) {
        }
    }

    public String getBaudRate() {
        return sBaudRate;
    }

    public String getDataBits() {
        return sDataBits;
    }

    public String getParity() {
        return sParity;
    }

    public String getStopBits() {
        return sStopBits;
    }

    public int getiBaudRate() {
        return iBaudRate;
    }

    public int getiDataBits() {
        return iDataBits;
    }

    public int getiParity() {
        return iParity;
    }

    public int getiStopBits() {
        return iStopBits;
    }
}
