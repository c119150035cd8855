/*
 * Lets the user pick two image files, one for the off state and one for the on state, and returns
 * both absolute paths as result extras. Each load button opens DialogFilePicker and records its
 * own view id in buttonNumber. getFilePath then decodes the picked file, shows it as that button's
 * background and stores the path in fileNames under that id. Apply returns a result only when both
 * ids have a path; otherwise it shows a toast.
 */
package net.evdario.hmi_modbus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;

import com.developer.filepicker.model.DialogConfigs;
import net.evdario.hmi_modbus.drawable.MyBlinderDrawableSet;

public class DialogAddNewDrawableImage extends AppCompatActivity implements CallBackFilePicker {

    Button buttonLoadImageDrawableOffState;
    Button buttonLoadImageDrawableOnState;

    /**
     * View id of the last load button pressed; getFilePath uses it to find which button and
     * fileNames slot the picked file belongs to.
     */
    private int buttonNumber = 0;
    /**
     * Picked paths, keyed by the load button's view id.
     */
    private HashMap<Integer, String> fileNames = new HashMap<>(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_new_drawable_image);

        OnClickLoadImageButton onClickLoad = new OnClickLoadImageButton();

        buttonLoadImageDrawableOffState = findViewById(R.id.buttonLoadImageDrawableOffState);
        buttonLoadImageDrawableOffState.setOnClickListener(onClickLoad);

        buttonLoadImageDrawableOnState = findViewById(R.id.buttonLoadImageDrawableOnState);
        buttonLoadImageDrawableOnState.setOnClickListener(onClickLoad);

        View cancelButton = findViewById(R.id.buttonCancelLoadImage);
        cancelButton.setOnClickListener(view -> finish());

        View applyButton = findViewById(R.id.buttonApplyLoadImage);
        applyButton.setOnClickListener(view -> {
            // Both slots must be filled; picking a file twice for one button just replaces its
            // path.
            if (fileNames.get(R.id.buttonLoadImageDrawableOffState) != null &&
                    fileNames.get(R.id.buttonLoadImageDrawableOnState) != null) {
                Intent intent = new Intent();
                intent.putExtra("path_to_image_file", fileNames.get(R.id.buttonLoadImageDrawableOffState));
                intent.putExtra("path_to_image_file_on_state", fileNames.get(R.id.buttonLoadImageDrawableOnState));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.load_images_first,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void getFilePath(String pathToFile) {
        File file = new File(pathToFile);

        // A file Android cannot decode gives a null drawable; then nothing is stored or saved, and
        // the button keeps its previous look.
        Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());

        TextView textViewWithDrawable = findViewById(buttonNumber);

        if (drawable != null && textViewWithDrawable != null) {

            fileNames.put(buttonNumber, file.getAbsolutePath());

            // Both previews are sized against the off-state button's height, so the two buttons
            // scale alike.
            MyBlinderDrawableSet.setProportionalSize(textViewWithDrawable, drawable,
                    buttonLoadImageDrawableOffState.getHeight());

            ViewCreator.setBackgroundOldApi(textViewWithDrawable, drawable);

            // Clears the label so only the image shows.
            textViewWithDrawable.setText("");

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // The parent directory is saved under the same key ActivityListViewImages reads, so
            // either picker opens where the last image was found.
            sharedPreferencesEditor.putString("path_to_image_file", file.getParent());
            sharedPreferencesEditor.apply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results go to DialogFilePicker, which only shows a toast telling the user to
        // press the button again.
        DialogFilePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    class OnClickLoadImageButton implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String imagePath = sharedPreferences.getString("path_to_image_file",
                    LoadWorkSpaceSQL.getProjectsPath());
            DialogFilePicker dilogFilePicker = new DialogFilePicker(DialogAddNewDrawableImage.this,
                    DialogAddNewDrawableImage.this);
            dilogFilePicker.createDialogFilePicker(imagePath, DialogConfigs.FILE_SELECT);
            // Set after the dialog is opened; this still works because getFilePath runs only once
            // the user picks a file, after onClick has returned.
            buttonNumber = v.getId();
        }
    }
}
