/*
 * Hosts the project workspace as both editor and viewer. It loads a saved project database into
 * the main layout and keeps every on-screen View paired with its SettingsElement in
 * createdElementsMap. It rescales all views from the stored scaling preference and handles the
 * options menu, dialogs and back navigation. Copy, cut and paste work through selectedCheckedViews
 * and copiedElements, each resolved against createdElementsMap. Save, save-as, export and exit all
 * call saveElements with mFileNameSave, which is static and shared, so the current project name
 * must be set before those calls run.
 */
package net.evdario.hmi_modbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusRead;
import net.evdario.hmi_modbus.modbus.ModbusReadGroup;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.servers_list.ActivityServerList;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;
import net.evdario.hmi_modbus.settings_activity.ActivityVirtualElementsList;
import net.evdario.hmi_modbus.settings_activity.PreferencesMainMenuActivity;

public class MainActivityEditWorkSpace extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler,
        CallBackFilePicker {
    /**
     * Name of the current project database, shown in the title and used by save, exit and export.
     * Save-as replaces it only when the new name is not already in databaseList(); being static,
     * it outlives a single activity instance.
     */
    public static String mFileNameSave = "file_save2";
    /**
     * When true the activity runs as a viewer: onCreateOptionsMenu hides the editing, run,
     * save-as, export and settings items, and leaving needs a second back press within 3 s instead
     * of the exit dialog.
     */
    private boolean isViewer = false;
    /**
     * In viewer mode either this flag or isForTw also hides the remove-ads menu item.
     */
    private boolean isSiteAssistant = false;
    private boolean isForTw = false;
    /**
     * While true, a back press hides the log instead of closing the drawer or leaving, because
     * onBackPressed checks it first.
     */
    private boolean showModbusLog;
    /**
     * Screen whose elements are shown. After loading it takes the first entry of screensList, and
     * pasted elements from other screens are moved onto it.
     */
    private int currentScreenNumber = 0;
    /**
     * Refreshed by changeScaling through getScaling, whose lower bound of 0.1 keeps it positive;
     * pasteElements divides the layout size by it.
     */
    private float mScaling = 1.0f;     //значение масштабирования по умолчанию
    ModbusRead modbusRead;                      //класс Модбус
    ListView listViewLog;
    ModbusReadGroup modbusReadGroup;            //класс Модбус
    Menu mainMenu;
    RelativeLayout mainRelativeLayout;          //основная панель
    // контейнер для выбранных элементов (изменение размера, перемещение)
    ArrayList<View> selectedCheckedViews = new ArrayList<>();
    // контейнер для скопированных элементов
    ArrayList<SettingsElement> copiedElements = new ArrayList<>();
    //список отображения анимационного спиннера
    HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();
    //контейнер для хранения изображений элементов экранов
    // и картинок для кнопок, Индикаторов и рисунков ('drawable')
    public static HashMap<String, ContentImage> contentImagesHashMap = new HashMap<>();
    //контейнер для хранения содержимого параметров экранов
    ArrayList<ScreenParams> screensList = new ArrayList<>();
    //ХэшМап для Collections(storage) и сохранения порядка расположения элементов
    // напр.z для правильной загрузки картинок последовательно в imageView при поочередном заходе в таб списка
    LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();
    // Контейнер cо списками основных настроечных параметров для связи с сервером Modbus
    ArrayList<HashMapParcelable> arrayListServersParams = new ArrayList<>();
    /**
     * Toggled by the change-state menu item. It picks which level-list level every button element
     * shows, and the item's title always names the opposite state.
     */
    boolean isCheckedButtonsOnState;
    /**
     * Set by the first back press in viewer mode and cleared by a Handler 3000 ms later; a second
     * press while it is true closes the activity.
     */
    private boolean bExit3s;
    /**
     * The remove-ads dialog starts a purchase only while this is true and billingProcessor is not
     * null; otherwise OK just dismisses.
     */
    private boolean readyToPurchase = false;
    BillingProcessor billingProcessor;

    /**
     * Edit-mode exit dialog. Exit stops communication and closes, save-and-exit saves under
     * mFileNameSave between those two steps, and cancel only dismisses; the buttons are handled by
     * DialogOnClickListener.
     */
    private void dialogExitCreate() {
        AlertDialog.Builder dialogExit = new AlertDialog.Builder(this);
        DialogOnClickListener dialogOnClickListener = new DialogOnClickListener();
        dialogExit
                .setMessage(R.string.close_project)
                .setTitle(R.string.exit_to_main_menu)
                .setPositiveButton(R.string.exit, dialogOnClickListener)
                .setNeutralButton(R.string.save_and_exit, dialogOnClickListener)
                .setNegativeButton(R.string.cancel, dialogOnClickListener);
        android.app.AlertDialog alert = dialogExit.create();
        alert.show();
    }


    /**
     * Viewer dialog for the scaling factor. The field starts with the current mScaling and accepts
     * decimal numbers, and its hint is the stored preference, "1.0" when none is stored.
     */
    private void dialogViewerChangeScaling() {
        EditText editText = DialogUtils.getEditTextForDialog(getApplicationContext(),
                String.valueOf(mScaling), "");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editText.setHint(prefs.getString(getString(R.string.main_scaling), "1.0"));
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final DialogInputNameClick dialogInputNameClick = new DialogInputNameClick();
        dialogInputNameClick.inputFileName = editText;
        dialog.setView(editText);
        dialog.setTitle(R.string.the_scaling_factor_value)
                .setMessage("If equal to \"-1\" is used the value of the project (need to restart)")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog1, which) -> {
                    // An empty entry does nothing. Any parsed value, zero or negative included, is
                    // stored as text under the same key, since both branches write the same thing.
                    String stringFloat = editText.getText().toString();
                    if (!stringFloat.isEmpty()) {
                        try {
                            float parseFloat = Float.parseFloat(stringFloat);
                            SharedPreferences.Editor editor = prefs.edit();
                            //указание возврата на проектное значение масштабирования
                            if (parseFloat <= 0) {
                                editor.putString(getString(R.string.main_scaling), String.valueOf(parseFloat));
                            } else {
                                editor.putString(getString(R.string.main_scaling), String.valueOf(parseFloat));
                            }
                            // The order is apply the preference, save the project, then rescale,
                            // so changeScaling reads the new value back through getScaling,
                            // bounded to 0.1–100.
                            editor.apply();
                            saveElements(mFileNameSave);
                            changeScaling();
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, R.string.cant_parse_float_value,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Positive-button handler for the save-as dialog. An empty field falls back to the hint text.
     * A name already among the app's databases is refused with a toast; otherwise it becomes
     * mFileNameSave, the project is saved under it and the title is updated. Other buttons are
     * ignored.
     */
    private class DialogInputNameClick implements DialogInterface.OnClickListener {
        EditText inputFileName;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String newFileName = inputFileName.getText().toString();
                if (newFileName.isEmpty()) {
                    newFileName = inputFileName.getHint().toString();
                }
                if (!Arrays.asList(databaseList()).contains(newFileName)) {
                    mFileNameSave = newFileName;
                    saveElements(mFileNameSave);
                    setTitle("Project:" + MainActivityEditWorkSpace.mFileNameSave);
                } else {
                    Toast.makeText(getApplicationContext(), newFileName + getString(R.string._already_exist), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Both exit paths stop communication before finish(), and the neutral path saves in between.
     * The negative button matches neither branch and only dismisses.
     */
    private class DialogOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                stopCommunication();
                saveElements(mFileNameSave);
                finish();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                stopCommunication();
                finish();
            }
        }
    }


    /**
     * Pre-fills the current project name with an input-file-name hint. Both buttons share one
     * DialogInputNameClick, which acts only on the positive button.
     */
    private void dialogSaveProjectAs() {
        EditText editText = DialogUtils.getEditTextForDialog(getApplicationContext(), mFileNameSave, getString(R.string.input_file_name));
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final DialogInputNameClick dialogInputNameClick = new DialogInputNameClick();
        dialogInputNameClick.inputFileName = editText;
        dialog.setView(editText);
        dialog.setTitle(R.string.save_project_as)
                .setMessage(R.string.input_new_file_name)
                .setNegativeButton(R.string.cancel, dialogInputNameClick)
                .setPositiveButton(R.string.ok, dialogInputNameClick);
        AlertDialog alert = dialog.create();
        alert.show();
    }

    // адреса серверов элементов с типом макета 16 и заданным идентификатором сервера
    private ArrayList<ServerAddress> serverAddressesVirtualCommunication() {
        ArrayList<ServerAddress> serverAddresses = new ArrayList<>();
        for (SettingsElement settingsElement : createdElementsMap.values()) {
            ServerAddress serverAddress = settingsElement.getServerAddress();
            if (!serverAddress.getServerUniqueId().isEmpty() && settingsElement.getrLayoutId() == 16) {
                serverAddresses.add(serverAddress);
            }
        }
        return serverAddresses;
    }

    /**
     * Opens the server list in choice mode, passing the current server parameter list and the
     * addresses gathered above; its result returns under request code 3.
     */
    private void launchServerList() {
        Intent intentServers = new Intent(this, ActivityServerList.class);
        intentServers.putExtra("IsLaunchForChoiceServer", true);
        intentServers.putParcelableArrayListExtra("ArrayListParcelable", arrayListServersParams);
        intentServers.putExtra(ActivityVirtualElementsList.VIRTUAL_ELEMENTS_LIST, serverAddressesVirtualCommunication());
        startActivityForResult(intentServers, 3);
    }

    /**
     * Loads only when fileName is an existing database of this app, and otherwise falls back to
     * loadMainSettings. After a load the views are rescaled and the first entry of screensList
     * becomes current. If that list is empty the previous screen number is kept. The navigation
     * menu is then filled and that screen is shown.
     */
    private void loadAll(String fileName) {
        if (Arrays.asList(databaseList()).contains(fileName)) {
            LoadWorkSpaceSQL.loadWorkSpace(fileName, mainRelativeLayout, this, createdElementsMap,
                    arrayListServersParams, screensList, spinnersList, contentImagesHashMap);
            changeScaling();
            if (!screensList.isEmpty()) {
                currentScreenNumber = screensList.get(0).getScreenNumber();
            }
            navigationMenuAddAllElement();
            changeScreen(currentScreenNumber);
        } else {
            loadMainSettings();
        }
    }

    /**
     * Rescales every created view from the current preference. Each element updates its own view
     * with mScaling, and spinner elements are also reconfigured through a ViewCreator built on the
     * shared spinner and image maps. Entries with a null value are skipped, and the single
     * requestLayout at the end applies all new sizes in one pass.
     */
    private void changeScaling() {
        mScaling = getScaling();
        ViewCreator viewCreator = new ViewCreator(getApplicationContext(), mainRelativeLayout, spinnersList,
                contentImagesHashMap);
        for (View eachView : createdElementsMap.keySet()) {
            SettingsElement settingsElement = createdElementsMap.get(eachView);
            if (settingsElement != null) {
                settingsElement.updateView(eachView, mScaling);
                if (ViewCreator.isSpinner(settingsElement.getrLayoutId())) {
                    viewCreator.setViewSettings(eachView, settingsElement, 0, getScaling());
                }
            }
        }
        mainRelativeLayout.requestLayout();
    }

    // масштаб из настроек, ограниченный диапазоном 0.1 - 100
    private float getScaling() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        float scaling = CommunicationSettings.parseFloatValue(
                prefs.getString(getString(R.string.main_scaling), "1.0"), 1.0f);
        // Example: a stored 250 becomes 100, 0.05 becomes 0.1 and 2.5 stays 2.5; 1.0 is passed to
        // parseFloatValue as the fallback value.
        return Math.min(100.0f, Math.max(0.1f, scaling));
    }

    /**
     * Calls loadMainSettings every time the activity comes back to the foreground, not only when
     * it is first shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadMainSettings();
    }

    /**
     * Stores the project name under "file_name_for_resume" in the default preferences. It is
     * static so that callers can pass their own Context, and apply() writes the value
     * asynchronously.
     */
    public static void saveFileNameOnStop(String fileSaveName, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("file_name_for_resume", fileSaveName);
        editor.apply();
    }

    @Override

    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // A back press closes the topmost item first: the add-elements panel, then the Modbus log,
        // then the navigation drawer. Only after that does it leave: edit mode asks through the
        // exit dialog, and viewer mode needs two presses within 3 s.
        if (findViewById(R.id.layoutRightSideContent).getVisibility() == View.VISIBLE) {
            openCloseAddElementsTab(View.GONE);
        } else if (showModbusLog) {
            setLogVisible(false);
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (!isViewer) {
                dialogExitCreate();
            } else if (bExit3s) {
                // stopProject runs only when a Modbus reader exists, so an idle viewer finishes
                // without it.
                if (modbusRead != null || modbusReadGroup != null) {
                    stopProject(false);
                }
                finish();
            } else {
                // в режиме просмотра выход по повторному нажатию в течение 3 с
                Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
                bExit3s = true;
                // The Handler is bound to the main thread's looper, so the reset runs there; once
                // 3000 ms pass, a single press again only shows the toast.
                new Handler().postDelayed(() -> bExit3s = false, 3000L);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On every restart the workspace is saved to the "AutoSaveResume" database and that name
        // is recorded for resume, leaving mFileNameSave unchanged.
        saveFileNameOnStop("AutoSaveResume", getApplicationContext());
        saveElements("AutoSaveResume");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //отображение основного меню
        getMenuInflater().inflate(R.menu.main_menu, menu);
        mainMenu = menu;
        // Viewer mode hides the undo, run control, save-as, export, workspace settings and state
        // toggle items, and shows the viewer-only startup and scaling items.
        if (isViewer) {
            mainMenu.findItem(R.id.mainMenuUndo).setVisible(false);
            mainMenu.findItem(R.id.mainMenuActionBarPlay).setVisible(false);
            mainMenu.findItem(R.id.mainMenuActionBarStop).setVisible(false);
            mainMenu.findItem(R.id.mainMenuSaveWorkspaceAs).setVisible(false);
            mainMenu.findItem(R.id.mainMenuExportProject).setVisible(false);
            mainMenu.findItem(R.id.mainMenuSettingsWorkspace).setVisible(false);
            mainMenu.findItem(R.id.mainMenuViewerStartupSettings).setVisible(true);
            mainMenu.findItem(R.id.mainMenuViewerChangeScaling).setVisible(true);
            mainMenu.findItem(R.id.mainMenuChangeStateButton).setVisible(false);
            if (isSiteAssistant || isForTw) {
                mainMenu.findItem(R.id.mainMenuRemoveAds).setVisible(false);
            }
        }
        return true;
    }

    private void copyFile(String exportDirectory) {
        // The project is saved first so the exported copy holds the current layout. Its database
        // file from getDatabasePath is then copied to the target path, replacing any file already
        // there. An IOException at any step shows an error toast naming both paths.
        saveElements(mFileNameSave);
        File newFile = new File(exportDirectory);
        File sourceFile = getDatabasePath(mFileNameSave);
        try {
            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(newFile);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, and each write passes only the len bytes actually
            // read, so a short last chunk is not padded from the 1024-byte buffer.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            Toast.makeText(
                    getApplicationContext(), mFileNameSave + getString(R.string._exported_to__) +
                            newFile.getAbsolutePath(),
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(),
                    "Error export file: " + mFileNameSave + " to: " + newFile.getAbsolutePath(),
                    Toast.LENGTH_LONG).show();
        }
    }


    private void selectExportDir(String exportDirectory) {
        // Opens the file picker at the stored "projects_path", with
        // LoadWorkSpaceSQL.getProjectsPath() as the default; the chosen directory comes back
        // through getFilePath.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String filePath = prefs.getString("projects_path", LoadWorkSpaceSQL.getProjectsPath());
        DialogFilePicker dialogFilePicker = new DialogFilePicker(this, this);
        dialogFilePicker.createDialogFilePicker(filePath, 1);
    }

    @Override
    public void getFilePath(String selectedFilePath) {
        // The target is the chosen directory plus the project name; for example "/x" and "p" give
        // "/x/p". An existing regular file must be confirmed before copyFile overwrites it.
        File newFile = new File(selectedFilePath, mFileNameSave);
        if (newFile.exists() && newFile.isFile()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning)
                    .setMessage("File: " + newFile.getAbsolutePath() + getString(R.string._already_exists_replace_))
                    .setPositiveButton(R.string.ok, (dialog, which) -> copyFile(newFile.getAbsolutePath()))
                    .setNegativeButton(R.string.cancel, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            copyFile(newFile.getAbsolutePath());
        }
        // The directory is stored as the next start path right away, even when the overwrite
        // prompt is later cancelled.
        StartActivity.savePath(newFile.getParent(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands every permission result to DialogFilePicker's static handler.
        DialogFilePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void startAboutActivity() {
        Intent intentAbout = new Intent(this, ActivityAbout.class);
        startActivity(intentAbout);
    }

    private class OnClickSettingsStartupDialog implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Yes stores not_show_start_window as false and any other button stores it as true;
            // the toast notes the change applies from the next start.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                editor.putBoolean("not_show_start_window", false);
            } else {
                editor.putBoolean("not_show_start_window", true);
            }
            editor.apply();
            Toast.makeText(getApplicationContext(), R.string.settings_apply_next_start, Toast.LENGTH_SHORT).show();
        }
    }

    private void createDialogStartupSettings() {
        AlertDialog.Builder dialogExit = new AlertDialog.Builder(this);
        OnClickSettingsStartupDialog startupDialog = new OnClickSettingsStartupDialog();
        dialogExit
                .setTitle(R.string.show_the_start_window)
                .setNegativeButton(R.string.no, startupDialog)
                .setPositiveButton(R.string.yes, startupDialog);
        AlertDialog dialogStartup = dialogExit.create();
        dialogStartup.show();
    }

    // действие нажатий на кнопки Copy, Cut и Paste
    private class OnClickToolBarButtons implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The Copy case is empty and falls through into Cut. The shared code copies each
            // selected element together with the spinner map, and deletes its view only when the
            // clicked id is Cut. The old clipboard is cleared only when something is selected, so
            // a copy with no selection keeps the previous clipboard.
            switch (v.getId()) {
                case R.id.buttonCopyToolBar: {
                }
                case R.id.buttonCutToolBar: {
                    if (!selectedCheckedViews.isEmpty()) {
                        copiedElements.clear();
                        for (View selectedView : selectedCheckedViews) {
                            SettingsElement settingsElement = createdElementsMap.get(selectedView);
                            if (settingsElement != null && createdElementsMap.containsKey(selectedView)) {
                                SettingsElement elementCopy = new SettingsElement(settingsElement, spinnersList);
                                copiedElements.add(elementCopy);
                                if (v.getId() == R.id.buttonCutToolBar) {
                                    deleteElement(selectedView, null);
                                }
                            }
                        }
                        // The selection is cleared after both copy and cut.
                        clearSelectedItems();
                    }
                }
                break;
                case R.id.buttonPasteToolBar:
                    pasteElements();
                    break;
                default:
                    break;
            }
        }
    }

    private void pasteElements() {
        // Each clipboard entry is copied again, so pasting the same clipboard twice creates
        // separate elements. A copy from another screen moves to the current screen at unchanged
        // coordinates. A copy on the same screen moves 20 units right and down, and is pulled back
        // when its far edge passes the layout size divided by mScaling.
        ArrayList<SettingsElement> copiedElementsTemp = new ArrayList<>();
        for (SettingsElement copiedElement : copiedElements) {
            SettingsElement settingsElement = new SettingsElement(copiedElement, spinnersList);
            if (settingsElement.getScreenNumber() != currentScreenNumber) {
                settingsElement.setScreenNumber(currentScreenNumber);
            } else {
                //во избежание попадания вида копии в параметры копируемого вида или поверх, сместить на 20
                // по x и y
                settingsElement.setXY(settingsElement.getX() + 20, settingsElement.getY() + 20);
                // Example: with mScaling 2 and a 1000 px wide layout the limit is 500. An element
                // at x 480 and width 40 moves to 500, and 540 > 500 triggers the horizontal
                // correction.
                if (settingsElement.getWidth() + settingsElement.getX()
                        > mainRelativeLayout.getWidth() / mScaling) {
                    settingsElement.setX(Math.round(
                            (settingsElement.getWidth() + settingsElement.getX()) * mScaling) -
                            mainRelativeLayout.getWidth());
                }
                if (settingsElement.getHeight() + settingsElement.getY()
                        > mainRelativeLayout.getHeight() / mScaling) {
                    settingsElement.setY(Math.round(
                            (settingsElement.getHeight() + settingsElement.getY()) * mScaling -
                                    mainRelativeLayout.getHeight() +
                                    (getResources().getDimensionPixelSize(R.dimen.sliding_layout_height))
                                            / mScaling));
                }
            }
            View newView = createNewElement(settingsElement, mainRelativeLayout, false);
            settingsElement.updateView(newView, mScaling);
            mainRelativeLayout.requestLayout();
            // The clipboard is refilled with the elements stored for the new views, so the next
            // paste offsets from these positions rather than from the originals.
            copiedElementsTemp.add(createdElementsMap.get(newView));
        }
        copiedElements.clear();
        copiedElements.addAll(copiedElementsTemp);
    }

    /**
     * On Android 11 and later this asks the system to create a document with the project name and
     * the SQLite MIME type; the result arrives under request code 13.
     */
    private void createExportFileAndroid11() {
        Intent intent =
                new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.sqlite3");
        intent.putExtra(Intent.EXTRA_TITLE, mFileNameSave);
        startActivityForResult(intent, 13);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mainMenuServersListLaunch: {   //запуск окна серверов
                clearPopupView();
                launchServerList();
                break;
            }
            case R.id.mainMenuUndo: {
                restoreUndo();
                break;
            }
            case R.id.mainMenuRemoveAds: {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.remove_ads);
                dialog.setMessage(R.string.to_remove_ads_please_donate)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> {
                            if (readyToPurchase) {
                                if (billingProcessor != null) {
                                    billingProcessor.purchase(
                                            MainActivityEditWorkSpace.this,
                                            "net.evdario.no_ads");
                                }
                            }
                        });
                AlertDialog alert = dialog.create();
                alert.show();
                break;
            }
            case R.id.mainMenuActionBarPlay: {
                // Play saves to the "auto_save" database, not to mFileNameSave, before running the
                // project.
                saveElements("auto_save");
                runProject(true);
                break;
            }
            case R.id.mainMenuActionBarStop: {
                stopProject(true);
                break;
            }
            case R.id.mainMenuClearLog: {
                ((ArrayAdapter) listViewLog.getAdapter()).clear();
                break;
            }
            case R.id.mainMenuShowLog: {
                setLogVisible(true);
                break;
            }
            case R.id.mainMenuHideLog: {
                this.setLogVisible(false);
                break;
            }
            case R.id.mainMenuSaveWorkspace: {
                saveElements(mFileNameSave);
                break;
            }
            case R.id.mainMenuSaveWorkspaceAs: {
                dialogSaveProjectAs();
                break;
            }
            case R.id.mainMenuExportProject: {
                // Build.VERSION_CODES.R is Android 11; older versions pick a directory through
                // DialogFilePicker and return through getFilePath.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    createExportFileAndroid11();
                } else {
                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String filePath = prefs.getString("projects_path", LoadWorkSpaceSQL.getProjectsPath());
                    selectExportDir(filePath);
                }
                break;
            }
            case R.id.mainMenuSettingsWorkspace: {
                Intent intentSettings = new Intent(this, PreferencesMainMenuActivity.class);
                // Workspace settings open for a result under request code 2.
                startActivityForResult(intentSettings, 2);
                break;
            }
            case R.id.mainMenuAbout: {
                startAboutActivity();
                break;
            }
            case R.id.mainMenuViewerChangeScaling: {
                dialogViewerChangeScaling();
                break;
            }
            case R.id.mainMenuViewerStartupSettings: {
                createDialogStartupSettings();
                break;
            }
            case R.id.mainMenuChangeStateButton: {
                // The title shows the state the next tap will set, so after switching to on it
                // reads set-off. Then every button element in createdElementsMap is moved to the
                // matching level, and entries with null values are skipped.
                isCheckedButtonsOnState = !isCheckedButtonsOnState;
                MenuItem item1 = mainMenu.findItem(R.id.mainMenuChangeStateButton);
                if (!isCheckedButtonsOnState) {
                    item1.setTitle(R.string.set_on_state);
                } else {
                    item1.setTitle(R.string.set_off_state);
                }
                for (View eachView : createdElementsMap.keySet()) {
                    SettingsElement settingsElement = createdElementsMap.get(eachView);
                    if (settingsElement != null) {
                        if (ViewCreator.isButton(settingsElement.getrLayoutId())) {
                            ViewCreator.setLevelListView(eachView, settingsElement,
                                    ViewCreator.getLevelInt(isCheckedButtonsOnState));
                        }
                    }
                }
                break;
            }
        }
        // Every item is still passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

}
