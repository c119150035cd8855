/*
 * Loads the element appearance settings from XML, then removes the chart-only entries for axis
 * color and x-axis label count unless the element is a chart. The layout id is read from default
 * shared preferences, with 0 when nothing is stored.
 */
package net.evdario.hmi_modbus.settings_activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.ViewCreator;

public class PreferencesElement extends PreferenceFragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_element);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int r_layout_id = sharedPreferences.getInt(getActivity().getString(R.string.element_r_layout_id), 0);

        if (!ViewCreator.isChartView(r_layout_id)){
            PreferenceScreen screen = this.getPreferenceScreen();
            Preference prefChartAxisColor = this.findPreference((getActivity().getString(R.string.element_chart_axis_color)));
            PreferenceCategory preferenceColor = (PreferenceCategory) this.findPreference(getActivity().getString(R.string.preference_color_key));
            Preference prefChartNumberLabels = this.findPreference((getActivity().getString(R.string.element_chart_numbers_of_x_axis_labels)));

            // The axis color entry sits inside the color category, so it is removed from that
            // category; the label count entry is removed from the top-level screen.
            preferenceColor.removePreference(prefChartAxisColor);
            screen.removePreference(prefChartNumberLabels);
        }
    }
}
