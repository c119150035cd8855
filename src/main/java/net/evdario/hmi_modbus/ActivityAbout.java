/*
 * Shows the about screen, titled with the app name and version, and closes it when its button is
 * pressed.
 */
package net.evdario.hmi_modbus;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityAbout extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // The version text comes from the package manager, looked up by this app's own package
        // name.
        String version = DialogUtils.getVersionApp (getPackageManager(), getPackageName());
        setTitle(getString(R.string.app_name) + " " + version);
        findViewById(R.id.buttonCloseAboutWindow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
