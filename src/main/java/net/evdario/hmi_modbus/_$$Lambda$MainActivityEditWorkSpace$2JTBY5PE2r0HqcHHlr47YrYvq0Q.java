package net.evdario.hmi_modbus;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import net.evdario.hmi_modbus.elements_settings.SettingsElement;

/**
 * Dialog click handler that carries the element, seven text fields, a spinner, an option list and
 * a flag to the quick-settings dialog handler.
 */
public final class _$$Lambda$MainActivityEditWorkSpace$2JTBY5PE2r0HqcHHlr47YrYvq0Q implements DialogInterface.OnClickListener {
    public final MainActivityEditWorkSpace f$0;
    public final SettingsElement f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final EditText f$7;
    public final EditText f$8;
    public final Spinner f$9;
    public final CharSequence[] f$10;
    public final boolean f$11;

    public _$$Lambda$MainActivityEditWorkSpace$2JTBY5PE2r0HqcHHlr47YrYvq0Q(MainActivityEditWorkSpace mainActivityEditWorkSpace, SettingsElement settingsElement, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, Spinner spinner, CharSequence[] charSequenceArr, boolean z) {
        this.f$0 = mainActivityEditWorkSpace;
        this.f$1 = settingsElement;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = editText6;
        this.f$8 = editText7;
        this.f$9 = spinner;
        this.f$10 = charSequenceArr;
        this.f$11 = z;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Passes the captured values unchanged, with the dialog and the pressed button index after
        // them.
        this.f$0._lambda$createDialogQuickSettings$6$MainActivityEditWorkSpace(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, dialogInterface, i);
    }
}
