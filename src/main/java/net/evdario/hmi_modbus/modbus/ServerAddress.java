/*
 * Holds every setting of one Modbus address in a single string-keyed attribute map.
 * getEmptyServerAddress seeds that map with typed defaults so that the casting getters (int,
 * float, boolean, String) find a value of the type they expect. Setters write entries in place,
 * and the string builders combine toString (host, plus port unless the type is 1) with PLC
 * address, function code, register and request-type name. Parceling writes each key/value pair in
 * map order; reading back takes as many pairs as the default template has keys. writeObj lives
 * outside the map and is not parceled.
 */
package net.evdario.hmi_modbus.modbus;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;

/**
 * Class server address network (PLC)
 */

public class ServerAddress implements Parcelable {
    /**
     * Replaced as a whole by setServerAddressWithComm and changed in place by every other setter;
     * getServersParams hands out this same instance, so changes made by callers show up here.
     */
    private HashMapServerAttrs serversParams;
    /**
     * Value to be sent on a write: copied from modbus_write_constant by setServerAddressWithComm
     * and setRequestWriteConstant, or set to any object by setRequestWriteValue; null after the
     * no-argument constructor.
     */
    private Object writeObj;
    /**
     * Kept outside serversParams, so it is neither copied by the map setters nor written to a
     * Parcel.
     */
    public int spinnerValue = 0;

    /**
     * Constructor
     */
    public ServerAddress() {
        // Starting from the typed defaults keeps the unboxing getters from meeting null on a fresh
        // object.
        serversParams = getEmptyServerAddress();
    }

    protected ServerAddress(Parcel in) {
        serversParams = getEmptyServerAddress();
        // The loop count comes from the default template, not from the Parcel, so it reads exactly
        // as many pairs as the template has keys; each pair lands under the key it was written
        // with, whatever the order.
        for (int i = 0; i < serversParams.keySet().size(); i++) {
            String key = in.readString();
            // The class loader is taken from the template default for that key, so each key read
            // must exist in the template; an unknown key makes get return null and getClass throw
            // NullPointerException.
            Object value = in.readValue(serversParams.get(key).getClass().getClassLoader());
            serversParams.put(key, value);
        }
    }

    /**
     * Collection (HASH MAP) parameters of the server is empty
     *
     * @return Parameters set of the server
     */
    public static HashMapServerAttrs getEmptyServerAddress() {
        HashMapServerAttrs hashMapServerAttrs = new HashMapServerAttrs();
        // Every key from the shared attribute array starts as an empty string; any of them also
        // set below is overwritten by the typed default.
        for (String key : ServerListVariables.SERVER_ATTRS_ARRAY) {
            hashMapServerAttrs.put(key, "");
        }

        // Register (data) address inside the device, read by getCommAddress and used as the start
        // of a request range.
        hashMapServerAttrs.put("address", 0);
        // -1 means "use the default master address" and is replaced only when getAddressPLC is
        // called with resolveDefault set to true.
        hashMapServerAttrs.put("address_plc", -1);// default mDefaultPlcAddress
        hashMapServerAttrs.put("is_allowed_write_request", false);
        hashMapServerAttrs.put("modbus_type_request", 0);
        hashMapServerAttrs.put("modbus_function_code", 0);
        // For ASCII request types getLengthRequest returns this value as the register count.
        hashMapServerAttrs.put("decimal_places_to_display", -1);
        // Also printed by getFullStringAddress as the bit index for READ_BIT_INT_16 requests.
        hashMapServerAttrs.put("modbus_write_constant", 0);
        hashMapServerAttrs.put("arithmetical_operation", "");
        hashMapServerAttrs.put("condition_alert_index", 0);
        // Stored as a Float because getConditionValue casts to float; an Integer here would throw
        // ClassCastException there.
        hashMapServerAttrs.put("condition_value", 0F);
        hashMapServerAttrs.put("condition_after_calculating", false);
        hashMapServerAttrs.put("request_access_password", false);
        // Float defaults matter for the same reason: getScalingValue and getOffsetValue cast to
        // Float, and scale 1 with offset 0 leaves a value unchanged.
        hashMapServerAttrs.put("scaling_value_float", 1F);
        hashMapServerAttrs.put("offset_value_float", 0F);
        hashMapServerAttrs.put("paint_color", Color.RED);
        hashMapServerAttrs.put("id_server", "");
        // Double extremes mean no limit until setMinInputValue or setMaxInputValue narrows them;
        // getInputMinValue and getInputMaxValue then clamp to the request type's range.
        hashMapServerAttrs.put("minimal_input_value_double", -Double.MAX_VALUE);
        hashMapServerAttrs.put("maximal_input_value_double", Double.MAX_VALUE);
        return hashMapServerAttrs;
    }

