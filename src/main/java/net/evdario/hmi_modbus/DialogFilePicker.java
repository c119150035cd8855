/*
 * Wraps the FilePickerDialog library. It checks storage write permission and, if granted, shows a
 * single-selection picker that starts near a given path, then hands the first selected path to a
 * CallBackFilePicker. Without permission it only requests it, and the owning activity must forward
 * the result to the static onRequestPermissionsResult, which asks the user to repeat the action.
 */
package net.evdario.hmi_modbus;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.developer.filepicker.model.DialogConfigs;
import com.developer.filepicker.model.DialogProperties;
import com.developer.filepicker.view.FilePickerDialog;

import java.io.File;

public class DialogFilePicker {

    private static final int REQUEST_WRITE_STORAGE = 116;

    Activity activity;
    private CallBackFilePicker callBackFilePicker;

    public DialogFilePicker(Activity activity, CallBackFilePicker callBackFilePicker) {
        this.activity = activity;
        this.callBackFilePicker= callBackFilePicker;
    }

    /**
     * Create Dialog file picker.
     * @param path start path
     * @param selection_type directory or files choice.
     */
    public void createDialogFilePicker(String path, int selection_type) {
        // When permission is missing, no dialog is shown on this call; the user must trigger the
        // picker again after granting.
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasWritePermission = (result == PackageManager.PERMISSION_GRANTED);

        if (!hasWritePermission) {
            // Do not have permissions, request them now
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        } else {
            DialogProperties properties = new DialogProperties();
            properties.selection_mode = DialogConfigs.SINGLE_MODE;
            properties.selection_type = selection_type;
            // Browsing is rooted at /mnt, which is also set as the error directory.
            properties.root = new File("/mnt");
            properties.error_dir = new File("/mnt");
            properties.extensions = null;
            properties.show_hidden_files = false;

            FilePickerDialog dialog = new FilePickerDialog(activity, properties);
            dialog.setPositiveBtnName(activity.getString(R.string.select));
            dialog.setNegativeBtnName(activity.getString(R.string.cancel));

            File filePath;
            // For directory selection the start is the parent of path, so "/mnt/a/b" starts in
            // "/mnt/a"; for file selection, path itself is used and must be a directory.
            if (selection_type == DialogConfigs.DIR_SELECT) {
                dialog.setTitle(activity.getString(R.string.select_a_directory));
                filePath = (new File(path)).getParentFile();
            } else {
                dialog.setTitle(activity.getString(R.string.select_a_file));
                filePath = new File(path);
            }

            // A start that is null, missing or not a directory opens at /mnt instead.
            if (filePath == null || !filePath.isDirectory()) {
                properties.offset = new File("/mnt");
            } else {
                properties.offset = filePath;
            }

            //dialog selection listener
            dialog.setDialogSelectionListener(files -> {
                // Only the first selected path is passed on, and null or empty paths are dropped,
                // so the callback never receives them.
                if (files.length > 0) {
                    String pathFile = files[0];
                    if (pathFile != null && !pathFile.isEmpty()) {
                        callBackFilePicker.getFilePath(pathFile);
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Both request codes are handled the same way, with a toast and no retry. Only the first grant
     * result decides the message, and an empty array counts as denied.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 112:
            case REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity,
                            activity.getString(R.string.permission_granted_repeat_the_action), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity,
                            activity.getString(R.string.permission_is_required_for_getting_list_of_files), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
