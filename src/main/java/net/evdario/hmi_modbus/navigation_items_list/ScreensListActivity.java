/*
 * Lets the user edit a list of screen definitions received through the launching intent: rename,
 * remove, reorder, set a background color or image, and add screens, then hands the edited list
 * back as the activity result. screensList holds the data; after each change that the rows
 * display, updateArrayAdapter rebuilds the adapter rows from it. The inner adapter's up and down
 * buttons swap neighbouring entries. Picking an image goes through DialogFilePicker, which answers
 * through getFilePath, and mPosition carries the chosen row across that call.
 */
package net.evdario.hmi_modbus.navigation_items_list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.developer.filepicker.model.DialogConfigs;
import com.rarepebble.colorpicker.ColorPickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evdario.hmi_modbus.CallBackFilePicker;
import net.evdario.hmi_modbus.DialogFilePicker;
import net.evdario.hmi_modbus.DialogUtils;
import net.evdario.hmi_modbus.LoadWorkSpaceSQL;
import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;

public class ScreensListActivity extends AppCompatActivity implements CallBackFilePicker {
    public static final String ARRAY_SCREEN_TITLES = "array_screen_names";
    /**
     * Replaced in onCreate by the intent extra; this same list object is returned when the user
     * confirms.
     */
    ArrayList<ScreenParams> screensList = new ArrayList<>();
    /**
     * One map per screen, in screensList order, keyed by the SCREEN_* constants; cleared and
     * refilled rather than reassigned, because the adapter keeps a reference to this list.
     */
    ArrayList<Map<String, Object>> stringsForAdapter = new ArrayList<>();
    static final String SCREEN_NAME = "name_screen";
    static final String SCREEN_BACKGROUND_FILE_NAME = "screen_background_file_name";
    static final String SCREEN_SAVE_ASPECT_RATIO = "screen_save_the_aspect_ratio";
    SimpleAdapter mSimpleAdapter;
    /**
     * mPosition is the row whose background image is being picked; screenMaxNumber is the highest
     * screen number seen so far, used to number new screens.
     */
    int mPosition, screenMaxNumber;
    private Context mContext;
    private static final int RESULT_FILE_PICKER = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] from = {SCREEN_NAME, SCREEN_BACKGROUND_FILE_NAME};
        int[] to = {R.id.textViewItemScreenName, R.id.textViewItemScreenFileName};
        setContentView(R.layout.screens_list);
        mContext = this;
        Intent intent = getIntent();
        // The caller must supply this extra: if it is absent the result is null and the loop below
        // throws.
        screensList = intent.getParcelableArrayListExtra(ARRAY_SCREEN_TITLES);
        screenMaxNumber = 0;
        // Example: screens numbered 1, 4 and 2 leave screenMaxNumber at 4, so the next added
        // screen gets number 5 even though only three exist.
        for (ScreenParams params : screensList) {
            screenMaxNumber = Math.max(screenMaxNumber, params.getScreenNumber());
        }

        mSimpleAdapter = new MySimpleAdapter(getApplicationContext(), stringsForAdapter, R.layout.item_screens_list, from, to);
        ListView listView = findViewById(R.id.listViewScreensNames);
        listView.setAdapter(mSimpleAdapter);
        updateArrayAdapter();

        View buttonResult = findViewById(R.id.buttonResultListScreens);
        buttonResult.setOnClickListener(view -> {
            Intent ret = new Intent();
            // Returned under the same key it arrived with, so the caller reads it back the way it
            // sent it.
            ret.putExtra(ARRAY_SCREEN_TITLES, screensList);
            setResult(RESULT_OK, ret);
            finish();
        });
        View buttonAdd = findViewById(R.id.buttonAddNewScreen);
        buttonAdd.setOnClickListener(view -> {
            createDialogNewScreen();
        });
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            createPopupMenu(view, position);
        });
    }

    private void createPopupMenu(View view, int position) {
        PopupMenu popupMenu = new PopupMenu(ScreensListActivity.this, view);
        popupMenu.inflate(R.menu.popup_menu_screen_list);
        // An empty image path means the screen has no background image, so removing one is only
        // offered when a path is set.
        if (!screensList.get(position).getScreenImageFile().isEmpty()) {
            popupMenu.getMenu().findItem(R.id.popupMenuScreensRemoveBackgound).setVisible(true);
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.popupMenuScreensRename:
                    createDialogRenameRemoveScreen(position);
                    break;
                case R.id.popupMenuScreensRemove:
                    // Removal needs no confirmation; later rows shift up by one, and the rebuilt
                    // adapter matches the new indexes.
                    screensList.remove(position);
                    updateArrayAdapter();
                    break;
                case R.id.popupMenuScreensSelectColor:
                    createDialogColorPicker(position);
                    break;
                case R.id.popupMenuScreensSetBackground:
                    // Saved because the chosen file arrives later through getFilePath, which has
                    // no position of its own.
                    mPosition = position;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Opens the picker in the folder used last time, or in the projects folder on
                    // first use.
                    String pathToFile = sharedPreferences.getString("path_to_image_file", LoadWorkSpaceSQL.getProjectsPath());
                    DialogFilePicker dialogFilePicker = new DialogFilePicker(this, this);
                    dialogFilePicker.createDialogFilePicker(pathToFile, DialogConfigs.FILE_SELECT);
                    break;
                case R.id.popupMenuScreensRemoveBackgound:
                    screensList.get(position).setScreenImageFile("");
                    updateArrayAdapter();
                    break;
            }
            return true;
        });
        popupMenu.show();
    }

    @Override
    public void getFilePath(String filePath) {
        File file = new File(filePath);
        // createFromPath returns null for a file it cannot decode as an image, so such a pick
        // leaves the screen unchanged.
        Drawable testDrawable = Drawable.createFromPath(file.getAbsolutePath());
        if (testDrawable != null) {
            screensList.get(mPosition).setScreenImageFile(file.getAbsolutePath());
            updateArrayAdapter();
        }
        // The parent folder is remembered even when the file was not an image, so the next picker
        // opens there.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("path_to_image_file", file.getParent());
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards permission results to the file picker helper, which handles storage access for
        // the picker.
        DialogFilePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void createDialogColorPicker(int position) {
        ColorPickerView colorPickerView = new ColorPickerView(mContext);
        // A stored color of 0 is treated as unset and shown as white; the same 0 is also the value
        // of fully transparent black.
        colorPickerView.setColor((screensList.get(position).getScreenBackgroundColor() == 0) ? Color.WHITE :
                screensList.get(position).getScreenBackgroundColor());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(colorPickerView);
        builder.setMessage("Choose a color of the background screen")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    int color = colorPickerView.getColor();
                    // Only the screen parameters change here; rows do not show the color, so the
                    // adapter is not rebuilt.
                    screensList.get(position).setScreenBackgroundColor(color);
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createDialogRenameRemoveScreen(int position) {
        // Ignores a position outside the list, for example one left over from a row that has since
        // been removed.
        if (position >= 0 && position < screensList.size()) {
            String currentName = screensList.get(position).getScreenTitle();
            EditText editText = DialogUtils.getEditTextForDialog(getApplicationContext(), currentName, currentName);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(editText);
            builder.setTitle(R.string.edit_screen_params)
                    .setNegativeButton(R.string.cancel, null)
                    .setNeutralButton(R.string.remove_screen, (dialog, id) -> {
                        // Same effect as the popup's remove item, offered from inside the edit
                        // dialog.
                        screensList.remove(position);
                        updateArrayAdapter();
                    })
                    .setPositiveButton(R.string.ok, (dialog, id) -> {
                        String screenName = editText.getText().toString();
                        screensList.get(position).setScreenTitle(screenName);
                        updateArrayAdapter();
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void updateArrayAdapter() {
        stringsForAdapter.clear();
        for (ScreenParams params : screensList) {
            Map<String, Object> map = new HashMap<>();
            map.put(SCREEN_NAME, params.getScreenTitle());
            // Screens without an image show the no_background text in place of a path.
            if (params.getScreenImageFile().isEmpty()) {
                map.put(SCREEN_BACKGROUND_FILE_NAME, getString(R.string.no_background));
            } else {
                map.put(SCREEN_BACKGROUND_FILE_NAME, params.getScreenImageFile());
            }
            map.put(SCREEN_SAVE_ASPECT_RATIO, true);
            stringsForAdapter.add(map);
        }
        mSimpleAdapter.notifyDataSetChanged();
    }

    private void createDialogNewScreen() {
        // The default name counts entries, not numbers: with screens numbered 1, 2 and 5 it
        // suggests "Screen #4" while the new screen gets number 6, and after removals a suggested
        // name can repeat an existing one.
        String defaultText = "Screen #" + (screensList.size() + 1);
        EditText editText = DialogUtils.getEditTextForDialog(getApplicationContext(), defaultText, defaultText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(editText);
        builder.setTitle(R.string.add_new_screen)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    String screenName = editText.getText().toString();
                    // Pre-increment, so screenMaxNumber grows before use and the new number is
                    // higher than any number present when the activity opened.
                    screensList.add(new ScreenParams(++screenMaxNumber, screenName, ""));
                    updateArrayAdapter();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Swaps two entries in place; both indexes must be valid or get throws.
     */
    static private void swapScreenElement(ArrayList<ScreenParams> arrayList,
                                          int i1, int i2) {
        ScreenParams params = arrayList.get(i1);
        arrayList.set(i1, arrayList.get(i2));
        arrayList.set(i2, params);
    }

    static private void swapIntElement(ArrayList<Integer> arrayList,
                                          int i1, int i2) {
        // The first value is read into a plain int before its slot is overwritten, then boxed
        // again when stored in the other slot.
        int firstValue = arrayList.get(i1).intValue();
        arrayList.set(i1, arrayList.get(i2));
        arrayList.set(i2, firstValue);
    }

    /**
     * SimpleAdapter binds the name and file text; this subclass adds the move up and move down
     * buttons on each row.
     */
    class MySimpleAdapter extends SimpleAdapter {
        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            View buttonUp = view.findViewById(R.id.buttonItemNavigationUp);
            // Listeners are set again on every getView call, because a recycled convertView may
            // have served another position and its old lambdas would capture the wrong index.
            buttonUp.setOnClickListener(v -> {
                // The first row cannot move up; for others, swapping with position - 1 and
                // rebuilding the rows redraws the list in the new order.
                if (position > 0) {
                    swapScreenElement(screensList, position, position - 1);
                    updateArrayAdapter();
                }
            });

            View buttonDown = view.findViewById(R.id.buttonItemNavigationDown);
            buttonDown.setOnClickListener(v -> {
                // The last row cannot move down; the bound comes from screensList, so it matches
                // the row count after the last rebuild.
                if (position < screensList.size() - 1) {
                    swapScreenElement(screensList, position, position + 1);
                    updateArrayAdapter();
                }
            });

            return view;
        }
    }

}
