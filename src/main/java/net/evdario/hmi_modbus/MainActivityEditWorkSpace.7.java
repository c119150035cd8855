/*
 * Holds the edit-mode handlers that change elements on the workspace. Every on-screen view is
 * linked to its SettingsElement through createdElementsMap. The popup-menu listener acts on the
 * view stored in viewPopupMenu. It either edits that element and redraws it with updateView and
 * mScaling, or it fills intent extras and default shared preferences and starts another activity
 * with a request code. The Enter-key listener writes typed sizes and positions into the popup
 * view's element, or into every checked view when no popup view is set. Both listeners call
 * createUndo before they change anything.
 */
package net.evdario.hmi_modbus;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.evdario.hmi_modbus.custom_views.DrawViewResize;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;
import net.evdario.hmi_modbus.settings_activity.ActivityChartCommList;
import net.evdario.hmi_modbus.settings_activity.ActivityVirtualElementsList;
import net.evdario.hmi_modbus.settings_activity.PreferencesCommunicationActivity;
import net.evdario.hmi_modbus.settings_activity.PreferencesElementActivity;

public class MainActivityEditWorkSpace extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        BillingProcessor.IBillingHandler, CallBackFilePicker {

    /**
     * Resize overlay made by the zoom action; it is added to mainRelativeLayout as its own child
     * view.
     */
    DrawViewResize drawViewResize;
    /**
     * Maps each created view to its settings, in insertion order; a view missing from this map is
     * ignored by both listeners.
     */
    LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();
    RelativeLayout mainRelativeLayout;
    /**
     * Spinner entry tables keyed by an element's string hash id; the spinner-entries action
     * creates missing ones, and the copy and rotate actions pass this map into the SettingsElement
     * copy constructor.
     */
    HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();
    /**
     * Static map shared by all instances, keyed by image content id; the image actions use it to
     * decide which elements have images stored in the project.
     */
    public static HashMap<String, ContentImage> contentImagesHashMap = new HashMap<>();
    PopupMenu popupMenuElement;
    /**
     * View whose popup menu is open; the popup listener acts on it, and the Enter listener acts on
     * it alone when it is not null.
     */
    private View viewPopupMenu;
    /**
     * Multi-selection used by the Enter listener when no popup view is set; the server-choice
     * action leaves it holding only the popup view.
     */
    ArrayList<View> selectedCheckedViews = new ArrayList<>();

    ArrayList<HashMapParcelable> arrayListServersParams = new ArrayList<>();

    /**
     * Factor passed to every updateView call and to the resize overlay; it also divides the copy
     * offset, and it starts at 1.
     */
    private float mScaling = 1;


