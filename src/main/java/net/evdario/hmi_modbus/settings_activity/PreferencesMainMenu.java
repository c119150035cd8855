package net.evdario.hmi_modbus.settings_activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import net.evdario.hmi_modbus.R;

/**
 * Workspace settings shown by PreferencesMainMenuActivity: scaling, grid, orientation, images in
 * the project file, request delay, timeout, grouping, default PLC address, notifications and the
 * access login and password. Every value goes to the default SharedPreferences, where the
 * workspace reads it.
 */
public class PreferencesMainMenu extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_main_menu);
    }
}