    /**
     * Set server address parameters with communication settings
     *
     * @param serverAddressOut
     */
    public void setServerAddressWithComm(HashMap<String, Object> serverAddressOut) {
        // Resetting first means keys missing from the argument fall back to defaults instead of
        // keeping old values; values must have the types the getters cast to.
        serversParams = getEmptyServerAddress();
        serversParams.putAll(serverAddressOut);
        // writeObj becomes null when the argument has no modbus_write_constant key.
        writeObj = serverAddressOut.get("modbus_write_constant");
    }

    /**
     * Set network address parameters without communication settings
     *
     * @param serverAddressOut
     */
    public void setServerAddressOnly(HashMap<String, Object> serverAddressOut) {
        // Only the attribute-array keys are overwritten; request settings stay as they were, and a
        // key absent from the argument is stored as null.
        for (String key : ServerListVariables.SERVER_ATTRS_ARRAY) {
            serversParams.put(key, serverAddressOut.get(key));
        }
    }

    /**
     * The given set of installation parameters network address
     *
     * @return set of settings server
     */
    public HashMapServerAttrs getServersParams() {
        return serversParams;
    }

    public int getCommAddress() {
        return (int) serversParams.get("address");
    }

    public void setCommAddress(int newAddress) {
        serversParams.put("address", newAddress);
    }

    public String getServerIp() {
        return (String) serversParams.get(ServerListVariables.SERVER_ATTRS_ARRAY[1]);
    }

    public String getServerLogin() {
        return (String) serversParams.get(ServerListVariables.SERVER_ATTRS_ARRAY[4]);
    }

    public String getServerPassword() {
        return (String) serversParams.get(ServerListVariables.SERVER_ATTRS_ARRAY[5]);
    }

    public void setServerLogin(String login) {
        serversParams.put(ServerListVariables.SERVER_ATTRS_ARRAY[4], login);

    }

    public void setServerPassword(String password) {
        serversParams.put(ServerListVariables.SERVER_ATTRS_ARRAY[5], password);
    }

