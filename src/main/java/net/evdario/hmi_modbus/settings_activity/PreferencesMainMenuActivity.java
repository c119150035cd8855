/*
 * Shows PreferencesMainMenu in the activity's content view. Unlike the other settings activities,
 * it does not force the commit to run at once.
 */
package net.evdario.hmi_modbus.settings_activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PreferencesMainMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesMainMenu fragment = new PreferencesMainMenu();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
