/*
 * Moves a ServerAddress's communication settings to and from the default SharedPreferences, where
 * preference screens keep them as strings and booleans. setServerParams reads each key, parses it
 * with a fallback and applies it to the object. copyCommSettingsToEditor writes the current values
 * back so an editor shows them. The parse helpers turn bad text into a default, and the int
 * helpers also show a toast naming that default. Both directions use the same string-resource
 * keys, so a key changed in one must be changed in the other.
 */
package net.evdario.hmi_modbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import net.evdario.hmi_modbus.modbus.ModbusReqType;
import net.evdario.hmi_modbus.modbus.ServerAddress;

public class CommunicationSettings {

    /**
     * Reads every communication preference into serverAddress. Order matters: the request type is
     * set before the switch below reads it back, and the condition fields use the object's current
     * values as defaults, so a missing key leaves them unchanged.
     */
    public static void setServerParams(ServerAddress serverAddress, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String tempString;

        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.element_address), "0");
        // Negative or non-numeric text falls back to 0 with a toast; for example, "-5" gives 0.
        int addressPLC = parsePositiveInt(tempString, 0, context.getApplicationContext());
        serverAddress.setCommAddress(addressPLC);

        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.element_communication_type), "0");
        int modbusReqType = parsePositiveInt(tempString, 0, context.getApplicationContext());
        serverAddress.setModbusReqType(modbusReqType);

        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.element_communication_function_code), "0");
        int modbusFunctionCode = parsePositiveInt(tempString, 0, context);
        serverAddress.setModbusFunctionCode(modbusFunctionCode);

        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.element_plc_main_address), "0");
        // parseInt accepts negative numbers here, unlike the fields above, so only non-numeric
        // text falls back to 0.
        addressPLC = parseInt(tempString, 0, context);
        serverAddress.setAddressPLC(addressPLC);

        serverAddress.setIsWriteAllowed(
                sharedPreferences.getBoolean(context.getResources().getString(R.string.element_comm_allow_write),
                    false));

        serverAddress.setSecurityRequestEnabled(
                sharedPreferences.getBoolean(context.getResources().getString(R.string.communication_security_enabled),
                    false));

        // Missing bounds default to the full double range, so no limit applies unless one is set;
        // text that fails to parse also gets the full range.
        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.communication_input_minimal_value),
                String.valueOf(-Double.MAX_VALUE));
        double minInputValue = parseDoubleValue(tempString, -Double.MAX_VALUE);
        serverAddress.setMinInputValue(minInputValue);

        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.communication_input_maximal_value),
                String.valueOf(Double.MAX_VALUE));
        double maxInputValue = parseDoubleValue(tempString, Double.MAX_VALUE);
        serverAddress.setMaxInputValue(maxInputValue);

        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.element_comm_decimal_places),
                "-1");
        // -1 is the fallback for both a missing key and unparsable text.
        int decimalPlaces = parseInt(tempString, -1, context);
        serverAddress.setDecimalPlaces(decimalPlaces);

        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.element_comm_the_scaling_factor_value),
                "1");
        // Scaling falls back to 1 and offset to 0 without a toast, because the float parser takes
        // no context.
        float scalingFactorValue = parseFloatValue(tempString, 1f);
        serverAddress.setScalingValue(scalingFactorValue);

        tempString = sharedPreferences.getString(
                context.getResources().getString(R.string.element_comm_the_offset_value),
                "0");
        float offsetValue = parseFloatValue(tempString, 0f);
        serverAddress.setOffsetValue(offsetValue);

        // Write requests (13, 27, 31) take their value from the write constant preference
        switch (serverAddress.getModbusReqType()) {
            case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION:
            case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT:
            // This read type also takes the write constant preference but uses it differently, as
            // below.
            case ModbusReqType.READ_BIT_INT_16:
                tempString = sharedPreferences.getString(
                        context.getResources().getString(R.string.preference_write_constant),
                        "0");
                int value = parseInt(tempString, 0, context);
                // For this type the value is clamped to 0..15 and kept only as the constant, while
                // the write value is zeroed; for example, "20" becomes 15 and "-3" becomes 0. The
                // other two types store the parsed value as both.
                if (serverAddress.getModbusReqType() == ModbusReqType.READ_BIT_INT_16) {
                    value = Math.max(value, 0);
                    value = Math.min(value, 15);
                    serverAddress.setRequestWriteValue(0);
                } else {
                    serverAddress.setRequestWriteValue(value);
                }
                serverAddress.setRequestWriteConstant(value);
                break;
        }

        // The default is the current condition index, so a missing key keeps it; a negative stored
        // value resets it to 0 with a toast.
        tempString = sharedPreferences.getString(
                context.getString(R.string.communication_conditions_alarm_index),
                String.valueOf(serverAddress.getConditionIndex()));
        int alarmRegisterIndex = parsePositiveInt(tempString,
                0, context);
        serverAddress.setConditionIndex(alarmRegisterIndex);

        // A missing key keeps the current compare value, but unparsable text sets it to 0.
        tempString = sharedPreferences.getString(
                context.getString(R.string.communication_alarm_value_for_compare),
                String.valueOf(serverAddress.getConditionValue()));
        float alarmValueForCompare = parseFloatValue(tempString,
                0f);
        serverAddress.setConditionValue(alarmValueForCompare);

        serverAddress.setConditionValueAfterCalc(sharedPreferences.getBoolean(
                context.getString(R.string.element_comm_conditions_after_calc),
                false));
    }

    /**
     * Writes serverAddress back into the same preference keys that setServerParams reads, with
     * numbers stored as strings, so reading them back restores the object. The bounds come from
     * the getServersParams map, and apply() saves asynchronously.
     */
    public static void copyCommSettingsToEditor(Context context,
                                                ServerAddress serverAddress) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.element_address),
                String.valueOf(serverAddress.getCommAddress()));
        editor.putString(context.getString(R.string.element_communication_type),
                String.valueOf(serverAddress.getModbusReqType()));
        editor.putString(context.getString(R.string.element_communication_function_code),
                String.valueOf(serverAddress.getModbusFunctionCode()));
        editor.putString(context.getString(R.string.element_plc_main_address),
                String.valueOf(serverAddress.getAddressPLC(0, false)));
        editor.putBoolean(context.getString(R.string.element_comm_allow_write),
                serverAddress.isWriteAllowed());
        editor.putString(context.getString(R.string.element_comm_decimal_places),
                String.valueOf(serverAddress.getDecimalPlaces()));
        editor.putString(context.getString(R.string.preference_write_constant),
                String.valueOf(serverAddress.getRequestWriteConstant()));
        editor.putString(context.getString(R.string.communication_conditions_alarm_index),
                String.valueOf(serverAddress.getConditionIndex()));
        editor.putString(context.getString(R.string.communication_alarm_value_for_compare),
                String.valueOf(serverAddress.getConditionValue()));
        editor.putBoolean(context.getString(R.string.element_comm_conditions_after_calc),
                serverAddress.isConditionAfterCalc());
        editor.putBoolean(context.getString(R.string.communication_security_enabled),
                serverAddress.isSecurityRequestEnabled());
        // If the map has no entry for a key, String.valueOf stores the text "null", which
        // setServerParams cannot parse and so replaces with the full-range default.
        editor.putString(context.getString(R.string.communication_input_minimal_value),
                String.valueOf(serverAddress.getServersParams()
                        .get("minimal_input_value_double")));
        editor.putString(context.getString(R.string.communication_input_maximal_value),
                String.valueOf(serverAddress.getServersParams()
                        .get("maximal_input_value_double")));

        editor.putString(context.getString(R.string.element_comm_the_scaling_factor_value),
                String.valueOf(serverAddress.getScalingValue()));
        editor.putString(context.getString(R.string.element_comm_the_offset_value),
                String.valueOf(serverAddress.getOffsetValue()));

        editor.apply();
    }

    public static void toastRequestNotSet(Context context) {
        String message = context.getString(R.string.the_request_is_not_selected_);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the parsed value when it is zero or more. Negative or non-numeric text, including
     * null, which Integer.parseInt rejects with NumberFormatException, returns defaultValue and
     * shows it in a toast.
     */
    public static int parsePositiveInt(String value, int defaultValue, Context context) {
        try {
            int mValue = Integer.parseInt(value);
            if (mValue >= 0) {
                return mValue;
            }
        } catch (NumberFormatException ignored) {
        }

        String message = context.getResources().getString(R.string.value_incorrect_sets_to_) +
                String.valueOf(defaultValue);

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        return defaultValue;
    }

    /**
     * Like parsePositiveInt but keeps negative numbers; for example, "-7" returns -7, and "abc"
     * returns defaultValue with a toast.
     */
    public static int parseInt(String value, int defaultValue, Context context) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            String message = context.getResources().getString(R.string.value_incorrect_sets_to_) +
                    String.valueOf(defaultValue);

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        return defaultValue;
    }

    /**
     * Falls back without a toast; for example, "1.5" gives 1.5f and "x" gives defaultValue.
     */
    public static float parseFloatValue(String value, float defaultValue) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
        }

        return defaultValue;
    }

    /**
     * Double counterpart of parseFloatValue, used for the input bounds.
     */
    public static double parseDoubleValue(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
        }

        return defaultValue;
    }
}