    public int getServerPort() {
        try {
            // The port is stored as text: "502" gives 502, while an empty or null string throws
            // NumberFormatException and gives 0. A non-String value would throw
            // ClassCastException, which is not caught.
            return Integer.parseInt((String) serversParams.get(ServerListVariables.SERVER_ATTRS_ARRAY[2]));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    public void setScalingValue(float scalingValue) {
        serversParams.put("scaling_value_float", scalingValue);
    }

    public float getScalingValue() {
        return (Float) serversParams.get("scaling_value_float");
    }

    public void setOffsetValue(float offsetValue) {
        serversParams.put("offset_value_float", offsetValue);
    }

    public float getOffsetValue() {
        return (Float) serversParams.get("offset_value_float");
    }

    public String getFullStringAddress(int defaultMasterAddress) {
        StringBuilder fullAddress = new StringBuilder(toString());
        // Example: "host:502 | 1 #3x100 <type name>" for PLC 1, function 3, register 100.
        fullAddress.append(" | ").append(getStringAddressComm(defaultMasterAddress));
        // For bit-of-register reads, the write constant is appended as the bit number, e.g.
        // "#bit:5".
        if (getModbusReqType() == ModbusReqType.READ_BIT_INT_16) {
            fullAddress.append("#bit:").append(getRequestWriteConstant());
        }

        return fullAddress.toString();
    }

    public String getStringAddressForInt16bit() {
        String modbusType;
        // An even request type is shown with the name of the odd code just below it (type 4 uses
        // the name of 3), while odd types use their own name.
        if (getModbusReqType() % 2 == 0) {
            modbusType = (String) ModbusReqType.mapRequest().get(String.valueOf(getModbusReqType() - 1));
        } else {
            modbusType = (String) ModbusReqType.mapRequest().get(String.valueOf(getModbusReqType()));
        }
        String plcAddressText;
        // Passes 0 as the default master, so an unset PLC address (-1) prints as 0.
        plcAddressText = getAddressPLC(0, true) + " #" + getModbusFunctionCode() + "x" + getCommAddress() + " " + modbusType;
        return toString() + " | " + plcAddressText;
    }

    private String getStringAddress(int defaultMasterAddress) {
        return getAddressPLC(defaultMasterAddress, true) + " #" + getModbusFunctionCode();
    }

    public String getStringAddressComm(int defaultMasterAddress) {
        // mapRequest is keyed by the decimal string of the type; a type with no entry yields null,
        // which is printed as "null".
        String modbusType = (String) ModbusReqType.mapRequest().get(String.valueOf(getModbusReqType()));
        return getStringAddress(defaultMasterAddress) + "x" + getCommAddress() + " " + modbusType;
    }

    public int getServerType() {
        String serverType = (String) (serversParams.get(ServerListVariables.SERVER_ATTRS_ARRAY[3]));
        // Switching on a null string throws NullPointerException, so the type attribute must be
        // set.
        switch (serverType) {
            // Unknown strings fall through into the LAN case: a numeric string such as "3" returns
            // 3, while "LAN_Server" itself fails to parse and gives 0.
            default:
            case "LAN_Server":
                // Other values may hold the type as a number
                try {
                    return Integer.parseInt(serverType);
                } catch (NumberFormatException e) {
                    return 0;
                }
            case "Bluetooth_Server":
                return 1;
            case "UsbSerial_Server":
                return 2;
            case "RTU_over_TCP_Server":
                return 3;
        }
    }

    public int getAddressPLC(int defaultMasterAddress, boolean resolveDefault) {
        int addressPLC = ((int) serversParams.get("address_plc"));
        // Example: stored -1 with resolveDefault true and default 1 gives 1; with resolveDefault
        // false it stays -1; a stored 5 is returned as 5 either way.
        return (addressPLC == -1 && resolveDefault) ? defaultMasterAddress : addressPLC;
    }

    public String getGroupCommString(int defaultMaster) {
        StringBuilder groupString = new StringBuilder(toString());
        // SortModbusRequests uses this string as its group key, so addresses with the same host,
        // port, resolved PLC address and function code are grouped together.
        groupString.append(" PLC:").append(getAddressPLC(defaultMaster, true));
        groupString.append(" function:").append(getModbusFunctionCode());
        return groupString.toString();
    }

    public void setAddressPLC(int newAddress) {
        serversParams.put("address_plc", newAddress);
    }

    public boolean isWriteAllowed() {
        return (boolean) serversParams.get("is_allowed_write_request");
    }

    public void setIsWriteAllowed(boolean isAllowed) {
        serversParams.put("is_allowed_write_request", isAllowed);
    }

    /**
     * Type networking applications for server preparation queries
     * (read / write, coils / registers) hexadecimal code
     *
     * @return code modbus for application
     */
    public synchronized int getModbusReqType() {
        // The request type and function code accessors synchronize on this object; the other
        // accessors do not.
        return (int) serversParams.get("modbus_type_request");
    }

    public int getLengthRequest() {
        // Returns the number of 16-bit registers a request spans. SortModbusRequests subtracts 1
        // to find the last register, so a 32-bit value at register 100 covers 100 to 101.
        switch (getModbusReqType()) {
            case ModbusReqType.READ_BOOLEAN:
            case ModbusReqType.SET_BIT_ON_READ:
            case ModbusReqType.SET_BIT_OFF_READ:
            case ModbusReqType.READ_BIT_INT_16:
            case ModbusReqType.READ_SET_BIT_MOMENTARY:
                return 1;
            case ModbusReqType.READ_INT_16:
            case ModbusReqType.READ_INT_16_UNSIGNED:
            case ModbusReqType.READ_HEX_16:
                return 1;
            case ModbusReqType.READ_INT_32:
            case ModbusReqType.WRITE_INT_32:
            case ModbusReqType.READ_FLOAT:
            case ModbusReqType.WRITE_FLOAT:
            case ModbusReqType.READ_FLOAT_SWAPPED:
            case ModbusReqType.WRITE_FLOAT_SWAPPED:
            case ModbusReqType.READ_HEX_32:
            case ModbusReqType.WRITE_HEX_32:
            case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT:
            case ModbusReqType.WRITE_CONSTANT_VALUE_32_BIT:
            case ModbusReqType.READ_INT_32_UNSIGNED:
            case ModbusReqType.WRITE_INT_32_UNSIGNED:
            case ModbusReqType.READ_INT_32_LITTLE_ENDIAN:
                return 2;
            case ModbusReqType.READ_ASCII:
            case ModbusReqType.WRITE_ASCII:
                // For ASCII the decimal-places attribute is reused as the register count.
                return getDecimalPlaces();
        }
        // Any type not listed, including NO_REQUEST, counts as one register.
        return 1;
    }

    public synchronized void setModbusReqType(int newRequestType) {
        serversParams.put("modbus_type_request", newRequestType);
    }

    /**
     * Read hexadecimal function code of modbus server
     *
     * @return code modbus function (03,04,01,15 etc.)
     */
    public synchronized int getModbusFunctionCode() {
        return (int) serversParams.get("modbus_function_code");
    }

    public synchronized void setModbusFunctionCode(int newFunctionCode) {
        serversParams.put("modbus_function_code", newFunctionCode);
    }

    public int getDecimalPlaces() {
        return (int) serversParams.get("decimal_places_to_display");
    }

    public void setDecimalPlaces(int decimalPlaces) {
        serversParams.put("decimal_places_to_display", decimalPlaces);
    }

    public int getConditionIndex() {
        return (int) serversParams.get("condition_alert_index");
    }

    public void setConditionIndex(int conditionIndex) {
        serversParams.put("condition_alert_index", conditionIndex);
    }

    public String getArithmeticalOperation() {
        return (String) serversParams.get("arithmetical_operation");
    }

    public void setArithmeticalOperation(String arithmeticOperationString) {
        serversParams.put("arithmetical_operation", arithmeticOperationString);
    }

    public float getConditionValue() {
        return (float) serversParams.get("condition_value");
    }

    public void setConditionValue(float conditionComparableValue) {
        serversParams.put("condition_value", conditionComparableValue);
    }

    public boolean isConditionAfterCalc() {
        return (boolean) serversParams.get("condition_after_calculating");
    }

    public void setConditionValueAfterCalc(boolean isCalculatedValue) {
        serversParams.put("condition_after_calculating", isCalculatedValue);
    }

    public boolean isSecurityRequestEnabled() {
        return (boolean) serversParams.get("request_access_password");
    }

    public void setSecurityRequestEnabled(boolean securityEnable) {
        serversParams.put("request_access_password", securityEnable);
    }

    /**
     * Value write the constant logical or user input
     * for writing and sharing to the network server address
     *
     * @return Write object value
     */
    public Object getRequestWriteValue() {
        return writeObj;
    }

    /**
     * Value write the constant logical or user input
     * for writing and sharing to the network server address
     *
     * @param writeValue - User defined value
     */
    public void setRequestWriteValue(Object writeValue) {
        this.writeObj = writeValue;
    }

    /**
     * Value write the constant logical
     * for writing and sharing to the network server address
     *
     * @return Constant value
     */
    public int getRequestWriteConstant() {
        return (int) serversParams.get("modbus_write_constant");
    }

    /**
     * Value write the constant logical
     * for writing and sharing to the network server address
     *
     * @param constant Constant value
     */
    public void setRequestWriteConstant(int constant) {
        serversParams.put("modbus_write_constant", constant);
        // Keeps writeObj equal to the constant so getRequestWriteValue returns it until another
        // value is set.
        setRequestWriteValue(constant);
    }

    /**
     * Get the paint color of the server address
     *
     * @return color
     */
    public int getPaintColor() {
        return (int) serversParams.get("paint_color");
    }

    /**
     * Set the paint color of the server address
     *
     * @param color Color
     */
    public void setPaintColor(int color) {
        serversParams.put("paint_color", color);
    }

    public boolean isActiveRequest() {
        // SortModbusRequests leaves out addresses for which this is false.
        return getModbusReqType() != ModbusReqType.NO_REQUEST;
    }

    public void setServerUniqueId(String uniqueId) {
        serversParams.put("id_server", uniqueId);
    }

    /**
     * Get the unique id the server address
     * (To be able to group the queries on one PLC)
     *
     * @return Unique ID
     */
    public String getServerUniqueId() {
        return (String) serversParams.get("id_server");
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String ipServer = (String) serversParams.get(ServerListVariables.SERVER_ATTRS_ARRAY[1]);
        // Type 1 (Bluetooth_Server or the string "1") shows only the host, without a port.
        if (getServerType() == 1) {
            result.append(ipServer);
        } else {
            result.append(ipServer)
                    .append(":")
                    .append(serversParams.get(ServerListVariables.SERVER_ATTRS_ARRAY[2]));
        }
        return result.toString();
    }


    public boolean isFloatValue() {
        // Only the two float read types count; a write type is not a float value here.
        return (getModbusReqType() == ModbusReqType.READ_FLOAT || getModbusReqType() == ModbusReqType.READ_FLOAT_SWAPPED);
    }

    /**
     * Static @method to check if the transmitted and received value
     * should be passed as decimal or binary point
     *
     * @param requestValue Enumeration logical value
     * @return Is Boolean value is passed
     */
    public static boolean isDecimalPointValue(int requestValue) {
        switch (requestValue) {
            case ModbusReqType.READ_INT_16:
            case ModbusReqType.READ_INT_32:
            case ModbusReqType.READ_FLOAT:
            case ModbusReqType.READ_FLOAT_SWAPPED:
            case ModbusReqType.READ_INT_16_UNSIGNED:
            case ModbusReqType.READ_INT_32_UNSIGNED:
                return true;

            // The default label shares the false branch, so any type not listed above returns
            // false.
            default:
            case ModbusReqType.READ_BOOLEAN:
            case ModbusReqType.WRITE_INT_32:
            case ModbusReqType.WRITE_FLOAT_SWAPPED:
            case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION:
            case ModbusReqType.WRITE_CONSTANT_VALUE:
            case ModbusReqType.SET_BIT_ON_WRITE:
            case ModbusReqType.SET_BIT_OFF_READ:
            case ModbusReqType.SET_BIT_OFF_WRITE:
            case ModbusReqType.READ_SET_BIT_MOMENTARY:
                return false;
        }
    }

    /**
     * Static @method to check whether to check the request type to work in relation to bits
     *
     * @param requestValue Enumeration logical integer value
     * @return Should be used in further processing
     */
    public static boolean isBiteRequest(int requestValue) {
        switch (requestValue) {
            // Only these four types count as bit requests; every other type, including
            // READ_BIT_INT_16, returns false.
            case ModbusReqType.READ_BOOLEAN:
            case ModbusReqType.SET_BIT_ON_READ:
            case ModbusReqType.SET_BIT_OFF_READ:
            case ModbusReqType.READ_SET_BIT_MOMENTARY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (String key : serversParams.keySet()) {
            dest.writeString(key);
            // writeValue writes a type tag with each value, which covers the Integer, Float,
            // Double, Boolean and String values the template uses.
            dest.writeValue(serversParams.get(key));
        }
    }

    /**
     * Parcelable needs this static field; createFromParcel hands the Parcel to the constructor
     * that reads the key/value pairs.
     */
    public static final Creator<ServerAddress> CREATOR = new Creator<ServerAddress>() {
        @Override
        public ServerAddress createFromParcel(Parcel in) {
            return new ServerAddress(in);
        }

        @Override
        public ServerAddress[] newArray(int size) {
            return new ServerAddress[size];
        }
    };

    public void setMaxInputValue(double value) {
        serversParams.put("maximal_input_value_double", value);
    }

    public Object getInputMaxValue() {
        // The stored double is narrowed by a cast before clamping, and the result is boxed as
        // Integer, Long, Float or a String, so callers must check its type.
        double max = (double) serversParams.get("maximal_input_value_double");
        switch (getModbusReqType()) {
            case ModbusReqType.READ_INT_16:
                // Example: the default Double.MAX_VALUE cast to int saturates to
                // Integer.MAX_VALUE, and the min with 32767 gives 32767.
                return Math.min((int) max, Short.MAX_VALUE);
            case ModbusReqType.READ_HEX_16:
            case ModbusReqType.READ_INT_16_UNSIGNED:
                return Math.min((int) max, 65535);
            case ModbusReqType.READ_INT_32:
            case ModbusReqType.READ_INT_32_LITTLE_ENDIAN:
                return Math.min((int) max, Integer.MAX_VALUE);
            case ModbusReqType.READ_HEX_32:
            case ModbusReqType.READ_INT_32_UNSIGNED:
                // A long cast of Double.MAX_VALUE gives Long.MAX_VALUE, which is clamped to the
                // unsigned 32-bit maximum 4294967295.
                return Math.min((long) max, 4294967295L);
            case ModbusReqType.READ_FLOAT_SWAPPED:
            case ModbusReqType.READ_FLOAT:
                // A float cast of Double.MAX_VALUE gives infinity, so the min brings it back to
                // Float.MAX_VALUE.
                return Math.min((float) max, Float.MAX_VALUE);
            default:
                // Types without a numeric range get the text "+∞" for display.
                return "+\u221e";
        }
    }

    public void setMinInputValue(double value) {
        serversParams.put("minimal_input_value_double", value);
    }

    public Object getInputMinValue() {
        double min = (double) serversParams.get("minimal_input_value_double");
        switch (getModbusReqType()) {
            case ModbusReqType.READ_INT_16:
                // Example: the default -Double.MAX_VALUE cast to int gives Integer.MIN_VALUE, and
                // the max with -32767 gives -32767.
                return Math.max((int) min, -Short.MAX_VALUE);
            case ModbusReqType.READ_HEX_16:
            case ModbusReqType.READ_INT_16_UNSIGNED:
                return Math.max((int) min, 0);
            case ModbusReqType.READ_INT_32:
            case ModbusReqType.READ_INT_32_LITTLE_ENDIAN:
                return Math.max((int) min, -Integer.MAX_VALUE);
            case ModbusReqType.READ_HEX_32:
            case ModbusReqType.READ_INT_32_UNSIGNED:
                // Unsigned and hex 32-bit types never go below 0, whatever minimum is stored.
                return Math.max((long) min, 0L);
            case ModbusReqType.READ_FLOAT_SWAPPED:
            case ModbusReqType.READ_FLOAT:
                // A float cast of -Double.MAX_VALUE gives negative infinity, which the max
                // replaces with -Float.MAX_VALUE.
                return Math.max((float) min, -Float.MAX_VALUE);
            default:
                // Types without a numeric range get the text "-∞" for display.
                return "-\u221e";
        }
    }
}
