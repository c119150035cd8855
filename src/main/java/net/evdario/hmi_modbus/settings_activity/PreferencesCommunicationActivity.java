/*
 * Hosts PreferencesCommunication and builds the rest of its screen in code, based on the element
 * layout id passed in the "rId" extra. The fragment transaction runs at once so the XML screen
 * exists before entries are added. Every element gets request type, function code and decimal
 * places entries. Boolean elements get bit choices. Other elements get register choices plus
 * scaling, offset and an alarm compare value. Progress and chart elements get extra range entries.
 * The fragment's onResume logic depends on these entries being present, and it runs after this
 * onCreate returns.
 */
package net.evdario.hmi_modbus.settings_activity;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.ViewCreator;
import net.evdario.hmi_modbus.modbus.ModbusReqType;

public class PreferencesCommunicationActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceFragment fragment = new PreferencesCommunication();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // Forcing the commit to run now makes the fragment's onCreate load its XML. After an
        // asynchronous commit alone, getPreferenceScreen below would not yet have a screen.
        getFragmentManager().executePendingTransactions();

        // A missing extra gives 0, which is passed as-is to every ViewCreator check below.
        int r_layout_id = getIntent().getIntExtra("rId", 0);
        PreferenceScreen screen = fragment.getPreferenceScreen();


        // The fragment reads this entry's values as numeric strings, which it parses with
        // Integer.parseInt, and uses them to pick the other entries.
        ListPreference requestTypePref = new ListPreference(this);
        requestTypePref.setKey(getString(R.string.element_communication_type));
        requestTypePref.setDialogTitle(R.string.choose_type_request);
        requestTypePref.setTitle(R.string.request_type);
        requestTypePref.setSummary(R.string.set_the_type_of_request_and_response);


        ListPreference functionCodePref = new ListPreference(this);
        functionCodePref.setKey(getString(R.string.element_communication_function_code));
        functionCodePref.setTitle(R.string.function_code);


        screen.addPreference(requestTypePref);
        screen.addPreference(functionCodePref);

        // This list comes from the XML. Only the boolean branch replaces its entries; other
        // elements keep the XML ones.
        ListPreference alarmIndexPref = (ListPreference) screen.findPreference(getString(R.string.communication_conditions_alarm_index));

        //decimal places preference
        EditTextPreference preferenceDecimalPlacesPref = new EditTextPreference(this);
        preferenceDecimalPlacesPref.setKey(getResources().getString(R.string.element_comm_decimal_places));
        preferenceDecimalPlacesPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        screen.addPreference(preferenceDecimalPlacesPref);

        PreferenceScreen preferenceAlarmsScreen = (PreferenceScreen) screen.findPreference(getString(R.string.communication_alarms_screen));

        // Boolean elements get bit request types, bit function codes and bit alarm conditions. No
        // compare value entry is added here, which is what makes the fragment pick bit condition
        // names.
        if (ViewCreator.isBooleanElement(r_layout_id)) {
            screen.findPreference(getString(R.string.element_comm_conditions_after_calc)).setEnabled(false);
            requestTypePref.setEntries(ModbusReqType.requestBitsStringForSettings);
            requestTypePref.setEntryValues(ModbusReqType.requestBitsValuesForSettings);

            functionCodePref.setEntries(ModbusReqType.functionCodeBits);
            functionCodePref.setEntryValues(ModbusReqType.functionCodeBitsValues);

            alarmIndexPref.setEntries(R.array.conditions_bite);
            alarmIndexPref.setEntryValues(R.array.conditions_bite_values);

        } else {
            if (ViewCreator.isSpinner(r_layout_id)) {
                // Spinners may use only the first two request types; Arrays.copyOf cuts both
                // arrays to length two, so a five-item list keeps its first two items.
                requestTypePref.setEntries(Arrays.copyOf(ModbusReqType.requestTypeStringForSettings, 2));
                requestTypePref.setEntryValues(Arrays.copyOf(ModbusReqType.requestValuesForSettings, 2));
            } else {
                requestTypePref.setEntries(ModbusReqType.requestTypeStringForSettings);
                requestTypePref.setEntryValues(ModbusReqType.requestValuesForSettings);
            }

            functionCodePref.setEntries(ModbusReqType.functionCodeRegisters);
            functionCodePref.setEntryValues(ModbusReqType.functionCodeRegistersValues);

            //add preference for scaling
            EditTextPreference preferenceScalingPref = new EditTextPreference(this);
            preferenceScalingPref.setKey(getString(R.string.element_comm_the_scaling_factor_value));
            preferenceScalingPref.setTitle(R.string.the_scaling_factor_value);
            preferenceScalingPref.setSummary(R.string.the_displayed_value_will_be_multiplied_by_the_scaling_factor);
            preferenceScalingPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            screen.addPreference(preferenceScalingPref);

            //add preference for offset
            EditTextPreference preferenceOffsetPref = new EditTextPreference(this);
            preferenceOffsetPref.setKey(getString(R.string.element_comm_the_offset_value));
            preferenceOffsetPref.setTitle(R.string.the_offset_value);
            preferenceOffsetPref.setSummary(R.string.the_displayed_value_will_be_offset_from_the_read_value);
            preferenceOffsetPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            screen.addPreference(preferenceOffsetPref);

            //alarm value for compare edit text
            EditTextPreference alarmValueForCompareEditText = new EditTextPreference(this);
            alarmValueForCompareEditText.setTitle(R.string.enter_value_for_the_alarm);
            alarmValueForCompareEditText.setKey(getString(R.string.communication_alarm_value_for_compare));
            // The default "0" matches the default that updateConditions reads for this key.
            alarmValueForCompareEditText.setDefaultValue("0");
            alarmValueForCompareEditText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            preferenceAlarmsScreen.addPreference(alarmValueForCompareEditText);
        }

        boolean isProgress = ViewCreator.isProgress(r_layout_id);
        boolean isChart = ViewCreator.isChartView(r_layout_id);

        //if the progress bar or the chart - add the maximum value
        if (isProgress || isChart) {
            EditTextPreference maximumValue = new EditTextPreference(this);
            maximumValue.setKey(getResources().getString(R.string.element_comm_maximal_value));
            maximumValue.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            //if the progress bar
            if (isProgress) {
                maximumValue.setTitle(R.string.the_maximum);

                //add minimum value
                EditTextPreference minimumValue = new EditTextPreference(this);
                minimumValue.setKey(getString(R.string.element_comm_minimal_value));
                minimumValue.setTitle(R.string.the_minimum_value);
                minimumValue.setDefaultValue("0");
                minimumValue.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                screen.addPreference(minimumValue);
            }

            //if chart view
            if (isChart) {
                // Charts get no alarms and no write permission, and their min/max limits screen is
                // shown but disabled.
                preferenceAlarmsScreen.setEnabled(false);
                maximumValue.setTitle(R.string.the_time);
                maximumValue.setSummary(R.string.the_time_range_on_the_x_axis);

                PreferenceCategory category = (PreferenceCategory) screen.findPreference(getString(R.string.category_communication_preference));
                Preference allowWritePref = category.findPreference(getString(R.string.element_comm_allow_write));
                if (allowWritePref != null) {
                    category.removePreference(allowWritePref);
                }

                Preference preferenceMinMax = category.findPreference(getString(R.string.preference_screen_min_max));
                if (preferenceMinMax != null) {
                    preferenceMinMax.setTitle(R.string.set_limits_for_the_chart);
                    preferenceMinMax.setEnabled(false);     //set title and disabled
                }
            }

            // Added last, so for progress bars it appears after the minimum entry.
            screen.addPreference(maximumValue);
        }
    }
}
