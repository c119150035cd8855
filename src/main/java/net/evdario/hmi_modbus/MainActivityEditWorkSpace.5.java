/*
 * Edits and runs a Modbus HMI workspace: user-placed views are kept in createdElementsMap
 * alongside their SettingsElement settings, and screens, servers and spinner mappings sit in
 * separate lists. Image files are either applied straight to views or encoded into
 * contentImagesHashMap under generated ids. saveElements writes all of this into one freshly
 * recreated SQLite database. runProject switches the layout from edit to run state and collects
 * the elements that need communication before handing them to a ModbusRead or ModbusReadGroup.
 * stopProject reverses those UI changes and stopCommunication shuts the readers down, so the run
 * and stop calls are expected to alternate.
 */
package net.evdario.hmi_modbus;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.evdario.hmi_modbus.SQL.DbBitmapUtility;
import net.evdario.hmi_modbus.SQL.DbHelperHMI_Modbus;
import net.evdario.hmi_modbus.custom_views.DrawSelectingRect;
import net.evdario.hmi_modbus.elements_settings.CommonSettings;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusHelper;
import net.evdario.hmi_modbus.modbus.ModbusRead;
import net.evdario.hmi_modbus.modbus.ModbusReadGroup;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;

public class MainActivityEditWorkSpace extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler, CallBackFilePicker {
    public static int mDefaultPlcAddress;
    /**
     * Default name for the save target; saveElements stores this value in shared preferences under
     * "file_name", whatever fileName it is given.
     */
    public static String mFileNameSave = "file_save2";
    /**
     * Shared by every instance: it maps a generated UUID string to the encoded image bytes and
     * source path, is refilled by loadImagesInList, and is written to the images_list table by
     * saveElements.
     */
    public static HashMap<String, ContentImage> contentImagesHashMap = new HashMap<>();
    boolean isCheckedButtonsOnState;
    /**
     * Keyed by element id; each value holds the integer-to-string pairs saved as
     * spinners_entries_list rows and handed to the Modbus readers.
     */
    HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();
    ArrayList<ScreenParams> screensList = new ArrayList<>();
    /**
     * Maps each placed view to its settings; the LinkedHashMap keeps insertion order, which is the
     * order runProject walks elements and builds the communication map.
     */
    LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();
    ArrayList<HashMapParcelable> arrayListServersParams = new ArrayList<>();
    RelativeLayout mainRelativeLayout;
    Menu mainMenu;
    View buttonOpenTabAddElements;
    ModbusRead modbusRead;
    ModbusReadGroup modbusReadGroup;
    ListView listViewLog;

    /**
     * When true, runProject and mainMenuVisibleOnStop leave the editing menu items untouched, and
     * the communication status goes to textViewCommunicationState instead of a running fragment.
     */
    private boolean isViewer = false;
    /**
     * Screen whose elements are made visible and polled in runProject; the value 31999 is special
     * there and is replaced by screen 0 before running.
     */
    private int currentScreenNumber = 0;
    /**
     * Static, so it is shared across instances; runProject always resets it to false at the start
     * of each run.
     */
    private static boolean isAccessWriteAllowUntilEndCommunication = false;
    private boolean showModbusLog;
    private View viewPopupMenu;
    /**
     * Set true only at the end of runProject's setup and cleared by stopCommunication.
     */
    private boolean mIsProjectRun = false;
    private boolean isPanelSlidingLayoutShow;
    /**
     * Static touch listener for editing; runProject detaches it from the main layout and
     * stopProject reattaches it.
     */
    private static OnTouchMainLayout onTouchMainLayout;
    private DrawSelectingRect mSelectingRect;

