/*
 * Shows a screen with the app's version name, read through DialogUtils.getVersionApp, followed by
 * the what's-new text from resources; the close button finishes the activity.
 */
package net.evdario.hmi_modbus;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DialogWhatsNew extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.what_new);
		((TextView) findViewById(R.id.textViewWhatsNew)).setText(getString(R.string.version_) + DialogUtils.getVersionApp(getPackageManager(),getPackageName()) + "\n" + getString(R.string.whats_new_content));
		// Closing only finishes the activity; no result is set.
		findViewById(R.id.buttonCloseWhatsNewWindow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
