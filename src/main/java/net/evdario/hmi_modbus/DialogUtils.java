/*
 * Static helpers for building dialog widgets in code and for reading the app's version name. The
 * widget factories create an EditText or Switch filling its parent, set the given text and hints,
 * and leave the caller to add it to a layout.
 */
package net.evdario.hmi_modbus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import net.evdario.hmi_modbus.modbus.ServerAddress;

public class DialogUtils {
	public static EditText getEditTextForDialog(Context context, String inputValue, String inputHint) {
		EditText editText = new EditText(context);
		// Both dimensions are MATCH_PARENT with LinearLayout params, so the field fills the
		// LinearLayout it is added to.
		editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editText.setText(inputValue);
		editText.setHint(inputHint);
		editText.setTextColor(Color.WHITE);
		return editText;
	}

	public static Switch getSwitch(Context context, String textLine, String switchOffText, String switchOnText) {
		Switch aSwitch = new Switch(context);
		aSwitch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		aSwitch.setText(textLine);
		aSwitch.setTextOff(switchOffText);
		aSwitch.setTextOn(switchOnText);
		return aSwitch;
	}

	/**
	 * Returns the versionName of the given package, or "1.00" when the package manager cannot find
	 * that package.
	 */
	public static String getVersionApp(PackageManager pm, String packageName){
		String version="1.00";
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
			version = pInfo.versionName;
		} catch (NameNotFoundException e) {
			// do nothing
		}
		return version;
	}

	public static Object getMaxValue(ServerAddress serverAddress) {
		return null;
	}
}
