/*
 * Activity that only inflates the alarms_sounds_list layout and has no logic of its own.
 */
package net.evdario.hmi_modbus;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AlarmsList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarms_sounds_list);
    }
}