    /**
     * Dispatches one popup item for the element under viewPopupMenu; it does nothing when that
     * view has no settings, but the undo snapshot is still taken and the menu is still dismissed.
     */
    private class OnPopupMenuListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Runs before the lookup and the switch, so every item, even one that changes nothing,
            // records an undo step first.
            createUndo();
            SettingsElement selectedSettingsElement = MainActivityEditWorkSpace.this.createdElementsMap.
                    get(viewPopupMenu);
            if (selectedSettingsElement != null) {
                switch (item.getItemId()) {
                    case R.id.popupMenuFunctionButtonEntries:
                        createDialogFunctionButtonClick();
                        break;
                    case R.id.popupMenuElementCommunicationSettings:
                        // Charts get a list of server addresses; every other element is edited
                        // through one communication preference screen.
                        if (ViewCreator.isChartView(selectedSettingsElement.getrLayoutId())) {
                            ArrayList<ServerAddress> serverAddresses = new ArrayList<>();
                            // With an empty server IP on the chart, no addresses are gathered and
                            // no elements are removed, so the list activity gets an empty list and
                            // no update period.
                            if (!selectedSettingsElement.getServerAddress().getServerIp().isEmpty()) {
                                serverAddresses.add(selectedSettingsElement.getServerAddress());
                                // Non-chart elements sharing the chart's id are moved into the chart's server list
                                Iterator<Map.Entry<View, SettingsElement>> iterator = createdElementsMap.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    SettingsElement settingsElement = iterator.next().getValue();
                                    if (settingsElement.getStringHashId().equals(selectedSettingsElement.getStringHashId())) {
                                        if (!ViewCreator.isChartView(settingsElement.getrLayoutId())) {
                                            serverAddresses.add(settingsElement.getServerAddress());
                                            // Removing through the iterator keeps the loop valid;
                                            // calling createdElementsMap.remove inside it would
                                            // throw ConcurrentModificationException.
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                            Intent intentList = new Intent(MainActivityEditWorkSpace.this, ActivityChartCommList.class);
                            intentList.putExtra("file_path_csv", selectedSettingsElement.getDrawableImagePath());
                            intentList.putExtra("servers_list", serverAddresses);
                            // The chart's own address is always added first, so the first entry's
                            // write constant is the chart's update period.
                            if (!serverAddresses.isEmpty()) {
                                intentList.putExtra("update_period", serverAddresses.get(0).getRequestWriteConstant());
                            }
                            intentList.putExtra("max_value", selectedSettingsElement.getMaximalAndXRangeValue());
                            intentList.putExtra("min_value_for_chart", selectedSettingsElement.getMinimalValue());
                            intentList.putExtra("max_value_for_chart", selectedSettingsElement.getMaximalValueForChart());
                            intentList.putParcelableArrayListExtra("ArrayListParcelable", arrayListServersParams);
                            intentList.putExtra(ActivityVirtualElementsList.VIRTUAL_ELEMENTS_LIST, serverAddressesVirtualCommunication());
                            startActivityForResult(intentList, 12);
                        } else {
                            // The element's communication settings and range go into default
                            // shared preferences before the activity starts; the range is stored
                            // as strings, like the other values in this editor.
                            CommunicationSettings.copyCommSettingsToEditor(getApplicationContext(), selectedSettingsElement.getServerAddress());
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            editor.putString(getString(R.string.element_comm_maximal_value), String.valueOf(selectedSettingsElement.getMaximalAndXRangeValue()));
                            editor.putString(getString(R.string.element_comm_minimal_value), String.valueOf(selectedSettingsElement.getMinimalValue()));
                            editor.apply();
                            Intent intent = new Intent(MainActivityEditWorkSpace.this, PreferencesCommunicationActivity.class);
                            intent.putExtra("rId", selectedSettingsElement.getrLayoutId());
                            startActivityForResult(intent, 4);
                            // This break leaves the switch, so the break after the else is reached
                            // only from the chart branch.
                            break;
                        }
                        break;
                    case R.id.popupMenuElementChoiceServer:
                        // The selection is cleared first, so after this case selectedCheckedViews
                        // holds only the popup view.
                        clearSelectedItems();
                        launchServerList();
                        selectedCheckedViews.add(viewPopupMenu);
                        break;
                    case R.id.popupMenuImageLoad:
                        Intent i = new Intent(MainActivityEditWorkSpace.this, ActivityListViewImages.class);
                        ArrayList<ContentImage> arrayList = new ArrayList<>();
                        ArrayList<String> strings = new ArrayList<>();
                        HashSet<String> fileNameSet = new HashSet<>();
                        // When images are kept in the project, only elements whose content id is
                        // present in contentImagesHashMap are listed.
                        boolean loadContentInProject = isLoadContentImages(getApplicationContext());
                        for (SettingsElement settingsElement : createdElementsMap.values()) {
                            String filePath = settingsElement.getDrawableImagePath();
                            // Elements with no main image path are skipped, together with their
                            // on-state image.
                            if (!filePath.isEmpty()) {
                                if (loadContentInProject && !contentImagesHashMap.containsKey(settingsElement.getImageContent())) {
                                    continue;
                                }
                                // fileNameSet removes duplicate paths. ContentImage entries carry
                                // an empty byte array and only the file name, and strings stays
                                // index-aligned with arrayList. Example: two buttons sharing paths
                                // a and b give arrayList [a, b] and two matching ids.
                                if (!fileNameSet.contains(filePath)) {
                                    arrayList.add(new ContentImage(new byte[0], filePath));
                                    strings.add(settingsElement.getImageContent());
                                    fileNameSet.add(filePath);
                                }
                                // The on-state path is added right after the main path, even when
                                // the main path was already listed.
                                filePath = settingsElement.getDrawableImagePathOnState();
                                if (!fileNameSet.contains(filePath)) {
                                    arrayList.add(new ContentImage(new byte[0], filePath));
                                    strings.add(settingsElement.getImageContentOnState());
                                    fileNameSet.add(filePath);
                                }
                            }
                        }
                        i.putExtra("file_name_images_loaded", arrayList);
                        i.putExtra("hash_id_images_loaded", strings);
                        // The selected element's width and height go out as a Point.
                        i.putExtra("dimensions", new Point(selectedSettingsElement.getWidth(), selectedSettingsElement.getHeight()));
                        startActivityForResult(i, 11);
                        break;
                    case R.id.popupMenuSettingElement:
                        // Sizes, position, text, alignment and font size are stored as strings,
                        // while colours and the layout id are stored as ints, so the preference
                        // activity started next finds every field of the element in default shared
                        // preferences.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString(getResources().getString(R.string.element_width), String.valueOf(selectedSettingsElement.getWidth()));
                        editor.putString(getResources().getString(R.string.element_height), String.valueOf(selectedSettingsElement.getHeight()));
                        editor.putString(getResources().getString(R.string.element_x), String.valueOf(selectedSettingsElement.getX()));
                        editor.putString(getResources().getString(R.string.element_y), String.valueOf(selectedSettingsElement.getY()));
                        editor.putString(getString(R.string.element_text), selectedSettingsElement.getText());
                        editor.putString(getString(R.string.element_text_on_state), selectedSettingsElement.getTextOnState());
                        editor.putString(getString(R.string.element_text_align), String.valueOf(selectedSettingsElement.getGravity()));
                        editor.putString(getString(R.string.element_font_size), String.valueOf(selectedSettingsElement.getTextSize()));
                        editor.putInt(getString(R.string.element_font_color), selectedSettingsElement.getTextColor());
                        editor.putInt(getString(R.string.element_background_color), selectedSettingsElement.getBackgroundColor());
                        editor.putInt(getString(R.string.element_r_layout_id), selectedSettingsElement.getrLayoutId());
                        editor.putInt(getString(R.string.element_chart_axis_color), selectedSettingsElement.getChartAxisColor());
                        editor.putString(getString(R.string.element_chart_numbers_of_x_axis_labels), String.valueOf(selectedSettingsElement.getChartNumberXLabels()));
                        editor.apply();
                        Intent intent = new Intent(MainActivityEditWorkSpace.this, PreferencesElementActivity.class);
                        startActivityForResult(intent, 1);
                        break;
                    case R.id.popupMenuQuickSettings:
                        createDialogQuickSettings();
                        break;
                    case R.id.popupMenuImageFullScreen:
                        // The element is placed at 0,0 with the layout's current width and height,
                        // then redrawn with the scaling factor; requestLayout makes the parent lay
                        // it out again.
                        selectedSettingsElement.setXY(0, 0);
                        selectedSettingsElement.setWidthHeight(mainRelativeLayout.getWidth(), mainRelativeLayout.getHeight());
                        selectedSettingsElement.updateView(viewPopupMenu, mScaling);
                        mainRelativeLayout.requestLayout();
                        break;
                    case R.id.popupMenuImageBringToFront:
                        // bringToFront moves the view to the end of its parent's child list, so it
                        // is drawn on top of the others.
                        viewPopupMenu.bringToFront();
                        break;
                    case R.id.popupMenuImageBringToBack:
                        sendViewToBack(viewPopupMenu);
                        break;
                    case R.id.popupMenuElementSetSpinnerEntries:
                        intent = new Intent(MainActivityEditWorkSpace.this, DialogSpinnerEntries.class);
                        // This is the same element as selectedSettingsElement, looked up again by
                        // the popup view.
                        String stringId = createdElementsMap.get(viewPopupMenu).getStringHashId();
                        MatchingStringsNumbers matchingStringsNumbers = spinnersList.get(stringId);
                        // A missing table is created and stored in spinnersList here, so an entry
                        // already exists under this id when the entries activity returns.
                        if (matchingStringsNumbers == null) {
                            matchingStringsNumbers = new MatchingStringsNumbers(stringId);
                            spinnersList.put(stringId, matchingStringsNumbers);
                        }
                        TreeMap<Integer, String> integerStringTreeMap = matchingStringsNumbers.getIntegerStringHashMap();
                        // getEmptyMap gives an empty map when the table has none; the two arrays
                        // below then have length zero.
                        if (integerStringTreeMap == null) {
                            integerStringTreeMap = matchingStringsNumbers.getEmptyMap();
                        }
                        int i1 = 0;
                        int[] int_values = new int[integerStringTreeMap.size()];
                        String[] string_values = new String[integerStringTreeMap.size()];
                        // TreeMap keys come in ascending order, so the arrays are sorted by number
                        // and stay index-aligned. Example: {0:"Off", 1:"On"} gives [0, 1] and
                        // ["Off", "On"].
                        for (Integer integer : integerStringTreeMap.keySet()) {
                            int_values[i1] = integer;
                            string_values[i1] = integerStringTreeMap.get(int_values[i1]);
                            i1++;
                        }
                        intent.putExtra("int16ValuesSpinner", int_values);
                        intent.putExtra("stringValuesSpinner", string_values);
                        startActivityForResult(intent, 9);
                        break;
                    case R.id.popupMenuDeleteElement:
                        deleteElement(viewPopupMenu, null);
                        break;
                    case R.id.popupMenuZooming:
                        // The overlay wraps the popup view and its settings and is added on top of
                        // the layout; it is stored in drawViewResize.
                        drawViewResize = new DrawViewResize(getApplicationContext(), viewPopupMenu,
                                mainRelativeLayout, selectedSettingsElement, mScaling);
                        mainRelativeLayout.addView(drawViewResize);
                        break;
                    case R.id.popupMenuCopy:
                        // The copy is placed at x 30, with y equal to the sliding layout height
                        // divided by the scaling factor and rounded. Example: 300 px at scaling
                        // 1.5 gives y 200. The view returned by createNewElement is then redrawn.
                        SettingsElement settingsElement = new SettingsElement(selectedSettingsElement,
                                spinnersList);
                        settingsElement.setXY(30, Math.round(getResources().
                                getDimension(R.dimen.sliding_layout_full_height) / mScaling));
                        settingsElement.updateView(createNewElement(settingsElement, mainRelativeLayout, false), mScaling);
                        break;
                    case R.id.popupMenuRotateItem:
                        // Only progress elements rotate; for any other element this case does
                        // nothing.
                        if (ViewCreator.isProgress((selectedSettingsElement.getrLayoutId()))) {
                            // The centre is found with integer division, and the rotated element
                            // keeps that centre. Example: x 100, y 50, width 200, height 40 give
                            // centre 200,70; the rotated 40 by 200 element lands at 180,-30.
                            int xProgressBar = selectedSettingsElement.getX() + selectedSettingsElement.getWidth() / 2;
                            int yProgressBar = selectedSettingsElement.getY() + selectedSettingsElement.getHeight() / 2;
                            SettingsElement settingsElementRotated = new SettingsElement(selectedSettingsElement, spinnersList);
                            // Swap each progress layout for its rotated counterpart
                            switch (selectedSettingsElement.getrLayoutId()) {
                                case 6:
                                    settingsElementRotated.setRid(11);
                                    break;
                                case 11:
                                    settingsElementRotated.setRid(6);
                                    break;
                                case 8:
                                    settingsElementRotated.setRid(12);
                                    break;
                                case 12:
                                    settingsElementRotated.setRid(8);
                                    break;
                            }
                            // Width and height are swapped even for a layout id that no case above
                            // matches; such an id stays unchanged.
                            settingsElementRotated.setWidthHeight(selectedSettingsElement.getHeight(), selectedSettingsElement.getWidth());
                            settingsElementRotated.setXY(xProgressBar - settingsElementRotated.getWidth() / 2,
                                    yProgressBar - settingsElementRotated.getHeight() / 2);
                            // The replacement is made from the copy before the original is
                            // deleted, and clearPopupView then drops the reference to the removed
                            // view.
                            createNewElement(settingsElementRotated, mainRelativeLayout, false);
                            deleteElement(viewPopupMenu, null);
                            clearPopupView();
                        }
                        break;
                    case R.id.popupMenuSetIpCameraFile:
                        createDialogSetText();
                        break;
                    case R.id.popupMenuSetPasswordAndLoginIpCam:
                        createDialogSetLoginAndPassword();
                        break;
                    case R.id.popupMenuSetDrawable:
                        intent = new Intent(MainActivityEditWorkSpace.this, ActivityListViewDrawables.class);
                        arrayList = new ArrayList<>();
                        strings = new ArrayList<>();
                        fileNameSet = new HashSet<>();
                        // Two listing modes follow. Without project content, buttons are listed by
                        // file path; with project content, buttons and function buttons are listed
                        // by content id. Either way each element adds its normal and on-state
                        // image as a pair, so the list alternates normal, on-state.
                        if (!isLoadContentImages(getApplicationContext())) {
                            for (SettingsElement setSettingsElement : createdElementsMap.values()) {
                                String filePath = setSettingsElement.getDrawableImagePath();
                                String filePathOnState = setSettingsElement.getDrawableImagePathOnState();
                                boolean isButton = ViewCreator.isButton(setSettingsElement.getrLayoutId());
                                // A button is listed only when both of its paths are set and
                                // neither path has been listed yet.
                                if (isButton && !filePath.isEmpty() && !filePathOnState.isEmpty()) {
                                    if (!fileNameSet.contains(filePath) && !fileNameSet.contains(filePathOnState)) {
                                        arrayList.add(new ContentImage(new byte[0], filePath));
                                        strings.add(setSettingsElement.getImageContent());
                                        fileNameSet.add(filePath);
                                        arrayList.add(new ContentImage(new byte[0], filePathOnState));
                                        strings.add(setSettingsElement.getImageContentOnState());
                                        fileNameSet.add(filePathOnState);
                                    }
                                }
                            }
                        } else {
                            Set<String> objects = new LinkedHashSet<>();
                            for (SettingsElement setSettingsElement : createdElementsMap.values()) {
                                if (!(ViewCreator.isButton(setSettingsElement.getrLayoutId()) ||
                                        ViewCreator.isFunctionButton(setSettingsElement.getrLayoutId()))) {
                                    continue;
                                }
                                String imageContent = setSettingsElement.getImageContent();
                                String imageContentOnState = setSettingsElement.getImageContentOnState();
                                // Both content ids must be non-empty and both must be found in
                                // contentImagesHashMap; copies carry only the file name with an
                                // empty byte array.
                                if (imageContent.isEmpty() || imageContentOnState.isEmpty()) {
                                    continue;
                                }
                                ContentImage imageOnState = contentImagesHashMap.get(imageContentOnState);
                                ContentImage image = contentImagesHashMap.get(imageContent);
                                // Duplicates are detected only by the main content id; the
                                // on-state id is recorded in objects, but it is never checked.
                                if (!objects.contains(imageContent) && imageOnState != null && image != null) {
                                    ContentImage imageCopy = new ContentImage(new byte[0], image.getFileName());
                                    ContentImage imageOnStateCopy = new ContentImage(new byte[0], imageOnState.getFileName());
                                    objects.add(imageContent);
                                    strings.add(imageContent);
                                    arrayList.add(imageCopy);
                                    objects.add(imageContentOnState);
                                    strings.add(imageContentOnState);
                                    arrayList.add(imageOnStateCopy);
                                }
                            }
                        }
                        intent.putExtra("file_name_images_loaded", arrayList);
                        intent.putExtra("hash_id_images_loaded", strings);
                        intent.putExtra("dimensions", new Point(selectedSettingsElement.getX(), selectedSettingsElement.getY()));
                        // The activity is told which of the two listing modes built the list.
                        intent.putExtra("loadContentInProject", isLoadContentImages(getApplicationContext()));
                        startActivityForResult(intent, 5);
                        break;
                }
            }
            // The menu is dismissed for every item, even when no element was found.
            if (MainActivityEditWorkSpace.this.popupMenuElement != null) {
                MainActivityEditWorkSpace.this.popupMenuElement.dismiss();
            }
            // Returning true marks every item as handled.
            return true;
        }
    }

    /**
     * Applies a typed dimension when Enter goes down in one of the size or position fields, then
     * redraws each affected element.
     */
    private class OnDimensionEnter implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    ArrayList<View> selectedViews;
                    // A popup view has priority; otherwise the shared selectedCheckedViews list
                    // itself is used, not a copy.
                    if (viewPopupMenu != null) {
                        selectedViews = new ArrayList<>();
                        selectedViews.add(viewPopupMenu);
                    } else {
                        selectedViews = selectedCheckedViews;
                    }
                    // An undo step is recorded only when at least one view is targeted.
                    if (!selectedViews.isEmpty()) {
                        createUndo();
                    }
                    for (View selectedView : selectedViews) {
                        SettingsElement selectedSettingsElement = createdElementsMap.get(selectedView);
                        if (selectedSettingsElement != null) {
                            // The key source is read as a TextView, and its id decides which
                            // property receives the parsed number.
                            TextView editText = (TextView) v;
                            switch (editText.getId()) {
                                case R.id.editTextInputHeight:
                                    // The second argument to parsePositiveInt is 10 for height,
                                    // width and text size, and 0 for x and y.
                                    selectedSettingsElement.setHeight(CommunicationSettings.parsePositiveInt(editText.getText().toString(),
                                            10, getApplicationContext()));
                                    break;
                                case R.id.editTextInputWidth:
                                    selectedSettingsElement.setWidth(CommunicationSettings.parsePositiveInt(editText.getText().toString(),
                                            10, getApplicationContext()));
                                    break;
                                case R.id.editTextInputTextSize:
                                    selectedSettingsElement.setTextSize(CommunicationSettings.parsePositiveInt(editText.getText().toString(),
                                            10, getApplicationContext()));
                                    break;
                                case R.id.editTextInputX:
                                    selectedSettingsElement.setX(CommunicationSettings.parsePositiveInt(editText.getText().toString(),
                                            0, getApplicationContext()));
                                    break;
                                case R.id.editTextInputY:
                                    selectedSettingsElement.setY(CommunicationSettings.parsePositiveInt(editText.getText().toString(),
                                            0, getApplicationContext()));
                                    break;
                            }
                            // Each element is redrawn after its own change, and the layout is
                            // asked to lay out again only once, after the loop.
                            selectedSettingsElement.updateView(selectedView, mScaling);
                        }
                    }
                    mainRelativeLayout.requestLayout();
                    // Enter is consumed only on key down; Enter key up and every other key return
                    // false and go on to normal handling.
                    return true;
                }
            }
            return false;
        }
    }
}
