/*
 * Hands the quick-settings dialog's widgets and options to
 * MainActivityEditWorkSpace.applyQuickSettings when a dialog button is pressed. The fields are
 * kept as widgets, not as their text, so the handler gets whatever the user has typed or picked at
 * the moment of the click. Only isBit and the option array are fixed when the listener is built.
 */
package net.evdario.hmi_modbus;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import net.evdario.hmi_modbus.elements_settings.SettingsElement;

/**
 * Dialog click handler that carries the element, seven text fields, a spinner, an option list and
 * a flag to the quick-settings dialog handler.
 */
public final class QuickSettingsOkClickListener implements DialogInterface.OnClickListener {
    /**
     * Receives the call in onClick; the listener itself reads none of the widgets.
     */
    public final MainActivityEditWorkSpace activity;
    public final SettingsElement element;
    public final EditText editTextX;
    public final EditText editTextY;
    public final EditText editTextWidth;
    public final EditText editTextHeight;
    public final EditText editTextLabel;
    public final EditText editTextCommAddress;
    public final EditText editTextPlcNumber;
    public final Spinner spinnerRequestType;
    public final CharSequence[] choiceRequestValue;
    public final boolean isBit;

    /**
     * Stores each argument as given, with no null or size checks, so each one reaches
     * applyQuickSettings exactly as passed here.
     */
    public QuickSettingsOkClickListener(MainActivityEditWorkSpace activity, SettingsElement element, EditText editTextX, EditText editTextY, EditText editTextWidth, EditText editTextHeight, EditText editTextLabel, EditText editTextCommAddress, EditText editTextPlcNumber, Spinner spinnerRequestType, CharSequence[] choiceRequestValue, boolean isBit) {
        this.activity = activity;
        this.element = element;
        this.editTextX = editTextX;
        this.editTextY = editTextY;
        this.editTextWidth = editTextWidth;
        this.editTextHeight = editTextHeight;
        this.editTextLabel = editTextLabel;
        this.editTextCommAddress = editTextCommAddress;
        this.editTextPlcNumber = editTextPlcNumber;
        this.spinnerRequestType = spinnerRequestType;
        this.choiceRequestValue = choiceRequestValue;
        this.isBit = isBit;
    }

    /**
     * Runs for any button this listener is set on; the which index is forwarded so the handler can
     * tell the buttons apart.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes the captured values unchanged, with the dialog and the pressed button index after
        // them.
        this.activity.applyQuickSettings(this.element, this.editTextX, this.editTextY, this.editTextWidth, this.editTextHeight, this.editTextLabel, this.editTextCommAddress, this.editTextPlcNumber, this.spinnerRequestType, this.choiceRequestValue, this.isBit, dialog, which);
    }
}
