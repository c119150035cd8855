// Stand-in for com.developer.filepicker.view.FilePickerDialog (not served). It is the served
// library's dialog (com.github.angads25:filepicker), taking this package's DialogProperties;
// setDialogSelectionListener, setTitle, the button names and show come from that dialog.
package com.developer.filepicker.view;

import android.content.Context;

import com.developer.filepicker.model.DialogProperties;

public class FilePickerDialog extends com.github.angads25.filepicker.view.FilePickerDialog {

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context, properties);
    }
}
