/*
 * Places views built from SettingsElement objects onto one RelativeLayout: drawElement gets the
 * view from ViewCreator, adds it, lets the element apply its settings with updateView, then
 * requests a layout pass and returns the view.
 */
package net.evdario.hmi_modbus;

import android.view.View;
import android.widget.RelativeLayout;

import net.evdario.hmi_modbus.elements_settings.SettingsElement;

public class DrawOnRelativeLayout {

	private RelativeLayout mainRelativeLayout;
	private ViewCreator viewCreator;

	public DrawOnRelativeLayout( ViewCreator viewCreator, RelativeLayout relativeLayout  ) {
		this.viewCreator = viewCreator;
		this.mainRelativeLayout = relativeLayout;
	}

	public View drawElement( SettingsElement settingsElement  ){
		View newView = viewCreator.getNewView( settingsElement );
		mainRelativeLayout.addView(newView);
		settingsElement.updateView( newView, 1);
		mainRelativeLayout.requestLayout();
		return newView;
	}
}
