/*
 * Shows PreferencesElement in the activity's content view and runs the transaction at once, so the
 * fragment exists before onCreate returns.
 */
package net.evdario.hmi_modbus.settings_activity;

import android.app.FragmentManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class PreferencesElementActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferencesElement fragment = new PreferencesElement();
        FragmentManager manager = getFragmentManager();
        manager.beginTransaction().replace(android.R.id.content, fragment).commit();
        manager.executePendingTransactions();
    }
}