    /**
     * Applies each image element's file directly to its view without touching the stored image
     * content; only elements that ViewCreator.isImage accepts are processed.
     */
    private void loadImagesFromFiles() {
        // Clearing here means any previously encoded images are dropped, so a later save writes no
        // images_list rows unless loadImagesInList runs again.
        contentImagesHashMap.clear();
        Toast.makeText(getApplicationContext(), "Images list cleared", Toast.LENGTH_SHORT).show();
        StringBuilder errorImagesFiles = new StringBuilder();
        for (Map.Entry<View, SettingsElement> elementsSet : createdElementsMap.entrySet()) {
            SettingsElement element = elementsSet.getValue();
            if (ViewCreator.isImage(element.getrLayoutId()))
            {
                String filePath = element.getDrawableImagePath();
                Drawable drawable = Drawable.createFromPath(element.getDrawableImagePath());
                ViewCreator.setBackgroundOldApi(elementsSet.getKey(), drawable);
                // Decoding is sampled to the element's own width and height, so large files are
                // reduced to roughly the size the view needs.
                Bitmap bitmap = ViewCreator.decodeSampledBitmapFromPath(filePath, element.getWidth(), element.getHeight());
                if (bitmap!=null)
                {
                    ViewCreator.setBitmapFromListToView(elementsSet.getKey(), bitmap);
                }
                else {
                    // A file that cannot be decoded leaves a gray placeholder, and its path is
                    // collected for one combined message instead of a toast per failure.
                    elementsSet.getKey().setBackgroundColor(Color.GRAY);
                    errorImagesFiles.append("\n").append(filePath);
                }
            }
        }
        // Only shown when at least one path failed; each missing path sits on its own line after
        // the prefix.
        if (!errorImagesFiles.toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), "Can't find images:" + errorImagesFiles.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encodes the image files of image and button elements into contentImagesHashMap and gives
     * each element the generated id of its content, so identical paths share one stored copy.
     */
    private void loadImagesInList() {

        contentImagesHashMap.clear();

        ArrayList<SettingsElement> settingsElementsArrayList = new ArrayList<>();
        for (SettingsElement element : createdElementsMap.values() ) {
            String filePath = element.getDrawableImagePath();
            // Elements with an empty image path are skipped, so they are never sorted, decoded or
            // assigned a content id.
            if (ViewCreator.isImage(element.getrLayoutId())||ViewCreator.isButton(element.getrLayoutId()))
            {
                if (!filePath.isEmpty()) settingsElementsArrayList.add(element);
            }
        }
        // Sorted by descending sum of coordinates
        Collections.sort(settingsElementsArrayList, (a, b) -> ((b.getX() + b.getY()) - (a.getX() + a.getY()))) ;

        // Path to generated id for every file decoded so far. After the sort, the element with the
        // largest x+y decodes a shared path first, at its own size: with elements at (10,20) and
        // (100,5) the sums are 30 and 105, so the second one sets the size.
        HashMap<String, String> hashMapPathsIdImages = new HashMap<>();
        byte[] byteArray;
        int c = 0;
        int imageSize = 0;
        // Counter c counts every stored image including on-state images, while imageSize keeps
        // only the byte length from the latest store rather than a running total.
        for (SettingsElement element : settingsElementsArrayList) {
            String filePath = element.getDrawableImagePath();
            String filePath2 = element.getDrawableImagePathOnState();
            // A path is only recorded after a successful decode, so an element whose file failed
            // does not block later elements with the same path from trying again.
            if(!hashMapPathsIdImages.containsKey(filePath))
            {
                Bitmap bitmap = ViewCreator.decodeSampledBitmapFromPath(filePath, element.getWidth(), element.getHeight());
                if (bitmap != null) {
                    byteArray = DbBitmapUtility.getBytes(bitmap);
                    String randomGenerated = UUID.randomUUID().toString();
                    contentImagesHashMap.put(randomGenerated, new ContentImage(byteArray, element.getDrawableImagePath()));
                    imageSize = byteArray.length;
                    c++;
                    element.setImageContent(randomGenerated);
                    hashMapPathsIdImages.put(filePath, randomGenerated);
                    // Only buttons have a second, on-state image; it is decoded at the same
                    // element size and gets its own id and map entry.
                    if (ViewCreator.isButton(element.getrLayoutId()))
                    {
                        Bitmap bitmap2 = ViewCreator.decodeSampledBitmapFromPath(filePath2, element.getWidth(), element.getHeight());
                        if (bitmap2!=null) {
                            byte[] byteArray2 = DbBitmapUtility.getBytes(bitmap2);
                            String randomGenerated2 = UUID.randomUUID().toString();
                            contentImagesHashMap.put(randomGenerated2, new ContentImage(byteArray2, element.getDrawableImagePathOnState()));
                            imageSize = byteArray.length;
                            c++;
                            element.setImageContentOnState(randomGenerated2);
                            hashMapPathsIdImages.put(filePath2, randomGenerated2);
                        }
                    }
                }
            }
            else
            {
                // Reused path: no decoding happens and the element points at the already stored
                // id. For buttons the on-state id is looked up by path the same way, and it is
                // null when that path was never stored.
                element.setImageContent(hashMapPathsIdImages.get(filePath));
                if (ViewCreator.isButton(element.getrLayoutId())){
                    element.setImageContentOnState(hashMapPathsIdImages.get(filePath2));
                }
            }
        }
        // The size in the message is the length of a single encoded image, not the sum of all of
        // them.
        Toast.makeText(getApplicationContext(), "Loaded " + c + " images. Size = " + imageSize + "bytes", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the database named fileName from scratch and writes common settings, elements,
     * servers, screens, spinner entries and encoded images inside one transaction.
     */
    public void saveElements(String fileName) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();
        editor.putString("file_name", mFileNameSave);
        editor.apply();
        // Deleting first means the helper recreates empty tables, so rows from an earlier save can
        // never be mixed with this one.
        deleteDatabase(fileName);
        DbHelperHMI_Modbus dbHelperHMI_modbus = new DbHelperHMI_Modbus(getApplicationContext(), fileName);
        SQLiteDatabase db = dbHelperHMI_modbus.getWritableDatabase();
        // If any insert or lookup throws, setTransactionSuccessful is never reached and
        // endTransaction in the finally block rolls every table back, leaving the database empty
        // rather than half written.
        db.beginTransaction();
        try {
            ContentValues contentValues;
            // All common settings go into a single common_settings row, one column per key.
            LinkedHashMap<String, Object> commonSettingsParams = new CommonSettings(getApplicationContext()).getCommonSettings();
            contentValues = new ContentValues();
            for (String param : commonSettingsParams.keySet()) {
                LoadWorkSpaceSQL.putVarSQL(commonSettingsParams.get(param), contentValues, param);
            }
            db.insert("common_settings", null, contentValues);

            // Elements are walked in the layout's child order, which is drawing order, not
            // createdElementsMap order; children without an entry in the map, such as helper
            // views, are skipped.
            for (int i = 0; i < mainRelativeLayout.getChildCount(); i++) {
                if (createdElementsMap.containsKey(mainRelativeLayout.getChildAt(i))) {
                    View view = mainRelativeLayout.getChildAt(i);
                    SettingsElement elementSettings = createdElementsMap.get(view);

                    if (elementSettings != null) {
                        // Unless content images are being saved, an image element's content id is
                        // cleared so the saved row does not point at an image that was never
                        // stored.
                        if (ViewCreator.isImage(elementSettings.getrLayoutId())){
                            if (!isLoadContentImages(getApplicationContext())) elementSettings.setImageContent("");
                        }
                        HashMap<String, Object> elementParams = elementSettings.getElementParams();
                        contentValues = new ContentValues();
                        for (String param : elementParams.keySet()) {
                            LoadWorkSpaceSQL.putVarSQL(elementParams.get(param), contentValues, param);
                        }
                        // Server attributes are written into the same row as the element
                        // parameters, so each elements_settings row also holds its Modbus target.
                        HashMapServerAttrs hashMapServerAttrs = elementSettings.getServerAddress().getServersParams();
                        for (String param : hashMapServerAttrs.keySet()) {
                            LoadWorkSpaceSQL.putVarSQL(hashMapServerAttrs.get(param), contentValues, param);
                        }
                        db.insert("elements_settings", null, contentValues);
                    }
                }
            }

            // Only keys listed in SERVER_ATTRS_ARRAY are copied, giving every servers_list row the
            // same set of columns.
            for (HashMapParcelable serverParams : arrayListServersParams){
                contentValues = new ContentValues();
                HashMapServerAttrs hashMapServerAttrs = serverParams.getHashMapServerAttrs();
                for (String param : ServerListVariables.SERVER_ATTRS_ARRAY) {
                    LoadWorkSpaceSQL.putVarSQL(hashMapServerAttrs.get(param), contentValues, param);
                }
                db.insert("servers_list", null, contentValues);
            }

            // One screens_list row per screen, built from the screen's parameter map.
            for (ScreenParams params : screensList){
                contentValues = new ContentValues();
                ScreenParams screenParams = params;
                for (String param : screenParams.getScreenParams().keySet()) {
                    LoadWorkSpaceSQL.putVarSQL(screenParams.getScreenParams().get(param), contentValues, param);
                }
                db.insert("screens_list", null, contentValues);
            }

            // Every integer/string pair becomes its own row tagged with the element id, so an
            // element with three entries produces three rows.
            for (String elementId : spinnersList.keySet()) {
                    MatchingStringsNumbers matchingStringsNumbers = spinnersList.get(elementId);
                    if (matchingStringsNumbers!=null){
                        for (Map.Entry<Integer, String> matchesIdStrings : matchingStringsNumbers.getIntegerStringHashMap().entrySet()){
                            contentValues = new ContentValues();
                            LoadWorkSpaceSQL.putVarSQL(elementId, contentValues, "hash_string_value");
                            LoadWorkSpaceSQL.putVarSQL(matchesIdStrings.getKey(), contentValues, "int_16_value");
                            LoadWorkSpaceSQL.putVarSQL(matchesIdStrings.getValue(), contentValues, "string_value");
                            db.insert("spinners_entries_list", null, contentValues);
                        }
                    }
            }

            // Rows are keyed by the generated id that elements store through setImageContent,
            // which is how a reload can match images to elements.
            for (String randomGenerated : contentImagesHashMap.keySet())
            {
                ContentImage contentImage = contentImagesHashMap.get(randomGenerated);
                if (contentImage!=null){
                    contentValues = new ContentValues();
                    LoadWorkSpaceSQL.putVarSQL(randomGenerated, contentValues, "hash_string_image_value");
                    LoadWorkSpaceSQL.putVarSQL(contentImage.getContent(), contentValues, "image_content_value");
                    db.insert("images_list", null, contentValues);
                }
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved) + fileName, Toast.LENGTH_SHORT).show();
            // The confirmation toast is shown just before the commit is marked, so it appears even
            // if endTransaction later fails.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Replaces the fragment in layoutId and runs the transaction at once, so the new fragment's
     * view exists when this returns; nothing happens while the activity is finishing.
     */
    private void slideToFragment(android.app.Fragment currentFragment, int layoutId) {
        if (!isFinishing()) {
            android.app.FragmentManager fragmentManager = getFragmentManager();
            android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
            transaction.replace(layoutId, currentFragment);
            transaction.commit();
            // Without this call the commit would stay queued, and textViewRunningStroke would get
            // a null view from the fragment.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Enables or disables the navigation menu items with ids 32000 and 31999 if they exist;
     * runProject turns them off and stopProject turns them back on.
     */
    private void changeStateAddScreenButton(boolean b) {
        NavigationView navView = findViewById(R.id.navigationView);
        Menu menu = navView.getMenu();
        MenuItem addScreen = menu.findItem(32000);
        if (addScreen!=null) addScreen.setEnabled(b);
        MenuItem deleteScreen = menu.findItem(31999);
        if (deleteScreen!=null) deleteScreen.setEnabled(b);
    }

    /**
     * Only transparent versus non-transparent matters: any other color greys out and disables cut,
     * copy and paste, using DKGRAY rather than the value passed in.
     */
    private void setColorToolButtons(int color) {
        ImageView buttonCut = findViewById(R.id.buttonCutToolBar);
        ImageView buttonCopy = findViewById(R.id.buttonCopyToolBar);
        ImageView buttonPaste = findViewById(R.id.buttonPasteToolBar);
        ImageView[] imageViews = {buttonCut, buttonCopy, buttonPaste};
        if (color!=Color.TRANSPARENT) {
            for (ImageView imageView : imageViews) {
                imageView.setColorFilter(Color.DKGRAY);
                imageView.setEnabled(false);
            }
        }else{
            for (ImageView imageView : imageViews) {
                imageView.clearColorFilter();
                imageView.setEnabled(true);
            }
        }
    }

    /**
     * Removes the highlight overlay from the view whose popup is open, forgets that view, and
     * brings back the group action buttons fragment; it does nothing when no popup view is set.
     */
    private void clearPopupView() {
        if (viewPopupMenu!=null) {
            SettingsElement settingsElement = createdElementsMap.get(viewPopupMenu);
            if (settingsElement!=null) {
                ViewCreator.setOverlayRect(viewPopupMenu, settingsElement.getrLayoutId(), Color.TRANSPARENT, false);
            }
            viewPopupMenu = null;
            slideToFragment(new FragmentGroupActionButtons(), R.id.main_activity_content_fragment);
        }
    }

    /**
     * Moves the workspace from edit to run state and starts polling. Elements are chosen by
     * screen, charts pull in their series, and elements of request type 0x23 pull in the other
     * elements that share their server id.
     */
    private void runProject(boolean isViewerContent) {
        isAccessWriteAllowUntilEndCommunication = false;
        // A current screen of 31999 is not run directly; the workspace switches to screen 0 first
        // so the screen filter below uses a real screen.
        if (currentScreenNumber == 31999) {
            changeScreen(0);
        }
        // GRAY is any non-transparent color, so the clipboard tool buttons are disabled for the
        // whole run.
        setColorToolButtons(Color.GRAY);
        if (viewPopupMenu!=null) {
            clearPopupView();
        }
        mainRelativeLayout.setKeepScreenOn(true);
        changeStateAddScreenButton(false);
        mSelectingRect.setDraw(false);
        mSelectingRect.invalidate();
        finishResizing(mainRelativeLayout);
        openCloseAddElementsTab(View.GONE);
        buttonOpenTabAddElements.setVisibility(View.GONE);
        if (isPanelSlidingLayoutShow){
            hidePanelOnTop();
        }
        clearSelectedItems();
        if (!isViewer) {
            mainMenu.findItem(R.id.mainMenuChangeStateButton).setVisible(false);
            mainMenu.findItem(R.id.mainMenuActionBarPlay).setVisible(false);
            mainMenu.findItem(R.id.mainMenuActionBarStop).setVisible(true);
        }
        mainMenuVisibleOnStop(false);
        mIsProjectRun = true;

        // Removing the touch listener stops edit gestures such as selecting or moving views while
        // the project runs.
        mainRelativeLayout.setOnTouchListener(null);
        ViewCreator.setViewsToRunState(createdElementsMap);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Unreadable or non-positive preference values fall back to a 10 ms delay and a 1000 ms
        // timeout, the same values as the string defaults.
        int requestDelay = CommunicationSettings.parsePositiveInt(sharedPreferences.getString(getString(R.string.communication_request_delay), "10"), 10, getApplicationContext());
        int recieveTimeout = CommunicationSettings.parsePositiveInt(sharedPreferences.getString(getString(R.string.communication_timeout_preferences), "1000"), 1000, getApplicationContext());

        LinkedHashMap<View, SettingsElement> createdElementsMapToCommunication = new LinkedHashMap<>();
        LinkedHashMap<View, SettingsElement> chartsHashMap = new LinkedHashMap<>();

        // Replaced on every run, so virtual entries from an earlier run never carry over.
        ModbusHelper.virtualElementsArray = new LinkedHashMap<>();
        // Elements on the current screen or on screen 31999 are shown; charts are kept for
        // communication even on other screens, and every other element is skipped.
        for (Map.Entry<View, SettingsElement> elementSettings : createdElementsMap.entrySet()) {
            SettingsElement elementSettings1 = elementSettings.getValue();
            if (ViewCreator.isChartView(elementSettings1.getrLayoutId())) {
                chartsHashMap.put(elementSettings.getKey(), elementSettings1);
            }
            int screen_number = elementSettings1.getScreenNumber();
            if (screen_number == currentScreenNumber || screen_number == 31999) {
                elementSettings.getKey().setVisibility(View.VISIBLE);
            }
            if (screen_number != currentScreenNumber && screen_number != 31999 && !ViewCreator.isChartView(elementSettings1.getrLayoutId())) {
                continue;
            }
            // Request type 0x23 elements are not polled directly; each one gets an empty list in
            // virtualElementsArray, which is filled further down.
            if (elementSettings1.getServerAddress().getModbusReqType() != 0x23) {
                createdElementsMapToCommunication.put(elementSettings.getKey(), elementSettings1);
            }
            if (elementSettings1.getServerAddress().getModbusReqType() == 0x23) {
                ModbusHelper.virtualElementsArray.put(elementSettings, new ArrayList<>());
            }
        }

        // Series elements belong to a chart when their string hash id equals the chart's; matching
        // series are polled, or registered as virtual, whatever screen they are on.
        for (Map.Entry<View, SettingsElement> elementSettings : chartsHashMap.entrySet()) {
            for (Map.Entry<View, SettingsElement> elementSettings1 : createdElementsMap.entrySet()) {
                if (ViewCreator.isSeriesForChartView(elementSettings1.getValue().getrLayoutId())) {
                    if (elementSettings.getValue().getStringHashId().equals(elementSettings1.getValue().getStringHashId())) {
                        if (elementSettings1.getValue().getServerAddress().getModbusReqType() != 0x23) {
                            createdElementsMapToCommunication.put(elementSettings1.getKey(), elementSettings1.getValue());
                            continue;
                        }
                        if (elementSettings1.getValue().getServerAddress().getModbusReqType() == 0x23) {
                            ModbusHelper.virtualElementsArray.put(elementSettings1, new ArrayList<>());
                        }
                    }
                }
            }
        }

        // Gathers, for each virtual element, every non-virtual element with the same server unique
        // id (35 equals 0x23) and adds it both to that element's list and to the polled set.
        for (Map.Entry<View, SettingsElement> vitualElementHashMap: ModbusHelper.virtualElementsArray.keySet()){

            for (Map.Entry<View, SettingsElement> elementsHashMap: createdElementsMap.entrySet()){
                String id = vitualElementHashMap.getValue().getServerAddress().getServerUniqueId();
                // A virtual element with no server id gets no partners, and its list stays empty.
                if (id!=null && !id.isEmpty()){
                    if (id.equals(elementsHashMap.getValue().getServerAddress().getServerUniqueId())){
                        if (elementsHashMap.getValue().getServerAddress().getModbusReqType()!=35) {
                            ArrayList<SettingsElement> elementsArrayList = ModbusHelper.virtualElementsArray.get(vitualElementHashMap);
                            if (elementsArrayList != null) {
                                elementsArrayList.add(elementsHashMap.getValue());
                                createdElementsMapToCommunication.put(elementsHashMap.getKey(), elementsHashMap.getValue());
                            }
                        }
                    }
                }
            }
        }


        // In viewer mode the status line is the fixed communication state text; otherwise a
        // running fragment is shown and its text view is used, which may be null.
        TextView textViewStrokeRunning;
        if (isViewer){
            textViewStrokeRunning = findViewById(R.id.textViewCommunicationState);
            textViewStrokeRunning.setText(R.string.communication_started);
        }else {
            textViewStrokeRunning = textViewRunningStroke();
        }

        // A group size below 2, including the default 0, selects one-by-one polling with
        // ModbusRead; for example 4 creates a ModbusReadGroup that bundles four requests.
        int countRequestsInGroup = CommunicationSettings.parseInt(sharedPreferences.getString(getString(R.string.communication_grouping_requests), "0"), 0, getApplicationContext());
        if (countRequestsInGroup < 2) {
            modbusRead = new ModbusRead(textViewStrokeRunning, listViewLog, createdElementsMapToCommunication, spinnersList, getApplicationContext());
            modbusRead.showLog = showModbusLog;
            modbusRead.showNotification = sharedPreferences.getBoolean(getString(R.string.main_menu_notifications), false);
            modbusRead.setDefaultPlcAddress(mDefaultPlcAddress);
            modbusRead.beginCommunication(requestDelay, recieveTimeout, isViewerContent);
        }else{
            modbusReadGroup = new ModbusReadGroup(textViewStrokeRunning, listViewLog, createdElementsMapToCommunication, spinnersList, getApplicationContext(), countRequestsInGroup);
            modbusReadGroup.showLog = showModbusLog;
            modbusReadGroup.showNotification = sharedPreferences.getBoolean(getString(R.string.main_menu_notifications), false);
            modbusReadGroup.setDefaultPlcAddress(mDefaultPlcAddress);
            modbusReadGroup.beginCommunication(requestDelay, recieveTimeout);
        }
    }

    /**
     * Shows a RunningLayoutFragment and returns its status text view; slideToFragment runs the
     * transaction at once, so the view is normally ready here, and null is returned when it is
     * not.
     */
    private TextView textViewRunningStroke() {
        android.app.Fragment currentFragment = new RunningLayoutFragment();
        slideToFragment(currentFragment, R.id.main_activity_content_fragment);
        View v = currentFragment.getView();
        if (v!=null) {
            return v.findViewById(R.id.textViewRunningLayout);
        }else{
            return null;
        }
    }

    /**
     * Sets the log flag on whichever reader is active and stores it, so the next runProject passes
     * the same choice to the new reader.
     */
    private void setLogVisible(boolean b) {
        if (modbusRead!=null) modbusRead.showLog = b;
        if (modbusReadGroup!=null) modbusReadGroup.showLog = b;
        // Show and hide are mutually exclusive menu items, and clear is offered only while the log
        // is visible.
        showModbusLog = b;
        if (b) {
            listViewLog.setVisibility(View.VISIBLE);
            listViewLog.bringToFront();
        } else {
            listViewLog.setVisibility(View.GONE);
        }
        mainMenu.findItem(R.id.mainMenuShowLog).setVisible(!b);
        mainMenu.findItem(R.id.mainMenuHideLog).setVisible(b);
        mainMenu.findItem(R.id.mainMenuClearLog).setVisible(b);
    }

    /**
     * Returns the workspace to edit state after a run; b chooses whether the group action buttons
     * fragment replaces the running fragment.
     */
    private void stopProject(boolean b) {
        changeStateAddScreenButton(true);
        mainRelativeLayout.setKeepScreenOn(false);
        MenuItem changeStateRunEditButton = mainMenu.findItem(R.id.mainMenuChangeStateButton);
        isCheckedButtonsOnState = false;
        changeStateRunEditButton.setTitle(R.string.set_on_state);
        changeStateRunEditButton.setVisible(true);
        mainMenu.findItem(R.id.mainMenuActionBarPlay).setVisible(true);
        mainMenu.findItem(R.id.mainMenuActionBarStop).setVisible(false);

        buttonOpenTabAddElements.setVisibility(View.VISIBLE);
        // Reattaching the shared edit listener restores the gestures that runProject removed.
        mainRelativeLayout.setOnTouchListener(onTouchMainLayout);
        ViewCreator.setViewsToEditWorkspaceState(createdElementsMap);

        // Screen 31999 elements are visible only while running, so they are hidden again for
        // editing.
        for (Map.Entry<View, SettingsElement> currentElement : createdElementsMap.entrySet()) {
            if (currentElement.getValue().getScreenNumber() == 31999) {
                currentElement.getKey().setVisibility(View.GONE);
            }
        }
        // Done after the views are back in edit state; it also clears mIsProjectRun and drops both
        // readers.
        stopCommunication();
        if (b) {
            slideToFragment(new FragmentGroupActionButtons(), R.id.main_activity_content_fragment);
        }
        TextView textViewComState = findViewById(R.id.textViewCommunicationState);
        textViewComState.setText("");
        mainMenuVisibleOnStop(true);
    }

    /**
     * Called with false when a run starts and true when it stops; viewer mode has none of these
     * editing items, so it does nothing there.
     */
    private void mainMenuVisibleOnStop(boolean b) {
        if (!isViewer) {
            mainMenu.findItem(R.id.mainMenuUndo).setVisible(b);
            mainMenu.findItem(R.id.mainMenuSettingsWorkspace).setVisible(b);
            mainMenu.findItem(R.id.mainMenuSaveWorkspaceAs).setVisible(b);
            mainMenu.findItem(R.id.mainMenuChangeStateButton).setVisible(b);
            mainMenu.findItem(R.id.mainMenuExportProject).setVisible(b);
        }
    }

    /**
     * Stops whichever reader exists and sets it to null, so setLogVisible and a later runProject
     * never touch a stopped reader; calling it again is harmless.
     */
    private void stopCommunication() {
        mIsProjectRun = false;
        if (modbusReadGroup !=null){
            modbusReadGroup.stopCommunication();
            modbusReadGroup = null;
        }
        if (modbusRead !=null){
            modbusRead.stopCommunication();
            modbusRead = null;
        }
    }
}
