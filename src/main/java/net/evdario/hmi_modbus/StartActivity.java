/*
 * Start screen for choosing a project, where each project is stored as an app database under its
 * own name. Every route (load last, pick from list, create, import, download) ends in
 * startEditWorkspace, which stores the name as "file_name" in the default shared preferences and
 * launches MainActivityEditWorkSpace. Imports first copy the chosen file into the databases
 * through LoadWorkSpaceSQL.copyProjToDB. Below Android 11 the file comes from DialogFilePicker via
 * the getFilePath callback; otherwise it comes from the system document picker via
 * onActivityResult. The preference keys "file_name", "projects_path" and "not_show_start_window"
 * tie these paths together across launches.
 */
package net.evdario.hmi_modbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.developer.filepicker.model.DialogConfigs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class StartActivity extends AppCompatActivity implements CallBackTask, CallBackFilePicker {

    /**
     * Names ticked in the removal dialog. It is recreated each time that dialog opens, filled by
     * DialogRemoveListClick and read by DialogRemoveListPositiveClick.
     */
    public Set<CharSequence> checkedItem;
    ProgressDialog progressDialog;
    /**
     * Static, so the spinner made by startEditWorkspace stays reachable through the class after
     * this activity hands off. Each call replaces it.
     */
    public static ProgressDialog progressDialogLoading;
    /**
     * Matched in onActivityResult so that only the document picker's result is handled there.
     */
    private static final int REQUEST_CODE_INTERNAL_FILE_PICKER = 117;
    private boolean isViewer = false;
    private boolean isSiteAssistant = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any branch below reads it, so the viewer setup runs and the what's-new block
        // is passed over.
        isViewer = true;

        setContentView(R.layout.start_layout_viewer);
        View view = findViewById(R.id.startLayoutViewer);
        if (view != null && isSiteAssistant)
            view.setBackgroundColor(Color.parseColor("#0B3861"));

        OnButtonClick onClick = new OnButtonClick();
        findViewById(R.id.buttonCreateNewProject).setOnClickListener(onClick);
        findViewById(R.id.buttonLoadProject).setOnClickListener(onClick);
        findViewById(R.id.buttonImportProject).setOnClickListener(onClick);
        findViewById(R.id.buttonExit).setOnClickListener(onClick);
        findViewById(R.id.buttonLoadLastProject).setOnClickListener(onClick);
        findViewById(R.id.buttonRemoveProjects).setOnClickListener(onClick);

        if (isSiteAssistant) {
            findViewById(R.id.buttonCreateNewProject).setBackgroundResource(R.drawable.site_assistant_start_buttons);
            findViewById(R.id.buttonLoadProject).setBackgroundResource(R.drawable.site_assistant_start_buttons);
            findViewById(R.id.buttonExit).setBackgroundResource(R.drawable.site_assistant_start_buttons);
            findViewById(R.id.buttonLoadLastProject).setBackgroundResource(R.drawable.site_assistant_start_buttons);
            findViewById(R.id.buttonRemoveProjects).setBackgroundResource(R.drawable.site_assistant_start_buttons);
            Button button = findViewById(R.id.buttonImportProject);
            button.setBackgroundResource(R.drawable.site_assistant_start_buttons);
            button.setText(R.string.load_saved_project);

        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Показать новое в последней версии
        String currentVersion = sharedPreferences.getString("current_version_app", "0.00");
        String thisVersion = DialogUtils.getVersionApp(getPackageManager(), getPackageName());
        if (!thisVersion.equals(currentVersion)){
            // The stored version is updated only on this non-viewer path, so in viewer mode the
            // comparison repeats on every launch without effect.
            if (!isViewer) {
                startActivity(new Intent(this, DialogWhatsNew.class));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("current_version_app", thisVersion);
                editor.apply();
            }
        }

        // Viewer mode hides create, open-for-edit and remove, and shows the switch that skips this
        // screen on later launches.
        if (isViewer) {
            findViewById(R.id.buttonRemoveProjects).setVisibility(View.GONE);
            findViewById(R.id.buttonCreateNewProject).setVisibility(View.GONE);
            findViewById(R.id.buttonLoadProject).setVisibility(View.GONE);
            Switch switchNotShow = findViewById(R.id.switchNotShowStartWindow);
            switchNotShow.setVisibility(View.VISIBLE);
            boolean isSetNotShow = sharedPreferences.getBoolean("not_show_start_window", false);
            switchNotShow.setChecked(isSetNotShow);
            // Each toggle is written at once. The value is read back in onCreate, onResume and
            // startEditWorkspace.
            switchNotShow.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("not_show_start_window", isChecked);
                editor.apply();
            });

            // With skipping on, the last project opens straight away. startEditWorkspace then
            // clears the task, so this screen leaves the back stack.
            if (isSetNotShow) {
                // loading last project
                loadLastProj();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored flag on every resume so the switch matches the preference. The null
        // check covers a layout without the switch.
        Switch switchNotShow = findViewById(R.id.switchNotShowStartWindow);
        if (switchNotShow != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean isSetNotShow = sharedPreferences.getBoolean("not_show_start_window", false);
            switchNotShow.setChecked(isSetNotShow);
        }
    }

    class OnButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Runs before every button's action: saveFileNameOnStop is called with an empty name
            // first.
            MainActivityEditWorkSpace.saveFileNameOnStop("", getApplicationContext());

            switch (view.getId()) {
                case R.id.buttonLoadLastProject:
                    loadLastProj();
                    break;
                case R.id.buttonExit: finish(); break;
                case R.id.buttonImportProject: dialogCreateFilePicker();break;
                case R.id.buttonCreateNewProject: dialogCreateNewProject(); break;
                case R.id.buttonLoadProject: dialogFileListCreate(); break;
                case R.id.buttonRemoveProjects: dialogRemoveProjectCreate();break;
            }
        }
    }

    /**
     * Reads the last project name, falling back to "default". It may seed that default from
     * assets, then loads it; a name with no database ends in the "File not found" toast.
     */
    private void loadLastProj() {
        String fileName = getNameLastProject();

        if (isSiteAssistant) {
            try {
                // copy the bundled default project from assets into the databases
                if (fileName.equals("default") && ! Arrays.asList(databaseList()).contains("default")) {
                    InputStream is = getApplicationContext().getAssets().open("databases/SPir - Site Assistant - v2.2.0.5g");
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String path = sharedPreferences.getString("projects_path", LoadWorkSpaceSQL.getProjectsPath());
                    // Only the last part of this path is passed on, so the copy is registered
                    // under "default" whatever projects_path holds.
                    File fileProj = new File(path, fileName);
                    LoadWorkSpaceSQL.copyProjToDB(getApplicationContext(), fileProj.getName(), null, is);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Load project
        startEditWorkspace(fileName, true);
    }

    private String getNameLastProject() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The "default" fallback matches the hint of the new-project dialog, so both refer to the
        // same database name.
        return sharedPreferences.getString("file_name","default");
    }


    private void dialogCreateNewProject() {
        final EditText edittext = new EditText(this);
        edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The hint also serves as the value: if the field is left blank, the hint text becomes the
        // project name.
        edittext.setHint("default");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Data exchange
        DialogInputNameClick click = new DialogInputNameClick();
        // The listener keeps the field so it can read the typed name when OK is pressed; Cancel
        // goes to the same listener and is ignored there.
        click.inputFileName = edittext;

        alert.setView(edittext);
        alert.setTitle(R.string.create_new_project).setMessage(R.string.input_file_name)
                .setNegativeButton(R.string.cancel, click)
                .setPositiveButton(R.string.ok, click);

        alert.create().show();
    }


    class DialogInputNameClick implements DialogInterface.OnClickListener {
        public EditText inputFileName;
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                String input = inputFileName.getText().toString();
                // Example: an empty field gives inputName "default", while typing "pump1" gives
                // "pump1".
                String inputName = input.isEmpty() ? inputFileName.getHint().toString() : input;
                // An existing database with that name blocks creation: only a toast is shown and
                // no settings are changed.
                if (Arrays.asList(databaseList()).contains(inputName)) {
                    Toast.makeText(getApplicationContext(), inputName + getString(R.string._already_exist), Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // Before the new project opens, these global preferences are reset to fixed
                    // starting values: scaling 1.0, timeout 1000, PLC address 0, grouping 0,
                    // request delay 10, notifications off.
                    editor.putString(getString(R.string.main_scaling), "1.0");
                    editor.putString(getString(R.string.communication_timeout_preferences), "1000");
                    editor.putString(getString(R.string.communication_default_plc_address),"0");
                    editor.putString(getString(R.string.communication_grouping_requests),"0");
                    editor.putBoolean(getString(R.string.main_menu_notifications), false);
                    editor.putString(getString(R.string.communication_request_delay), "10");
                    editor.apply();

                    startEditWorkspace(inputName, false);
                }
            }
        }
    }


    private void startEditWorkspace(String inputName, boolean isLoad) {

        // The spinner is shown before the existence check. This method dismisses it only in the
        // not-found branch; on success it is left showing.
        progressDialogLoading = new ProgressDialog(this);
        progressDialogLoading.setTitle("Project: " + inputName);
        progressDialogLoading.setMessage("Loading ...");
        progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogLoading.setIndeterminate(true);
        progressDialogLoading.show();

        // Save shared preferences
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Only loads need an existing database. A new project (isLoad false) goes ahead without
        // one; e.g. loading an absent "abc" shows the toast and stops.
        if (! Arrays.asList(databaseList()).contains(inputName) && isLoad) {
            Toast.makeText(getApplicationContext(), "File not found", Toast.LENGTH_SHORT).show();
            progressDialogLoading.dismiss();
        } else {
            SharedPreferences.Editor editor = mPrefs.edit();
            // The stored name is what getNameLastProject returns on the next "load last project".
            editor.putString("file_name", inputName);

            if (! isLoad) {
                // A new project records whether the device is currently in landscape. That is
                // stored as the project's landscape preference, e.g. true when created while held
                // sideways.
                int currentOrientation = getResources().getConfiguration().orientation;

                editor.putBoolean(getString(R.string.main_menu_orientation_landscape),
                        currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
            }

            editor.apply();

            Intent intent = new Intent(this, MainActivityEditWorkSpace.class);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean notShow = sharedPreferences.getBoolean("not_show_start_window", false);
            // With the skip flag set, NEW_TASK plus CLEAR_TASK make the workspace the task's root,
            // removing this screen from the back stack.
            if (notShow) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            // Tells the workspace whether to open an existing database (true) or start the named
            // new project (false).
            intent.putExtra("load_project", isLoad);
            intent.putExtra("file_name", inputName);
            startActivity(intent);
        }
    }


    private void dialogRemoveProjectCreate() {
        // With no projects a toast is shown instead of an empty dialog.
        CharSequence[] filesList = getFilesList();
        if (filesList.length == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_saved_project), Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // A fresh set per dialog drops earlier ticks. The null checked-array passed below
            // starts every entry unticked, matching the empty set.
            checkedItem = new HashSet<>();
            builder.setTitle(getString(R.string.select_files_to_remove))
                    .setNegativeButton(R.string.cancel, null)
                    .setMultiChoiceItems(filesList, null, new DialogRemoveListClick(filesList))
                    .setPositiveButton(getString(R.string.remove_files), new DialogRemoveListPositiveClick());

            builder.create().show();
        }
    }


    private void dialogCreateFilePicker() {

        // Below API 30 the library picker opens at the last stored projects_path; from Android 11
        // on, the system document picker is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String path = sharedPreferences.getString("projects_path", LoadWorkSpaceSQL.getProjectsPath());

            DialogFilePicker dialogFilePicker = new DialogFilePicker(this, this);

            dialogFilePicker.createDialogFilePicker(path, DialogConfigs.FILE_SELECT);
        } else {
            // Android 11
            openFileAndroid11();
        }
    }

    private void openFileAndroid11() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered. Whether the chosen content imports is decided by
        // copyProjToDB's return value.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_CODE_INTERNAL_FILE_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes fall through to nothing.
        if (requestCode == REQUEST_CODE_INTERNAL_FILE_PICKER && resultCode == RESULT_OK)
        {

            Uri uri = data.getData();

            Cursor returnCursor =
                    getContentResolver().query(uri, null, null, null, null);

            // The provider's display name becomes the database name. getFileNameFromUri also
            // closes the cursor.
            String fileName = getFileNameFromUri(returnCursor);
            try {
                // Here the stream goes in the third argument with null as the fourth, the reverse
                // of the asset seeding in loadLastProj. On true the copy is opened as a load.
                if (LoadWorkSpaceSQL.copyProjToDB(getApplicationContext(), fileName,  getContentResolver().openInputStream(uri), null)) {
                    startEditWorkspace(fileName, true);
                } else {
                    Toast.makeText(this, R.string.cannot_import_the_file,Toast.LENGTH_SHORT).show();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.cannot_import_the_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the DISPLAY_NAME column of the first row, or null if the cursor is null or empty.
     * The cursor is closed in every case, and the size is only logged.
     */
    protected static String getFileNameFromUri(Cursor cursor) {
        String displayName = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                Log.i("TAG", "Display Name: " + displayName);

                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String size = null;
                // A provider may leave SIZE null; the log then shows "Unknown".
                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getString(sizeIndex);
                } else {
                    size = "Unknown";
                }
                Log.i("TAG", "Size: " + size);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return displayName;
    }


    @Override
    public void getFilePath(String path) {

        // Called by DialogFilePicker with the chosen path. The parent directory is saved first so
        // the next picker opens in the same folder.
        File f = new File(path);

        // Write settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        savePath(f.getParent(), sharedPreferences);

        // file exist
        if (Arrays.asList(databaseList()).contains(f.getName())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning).setMessage(getString(R.string.project__) + f.getName() + getString(R.string._already_exists_replace_))
                    .setPositiveButton(R.string.ok, (dialog, which) -> startWorkspaceWithCopy(f))
                    .setNegativeButton(R.string.cancel, null);

            builder.create().show();
        } else {
            startWorkspaceWithCopy(f);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are passed to DialogFilePicker's static handler, which pairs with the
        // picker started in dialogCreateFilePicker.
        DialogFilePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void dialogFileListCreate() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogFileListOnClick fileListOnClick = new DialogFileListOnClick();
        // The listener keeps the same array shown as items, so a tapped index maps back to its
        // name.
        fileListOnClick.fileList = getFilesList();

        builder.setTitle(R.string.edit_existing_project)
                .setNegativeButton(R.string.cancel, fileListOnClick)
                .setItems(fileListOnClick.fileList, fileListOnClick);

        builder.create().show();
    }

    class DialogFileListOnClick implements DialogInterface.OnClickListener {
        public CharSequence[] fileList;
        public void onClick(DialogInterface dialog, int which) {
            // Item taps give an index of 0 or more, while the Cancel button gives a negative
            // BUTTON_NEGATIVE value, so cancelling opens nothing.
            if (which >= 0)
                startEditWorkspace(fileList[which].toString(), true);
        }
    }


    /**
     * Builds the project list from databaseList, dropping library databases and journal files.
     * LinkedHashSet keeps the platform order and removes duplicates.
     */
    private CharSequence[] getFilesList() {
        Set<CharSequence> files = new LinkedHashSet<>();
        for (String item : databaseList()) {
            if (item.length() >= 20 && item.startsWith("androidx.work.workdb")) continue;
            if (item.length() >= 22 && item.startsWith("google_app_measurement")) continue;
            // Example: "proj-journal" has length 12 and "-journal" starts at offset 4, so it is
            // skipped; the length check keeps the offset from going negative.
            if (item.length() >= 8 && item.startsWith("-journal", item.length() - 8)) continue;
            files.add(item);
        }

        return files.toArray(new CharSequence[0]);
    }

    class DialogRemoveListClick implements DialogInterface.OnMultiChoiceClickListener {
        private final CharSequence[] fileList;

        DialogRemoveListClick(CharSequence[] fileList) {
            this.fileList = fileList;
        }

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Ticking adds the name and unticking removes it; because it is a set, repeated events
            // leave one entry.
            if (isChecked)
                checkedItem.add(fileList[which]);
            else
                checkedItem.remove(fileList[which]);
        }
    }

    class DialogRemoveListPositiveClick implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                // For each ticked name this deletes the database and a same-named ".xml" file in
                // the package data directory. The name is reported if either deletion succeeded.
                String dirPackage = PackageInfoRead.getDataPackagePath(getPackageManager(), getPackageName());
                StringBuilder deletedNames = new StringBuilder();
                boolean databaseDeleted;
                for (CharSequence fileName : checkedItem) {
                    databaseDeleted = deleteDatabase(fileName.toString());
                    boolean prefsFileDeleted = new File(dirPackage,fileName + ".xml").delete();

                    if (databaseDeleted || prefsFileDeleted) deletedNames.append(fileName).append(" ");
                }

                // The toast appears whenever something was ticked. Names whose deletions both
                // failed are left out of its text.
                if (! checkedItem.isEmpty()) Toast.makeText(getApplicationContext(), deletedNames + getString(R.string._was_deleted), Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Copies the picked file into the databases under its own name and opens it. A failed copy
     * shows a toast, while a missing file only prints the stack trace.
     */
    private void startWorkspaceWithCopy(File f) {

        FileInputStream fis;

        try {
            fis = new FileInputStream(f);

            // copy the selected file into the databases
            if (LoadWorkSpaceSQL.copyProjToDB(getApplicationContext(), f.getName(), fis, null)) {
                startEditWorkspace(f.getName(), true);
            } else {
                Toast.makeText(this, R.string.cannot_import_the_file,Toast.LENGTH_SHORT).show();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The task starts before the dialog is assigned below. Progress callbacks update this 0–100
     * horizontal dialog, and the post-execute callback closes it.
     */
    private void startWorkspaceCloudDownload(Uri fileUri, String inputName) {
        DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(fileUri, getApplicationContext(), this, inputName);
        downloadAsyncTask.execute();

        progressDialog = new ProgressDialog(this);
		progressDialog.setMax(100);
		progressDialog.setTitle("Loading...");
		progressDialog.setMessage("Project : " + inputName);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
        });
    }

    @Override
    public void onDownloadCloudProgressUpdate(int progress) {
        // The null check covers a progress update that arrives before any dialog has been
        // assigned.
        if (progressDialog != null)
            progressDialog.setProgress(progress);
    }

    @Override
    public void onDownloadCloudPostExecute(String path, boolean isSuccessful, String errorMessage) {
        // On success only the file-name part of the returned path is opened as an existing
        // project; the dialog is cancelled either way.
        if (isSuccessful) startEditWorkspace(new File(path).getName(), true);
        else
            Toast.makeText(getApplicationContext(), "Download failed", Toast.LENGTH_SHORT).show();

        if (progressDialog != null)
            progressDialog.cancel();
    }

    /**
     * Stores the folder under "projects_path". It is read back as the picker's start folder and by
     * the default-project seeding in loadLastProj.
     */
    public static void savePath(String path, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("projects_path", path);
        editor.apply();
    }

}
