/*
 * Serves as the editing screen of an HMI workspace, where every element view on mainRelativeLayout
 * is paired with its SettingsElement in createdElementsMap. Settings screens return through
 * onActivityResult, and a request code picks which change to apply. Most branches act on the
 * element mapped to viewPopupMenu, so that view must be set before a settings screen opens. Values
 * come back either as Intent extras or through the default SharedPreferences. The element map,
 * spinner mappings, screen list and the static image map are shared by every branch, and
 * loadMainSettings applies grid, orientation and image storage preferences to that state.
 */
package net.evdario.hmi_modbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.evdario.hmi_modbus.SQL.DbBitmapUtility;
import net.evdario.hmi_modbus.custom_views.DrawGrid;
import net.evdario.hmi_modbus.custom_views.DrawViewResize;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusRead;
import net.evdario.hmi_modbus.modbus.ModbusReadGroup;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.settings_activity.ActivityVirtualElementsList;

/**
 * Receives navigation menu selections, billing callbacks and file picker callbacks, besides the
 * result of every settings activity it starts.
 */
public class MainActivityEditWorkSpace extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener,
        BillingProcessor.IBillingHandler, CallBackFilePicker
{
    /**
     * Parent of every element view, including hidden virtual elements, and of the grid and resize
     * overlays.
     */
    RelativeLayout mainRelativeLayout;
    DrawGrid drawGrid;
    DrawViewResize drawViewResize;
    /**
     * Turned into a level value by ViewCreator.getLevelInt and passed to setViewSettings when
     * element settings come back, so a rebuilt view matches the current on/off display.
     */
    boolean isCheckedButtonsOnState;
    /**
     * When either reader is non-null while mIsProjectRun is set, an update of the server list
     * first stops communication and then restarts the project afterwards.
     */
    ModbusRead modbusRead;
    ModbusReadGroup modbusReadGroup;
    View buttonOpenTabAddElements;
    /**
     * Element view that the current popup or settings screen works on; most result branches look
     * up its SettingsElement in createdElementsMap.
     */
    private View viewPopupMenu;
    BillingProcessor billingProcessor;
    /**
     * Views that server list changes in request 3 act on; they are cleared after every such
     * result.
     */
    ArrayList<View> selectedCheckedViews = new ArrayList<>(); // checked elements
    /**
     * Static, updated from the communication_default_plc_address preference when main settings
     * return, with 0 as the parse fallback.
     */
    public static int mDefaultPlcAddress = 0;
    /**
     * After loadMainSettings this holds the grid size already multiplied by mScaling, not the raw
     * preference value.
     */
    private int mGridSize;
    private float mScaling = 1.0f; // scale between design resolution and project resolution
    private boolean mSnapToGrid;
    private boolean mIsProjectRun = false;
    /**
     * Image storage mode that was last applied; loadMainSettings converts images only when the
     * preference differs from this value.
     */
    private boolean mIsLoadContentImages = false;
    // names of spinners and integer values
    HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();
    /**
     * After a screen edit, each entry's screen number equals its index in this list, and the jump
     * dialog relies on that.
     */
    ArrayList<ScreenParams> screensList = new ArrayList<>();
    /**
     * Replaced by the list returned from the server list and chart settings screens.
     */
    ArrayList<HashMapParcelable> arrayListServersParams = new ArrayList<>();
    /**
     * Insertion ordered map from each element view to its settings. Hidden virtual elements live
     * here as well, with screen number -10.
     */
    LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();
    /**
     * Save file name that export hands to LoadWorkSpaceSQL.exportFile.
     */
    public static String mFileNameSave = "file_save2";
    /**
     * Static map from image hash id to stored image content; synchronizeImageWithElements drops
     * entries that no element references.
     */
    public static HashMap<String, ContentImage> contentImagesHashMap = new HashMap<>();

    /**
     * Shows the screen titles in a dialog and turns the chosen one into a write request on the
     * element under viewPopupMenu. Nothing is shown when that view has no element.
     */
    private void createDialogFunctionButtonClick() {
        SettingsElement settingsElement = createdElementsMap.get(viewPopupMenu);
        if(settingsElement != null) {
            // The array is sized to screensList, so a dialog position equals an index into the
            // screen list.
            CharSequence[] screenName = new CharSequence[screensList.size()];
            // Set the  CharSequence array screen names
            for (int i = 0; i < screensList.size(); i++) {
                screenName[i] = screensList.get(i).getScreenTitle();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_the_screen_to_jump)
                .setNegativeButton(R.string.cancel, null)
                .setItems(screenName, (dialog, which) -> {
                    // The 'which' argument contains the number of selected item
                    ServerAddress serverAddress = settingsElement.getServerAddress();
                    // The list position itself is stored. Picking the third title stores 2, which
                    // matches the screen number because screens are renumbered by index after
                    // every screen edit.
                    serverAddress.setRequestWriteConstant(which);
                    serverAddress.setIsWriteAllowed(true);
                    serverAddress.setModbusReqType(3); // 3 - write screen number
                });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Only detaches the resize overlay; the parameter shadows the field of the same name.
     */
    private void finishResizing( ViewGroup mainRelativeLayout) {
        mainRelativeLayout.removeView(drawViewResize);
    }

    //--- call backs
    // callback from settings activities
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Billing results are offered to billingProcessor when it exists, but the switch below
        // still runs for every request code.
        if(billingProcessor != null && !billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

        Spinner spinner;
        String stringValue;
        MatchingStringsNumbers matchingStrNum;
        // Looked up once before the switch; it is null when viewPopupMenu has no entry in the map,
        // and the element, communication and image branches then do nothing.
        SettingsElement settingsElement = createdElementsMap.get(viewPopupMenu);
        SharedPreferences sharedPref = PreferenceManager
            .getDefaultSharedPreferences(getApplicationContext());
        // Built fresh on each result so it uses the current layout, spinner mappings and image
        // map.
        ViewCreator viewCreator = new ViewCreator(getApplicationContext(), mainRelativeLayout,
            spinnersList, contentImagesHashMap);

        switch (requestCode) {
            case 1: // element settings
                if(settingsElement != null) {
                    // Every dimension falls back to the string "10" when the key is missing, and
                    // parseIntDimension also yields 10 when the text does not parse.
                    final int parsedWidth   = parseIntDimension(sharedPref.getString(
                        getResources().getString(R.string.element_width), "10"));
                    final int parsedHeight  = parseIntDimension(sharedPref.getString(
                        getResources().getString(R.string.element_height), "10"));
                    final int parsedX       = parseIntDimension(sharedPref.getString(
                        getResources().getString(R.string.element_x), "10"));
                    final int parsedY       = parseIntDimension(sharedPref.getString(
                        getResources().getString(R.string.element_y), "10"));

                    settingsElement.setXY(parsedX, parsedY);
                    settingsElement.setWidthHeight(parsedWidth, parsedHeight);

                    // text
                    settingsElement.setText(sharedPref.getString(getString(R.string.element_text),""));
                    settingsElement.setTextOnState(sharedPref.getString(getString(R.string.element_text_on_state),""));
                    // text align
                    int prefTextAlign = Gravity.CENTER;
                    String defaultTextAlign = String.valueOf(prefTextAlign);
                    stringValue = sharedPref.getString(getString(R.string.element_text_align),
                        defaultTextAlign);
                    int textAlign = CommunicationSettings
                        .parsePositiveInt(stringValue, prefTextAlign, getApplicationContext());
                    settingsElement.setGravity(textAlign);
                    // font size
                    float parsedTextSize = CommunicationSettings
                        .parseFloatValue(sharedPref.getString(
                        getString(R.string.element_font_size), "30"), 30.f);
                    settingsElement.setTextSize(parsedTextSize);
                    // text color
                    int defTextColor = Color.BLACK;
                    // Colors are saved as ints, not strings, so they are read with getInt.
                    int prefTextColor = sharedPref.getInt(
                        getString(R.string.element_font_color), defTextColor);
                    settingsElement.setTextColor(prefTextColor);
                    // background color
                    int defBacColor = Color.BLACK;
                    int prefBacColor = sharedPref.getInt(
                        getString(R.string.element_background_color), defBacColor);
                    settingsElement.setBackgroundColor(prefBacColor);
                    // chart axis color
                    int defAxisColor = Color.LTGRAY;
                    int prefAxisColor = sharedPref.getInt(
                        getString(R.string.element_chart_axis_color), defAxisColor);
                    settingsElement.setChartAxisColor(prefAxisColor);
                    // redefine number of labels
                    int parsedNumberXChartLabels = parseIntDimension(sharedPref.getString(
                        getString(R.string.element_chart_numbers_of_x_axis_labels),"10"));
                    settingsElement.setChartNumberXLabels(parsedNumberXChartLabels);

                    // The view is rebuilt from the settings at the current scaling, updated again
                    // with mScaling, and then requestLayout makes the RelativeLayout re-measure
                    // with the new position and size.
                    int isCheckedInt = ViewCreator.getLevelInt(isCheckedButtonsOnState);
                    viewCreator.setViewSettings(viewPopupMenu, settingsElement, isCheckedInt, getScaling());
                    settingsElement.updateView(viewPopupMenu,  mScaling);
                    mainRelativeLayout.requestLayout();
                }
                break;
            case 2: // main settings
                // createUndo runs before changeScaling, so whatever it records comes from before
                // the new scaling.
                createUndo();
                changeScaling();
                mDefaultPlcAddress = CommunicationSettings.parseInt(sharedPref.getString(
                        getString(R.string.communication_default_plc_address), "0"), 0,
                        getApplicationContext());
                break;
            case 4: // communication settings
                if(settingsElement != null) {
                    SharedPreferences sharedPreferences
                        = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    //--- get values from Shared Preferences
                    // maximal and minimal values
                    float maxValue = CommunicationSettings
                        .parseFloatValue(sharedPreferences.getString(getString(
                            R.string.element_comm_maximal_value), "1"), 1.f);
                    float minValue = CommunicationSettings
                        .parseFloatValue(sharedPreferences.getString(getString(
                            R.string.element_comm_minimal_value), "0"), 0.f);
                    settingsElement.setMaxValue(maxValue);
                    settingsElement.setMinValue(minValue);

                    // The element's server address is handed to the communication settings. A
                    // request type that is still 0 afterwards means no request was chosen, and the
                    // user is warned.
                    CommunicationSettings
                        .setServerParams(settingsElement.getServerAddress(), getApplicationContext());
                    if(settingsElement.getServerAddress().getModbusReqType() == 0) { // request not set
                        CommunicationSettings.toastRequestNotSet(getApplicationContext());
                    }
                }
                break;
            case 9: // spinner values
                // Replaces the spinner's options. The casts require the internal view of
                // viewPopupMenu to be a Spinner backed by an ArrayAdapter of strings.
                if (resultCode == RESULT_OK) {
                    spinner = (Spinner) ViewCreator.getInternalView(viewPopupMenu);
                    int[] int16ValuesSpinner = data.getIntArrayExtra("int16ValuesSpinner");
                    String[] stringValuesSpinner = data.getStringArrayExtra("stringValuesSpinner");
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
                    adapter.clear();
                    adapter.addAll(stringValuesSpinner);
                    // The trailing empty entry gives the spinner a no-selection choice after the
                    // returned strings.
                    adapter.add(""); // for no selected
                    adapter.notifyDataSetChanged();

                    settingsElement = createdElementsMap.get(viewPopupMenu);
                    if(settingsElement != null) {
                        // Pairs the arrays by index, and the length comes from the int array, so
                        // the string array must be at least as long. Values {0, 5} with strings
                        // {"Off", "On"} give the map 0→Off, 5→On. The TreeMap sorts by value, and
                        // a repeated value keeps its last string.
                        if (int16ValuesSpinner != null && stringValuesSpinner != null) {
                            matchingStrNum = new MatchingStringsNumbers(settingsElement.getStringHashId());
                            TreeMap treeMapIntStr = matchingStrNum.getEmptyMap();
                            for(int i = 0; i < int16ValuesSpinner.length; i++) {
                                treeMapIntStr.put(int16ValuesSpinner[i], stringValuesSpinner[i]);
                            }
                            matchingStrNum.setIntegerStringHashMap(treeMapIntStr);
                            // Stored under the element's hash id, replacing any earlier mapping
                            // for that spinner.
                            spinnersList.put(settingsElement.getStringHashId(), matchingStrNum);
                        }
                    }
                }
                break;
            case 3: // elements list selector
                // Communication is stopped while servers change and restarted at the end only if
                // it was running with a reader.
                boolean activeThreads = false;
                if(mIsProjectRun && (modbusRead != null || modbusReadGroup != null)){
                    stopCommunication();
                    activeThreads = true;
                }
                if (data != null){
                    // The list is replaced whenever data is present, even on a cancelled result,
                    // and it can become null.
                    arrayListServersParams = data.getParcelableArrayListExtra("ArrayListParcelable");
                    if(resultCode == RESULT_OK && arrayListServersParams != null) {
                        // A non-negative index selects a server from the list, -2 clears servers
                        // from checked elements, -3 rebuilds virtual elements, and -1 is the
                        // fallback when the extra is missing.
                        int numElement = data.getIntExtra("NumElementInList", -1);
                        if(numElement >= 0 && numElement < arrayListServersParams.size()) {
                            // get chosen server attributes
                            HashMapServerAttrs hashMapServerAttrs = arrayListServersParams
                                .get(numElement).getHashMapServerAttrs();
                            boolean isCheckedApplyServerToAll = data.getBooleanExtra("isCheckedApplyServerToAll", false);

                            // apply changes to server list check boxes
                            if(selectedCheckedViews != null) {
                                // Apply to all: a single checked view gets the server even with an
                                // empty IP, and then every element whose IP is non-empty gets it
                                // too. With one checked element lacking an IP and three others
                                // having one, all four change.
                                if(isCheckedApplyServerToAll){ // replace all old values to new
                                    if(selectedCheckedViews.size() == 1){ // if only one view is checked
                                        SettingsElement settingsElementChange = createdElementsMap.get(selectedCheckedViews.get(0));
                                        if (settingsElementChange != null) { // update view with new data
                                            settingsElementChange.setServerAddressOnly(hashMapServerAttrs);
                                        }
                                    }

                                    for (View view : createdElementsMap.keySet()) { // select all
                                        SettingsElement settingsElementChange = createdElementsMap.get(view);
                                        if(settingsElementChange != null && !settingsElementChange.getServerAddress().getServerIp().isEmpty()){ // if server IP present
                                            settingsElementChange.setServerAddressOnly(hashMapServerAttrs);
                                        }
                                    }
                                } else { // replace all old servers from checked boxes
                                    // Without apply to all, only the checked views change,
                                    // whatever server they held.
                                    for (View view : selectedCheckedViews) {
                                        SettingsElement settingsElementChange = createdElementsMap.get(view);
                                        if (settingsElementChange != null) { // update views with new data
                                            settingsElementChange.setServerAddressOnly(hashMapServerAttrs);
                                        }
                                    }
                                }
                            }
                        } else if(numElement == -2) { // clear server from all checked elements
                            for (View view : selectedCheckedViews) {
                                SettingsElement settingsElementChange = createdElementsMap.get(view);
                                if (settingsElementChange != null) { // update views with new data
                                    // Resets each checked element's address to the empty server
                                    // address, together with its communication settings.
                                    settingsElementChange.getServerAddress().setServerAddressWithComm(ServerAddress.getEmptyServerAddress());
                                }
                            }
                        } else if(numElement == -3) { // virtual elements list
                            createListVirtualElements(data, viewCreator);
                        }
                    }
                }
                // clear all checked boxes
                clearSelectedItems();

                if(activeThreads){runProject(false);}
                break;
            case 5: // button images
                // When file_name_drawable_off is returned, a standard drawable is used by name.
                // Otherwise at least two images are needed: the first for the normal state and the
                // second for the on state.
                if (settingsElement != null && resultCode == RESULT_OK && data != null) {
                    String fileName = data.getStringExtra("file_name_drawable_off");
                    if(fileName != null) {
                        settingsElement.setPathImage(fileName);
                        ViewCreator.setStandardDrawables(fileName, viewPopupMenu, getApplicationContext());
                    } else {
                        ArrayList<ContentImage> listImages = data.getParcelableArrayListExtra("file_name_images_loaded");
                        if(listImages != null && listImages.size() >= 2){
                            // File mode builds drawables from file paths; database mode loads
                            // bitmaps from the returned content and the stored image map.
                            if(!isLoadContentImages(getApplicationContext())) { // load from file
                                // toggle button drawables
                                Drawable drawableNormal = Drawable.createFromPath(listImages.get(0).getFileName());
                                Drawable drawableOnState = Drawable.createFromPath(listImages.get(1).getFileName());
                                ViewCreator.setDrawablesLoaded(drawableNormal, drawableOnState, viewPopupMenu);
                                //set names
                                settingsElement.setPathImage(listImages.get(0).getFileName());
                                settingsElement.setPathImageDrawableOnState(listImages.get(1).getFileName());
                            } else { // load from database
                                ViewCreator.loadBitmapsToButton(listImages.get(0), listImages.get(1),
                                    getApplicationContext(), viewPopupMenu);
                                // set names
                                settingsElement.setPathImage(listImages.get(0).getFileName());
                                settingsElement.setPathImageDrawableOnState(listImages.get(1).getFileName());
                                // The id list must hold at least two entries, in the same normal
                                // and on-state order as the images.
                                ArrayList<String> listIds = data.getStringArrayListExtra("hash_id_images_loaded");
                                settingsElement.setImageContent(listIds.get(0));
                                settingsElement.setImageContentOnState(listIds.get(1));
                                // Images are loaded a second time from contentImagesHashMap, but
                                // only when both ids are present in it.
                                ContentImage contentImageNormal = contentImagesHashMap.get(listIds.get(0));
                                ContentImage contentImageOnState = contentImagesHashMap.get(listIds.get(1));
                                if(contentImageNormal != null && contentImageOnState  != null) {
                                    ViewCreator.loadBitmapsToButton(contentImageNormal, contentImageOnState, MainActivityEditWorkSpace.getContext(), viewPopupMenu);
                                }
                                // Pruning runs after the new ids are set on the element, so the
                                // just chosen images count as used and stay in the map.
                                synchronizeImageWithElements();
                            }
                        }
                    }
                }
                break;
            // Applies an edited screen list. First the elements of removed screens are deleted,
            // then the list is replaced, elements are renumbered, screens are renumbered to their
            // index, and the editor returns to screen 0.
            case 8: // screens selector
                if (resultCode == RESULT_OK) {
                    ArrayList<ScreenParams> screensListNew = data.getParcelableArrayListExtra("array_screen_names");
                    // make list with new screen numbers
                    ArrayList<Integer> intList = new ArrayList<>();
                    if(screensListNew != null) {
                        for (ScreenParams item : screensListNew) {
                            intList.add(item.getScreenNumber());
                        }
                    }
                    // remove all removed screen elements from map
                    for (ScreenParams removeItem : screensList){
                        // A screen whose number is missing from the returned list counts as
                        // removed, along with every element on it.
                        if(!intList.contains(removeItem.getScreenNumber())){ // remove element from map
                            // An explicit iterator lets entries be removed during the walk without
                            // a ConcurrentModificationException.
                            Iterator<Map.Entry<View, SettingsElement>> iterator = createdElementsMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<View, SettingsElement> iteratorItem = iterator.next();
                                if (iteratorItem.getValue().getScreenNumber() == removeItem.getScreenNumber()) {
                                    mainRelativeLayout.removeView(iteratorItem.getKey());
                                    // The removed element's spinner mapping goes too, so no entry
                                    // is left keyed by a dead hash id.
                                    spinnersList.remove(iteratorItem.getValue().getStringHashId()); // remove spinner item
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    screensList = screensListNew; // update screens list
                    // set new screen numbers
                    for (SettingsElement elementTmp : createdElementsMap.values()) {
                        for (int i = 0; i < screensList.size(); i++) {
                            if(elementTmp.getScreenNumber() == screensList.get(i).getScreenNumber()){
                                elementTmp.setScreenNumber(i);
                                break;
                            }
                        }
                    }
                    // update screens numbers
                    for (int i = 0; i < screensList.size(); i++) {
                        screensList.get(i).setScreenNumber(i);
                    }
                    // change to main screen
                    changeScreen(0);
                    // update navigation menu screens
                    navigationMenuAddAllElement();
                }
                break;
            // Sets a single image on the element: the path and hash id are stored first and then
            // drawn from the database or from the file.
            case 11: // single element image
                if (resultCode == RESULT_OK) {
                    SettingsElement settingsElementImage = createdElementsMap.get(viewPopupMenu);
                    if (settingsElementImage != null) {
                        String imageFileName = data.getStringExtra("file_name_images_loaded");
                        String imageHashId = data.getStringExtra("hash_id_images_loaded");
                        settingsElementImage.setPathImage(imageFileName);
                        settingsElementImage.setImageContent(imageHashId);
                        if (isLoadContentImages(getApplicationContext())) { // load from database
                            ContentImage contentImage = contentImagesHashMap.get(imageHashId);
                            if (contentImage != null) {
                                ViewCreator.setBitmapFromListToView(viewPopupMenu,
                                    DbBitmapUtility.getImage(contentImage.getContent()));
                            }
                            // Runs after the new hash id is stored on the element, so the chosen
                            // image survives pruning and unused ones are dropped.
                            synchronizeImageWithElements();
                        } else if (!ViewCreator.setDrawableFromFileToView(viewPopupMenu, settingsElementImage)) { // load from file
                            Toast.makeText(getApplicationContext(), R.string.failed_load_image, Toast.LENGTH_SHORT).show();
                            settingsElementImage.setPathImage("");
                        }
                    }
                }
                break;
                // Writes the saved workspace to the Uri the user picked, through the content
                // resolver. The success toast appears only when exportFile returns true, and a
                // FileNotFoundException from opening the Uri gives the failure toast.
                case 13:{ // export project
                    if (data != null && resultCode == RESULT_OK) {
                        Uri selectedFileUri = data.getData();
                        if (selectedFileUri != null) {
                            try {
                                OutputStream outputStream = getContentResolver().openOutputStream(selectedFileUri);
                                if (LoadWorkSpaceSQL.exportFile(this, mFileNameSave, outputStream)) {
                                    Toast.makeText(this, "File exported successfully", Toast.LENGTH_SHORT).show();
                                }
                            } catch (FileNotFoundException e) {
                                Toast.makeText(this, "Cannot export file", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                }
                // For chart views, the first returned address drives the chart itself, and each
                // further address becomes a hidden type 15 element that shares the chart's hash
                // id. An empty list resets the chart's server address.
                case 12: // charts settings
                    if(settingsElement != null && ViewCreator.isChartView(settingsElement.getrLayoutId())) {
                        arrayListServersParams = data.getParcelableArrayListExtra("ArrayListParcelable");
                        ArrayList<ServerAddress> serverAddresses = data.getParcelableArrayListExtra("servers_list");
                        if (serverAddresses != null && !serverAddresses.isEmpty()) {
                            settingsElement.setServerAddressWithComm(serverAddresses.get(0).getServersParams());
                                // The write constant field holds the chart's update period, and
                                // pathImage holds the CSV file path.
                                settingsElement.getServerAddress().setRequestWriteConstant(
                                    data.getIntExtra("update_period", 0));
                                settingsElement.setPathImage(data.getStringExtra("file_path_csv")); // file path
                                settingsElement.setMaxValueForChart(data.getFloatExtra("max_value_for_chart", 0));
                                // The minimum and the two maximums come from separate extras:
                                // max_value_for_chart is kept apart from max_value, which defaults
                                // to 100.
                                settingsElement.setMinValue(data.getFloatExtra("min_value_for_chart", 0));
                                settingsElement.setMaxValue(data.getFloatExtra("max_value", 100));
                            viewCreator.setViewSettings(viewPopupMenu, settingsElement, 0, getScaling());
                            //----- Virtual element in list
                            if(serverAddresses.size() > 1) {
                                for (int i = 1; i < serverAddresses.size(); i++) {
                                    ServerAddress serverAddressTmp = serverAddresses.get(i);
                                    SettingsElement settingsElementTmp = new SettingsElement(15, "", 0);
                                    // Each extra series takes its maximum from the chart's
                                    // getMaximalAndXRangeValue.
                                    settingsElementTmp.setMaxValue(settingsElement.getMaximalAndXRangeValue());
                                    settingsElementTmp.setStringHashId(settingsElement.getStringHashId());
                                    settingsElementTmp.setServerAddressWithComm(serverAddressTmp.getServersParams());
                                    // Screen -10 and View.GONE keep these elements off every
                                    // screen while they stay in the map.
                                    settingsElementTmp.setScreenNumber(-10); // hidden virtual element
                                    View view = viewCreator.getNewView(settingsElementTmp);
                                    view.setVisibility(View.GONE);
                                    mainRelativeLayout.addView(view);
                                    createdElementsMap.put(view, settingsElementTmp);
                                }
                            }
                        } else {
                            settingsElement.setServerAddressWithComm(new ServerAddress().getServersParams());
                        }
                    }
                    // Runs for every chart settings result, even when the element is not a chart
                    // view.
                    createListVirtualElements(data, viewCreator);
                    break;
        }
    }

    /**
     * Rebuilds the hidden virtual elements from the returned list and points the element under
     * viewPopupMenu at them through request type 35 and the returned id.
     */
    private void createListVirtualElements(Intent data, ViewCreator viewCreator) {
        {
            // Every type 16 element is deleted first, even when the returned list is empty, so an
            // empty result leaves no virtual elements.
            Iterator<Map.Entry<View, SettingsElement>> iterator = createdElementsMap.entrySet().iterator();
            while (iterator.hasNext()) { // remove all virtual elements
                Map.Entry<View, SettingsElement> iteratorItem = iterator.next();
                if (iteratorItem.getValue().getrLayoutId() == 16) {
                    // deleteElement receives the iterator so the map entry is removed through it
                    // during the walk.
                    deleteElement(iteratorItem.getKey(), iterator);
                }
            }
        }

        ArrayList<ServerAddress> serverAddresses = data
            .getParcelableArrayListExtra(ActivityVirtualElementsList.VIRTUAL_ELEMENTS_LIST);

        if (serverAddresses != null && !serverAddresses.isEmpty()) {
            for (int i = 0; i < serverAddresses.size(); i++) {

                ServerAddress serverAddressTmp = serverAddresses.get(i);
                // Each returned address becomes a type 16 element on screen -10 with a GONE view,
                // kept in the map next to the visible elements.
                SettingsElement settingsElementTmp = new SettingsElement(16, "", 0);
                settingsElementTmp.setServerAddressWithComm(serverAddressTmp.getServersParams());
                settingsElementTmp.setScreenNumber(-10); // hidden virtual element
                View view = viewCreator.getNewView(settingsElementTmp);
                view.setVisibility(View.GONE);
                mainRelativeLayout.addView(view);
                createdElementsMap.put(view, settingsElementTmp);
            }
            //---- update main element
            String virtualElementID = data.getStringExtra(ActivityVirtualElementsList.VIRTUAL_ELEMENTS_ID);
            SettingsElement settingsElement1 = createdElementsMap.get(viewPopupMenu);
            // The main element is only updated when the returned list is non-empty and a non-empty
            // id came back.
            if (settingsElement1 != null && virtualElementID != null && !virtualElementID.isEmpty()) {
                // The view is rebuilt before the server address is reset and the request type is
                // set to 35 with the unique id.
                viewCreator.setViewSettings(viewPopupMenu, settingsElement1, 0, getScaling());
                settingsElement1.setServerAddressWithComm(new ServerAddress().getServersParams());
                settingsElement1.getServerAddress().setModbusReqType(35);
                settingsElement1.getServerAddress().setServerUniqueId(virtualElementID);
            }
        }
    }

    /**
     * Keeps contentImagesHashMap limited to images in use. It gathers the normal and on-state ids
     * of every element, then removes map entries whose key is not among them: a map holding A, B,
     * C with elements using only A and B loses C.
     */
    private void synchronizeImageWithElements() {
        Set<String> listImagesInScreen = new HashSet<>();
        for (Map.Entry<View, SettingsElement> iteratorItem : createdElementsMap.entrySet()) { // create string set of used hashes
            // Null ids may enter the set, which HashSet allows and which match no real key.
            listImagesInScreen.add(iteratorItem.getValue().getImageContent()); // put image hash
            listImagesInScreen.add(iteratorItem.getValue().getImageContentOnState());
        }
        // remove not used images from hash map
        Iterator<HashMap.Entry<String, ContentImage>> iterator = contentImagesHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ContentImage> iteratorItem = iterator.next();
            if (!listImagesInScreen.contains(iteratorItem.getKey())) { // if content not used : remove item
                iterator.remove();
            }
        }
    }

    /**
     * Shared parser for sizes, positions, label counts and grid size, with 10 as the fallback for
     * any text that does not parse as a positive int.
     */
    int parseIntDimension(String stringValue){
        int parsedIntegerValue = CommunicationSettings.parsePositiveInt(stringValue, 10, getApplicationContext());
        return parsedIntegerValue;
    }

    /**
     * Static preference check: true means images are stored in the project as content, and false,
     * the default, means they are loaded from files.
     */
    public static boolean isLoadContentImages(Context context){
        SharedPreferences sharedPref = PreferenceManager
            .getDefaultSharedPreferences(context);
        boolean loadContentImages = sharedPref.getBoolean(context.getString(R.string.main_menu_save_content_images_to_project_file), false);
        return loadContentImages;
    }

    /**
     * Applies main preferences: grid size and visibility, snapping, image storage mode and screen
     * orientation.
     */
    private void loadMainSettings() {
        SharedPreferences sharedPref = PreferenceManager
            .getDefaultSharedPreferences(getApplicationContext());
        String stringValue;
        // Grid size is stored as a string with "25" as the default, and text that does not parse
        // falls back to 10 in parseIntDimension.
        stringValue = sharedPref.getString("size_grid", "25");
        boolean showGrid = sharedPref.getBoolean(getResources().getString(R.string.main_menu_show_grid), false);
        boolean isSnapToGrid = sharedPref.getBoolean(getResources().getString(R.string.main_menu_snap_to_grid), false);
        boolean isOrientationLandscape = sharedPref.getBoolean(getResources().getString(R.string.main_menu_orientation_landscape), false);
        boolean isLoadContentImages = isLoadContentImages(getApplicationContext());
        int gridSize = parseIntDimension(stringValue);
        mGridSize = gridSize;
        mSnapToGrid = isSnapToGrid;
        //---- set new grid parameter
        final int newGridSize = Math.round(gridSize * mScaling);
        mGridSize = newGridSize;
        drawGrid.setGridShow(newGridSize, showGrid);
        // invalidate makes the grid redraw with the new size and visibility.
        drawGrid.invalidate();

        // Images are converted only when the storage mode changed, and the flag is updated
        // afterwards, so repeated calls do nothing.
        if(isLoadContentImages != mIsLoadContentImages) {
            if(isLoadContentImages) { // convert to bitmaps
                loadImagesInList();
            } else { // load from files
                loadImagesFromFiles();
            }
            mIsLoadContentImages = isLoadContentImages;
        }
        // bring open button drawer layout to front
        buttonOpenTabAddElements.bringToFront();
        // The sensor variants still allow the two landscape or the two portrait directions.
        if(isOrientationLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
}
