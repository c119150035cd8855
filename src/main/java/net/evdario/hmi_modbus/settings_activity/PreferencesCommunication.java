/*
 * Keeps the communication settings screen in step with the chosen Modbus request type. While the
 * fragment is visible, it reacts to every shared preference change by calling updateConditions,
 * which rewrites the alarm summaries. When the request type, write constant or function code key
 * changes, it also calls updateCommunicationType, which shows or hides editPref, limits the
 * function codes to bit or register ones, and enables the decimal places, scaling and offset
 * entries. The listener is registered in onResume and removed in onPause, and both updates also
 * run on each resume.
 */
package net.evdario.hmi_modbus.settings_activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.widget.BaseAdapter;

import java.util.Arrays;

import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.modbus.ModbusReqType;
import net.evdario.hmi_modbus.modbus.ServerAddress;

public class PreferencesCommunication extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One entry reused for either the constant to write or the bit number. It is built once in
     * onCreate and attached to or detached from the screen by updateCommunicationType, so its key
     * and stored text outlive changes of request type.
     */
    EditTextPreference editPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_communication);

        //Preference for the write constant or the bit number
        editPref = new EditTextPreference(getActivity());
        // This key is also looked up in updateCommunicationType; a null result there is how the
        // code tells that editPref is not yet on the screen.
        editPref.setKey(getActivity().getString(R.string.preference_write_constant));
        // This starts as unsigned number input; the constant branch in updateCommunicationType
        // widens it to signed, while the bit-number branch keeps whatever was set last.
        editPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause; the two updates after it catch up on values that
        // changed while the fragment was paused.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateCommunicationType();
        updateConditions();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these keys can change which extra entries and function codes apply. Editing
        // editPref's own value also comes through here, so the constant summary refreshes after
        // its dialog closes.
        if (key.equals(getString(R.string.element_communication_type)) || key.equals(getString(R.string.preference_write_constant)) || key.equals(getString(R.string.element_communication_function_code))) { //run if request type changed
            updateCommunicationType();
        }
        // Runs for every key, since an alarm summary depends on both the alarm index and the
        // compare value.
        updateConditions();
    }

    /**
     * The alarm compare value entry decides which names are used: word conditions when it exists,
     * bit conditions when it is absent (the activity adds it only for non-boolean elements). The
     * stored index string is parsed and used as the array position, e.g. "2" picks the third name.
     * A non-numeric index throws NumberFormatException.
     */
    private void updateConditions() {
        Preference preferenceAlarmIndex = findPreference(getString(R.string.communication_conditions_alarm_index));
        String alarmIndex = getPreferenceScreen().getSharedPreferences()
                .getString(preferenceAlarmIndex.getKey(), "0");

        Preference preferenceUseAlarms = findPreference(getString(R.string.communication_alarms_screen));
        Preference preferenceAlarmValueForCompare = findPreference(getString(R.string.communication_alarm_value_for_compare));

        String alarmSummary = "";
        String dataCondition = "";
        String alarmValue = "";

        if (preferenceAlarmValueForCompare != null) {
            alarmValue = getPreferenceScreen().getSharedPreferences()
                    .getString(preferenceAlarmValueForCompare.getKey(), "0");
            preferenceAlarmValueForCompare.setSummary(getString(R.string.the_current_value_) + alarmValue);

            //Get the string name of the condition using the number in which it is stored
            String[] conditionsWord = getResources().getStringArray(R.array.conditions_word);
            dataCondition = conditionsWord[Integer.parseInt(alarmIndex)];
        } else {
            String[] conditionsBite = getResources().getStringArray(R.array.conditions_bite);
            dataCondition = conditionsBite[Integer.parseInt(alarmIndex)];
        }

        // Index "0" means no alarm, so the disabled text replaces the condition name and value.
        if (!alarmIndex.equals("0")) {   //if alarm index not 0, then show the current alarm condition
            alarmSummary = dataCondition + " " + alarmValue;
        } else {        //else write "disabled"
            alarmSummary = getString(R.string.the_alarm_disabled);
        }
        preferenceAlarmIndex.setSummary(alarmSummary);
        preferenceUseAlarms.setSummary(alarmSummary);

        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    /**
     * Reads the request type, stored as a numeric string. From it, the method decides whether
     * editPref is shown and how, which function code list applies, and which number entries are
     * enabled. The request type, function code and decimal places entries are cast and used
     * without null checks, so the host must add them before this runs.
     */
    private void updateCommunicationType() {
        ListPreference preferenceType = (ListPreference) findPreference(getString(R.string.element_communication_type));
        final String type = preferenceType.getValue();
        preferenceType.setSummary(getString(R.string.current_request_) + preferenceType.getEntry());    //write current request type

        Preference constantOrBitNumberPref = findPreference(getString(R.string.preference_write_constant)); //writing constants or bit number

        // Both the 16-bit and 32-bit constant write types share one editor. The null check keeps
        // editPref from being added twice.
        if (type.equals(String.valueOf(ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION)) || type.equals(String.valueOf(ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT))) {   //if a request writing a constant value is selected
            if (constantOrBitNumberPref == null) {
                getPreferenceScreen().addPreference(editPref);   //add a preference constant
            }
            editPref.setTitle(R.string.value_to_record);
            editPref.setDialogTitle(R.string.value_to_record);
            editPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); // Allow numerical input, including negatives.
            editPref.setSummary("");
            // A missing or non-integer text falls into the catch, which stores "0", and the
            // summary then shows 0. For example, "abc" produces a summary with 0.
            int constant = 0;
            try {
                constant = Integer.parseInt(editPref.getText());    //if available constants
            } catch (NumberFormatException e) {          //if not available constants
                editPref.setText("0");
            }
            editPref.setSummary(getString(R.string.the_value__) + constant + getString(R.string._will_be_written_in_));   //show the constant
        } else if (type.equals(String.valueOf(ModbusReqType.READ_BIT_INT_16))) {   //if a request writing a bit in a register is selected
            if (constantOrBitNumberPref == null) {
                getPreferenceScreen().addPreference(editPref);   //add a preference constant
            }
            editPref.setTitle(R.string.the_bit_number_in_register);
            editPref.setDialogTitle(R.string.the_bit_number_in_register);
            editPref.setSummary(R.string.bit_number_to_be_changed_0_15);
        } else {
            // Detaching the entry leaves its stored value in shared preferences.
            getPreferenceScreen().removePreference(editPref);    //remove a preference constant
        }
        //use the function code
        ListPreference preferenceFunctionCode = (ListPreference) findPreference(getString(R.string.element_communication_function_code));
        // If the stored function code is not in the new list, for example after switching from a
        // bit type to a register type, it is reset to the first code. That setValue fires the
        // listener again, but the second pass finds the value in the list and stops.
        if (ServerAddress.isBiteRequest(Integer.parseInt(type))) {
            preferenceFunctionCode.setEntries(ModbusReqType.functionCodeBits);
            preferenceFunctionCode.setEntryValues(ModbusReqType.functionCodeBitsValues);
            if (!Arrays.asList(ModbusReqType.functionCodeBitsValues).contains(preferenceFunctionCode.getValue())) {
                preferenceFunctionCode.setValue(ModbusReqType.functionCodeBitsValues[0].toString());
            }
        } else {
            preferenceFunctionCode.setEntries(ModbusReqType.functionCodeRegisters);
            preferenceFunctionCode.setEntryValues(ModbusReqType.functionCodeRegistersValues);
            if (!Arrays.asList(ModbusReqType.functionCodeRegistersValues).contains(preferenceFunctionCode.getValue())) {
                preferenceFunctionCode.setValue(ModbusReqType.functionCodeRegistersValues[0].toString());
            }
        }
        preferenceFunctionCode.setSummary(getString(R.string.current_function_) + preferenceFunctionCode.getEntry());

        EditTextPreference preferenceDecimalPlacesOrChar = (EditTextPreference) findPreference(getString(R.string.element_comm_decimal_places));
        Preference scaling = findPreference(getString(R.string.element_comm_the_scaling_factor_value));
        Preference offset = findPreference(getString(R.string.element_comm_the_offset_value));
        // Scaling and offset start disabled and are enabled again only for decimal-point types.
        // Either may be missing, because the activity adds them only for non-boolean elements.
        if (scaling != null) {
            scaling.setEnabled(false);
        }
        if (offset != null) {
            offset.setEnabled(false);
        }

        // For character reads, the decimal places entry is reused to hold a byte count.
        if (type.equals(String.valueOf(ModbusReqType.READ_ASCII))) {  //request reading characters
            preferenceDecimalPlacesOrChar.setTitle(R.string.number_of_characters);
            preferenceDecimalPlacesOrChar.setDialogTitle(R.string.number_of_characters);
            preferenceDecimalPlacesOrChar.setSummary(R.string.enter_the_number_of_bytes_to_read);

            preferenceDecimalPlacesOrChar.setEnabled(true);

        } else if (ServerAddress.isDecimalPointValue(Integer.parseInt(type))) {
            preferenceDecimalPlacesOrChar.setTitle(R.string.number_of_decimal_places);
            preferenceDecimalPlacesOrChar.setDialogTitle(R.string.number_of_decimal_places);
            preferenceDecimalPlacesOrChar.setSummary(R.string.specifies_the_number_of_decimal_places_to_display);

            preferenceDecimalPlacesOrChar.setEnabled(true);
            if (scaling != null) {
                scaling.setEnabled(true);
            }
            if (offset != null) {
                offset.setEnabled(true);
            }
        } else {
            // For other types only the title and summary are reset; the dialog title keeps its
            // last value.
            preferenceDecimalPlacesOrChar.setTitle(R.string.additional_settings);
            preferenceDecimalPlacesOrChar.setSummary("");
            preferenceDecimalPlacesOrChar.setEnabled(false);
        }
    }
}
