/*
 * Builds the HMI workspace screen. onCreate sets up the toolbar, navigation drawer, billing or
 * banner ads, the tabbed palette of element templates and the listeners published in public static
 * fields. It then loads a saved project and, in viewer mode, starts it. The drawer menu is rebuilt
 * from screensList, and each screen item's id is its list index, so onNavigationItemSelected can
 * map a tap back to a ScreenParams. Two reserved high ids stand for the common screen and the
 * screens editor. The top panel's state lives in isPanelSlidingLayoutShow, which hidePanelOnTop
 * and showPanelOnTop flip as they start their animations.
 */
package net.evdario.hmi_modbus;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.developer.filepicker.model.DialogConfigs;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.evdario.hmi_modbus.SQL.DbBitmapUtility;
import net.evdario.hmi_modbus.SQL.DbHelperHMI_Modbus;
import net.evdario.hmi_modbus.align.SetAlignCoordinates;
import net.evdario.hmi_modbus.custom_views.DrawGrid;
import net.evdario.hmi_modbus.custom_views.DrawSelectingRect;
import net.evdario.hmi_modbus.custom_views.DrawViewResize;
import net.evdario.hmi_modbus.custom_views.InternalViewInterface;
import net.evdario.hmi_modbus.elements_settings.CommonSettings;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.LayoutElement;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.elements_settings.UndoElement;
import net.evdario.hmi_modbus.modbus.ModbusHelper;
import net.evdario.hmi_modbus.modbus.ModbusRead;
import net.evdario.hmi_modbus.modbus.ModbusReadGroup;
import net.evdario.hmi_modbus.modbus.ModbusReqType;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.navigation_items_list.ScreensListActivity;
import net.evdario.hmi_modbus.servers_list.ActivityServerList;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;
import net.evdario.hmi_modbus.settings_activity.ActivityChartCommList;
import net.evdario.hmi_modbus.settings_activity.ActivityVirtualElementsList;
import net.evdario.hmi_modbus.settings_activity.PreferencesCommunicationActivity;
import net.evdario.hmi_modbus.settings_activity.PreferencesElementActivity;
import net.evdario.hmi_modbus.settings_activity.PreferencesMainMenuActivity;

/**
 * Main working class, displays all elements on the screen
 *
 * The activity also acts as the billing callback, the navigation-drawer listener and the
 * file-picker callback. All state below is held for the activity's lifetime and is shared by
 * editing, undo and run mode.
 *
 * Receives navigation menu selections, billing callbacks and file picker callbacks, besides the
 * result of every settings activity it starts.
 */
public class MainActivityEditWorkSpace extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler,
        CallBackFilePicker {

    /**
     * Listener for the slide-up animation started by hidePanelOnTop. Only onAnimationEnd acts; the
     * start and repeat callbacks are left empty.
     */
    private class AnimationEnd implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The content container is hidden only once the slide finishes, so the panel stays on
            // screen while it moves out; the arrow then points down to offer reopening.
            findViewById(R.id.main_activity_content_fragment).setVisibility(View.GONE);
            slidingButton.setImageResource(R.drawable.arrow_down);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    //region variables ---------------------------------------------------------------------------------------------------------------------------------------
    private static final int RESULT_SCREENS_EDITOR = 8;
    /**
     * RESULT_SCREENS_EDITOR above is the request code given to startActivityForResult when
     * ScreensListActivity is opened. The codes in this block share that numbering, so they must
     * stay distinct for results to be told apart.
     */
    private static final int RESULT_CHOICE_DRAWABLE = 5;
    private static final int RESULT_PREFERENCES_COMMUNICATION = 4;
    private static final int RESULT_SERVERS_LIST_SELECT = 3;
    private static final int RESULT_COMMON_PREFERENCES = 2;
    private static final int RESULT_PREFERENCES = 1;
    private static final int CREATE_EXPORT_FILE = 13;
    private static final int RESULT_IMAGE_LIST_LOAD = 11;
    private static final int RESULT_CHART_COMMUNICATION = 12;
    private static final int ENABLE_TOOLS_BUTTONS = 0;
    private static final int ID_SCREEN_NOT_VISIBLE = -10;
    /**
     * Drawer item ids that sit far above any screen index. Screen items use their index as id, so
     * these only collide if screensList reaches 31999 entries. Used as the order value too, they
     * sort after all screens.
     */
    private static final int ID_MENU_COMMON_SCREEN = 31999;
    private static final int ID_MENU_ADD_NEW_SCREEN = 32000;
    private static final int RESULT_SPINNER_ENTRIES = 9;
    /**
     * When true, runProject and mainMenuVisibleOnStop leave the editing menu items untouched, and
     * the communication status goes to textViewCommunicationState instead of a running fragment.
     *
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
     * Index into screensList. changeScreen resets it to 0 when it is out of range, except for the
     * shared-elements screen number.
     *
     * Screen whose elements are made visible and polled in runProject; the value 31999 is special
     * there and is replaced by screen 0 before running.
     *
     * Screen whose elements are shown. After loading it takes the first entry of screensList, and
     * pasted elements from other screens are moved onto it.
     *
     * Screen number given to base elements dropped onto the workspace.
     */
    private int currentScreenNumber = 0; //number of screen shown now
    /**
     * Scale factor saved with each undo snapshot and written to shared preferences when a snapshot
     * is restored.
     *
     * SCALE IMAGE COEFFICIENT
     *
     * Refreshed by changeScaling through getScaling, whose lower bound of 0.1 keeps it positive;
     * pasteElements divides the layout size by it.
     *
     * Factor passed to every updateView call and to the resize overlay; it also divides the copy
     * offset, and it starts at 1.
     *
     * Divisor applied to pixel positions before they are stored in a SettingsElement, and passed
     * to updateView when drawing; with 2, a drop at x 200 px is stored as 100.
     */
    //значение масштабирования по умолчанию
    private float mScaling = 1.0f; // scale between design resolution and project resolution
    /**
     * True in run mode. It blocks undo and makes changeScreen also show shared elements and
     * restart communication.
     *
     * Set true only at the end of runProject's setup and cleared by stopCommunication.
     *
     * Switches every handler between writing to servers and designer editing.
     */
    private boolean mIsProjectRun = false;
    /**
     * Image storage mode that was last applied; loadMainSettings converts images only when the
     * preference differs from this value.
     */
    private boolean mIsLoadContentImages = false;
    /**
     * Turned into a level value by ViewCreator.getLevelInt and passed to setViewSettings when
     * element settings come back, so a rebuilt view matches the current on/off display.
     *
     * Toggled by the change-state menu item. It picks which level-list level every button element
     * shows, and the item's title always names the opposite state.
     */
    boolean isCheckedButtonsOnState;
    private boolean isPanelSlidingLayoutShow;
    /**
     * Set in onCreate from the communication preference, falling back to 0 when the stored text
     * does not parse.
     *
     * Static, so it is shared by every instance; popupMenuCreate passes it to getAddressPLC when
     * it builds the "PLC#" part of the communication menu title.
     *
     * Static, updated from the communication_default_plc_address preference when main settings
     * return, with 0 as the parse fallback.
     */
    public static int mDefaultPlcAddress;
    /**
     * Kept normalised by the touch handler so that left <= right and top <= bottom.
     */
    Rect               rectSelectingItems = new Rect();
      /**
       * Views the user has marked. setCheckedSelectedViews draws an overlay on them and
       * clearSelectedItems removes it.
       *
       * Views that server list changes in request 3 act on; they are cleared after every such
       * result.
       *
       * Multi-selection used by the Enter listener when no popup view is set; the server-choice
       * action leaves it holding only the popup view.
       */
      // контейнер для выбранных элементов (изменение размера, перемещение)
      ArrayList<View> selectedCheckedViews = new ArrayList<>(); // checked elements
    // контейнер для скопированных элементов
    ArrayList<SettingsElement> copiedElements = new ArrayList<>();
        /**
         * Keyed by element id; each value holds the integer-to-string pairs saved as
         * spinners_entries_list rows and handed to the Modbus readers.
         *
         * Spinner entry tables keyed by an element's string hash id; the spinner-entries action
         * creates missing ones, and the copy and rotate actions pass this map into the SettingsElement
         * copy constructor.
         */
        /*
        Spinner entries, keyed by the hash id of the spinner element
         */
        // names of spinners and integer values
        //список отображения анимационного спиннера
        HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();
    /**
     * After a screen edit, each entry's screen number equals its index in this list, and the jump
     * dialog relies on that.
     */
    //контейнер для хранения содержимого параметров экранов
    ArrayList<ScreenParams> screensList = new ArrayList<>();
    /**
     * Shared with ViewCreator in onCreate; being static, it outlives a single activity instance.
     *
     * Static, so the image cache is shared by every instance and outlives a single activity.
     *
     * Static map from image hash id to stored image content; synchronizeImageWithElements drops
     * entries that no element references.
     *
     * Shared by every instance: it maps a generated UUID string to the encoded image bytes and
     * source path, is refilled by loadImagesInList, and is written to the images_list table by
     * saveElements.
     *
     * Static map shared by all instances, keyed by image content id; the image actions use it to
     * decide which elements have images stored in the project.
     */
    //контейнер для хранения изображений элементов экранов
    // и картинок для кнопок, Индикаторов и рисунков ('drawable')
    public static HashMap<String, ContentImage> contentImagesHashMap = new HashMap<>();
                /**
                 * Maps each palette template view to its settings. createdElementsMap below holds
                 * elements placed on the workspace, and touchElement only acts on views found
                 * there.
                 *
                 * Elements whose view is a key here are skipped by popupMenuCreate, so they never get a popup
                 * menu or a selection highlight. Insertion order is kept.
                 *
                 * Palette templates; dropping one of these views creates a copy instead of moving it.
                 */
                LinkedHashMap<View, SettingsElement> baseElementsMap = new LinkedHashMap<>();
        /**
         * Maps each placed view to its settings. Insertion order is kept, so loops over it visit
         * elements in creation order; only views in this map count as real elements.
         *
         * The source of the SettingsElement for every dialog in this activity. Each dialog looks its
         * element up by view, usually viewPopupMenu, and does nothing if the lookup returns null.
         *
         * Insertion ordered map from each element view to its settings. Hidden virtual elements live
         * here as well, with screen number -10.
         *
         * Maps each placed view to its settings; the LinkedHashMap keeps insertion order, which is the
         * order runProject walks elements and builds the communication map.
         *
         * Maps each created view to its settings, in insertion order; a view missing from this map is
         * ignored by both listeners.
         *
         * Placed elements in insertion order; its key set is what rectangle selection scans.
         *
         * Insertion-ordered lookup from each element's work view to its settings; slider listeners
         * read it by the view returned from getViewWork.
         */
        //ХэшМап для Collections(storage) и сохранения порядка расположения элементов
        // напр.z для правильной загрузки картинок последовательно в imageView при поочередном заходе в таб списка
        LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();
        /**
         * Undo stack with the newest snapshot last. createUndo caps it at six entries.
         */
        ArrayList<UndoElement> undoElements = new ArrayList<>();
    /**
     * Replaced by the list returned from the server list and chart settings screens.
     */
    // Контейнер cо списками основных настроечных параметров для связи с сервером Modbus
    ArrayList<HashMapParcelable> arrayListServersParams = new ArrayList<>();
            private static final String PRODUCT_ID = "net.evdario.no_ads";
    /**
     * When true, onCreate goes through the billing check; when false, the banner container is
     * hidden outright.
     */
    private static boolean isAdsOn = true;
    /**
     * Set to false while a long-click drag runs and set back to true when the drag ends.
     */
    private boolean enableCoordinates = true;
                /**
                 * Touch point inside the dragged view; it anchors the drag shadow and is subtracted from the
                 * drop position so the element's top-left lands where the shadow's top-left was.
                 */
                private Point lastTouch ; //last touched point, for Drag
    /**
     * The view being dragged: a base element, a placed element, or the invisible container built
     * for a group.
     */
    private View selectedView; // link for button on move
    /**
     * Holds the application context from onCreate, so getContext returns null until the first
     * activity has been created.
     */
    private static Context mContext;
    /**
     * Static, so it is shared across instances; runProject always resets it to false at the start
     * of each run.
     */
    /*
    After authorization, allow access to changing values before the end of communications
     */
    private static boolean isAccessWriteAllowUntilEndCommunication = false;
    /**
     * Replaced in onCreate by the "file_name" intent extra, which is null when the caller did not
     * supply it.
     *
     * Save file name that export hands to LoadWorkSpaceSQL.exportFile.
     *
     * Default name for the save target; saveElements stores this value in shared preferences under
     * "file_name", whatever fileName it is given.
     *
     * Name of the current project database, shown in the title and used by save, exit and export.
     * Save-as replaces it only when the new name is not already in databaseList(); being static,
     * it outlives a single activity instance.
     */
    public static String mFileNameSave = "file_save2";
    /**
     * After loadMainSettings this holds the grid size already multiplied by mScaling, not the raw
     * preference value.
     */
    //переменные для перетаскивания и рисования сетки
    private int mGridSize;
    /**
     * When true, drop offsets are rounded to the nearest multiple of mGridSize.
     */
    private boolean mSnapToGrid;
    /**
     * Element view that the current popup or settings screen works on; most result branches look
     * up its SettingsElement in createdElementsMap.
     *
     * View whose popup menu is open; the popup listener acts on it, and the Enter listener acts on
     * it alone when it is not null.
     */
    /*
    A temporary variable that stores the view that was selected
     */
    private View viewPopupMenu;
    /**
     * Static listener that enableOnClickViews puts back on every element, so one handler serves
     * all element views.
     */
    public static View.OnClickListener          onClickListener;
        public static View.OnLongClickListener      onLongClick;
        /*
        Listener for clicks on the popup menu items
         */
        PopupMenu.OnMenuItemClickListener popupMenuListener;
    public static View.OnTouchListener          touchElement;
    public static SeekBar.OnSeekBarChangeListener    onSeekBarChangeListener;
    public static AdapterView.OnItemSelectedListener onSpinnerItemClick;
    /**
     * Static touch listener for editing; runProject detaches it from the main layout and
     * stopProject reattaches it.
     */
    private static OnTouchMainLayout onTouchMainLayout;
    /**
     * Overwritten in onCreate with the pixel size of R.dimen.paging_elements.
     */
    public static float paddingTextInPx = 1.0F;
    /**
     * While true, a back press hides the log instead of closing the drawer or leaving, because
     * onBackPressed checks it first.
     */
    private boolean showModbusLog;
    /**
     * Set by the first back press in viewer mode and cleared by a Handler 3000 ms later; a second
     * press while it is true closes the activity.
     */
    private boolean bExit3s;
    private boolean isActionBarVisible = true;
    /**
     * The remove-ads dialog starts a purchase only while this is true and billingProcessor is not
     * null; otherwise OK just dismisses.
     */
    private boolean readyToPurchase = false;
    BillingProcessor billingProcessor;
    View buttonOpenTabAddElements;
    DrawGrid drawGrid;
    /**
     * Resize overlay made by the zoom action; it is added to mainRelativeLayout as its own child
     * view.
     */
    DrawViewResize drawViewResize;
    private DrawSelectingRect mSelectingRect;
    View layoutTabs;
    ListView listViewLog;
    Menu mainMenu;
    /**
     * Parent layout for every element view; its child order is the order undo snapshots are taken
     * in.
     *
     * Parent of every element view, including hidden virtual elements, and of the grid and resize
     * overlays.
     */
    /*
    Main view container, we place everything here.
     */
    //корневой лэйаут
    RelativeLayout mainRelativeLayout;          //основная панель
    /**
     * When either reader is non-null while mIsProjectRun is set, an update of the server list
     * first stops communication and then restarts the project afterwards.
     */
    ModbusRead modbusRead;                      //класс Модбус
    ModbusReadGroup modbusReadGroup;            //класс Модбус
    /*
    The popup menu that will appear by pressing the selected element
     */
    PopupMenu popupMenuElement;
    ImageView slidingButton;
    //endregion

    public static Context getContext() {
        return mContext;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: views are looked up after setContentView, and the workspace layout
        // must be found before the grid, selection rectangle and palette views are attached to it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_navigation);
        // Forces the dark theme for the whole app process, not just this activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        mContext = getApplicationContext();
        // Set unconditionally before any read. Every isViewer branch below therefore takes the
        // viewer path: viewer key and ad unit, hidden edit buttons and arrow, and
        // runProject(true).
        isViewer = true;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /** Инициализация рекламы, если осталась */
        if (isAdsOn) {

            // The key passed to BillingProcessor depends on the viewer or editor mode.
            String licenseKey;
             if (isViewer) {
                 licenseKey = "YOUR_VIEWER_LICENSE_KEY";
            } else {

                licenseKey = "YOUR_EDITOR_LICENSE_KEY";
            }
            // Without the billing service the user gets a toast and the banner is shown at once.
            // With it, a BillingProcessor is created with this activity as its handler, and no
            // banner is added at this point.
            boolean iabServiceAvailable = BillingProcessor.isIabServiceAvailable(getApplicationContext());
            if (!iabServiceAvailable) {
                Toast.makeText(this, "In-app billing service is unavailable.", Toast.LENGTH_LONG).show();
            }
            if (iabServiceAvailable) {
                billingProcessor = new BillingProcessor(this, licenseKey, this);
                billingProcessor.initialize();

            } else {
                showAdView(true);
            }

        } else {
            showAdView(false);
        }


        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        /**add new screen*/
        screensList.add(new ScreenParams(0,"Screen #1",""));
        // screensList has just received its single default screen numbered 0, so the drawer starts
        // with one screen item whose id is 0.
        navigationMenuAddAllElement();

        /** slideToFragment main tabs panel*/
        FragmentGroupActionButtons mainFragment = new FragmentGroupActionButtons();
        // The action-button fragment and the palette tabs fragment go into their own containers;
        // slidingTabsElementsFragment is kept so its tab layouts can be set after the palette is
        // built.
        slideToFragment(mainFragment, R.id.main_activity_content_fragment);
        SlidingTabsElementsFragment slidingTabsElementsFragment = new SlidingTabsElementsFragment();
        slideToFragment(slidingTabsElementsFragment, R.id.layoutElementsAdd);
        mainRelativeLayout = findViewById(R.id.mainLayout);
        // Shows screen number 0, the default screen added above.
        changeScreen(0);

        paddingTextInPx = this.getResources().getDimensionPixelSize(R.dimen.paging_elements);

        listViewLog = findViewById(R.id.listViewLog);
        // The log list starts with an empty adapter that uses the request/response row layout.
        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<String>(getApplicationContext(), R.layout.item_request_and_response);

        listViewLog.setAdapter(itemsAdapter);

        // RelativeLayout draws later children on top, so the selection rectangle added next draws
        // above the grid.
        drawGrid = new DrawGrid(getApplicationContext());
        mainRelativeLayout.addView(drawGrid);
        mSelectingRect = new DrawSelectingRect(getApplicationContext());
        mainRelativeLayout.addView(mSelectingRect);
        // Kept in a static field as the touch handler for the workspace background.
        onTouchMainLayout = new OnTouchMainLayout();
        mainRelativeLayout.setOnTouchListener(onTouchMainLayout);
        layoutTabs = findViewById(R.id.layoutTabs);
        popupMenuListener = new OnPopupMenuListener();
        onLongClick = new OnLongClick();
        onClickListener = new OnClick();
        // Touch handler for placed elements. It first records the touch point in the view's own
        // coordinates. While the project runs, a ToggleButton whose request type is 33 calls
        // accessRequestWriteBooleanValue with 34 and true on press. On release, for type 33 or 34,
        // it writes false and unchecks itself.
        touchElement = (v, event) -> {
             if (enableCoordinates) {
                 lastTouch = new Point((int) event.getX(), (int) event.getY());
                 Log.d("coord"  , "x = " + (int) event.getX() + " y = " + (int) event.getY());
             }
                // Palette templates and other views are absent from createdElementsMap, so they
                // skip the write logic and only have their coordinates logged.
                SettingsElement sev = createdElementsMap.get(v);
                if (sev != null) {
                    ServerAddress serverAddress = sev.getServerAddress();
                    Log.d("Clicked", "Value: " + event.toString());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (mIsProjectRun) {
                                if (serverAddress.getModbusReqType() == ModbusReqType.READ_SET_BIT_MOMENTARY) {
                                    if (v instanceof ToggleButton) {
                                         accessRequestWriteBooleanValue(v, ModbusReqType.WRITE_SET_BIT_MOMENTARY, true);
                                        Log.d("Clicked", "set true " + v.toString());

                                        // For button layouts the visual level is set from
                                        // ViewCreator.getLevelInt(false) right after the press
                                        // request.
                                        if (ViewCreator.isButton(sev.getrLayoutId())) {
                                            ViewCreator.setLevelListView(v, sev, ViewCreator.getLevelInt(false));
                                        }
                                    }
                                }
                            }
                            break;

                        // CANCEL is handled like UP, so a gesture taken over by a parent still
                        // sends the release write and unchecks the button.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (mIsProjectRun) {
                                if (serverAddress.getModbusReqType() == ModbusReqType.READ_SET_BIT_MOMENTARY || serverAddress.getModbusReqType() == ModbusReqType.WRITE_SET_BIT_MOMENTARY) {
                                    if (v instanceof ToggleButton) {
                                        // The false write goes out only when access was granted
                                        // for the rest of the session or the address has no
                                        // security request. The button is unchecked either way.
                                        if (isAccessWriteAllowUntilEndCommunication || sev.getServerAddress().isSecurityRequestEnabled() == false) {
                                            writeBooleanValueAfterAccess(serverAddress, ModbusReqType.WRITE_SET_BIT_MOMENTARY, false);
                                        }
                                        ((ToggleButton) v).setChecked(false);
                                        Log.d("Clicked", "set false " + v.toString());
                                    }
                                }
                            }
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal click and
                // toggle handling still runs after this code.
                return false;
            };

            onSeekBarChangeListener = new SeekBarListener();

        // ViewCreator gets the workspace layout and the shared spinner and image maps; it builds
        // every palette view below.
        ViewCreator viewCreator = new ViewCreator(getApplicationContext(), mainRelativeLayout, spinnersList, contentImagesHashMap);
        // The spinner selection listener is published with empty callbacks.
        onSpinnerItemClick = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // Cut, copy and paste share one listener and are hidden entirely in viewer mode.
        OnClickToolBarButtons onClickToolBarButtons = new OnClickToolBarButtons();
        findViewById(R.id.buttonCutToolBar).setOnClickListener(onClickToolBarButtons);
        findViewById(R.id.buttonCopyToolBar).setOnClickListener(onClickToolBarButtons);
        findViewById(R.id.buttonPasteToolBar).setOnClickListener(onClickToolBarButtons);
        if (isViewer) {
            findViewById(R.id.buttonCutToolBar).setVisibility(View.GONE);
            findViewById(R.id.buttonCopyToolBar).setVisibility(View.GONE);
            findViewById(R.id.buttonPasteToolBar).setVisibility(View.GONE);
        }
        // Palette definition: each inner array becomes one tab, and element order is the on-screen
        // order within that tab.
        SettingsElement settingsElements[][] = new SettingsElement[][]{
                {
                        new SettingsElement(7, "led_green_tick_0.png", 0),
                        new SettingsElement(7, "led_green_slim_0.png", 0),
                        new SettingsElement(7, "led_orange_slim_0.png", 0),
                        new SettingsElement(7, "led_red_slim_0.png", 0),
                        new SettingsElement(4, "Switch 1", Color.BLACK, "led_square_black_yellow_0.png", 0),
                        new SettingsElement(4, "Switch 2", Color.BLACK, "led_square_rounded_yellow_0.png", 0),
                        new SettingsElement(3, "F.Button", Color.BLACK, "pill_button_yellow_0.png", 0),
                },
                {
                        new SettingsElement(1, "Label", Color.BLACK, "", Color.argb(20, 20, 20, 20)),
                        new SettingsElement(2, "Num input", Color.RED, "", Color.WHITE),
                        new SettingsElement(6, "", Color.BLACK, "", 0),
                        new SettingsElement(8, "", Color.BLACK, "", 0),
                        new SettingsElement(14, "List", Color.BLACK, "", Color.LTGRAY),

                },
                {
                        new SettingsElement(9, "Image", Color.WHITE, "", Color.BLACK),
                        new SettingsElement(10, "Chart", Color.RED, "", Color.BLACK),

                },
                {
                        new SettingsElement(13, "video.cgi", Color.WHITE, "", Color.BLACK),
                }
        };
        // Titles are matched to rows by index and the loop runs over settingsElements.length. Four
        // rows use the first four titles; a fifth row would take the title at index 4.
        String[] tabTitles = new String[]{getString(R.string.switches), getString(R.string.text) + " & " + getString(R.string.bars), getString(R.string.image_and_chart), "IP Cam", "Add new tab here"};
        ArrayList<LayoutElement> layoutElements = new ArrayList<>();
        // Each tab inflates a scroll layout and puts a spacer before every element plus one at the
        // end. The first tab has seven elements, so it gets eight spacers and seven views.
        for (int indexTab = 0; indexTab < settingsElements.length; indexTab++) {
            View view = getLayoutInflater().inflate(R.layout.scroll_layout, mainRelativeLayout, false);
            LinearLayout linearLayout = view.findViewById(R.id.linearLayoutBaseElements);
            for (SettingsElement currentSe : settingsElements[indexTab]) {
                getLayoutInflater().inflate(R.layout.base_space, linearLayout, true);
                View currentView = viewCreator.getNewView(currentSe);
                linearLayout.addView(currentView);
                // The template view becomes the key, so a later lookup by the touched or dragged
                // palette view finds its settings.
                baseElementsMap.put(currentView, currentSe);
            }
            getLayoutInflater().inflate(R.layout.base_space, linearLayout, true);
            layoutElements.add(new LayoutElement(view, tabTitles[indexTab]));
        }
        slidingTabsElementsFragment.setLayout(layoutElements);
        // Drops onto the workspace are handled by DragListener.
        mainRelativeLayout.setOnDragListener(new DragListener());



        buttonOpenTabAddElements = findViewById(R.id.buttonOpenTabAddElements);
        // If the extra is missing, String.format prints "null" after the project prefix in the
        // drawer header.
        mFileNameSave = getIntent().getStringExtra("file_name");
        View view = navigationView.getHeaderView(0);
        TextView tvHeaderNameProject = view.findViewById(R.id.textViewNameProjectNavBar);
        tvHeaderNameProject.setText(String.format("%s%s", getString(R.string.project_), mFileNameSave));

        setColorToolButtons(Color.DKGRAY);

        // A stored resume file name takes priority over the load_project flag, and only one of the
        // two loads runs.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String fileNameResume = preferences.getString("file_name_for_resume", "");
        if (!fileNameResume.isEmpty()) {
            loadAll(fileNameResume);
        } else if (getIntent().getBooleanExtra("load_project", false)) {
            loadAll(mFileNameSave);
        }

        slidingButton = findViewById(R.id.buttonShowSlidingTabsImageArrow);
        if (!isViewer) {
            findViewById(R.id.buttonShowSlidingTabs).setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isPanelSlidingLayoutShow) {
                        hidePanelOnTop();
                    } else {
                        showPanelOnTop();
                    }
                }
                return true;
            });
        }

        final ImageView imgActionBar = findViewById(R.id.imageViewShowActionBar);
        findViewById(R.id.buttonShowActionBar).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (isActionBarVisible) {
                        actionBar.hide();
                        isActionBarVisible = false;
                        imgActionBar.setImageResource(R.drawable.baseline_unfold_more_white_24dp);
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    } else {
                        actionBar.show();
                        isActionBarVisible = true;
                        imgActionBar.setImageResource(R.drawable.baseline_unfold_less_white_24dp);
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
            return true;
        });
        buttonOpenTabAddElements.setOnClickListener(v -> {
            openCloseAddElementsTab(View.VISIBLE);
        });
        findViewById(R.id.buttonCloseTabAddElements).setOnClickListener(v -> {
            openCloseAddElementsTab(View.GONE);
        });
        mIsLoadContentImages = isLoadContentImages(getApplicationContext());
        // Parsed through CommunicationSettings.parseInt with 0 as the fallback.
        mDefaultPlcAddress = CommunicationSettings.parseInt(preferences.getString((getString(R.string.communication_default_plc_address)), "0"), 0, getApplicationContext());
        // The stored panel state defaults to VISIBLE and is rewritten as GONE straight away. The
        // first launch shows the palette, and later launches hide it unless something stores
        // VISIBLE again.
        openCloseAddElementsTab(preferences.getInt("base_elements_panel_state", View.VISIBLE));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("base_elements_panel_state",View.GONE);
        editor.apply();
        if (isViewer) {

            findViewById(R.id.buttonShowSlidingTabsImageArrow).setVisibility(View.GONE);
            // The viewer has no editing arrow and starts running the loaded project right away.
            runProject(true);
        }
        // Closes the loading dialog left open by StartActivity, if there is one.
        if (StartActivity.progressDialogLoading != null) {
            StartActivity.progressDialogLoading.dismiss();
        }
    }

    /**
     * Applies the state to the right-side palette and also closes the top panel if it is open, so
     * both never stay shown together.
     */
    private void openCloseAddElementsTab(int visibilityState){
        findViewById(R.id.layoutRightSideContent).setVisibility(visibilityState);
        if (isPanelSlidingLayoutShow) {
            hidePanelOnTop();
        }

    }

    /**
     * The flag turns false as the animation starts, while the container is hidden only in
     * AnimationEnd. A quick second tap can therefore call showPanelOnTop during the slide.
     */
    private void hidePanelOnTop() {
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.translate_view_up);
        animation.setAnimationListener(new AnimationEnd());
        layoutTabs.startAnimation(animation);
        isPanelSlidingLayoutShow = false;
    }

    /**
     * finishResizing runs first, and the container is made visible before the slide-down starts so
     * the movement can be seen.
     */
    private void showPanelOnTop() {
        finishResizing(mainRelativeLayout);
        findViewById(R.id.main_activity_content_fragment).setVisibility(View.VISIBLE);
        Animation animationUp = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.translate_view_down);
        layoutTabs.startAnimation(animationUp);
        isPanelSlidingLayoutShow = true;
        mainRelativeLayout.requestLayout();
        slidingButton.setImageResource(R.drawable.arrow_up);
    }

    /**
     * The menu is cleared and rebuilt, so this call repeats safely. With three screens the ids are
     * 0, 1, 2, followed by 31999 and 32000.
     */
    private void navigationMenuAddAllElement() {
        NavigationView navigationView = findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();
        menu.clear();

        SubMenu subMenu = menu.addSubMenu(R.string.screens_);
        for (int index = 0; index < screensList.size(); index++) {
            ScreenParams screenParams = screensList.get(index);
            MenuItem menuItem = subMenu.add(0, index, index, screenParams.getScreenTitle());
            menuItem.setIcon(R.drawable.ic_picture_in_picture_white_24dp);
        }

        menu.add(0, ID_MENU_COMMON_SCREEN, ID_MENU_COMMON_SCREEN, R.string.common_screen).setIcon(R.drawable.ic_perm_media_white_24dp);
        menu.add(0, ID_MENU_ADD_NEW_SCREEN, ID_MENU_ADD_NEW_SCREEN, R.string.add_a_new_screen).setIcon(R.drawable.ic_action_add_to_queue);
    }

    /**
     * Closes the drawer and clears the selection before routing, so no selection carries over to
     * another screen or to the editor.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        clearSelectedItems();
        int itemId = item.getItemId();
        if (itemId == ID_MENU_ADD_NEW_SCREEN) {
            // An undo point is saved before the screens editor opens with the current list; its
            // result comes back under RESULT_SCREENS_EDITOR.
            createUndo();
            Intent intent = new Intent(this, ScreensListActivity.class);
            intent.putExtra("array_screen_names", screensList);
            startActivityForResult(intent, RESULT_SCREENS_EDITOR);
        } else {
            // An id below the list size is a list index; the screen's own number is passed on,
            // because it need not equal its position.
            if (itemId < screensList.size()) {
                changeScreen(screensList.get(itemId).getScreenNumber());
            } else {
                if (itemId == ID_MENU_COMMON_SCREEN) {
                    // The common screen can be opened only while the project is stopped; while
                    // running it shows the same toast as an unknown id.
                    if (mIsProjectRun == false) {
                        changeScreen(itemId);
                    } else {
                        Toast.makeText(getApplicationContext(), "Not screen #" + itemId, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Not screen #" + itemId, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return true;
    }

    /**
     * When enabled, Mobile Ads is initialised and a smart banner is added to the adMobView
     * container. That container must be a RelativeLayout or the cast fails. When disabled, the
     * container is hidden.
     */
    private void showAdView(boolean enabled) {
        final View view = findViewById(R.id.adMobView);
        if (enabled) {
            MobileAds.initialize(this);
            final AdView adView = new AdView(this);
            AdSize adSize = AdSize.SMART_BANNER;
            adView.setAdSize(adSize);
            if (isViewer) {
                adView.setAdUnitId("YOUR_VIEWER_AD_UNIT_ID");
            } else {
                adView.setAdUnitId("YOUR_EDITOR_AD_UNIT_ID");
            }
            ((RelativeLayout) view).addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBillingInitialized() {
        // Marks billing as usable before checking purchases, so later purchase flows know the
        // processor is ready.
        readyToPurchase = true;
        checkPurchase();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // After a purchase the state is read again, so ads are hidden right away.
        Toast.makeText(this, "Thank you for donating " + productId , Toast.LENGTH_SHORT).show();
        checkPurchase();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, "Billing Error " + errorCode, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Restored history may contain an earlier purchase, so the ad state is worked out again.
        checkPurchase();
    }

    /**
     * Ads are shown unless the processor reports the product as purchased. With no processor,
     * purchased stays false and ads are shown.
     */
    private void checkPurchase(){
        // Check for previous purchases
        boolean purchased = false;
        if (billingProcessor != null){
            purchased = billingProcessor.isPurchased("net.evdario.no_ads");
        }
        showAdView(!purchased);
    }


    /**
     * Drag shadow that keeps the view's normal drawing and paints a translucent blue fill over it
     * to mark what is being dragged.
     */
    private class CustomShadowDragBuilder extends View.DragShadowBuilder{
        private final Paint paint = new Paint();
        CustomShadowDragBuilder(View view){
            super(view);
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            // Alpha 100 out of 255 leaves the dragged view visible under the fill.
            paint.setAlpha(100);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
            // Puts the finger anchor at the last touch point, with negative coordinates clamped to
            // 0, so the shadow stays where the view was grabbed.
            if (lastTouch != null)
                outShadowTouchPoint.set(Math.max(0, lastTouch.x),
                        Math.max(0, lastTouch.y));
        }
        @Override
        public void onDrawShadow(Canvas canvas)
        {
            super.onDrawShadow(canvas);
            float left = 0, top = 0, right = canvas.getWidth(), bottom = canvas.getHeight();
            // Fills the whole canvas, so the tint covers exactly the shadow's bounds.
            canvas.drawRect(left, top, right, bottom, paint);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Communication is stopped before the activity is torn down, so no requests keep running
        // after it is destroyed.
        stopCommunication();
        super.onDestroy();
    }


    /**
     * Turns touch input on or off for every seek-bar element except sb. This lets one slider be
     * dragged without the others reacting.
     */
    private void setSeekBarOnTouch(SeekBar sb, boolean onTouch) {
        for (View v : createdElementsMap.keySet()) {
            SettingsElement e = createdElementsMap.get(v);
            if (e != null && (ViewCreator.isSeekBar(e.getrLayoutId()))) {
                // The cast assumes every seek-bar element's progress view implements
                // InternalViewInterface.
                if (ViewCreator.getProgressBar(v) != sb) ((InternalViewInterface) ViewCreator.getProgressBar(v)).setEnableOnTouch(onTouch);
            }
        }
    }

    /**
     * Snapshots every element's settings, plus a copy of the screen list and the scaling. The size
     * check runs before the add, so at most six snapshots are kept; for example, a seventh push
     * first drops index 0.
     */
    private void createUndo() {
        if(undoElements.size()>5) undoElements.remove(0);

        // The array is sized from the map, and the list copy means later edits to screensList
        // leave this snapshot unchanged.
        undoElements.add(new UndoElement(new SettingsElement[createdElementsMap.size()], new ArrayList<>(screensList),
                mScaling));
        int i = 0;
        // Walks the layout's children rather than the map, so the snapshot follows the layout's
        // child order, not the map's creation order.
        for(int k=0;k<mainRelativeLayout.getChildCount();k++) {
            if (createdElementsMap.containsKey(mainRelativeLayout.getChildAt(k))) {
                View child = mainRelativeLayout.getChildAt(k);
                // Each entry is a new SettingsElement built from the live one, so later edits to
                // an element leave the snapshot unchanged.
                undoElements.get(undoElements.size()-1).getSettingsElements()[i] =
                        new SettingsElement(Objects.requireNonNull(createdElementsMap.get(child)), spinnersList);
                i++;
            }
            // Any push enables the undo menu item and shows its active icon.
            mainMenu.findItem(R.id.mainMenuUndo).setEnabled(true);
            mainMenu.findItem(R.id.mainMenuUndo).setIcon(R.drawable.ic_undo_white_24dp);
        }
    }
    /**
     * The undo action first closes the Modbus log if it is showing. Only otherwise does it restore
     * the latest snapshot, and never in run mode.
     */
    private void restoreUndo() {
        if(showModbusLog) {
            setLogVisible(false);
        } else {
            if (undoElements.size() > 0 && !mIsProjectRun) {

                    // Resizing is finished before views are removed, so no resize state points at
                    // a removed view.
                    finishResizing(mainRelativeLayout);


                    for(View t: createdElementsMap.keySet())
                    {
                        mainRelativeLayout.removeView(t);
                    }

                    // The map is emptied before rebuilding, because createNewElement with skipMap
                    // false adds each recreated view again.
                    createdElementsMap.clear();


                    for(SettingsElement sett: undoElements.get(undoElements.size()-1).getSettingsElements()) {
                        createNewElement(sett, mainRelativeLayout, false);
                    }

                    // Screens and scaling come from the same snapshot, then the snapshot is popped
                    // so the next undo goes one step further back.
                    screensList = undoElements.get(undoElements.size() - 1).getScreenParams();
                    mScaling = undoElements.get(undoElements.size()-1).getScaling();
                    undoElements.remove(undoElements.size() - 1);

                    // Re-applies screen visibility, since new views come back without the current
                    // screen's filter.
                    changeScreen(currentScreenNumber);
                navigationMenuAddAllElement();
                // The restored scaling is saved, so the stored preference matches what is shown.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(getString(R.string.main_scaling), String.valueOf(mScaling));
                editor.apply();
            }
            // An empty stack greys out the undo item.
            if(undoElements.isEmpty()) {
                mainMenu.findItem(R.id.mainMenuUndo).setEnabled(false);
                mainMenu.findItem(R.id.mainMenuUndo).setIcon(R.drawable.ic_undo_gray_24dp);
            }
            changeScaling();
        }
    }
    /**
     * Shows only the views for the requested screen and updates the drawer header and background.
     * In run mode it also restarts polling for the new screen.
     */
    private void changeScreen(int screenNumber) {
        currentScreenNumber = screenNumber;
        // screen 31999 holds the elements shown on every screen while the project runs
        if(currentScreenNumber>=screensList.size() && currentScreenNumber != ID_MENU_COMMON_SCREEN){
            currentScreenNumber = 0;
        }

        // Everything is hidden first, so only views that match below end up visible.
        for(View view: createdElementsMap.keySet()) {
            view.setVisibility(View.GONE);
        }
        for(View view: createdElementsMap.keySet()) {
            SettingsElement elementSettings = createdElementsMap.get(view);
            Objects.requireNonNull(elementSettings);
            //Series for charts draw on char view
            if((elementSettings.getScreenNumber()==currentScreenNumber
                    || (mIsProjectRun && elementSettings.getScreenNumber()==ID_MENU_COMMON_SCREEN) )
                    && !ViewCreator.isSeriesForChartView(elementSettings.getrLayoutId()))
                    view.setVisibility(View.VISIBLE);
        }

        // The drawer header shows the screen title followed by the numero sign and the screen
        // index.
        NavigationView nv = findViewById(R.id.navigationView);

        View headerView = nv.getHeaderView(0);
        TextView textViewNameProjectInNavBarScreen =
                headerView.findViewById(R.id.textViewNameProjectInNavBarScreen);

        if(screensList.isEmpty()){
            textViewNameProjectInNavBarScreen.setText("");
        }
        else {
            // Background priority: a loaded image file, then a non-zero colour, then the default
            // resource. A file that cannot be decoded gives a null drawable and falls through to
            // the colour.
            View mFrameLayout = findViewById(R.id.mainFrameLayout);
            if (currentScreenNumber < screensList.size()) {
                ScreenParams screenParam = screensList.get(currentScreenNumber);
                textViewNameProjectInNavBarScreen.setText(screenParam.getScreenTitle() +
                        " \u2116" + currentScreenNumber);
                Drawable drawable = null;
                String backgroundFileName = screenParam.getScreenImageFile();
                if (!backgroundFileName.isEmpty())
                    drawable = Drawable.createFromPath(backgroundFileName);
                if (drawable != null) {
                    mFrameLayout.setBackgroundColor(getResources().getColor(R.color.gray75));

                    ViewCreator.setBackgroundOldApi(mainRelativeLayout, drawable);

                } else {
                    // A colour of 0 counts as unset, so the default background is used instead.
                    if(screenParam.getScreenBackgroundColor() != 0){
                        mainRelativeLayout.setBackgroundColor(screenParam.getScreenBackgroundColor());
                        mFrameLayout.setBackgroundColor(screenParam.getScreenBackgroundColor());
                    }else {
                        mFrameLayout.setBackgroundColor(getResources().getColor(R.color.gray75));
                        mainRelativeLayout.setBackgroundResource(R.drawable.background_edit_window_alu);
                    }

                }

            }else {
                // Reached for the shared-elements screen number or any index with no ScreenParams,
                // which gets the default background.
                mFrameLayout.setBackgroundColor(getResources().getColor(R.color.gray75));
                mainRelativeLayout.setBackgroundResource(R.drawable.background_edit_window_alu);
            }
        }


        // Communication is restarted only if a reader exists, so a run that was never started is
        // not started by a screen change.
        if(mIsProjectRun) {
            if (modbusRead != null || modbusReadGroup != null) {
                stopCommunication();
                runProject(false);
            }
        }
    }

    /**
     * Builds a view from settings on layout. With skipMap true the view is not registered and
     * stays temporary, and createShadowBuilder removes such views after a drag starts.
     */
    private View createNewElement(SettingsElement se, RelativeLayout layout, boolean skipMap) {
        // A new ViewCreator is made per call, carrying the shared spinner and image maps.
        ViewCreator viewCreator= new ViewCreator(getApplicationContext(),
         layout, spinnersList,  contentImagesHashMap);
        DrawOnRelativeLayout drawElement = new DrawOnRelativeLayout(viewCreator, layout);
        View view = drawElement.drawElement(se);
        if(!skipMap) {
            createdElementsMap.put(view, se);
        }
        // Keeps the add-elements button above every new element so it stays reachable.
        buttonOpenTabAddElements.bringToFront();

        return view;
    }

    /**
     * Opens the align fragment and wires all of its buttons to one handler. The lookups rely on
     * the fragment's buttons being in the view hierarchy once slideToFragment returns.
     */
    private void showPanelAlignViews() {
        FragmentAlign fragmentAlign = new FragmentAlign();
        slideToFragment(fragmentAlign, R.id.main_activity_content_fragment);
        OnClickAlignButtons onClickAlignButtons = new OnClickAlignButtons();
        findViewById(R.id.buttonAlignLeft).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignCenter).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignRight).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignTop).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignMiddle).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignBottom).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonCommonDistanceX).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonCommonDistanceY).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonBringToFront).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonBringToBack).setOnClickListener(onClickAlignButtons);
    }

    /**
     * Repaints selection marks: selected views get a translucent blue overlay (alpha 100), all
     * others have it cleared. The later requestLayout makes the overlays show.
     */
    private void setCheckedSelectedViews() {
        for(View view: createdElementsMap.keySet()) {
            SettingsElement elementSettings = createdElementsMap.get(view);
            if(elementSettings!=null) {
                if (selectedCheckedViews.contains(view)) {
                    int selectColor = Color.argb(100, 0, 0, 255);
                    ViewCreator.setOverlayRect(view, elementSettings.getrLayoutId(),
                            selectColor, true);
                }
                else
                {
                    ViewCreator.setOverlayRect(view, elementSettings.getrLayoutId(),
                            0, false);
                }
            }
        }

        mainRelativeLayout.requestLayout();
    }

    /**
     * Clears overlays only on views that are still registered elements, then empties the
     * selection. Views already removed from the map are skipped but still dropped from the list.
     */
    private void clearSelectedItems() {
        for(View view: selectedCheckedViews) {
            SettingsElement elementSettings = createdElementsMap.get(view);
            if (createdElementsMap.containsKey(view) && elementSettings != null) {
                ViewCreator.setOverlayRect(view, elementSettings.getrLayoutId(),
                        0, false);
            }
        }
        mainRelativeLayout.requestLayout();
        selectedCheckedViews.clear();

    }

    /**
     * Makes ViewGroup views visible before the drag so the shadow has something to draw. The clip
     * data carries the view id as its label.
     */
    void createShadowBuilder(View v) {
        if(v instanceof ViewGroup) v.setVisibility(View.VISIBLE);
        CustomShadowDragBuilder myShadowDragBuilder = new CustomShadowDragBuilder(v);
        v.startDrag(ClipData.newPlainText(String.valueOf(v.getId()) , ""),
                myShadowDragBuilder, null, 0);
        // Unregistered views exist only to start the drag and are removed once it has begun.
        if (!createdElementsMap.containsKey(v))// temporary view, not a created element
            mainRelativeLayout.removeView(v);
    }
    /**
     * Boolean writes always go through the access dialog first. The write itself happens later in
     * writeBooleanValueAfterAccess.
     */
    private void accessRequestWriteBooleanValue (View v, int modbusReqType, boolean writeValue) {
        createDialogAccessRestricted(v, writeValue, modbusReqType);
    }

    /**
     * Does nothing when writing is not allowed. The function code is compared as a string against
     * two lists: bit codes get the boolean itself and register codes get 1 or 0.
     */
    private void writeBooleanValueAfterAccess(ServerAddress sa, int modbusReqType, boolean writeValue){
        if (sa.isWriteAllowed()) {
            if (Arrays.asList(ModbusReqType.functionCodeBitsValues).
                    contains(String.valueOf(sa.getModbusFunctionCode()))) {
                sa.setModbusReqType(modbusReqType);
                sa.setRequestWriteValue(writeValue);
            }
            if (Arrays.asList(ModbusReqType.functionCodeRegistersValues).
                    contains(String.valueOf(sa.getModbusFunctionCode()))) {
                sa.setModbusReqType(modbusReqType);
                sa.setRequestWriteValue(writeValue ? 1 : 0);
            }
        }
    }

    /**
     * Removes click listeners from every element except excludeView, so only that one still
     * responds. enableOnClickViews undoes this.
     */
    private void disableOnClickViews (View excludeView) {
            for(View view: createdElementsMap.keySet()) {
                if(view!=excludeView) view.setOnClickListener(null);
            }
    }

    private void enableOnClickViews () {
        for(View view: createdElementsMap.keySet()) {
            view.setOnClickListener(onClickListener);
        }
    }



    /**
     * Turns user text into the raw write value for serverAddress according to its request type. It
     * returns false, after a toast where one applies, when writing is not allowed, parsing fails
     * or the type is not handled.
     */
    private boolean writeValue(ServerAddress serverAddress, String requestWriteValue) {
        if(!serverAddress.isWriteAllowed()) {
            Toast.makeText(getApplicationContext(), R.string.writing_not_allowed, Toast.LENGTH_SHORT).show();
            return false;
        }
        double scaling = serverAddress.getScalingValue();
        // A non-positive scaling is treated as 1, which avoids dividing by zero or flipping the
        // sign.
        if(scaling <= 0) scaling = 1;
        switch (serverAddress.getModbusReqType()) {
            // decimal integer values
            case ModbusReqType.READ_INT_16:
            case ModbusReqType.READ_INT_32:
            case ModbusReqType.READ_INT_16_UNSIGNED:
            case ModbusReqType.READ_INT_32_UNSIGNED:
            case ModbusReqType.READ_INT_32_LITTLE_ENDIAN: {
                try {
                    // The decimal point is removed and the digits are padded or cut to exactly
                    // getDecimalPlaces fraction digits, giving an integer scaled by 10^places. For
                    // example, "12.345" with 2 places becomes "12345", then "1234"; "1.5" with 3
                    // places becomes "1500".
                    int pos = requestWriteValue.indexOf(".");
                    if (pos >= 0) {
                        int fractionDigits = requestWriteValue.length() - pos - 1;
                        requestWriteValue = requestWriteValue.substring(0, pos) +
                                requestWriteValue.substring(pos + 1);
                        if (serverAddress.getDecimalPlaces() >= 0) {
                            if (fractionDigits < serverAddress.getDecimalPlaces()) {
                                String zeros = "0000000000000000000000000000000000";
                                requestWriteValue = requestWriteValue + zeros.substring(0, serverAddress.getDecimalPlaces() - fractionDigits);
                            } else {
                                // Extra fraction digits are truncated, not rounded, as the "1234"
                                // example shows.
                                requestWriteValue = requestWriteValue.substring(0, pos + serverAddress.getDecimalPlaces());
                            }
                        } else {
                            // A negative place count drops the fractional part entirely.
                            requestWriteValue = requestWriteValue.substring(0, pos);
                        }
                    } else {
                        if (serverAddress.getDecimalPlaces() >= 0) {
                            String zeros = "0000000000000000000000000000000000";
                            // With no point, zeros are appended; for example, "5" with 2 places
                            // becomes "500".
                            requestWriteValue = requestWriteValue + zeros.substring(0, serverAddress.getDecimalPlaces());
                        }
                    }
                    double decimalFactor = 1;
                    // decimalFactor scales the offset into the same 10^places units as the digit string, so
                    // both are subtracted in matching units.
                    if (serverAddress.getDecimalPlaces() > 0) decimalFactor = Math.pow(10, serverAddress.getDecimalPlaces());
                    if (serverAddress.getModbusReqType() == ModbusReqType.READ_INT_32_UNSIGNED) {
                        // Computes in 64 bits and clamps against Long limits. The big-endian
                        // buffer's int at byte 4 is the low 32 bits of the clamped value.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);
                        double valueToSend = Long.parseLong(requestWriteValue) - (serverAddress.getOffsetValue() * decimalFactor);
                        valueToSend = valueToSend / scaling;
                        long longValueToSend = Math.round(valueToSend);
                        longValueToSend = Math.max((Long) serverAddress.getInputMinValue(), longValueToSend);
                        longValueToSend = Math.min((Long) serverAddress.getInputMaxValue(), longValueToSend);
                        byteBuffer.putLong(0, longValueToSend);
                        serverAddress.setRequestWriteValue(byteBuffer.getInt(4));
                    }
                    else if (serverAddress.getModbusReqType() == ModbusReqType.READ_INT_16) {
                        double valueToSend = Long.parseLong(requestWriteValue) -
                                (serverAddress.getOffsetValue() * decimalFactor);
                        valueToSend = valueToSend / scaling;
                        // Clamped before narrowing, so 40000 is limited to the maximum rather
                        // than wrapping to -25536.
                        long iValueToSend = Math.round(valueToSend);
                        iValueToSend = Math.max((Integer) serverAddress.getInputMinValue(), iValueToSend);
                        int iVal = (int) Math.min((Integer) serverAddress.getInputMaxValue(), iValueToSend);
                        serverAddress.setRequestWriteValue(iVal);
                    }
                    else {
                        double valueToSend = Long.parseLong(requestWriteValue) -
                                (serverAddress.getOffsetValue() * decimalFactor);
                        valueToSend = valueToSend / scaling;
                        // For type 11, masking keeps the unsigned low 16 bits; for example, -1
                        // becomes 65535 before the clamp. Types 5 and 37 keep all 32 bits.
                        int iValueToSend = (int) Math.round(valueToSend);
                        if (serverAddress.getModbusReqType() == ModbusReqType.READ_INT_16_UNSIGNED) iValueToSend &= 0X0000FFFF;
                        iValueToSend = Math.max((Integer) serverAddress.getInputMinValue(), iValueToSend);
                        iValueToSend = Math.min((Integer) serverAddress.getInputMaxValue(), iValueToSend);
                        serverAddress.setRequestWriteValue(iValueToSend);

                    }
                } catch (NumberFormatException ed) {
                    Toast.makeText(getApplicationContext(), R.string.cant_parse_int_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            break;
            // float values
            case ModbusReqType.READ_FLOAT:
            case ModbusReqType.READ_FLOAT_SWAPPED: {
                try {
                    // Float types skip the decimal-place handling: the offset is subtracted, the
                    // result is divided by scaling and then clamped to the Float limits.
                    float parsedValue = CommunicationSettings.parseFloatValue(requestWriteValue, 0);
                    float offset = serverAddress.getOffsetValue();
                    float fValue = (float) ((parsedValue - offset) / scaling);
                    fValue = Math.max((Float) serverAddress.getInputMinValue(), fValue);
                    fValue = Math.min((Float) serverAddress.getInputMaxValue(), fValue);
                    serverAddress.setRequestWriteValue(fValue);
                } catch (NumberFormatException ed) {
                    Toast.makeText(getApplicationContext(), R.string.cant_parse_float_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            break;
            // 16 bit hex value
            case ModbusReqType.READ_HEX_16: {
                try {
                    // The hex text is cut to 16 bits, then made unsigned; for example, "1FFFF"
                    // becomes (short)-1 and then 65535.
                    int iVal = (short) Long.parseLong(requestWriteValue, 16) & 0X0000FFFF;
                    iVal = Math.max((Integer) serverAddress.getInputMinValue(), iVal);
                    iVal = Math.min((Integer) serverAddress.getInputMaxValue(), iVal);
                    serverAddress.setRequestWriteValue(iVal);
                } catch (NumberFormatException ed) {
                    Toast.makeText(getApplicationContext(), "Can't Parse Hex Value", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            break;
            // 32 bit hex value
            case ModbusReqType.READ_HEX_32: {
                double iVal = 0;
                try {
                    // The 32-bit hex value is clamped as a long, and the big-endian buffer then
                    // yields its low 32 bits as an int.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);
                    long valueToSend = Long.parseLong(requestWriteValue, 16);
                    valueToSend = Math.max((long) serverAddress.getInputMinValue(), valueToSend);
                    valueToSend = Math.min((long) serverAddress.getInputMaxValue(), valueToSend);
                    byteBuffer.putLong(0, valueToSend);
                    iVal = byteBuffer.getInt(4);
                    serverAddress.setRequestWriteValue((int) iVal);
                } catch (NumberFormatException ed) {
                    Toast.makeText(getApplicationContext(), "Can't Parse Hex Value", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            break;
            // text value
            case ModbusReqType.READ_ASCII:
                // For text, the decimal-places setting is used as the maximum character count,
                // with a floor of 1, and longer input is cut to that length.
                int symbolCount = serverAddress.getDecimalPlaces();
                if (symbolCount <= 0) symbolCount = 1;
                if (requestWriteValue.length() > symbolCount)
                    requestWriteValue = requestWriteValue.substring(0, symbolCount);
                serverAddress.setRequestWriteValue(requestWriteValue);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Opens the parameters fragment, gives the five dimension fields one shared key listener and
     * fills them from se. The lookups rely on those fields existing once slideToFragment returns.
     */
    private void callFragmentSettingsSetDimensions(SettingsElement se) {
        FragmentParamsElements fragmentParams = new FragmentParamsElements();
        slideToFragment(fragmentParams, R.id.main_activity_content_fragment);

        OnDimensionEnter onDimensionEnter = new OnDimensionEnter();
        TextView editTextInputX = findViewById(R.id.editTextInputX);
        TextView editTextInputY =  findViewById(R.id.editTextInputY);
        TextView editTextInputWidth =  findViewById(R.id.editTextInputWidth);
        TextView editTextInputHeight =  findViewById(R.id.editTextInputHeight);
        TextView editTextInputTextSize = findViewById(R.id.editTextInputTextSize);

        // One listener on all five fields means OnDimensionEnter has to tell them apart by the
        // view it is given.
        editTextInputX.setOnKeyListener(onDimensionEnter);
        editTextInputY.setOnKeyListener(onDimensionEnter);
        editTextInputWidth.setOnKeyListener(onDimensionEnter);
        editTextInputHeight.setOnKeyListener(onDimensionEnter);
        editTextInputTextSize.setOnKeyListener(onDimensionEnter);

        editTextInputX.setText(String.valueOf(se.getX()));
        editTextInputY.setText(String.valueOf(se.getY()));
        editTextInputWidth.setText(String.valueOf(se.getWidth()));
        editTextInputHeight.setText(String.valueOf(se.getHeight()));
        editTextInputTextSize.setText(String.valueOf(se.getTextSize()));
    }

	/**
	 * Builds and shows the edit menu for a tapped view. The previous popup is cleared first, even
	 * when this view is then rejected as a base element or as unknown, so an old highlight never
	 * stays behind.
	 */
	private void popupMenuCreate(final View view) {
		/*
		First, remove the previous popup menu from the previous view
		 */
		clearPopupView();
		// Base elements return here, after the old popup has been cleared but before any menu is
		// built or any click is disabled.
		if (baseElementsMap.containsKey(view)) return;

		// A view missing from createdElementsMap gets no menu.
		final SettingsElement element = createdElementsMap.get(view);
		if (element == null) return;

		popupMenuElement = new PopupMenu(this, view);
		popupMenuElement.inflate(R.menu.popup_menu_element);
		/*
		When the popup menu is dismissed, the other elements become clickable again
		 */
		popupMenuElement.setOnDismissListener(menu -> enableOnClickViews());
		/*
		So that you can select an element, stop all elements
		 */
		disableOnClickViews(view);

		// Menu items are shown, hidden, retitled or enabled below according to the element's
		// layout id and its ServerAddress.
		Menu menu = popupMenuElement.getMenu();

		// Images and function buttons have no communication at all, so both the server-choice item
		// and the communication item are hidden for them.
		if (ViewCreator.isImage(element.getrLayoutId()) || ViewCreator.isFunctionButton(element.getrLayoutId())) {
			//If it's an image, then it can't have a server address
			if (ViewCreator.isImage(element.getrLayoutId())) {
				//For pop-up images
				menu.setGroupVisible(R.id.popupMenuImageGroup, true);
			} else {
				menu.findItem(R.id.popupMenuFunctionButtonEntries).setVisible(true);
			}
			menu.findItem(R.id.popupMenuElementChoiceServer).setVisible(false);
			menu.findItem(R.id.popupMenuElementCommunicationSettings).setVisible(false);
		} else {
			// Charts hide the server choice but always show an enabled communication item with the
			// generic title.
			if (ViewCreator.isChartView(element.getrLayoutId())) {
				//For the chart, the server choice is hidden
				menu.findItem(R.id.popupMenuElementChoiceServer).setVisible(false);
				MenuItem menuItem = menu.findItem(R.id.popupMenuElementCommunicationSettings);
				menuItem.setVisible(true);
				menuItem.setTitle(R.string.configure_communication);
				menuItem.setEnabled(true);
			} else {
				// The remaining branch covers elements that talk to a server; menuItem is the
				// communication item, which is retitled or enabled below.
				MenuItem menuItem = menu.findItem(R.id.popupMenuElementCommunicationSettings);

				ServerAddress serverAddress = element.getServerAddress();


				String nameMenuItemServerChoice;

				// For request type 35 the server-choice item shows the server's unique id, and the
				// communication item is left as the menu resource defines it.
				if (serverAddress.getModbusReqType() == ModbusReqType.READ_VIRTUAL_COMMUNICATION) {
					menu.findItem(R.id.popupMenuElementChoiceServer).setTitle(serverAddress.getServerUniqueId());
				} else {
					// With a server IP set, the server-choice item shows the prefixed address and
					// the communication item is enabled and gets a summary title.
					if (!serverAddress.getServerIp().isEmpty()) {
						nameMenuItemServerChoice = getString(R.string.server_) + serverAddress.toString();
						menuItem.setEnabled(true);


						StringBuilder menuItemNameSettings = new StringBuilder();
						String addrPlc;
						// An active request gets the title "PLC#<addr> | <function code>x<comm
						// address> | <request name>". For example, PLC address 1, function code 3,
						// comm address 100 and request name N give "PLC#1 | 3x100 | N". An
						// inactive request shows the generic configure title instead.
						if (serverAddress.isActiveRequest()) {
							addrPlc = "PLC#" + serverAddress.getAddressPLC(mDefaultPlcAddress,
									true);
							menuItemNameSettings.append(addrPlc);

							menuItemNameSettings.append(" | ");

							menuItemNameSettings.append(serverAddress.getModbusFunctionCode());
							menuItemNameSettings.append("x");
							menuItemNameSettings.append(serverAddress.getCommAddress());
							menuItemNameSettings.append(" | ");
							// The request name is looked up by the decimal string of the request
							// type.
							menuItemNameSettings.append(ModbusReqType.mapRequest().get(String.valueOf(serverAddress.getModbusReqType())));
						} else {
							menuItemNameSettings.append(getString(R.string.configure_communication));
						}

						menuItem.setTitle(menuItemNameSettings);
					} else {
						// With no server IP, the server-choice item asks the user to pick a
						// server, and the communication item keeps its resource title and state.
						nameMenuItemServerChoice = getString(R.string.choice_server___);
					}

					menu.findItem(R.id.popupMenuElementChoiceServer).setTitle(nameMenuItemServerChoice);
				}


				if (ViewCreator.isSpinner(element.getrLayoutId())) {
					//For the spinner, you can set the list
					menu.findItem(R.id.popupMenuElementSetSpinnerEntries).setVisible(true);
				}

				// For cameras the communication item is always hidden, even though it may have
				// just been enabled above; the IP-camera group and its source title appear only
				// when a server IP is set.
				if (ViewCreator.isCamera(element.getrLayoutId())) {
					if (!serverAddress.getServerIp().isEmpty()) {
						menu.setGroupVisible(R.id.popupMenuIpCameraGroup, true);
						menu.findItem(R.id.popupMenuSetIpCameraFile).setTitle(getString(R.string.source_) + element.getText());
					}
					menu.findItem(R.id.popupMenuElementCommunicationSettings).setVisible(false);
				}

			}
		}

		// This check and the button check below run after both branches above, so they apply
		// whatever communication settings the element has.
		if (ViewCreator.isProgress(element.getrLayoutId())) {
			menu.findItem(R.id.popupMenuRotateItem).setVisible(true);
		}

		if (ViewCreator.isButton(element.getrLayoutId())) {
			menu.findItem(R.id.popupMenuSetDrawable).setVisible(true);
		}


		// Must be set before show(): the menu listener and the dialogs it opens find the selected
		// element through viewPopupMenu.
		viewPopupMenu = view;
		/*
		Display a select element with the ability to change its dimensions
		 */
		ViewCreator.setOverlayRect(viewPopupMenu, element.getrLayoutId(), Color.argb(100, 0, 0, 255), false);

		// Gives the element to the dimensions settings fragment so its size can be edited while
		// the menu is open.
		callFragmentSettingsSetDimensions(element);

		popupMenuElement.show();


		// The listener is attached after show(); item clicks only arrive later, so they still
		// reach popupMenuListener.
		popupMenuElement.setOnMenuItemClickListener(popupMenuListener);
	}

	/**
	 * Removes an element's view and its map entry. The caller passes the iterator when it is
	 * looping over createdElementsMap, so the entry is removed through that iterator; null means a
	 * direct map removal.
	 */
	private void deleteElement(View view, Iterator<Map.Entry<View, SettingsElement>> iterator) {
		SettingsElement element = createdElementsMap.get(view);
		/*
		First, we clear data about the spinner list
		 */
		if (element!=null && ViewCreator.isSpinner(element.getrLayoutId())) {
			// Spinner entries are keyed by the element's hash id, so they are dropped together
			// with the spinner.
			spinnersList.remove(element.getStringHashId());
		}
		/*
		For charts, all views with the same hash id as the chart are removed too
		 */
		if (element!=null &&ViewCreator.isChartView(element.getrLayoutId())) {
			// Every entry whose hash id equals the chart's, including the chart's own entry, is
			// removed from the map and its view from the layout.
			Iterator<Map.Entry<View, SettingsElement>> iteratorChart = createdElementsMap.entrySet().iterator();

			while (iteratorChart.hasNext()) {
				Map.Entry<View, SettingsElement> entry = iteratorChart.next();
				if (entry.getValue().getStringHashId().equals(element.getStringHashId())) {
					mainRelativeLayout.removeView(entry.getKey());
					iteratorChart.remove();
				}
			}
		}

		// Runs for every element, chart or not; any removal has already been done for a chart, so
		// this call only clears what is left.
		mainRelativeLayout.removeView(view);
		if (iterator == null) {
			createdElementsMap.remove(view);
		} else {
			iterator.remove();
		}
		/*
		If content images are loaded, the images need to be synchronized with the elements.
		*/
		if (isLoadContentImages(getContext())) {
			// Runs after the map has been updated, so the sync sees the element set without the
			// deleted view.
			synchronizeImageWithElements();
		}
	}

	/**
	 * Opens a form pre-filled from the selected element and writes every field back on OK; Cancel
	 * changes nothing. The layout is inflated against mainRelativeLayout only for its layout
	 * params and is not attached.
	 */
	private void createDialogQuickSettings() {
		ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.quick_settings, mainRelativeLayout, false);
		SettingsElement element = createdElementsMap.get(viewPopupMenu);
		if (element == null) return;

		Spinner spinner = v.findViewById(R.id.quickSettingsTypeRequest);

		EditText x = v.findViewById(R.id.quickSettingsX);
		x.setText(String.valueOf(element.getX()));
		EditText y = v.findViewById(R.id.quickSettingsY);
		y.setText(String.valueOf(element.getY()));
		EditText w = v.findViewById(R.id.quickSettingsWidth);
		w.setText(String.valueOf(element.getWidth()));
		EditText h = v.findViewById(R.id.quickSettingsHeight);
		h.setText(String.valueOf(element.getHeight()));
		EditText text = v.findViewById(R.id.quickSettingsLabel);
		text.setText(element.getText());


		EditText modAddr = v.findViewById(R.id.quickSettingsAddress);
		modAddr.setText(String.valueOf(element.getServerAddress().getCommAddress()));

		EditText plcN = v.findViewById(R.id.quickSettingsPlcN);
		// Passing 0 and false reads the element's own PLC number, not the default shown in the
		// menu title.
		plcN.setText(String.valueOf(element.getServerAddress().getAddressPLC(0, false)));


		// Boolean elements are offered only the bit request types; other elements get the full
		// request list.
		boolean isBit = ViewCreator.isBooleanElement(element.getrLayoutId());
		CharSequence[] choiceRequestType;
		CharSequence[] choiceRequestValue;
		// A type-35 element gets a single choice holding its server unique id, so the spinner
		// cannot change its request type.
		if (element.getServerAddress().getModbusReqType() == ModbusReqType.READ_VIRTUAL_COMMUNICATION) {
			choiceRequestType = new CharSequence[]{element.getServerAddress().getServerUniqueId()};
			choiceRequestValue = new CharSequence[]{"35"};
		} else {
			if (isBit) {
				choiceRequestType = ModbusReqType.requestBitsStringForSettings;
				choiceRequestValue = ModbusReqType.requestBitsValuesForSettings;
			} else {
				choiceRequestType = ModbusReqType.requestTypeStringForSettings;
				choiceRequestValue = ModbusReqType.requestValuesForSettings;
			}
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_quick_request_item, choiceRequestType);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// Selects the entry whose numeric value equals the current request type. If none matches,
		// index 0 stays selected.
		int select = 0;
		for (int index = 0; index < choiceRequestValue.length; index++) {
			if (Integer.parseInt(choiceRequestValue[index]
					.toString()) == element.getServerAddress().getModbusReqType()) {
				select = index;
				break;
			}
		}

		spinner.setSelection(select);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		builder.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new QuickSettingsOkClickListener(this, element, x, y, w, h, text, modAddr, plcN, spinner, choiceRequestValue, isBit));
		builder.create().show();
	}

	/**
	 * OK handler of createDialogQuickSettings, called through its click handler class with the
	 * dialog's element, fields, spinner and request values.
	 */
	void applyQuickSettings(SettingsElement element, EditText x, EditText y, EditText w, EditText h, EditText text, EditText modAddr, EditText plcN, Spinner spinner, CharSequence[] choiceRequestValue, boolean isBit, DialogInterface dialog, int which) {
		element.setX(parseIntDimension(x.getText().toString()));
		element.setY(parseIntDimension(y.getText().toString()));
		element.setWidth(parseIntDimension(w.getText().toString()));
		element.setHeight(parseIntDimension(h.getText().toString()));
		String textString = text.getText().toString();
		element.setText(textString);

		ServerAddress dataAddress = element.getServerAddress();
		// The Modbus address goes through parsePositiveInt and the PLC number through
		// parseInt, both with a default of 0.
		dataAddress.setCommAddress(CommunicationSettings.parsePositiveInt(modAddr.getText().toString(), 0, getApplicationContext()));
		dataAddress.setAddressPLC(CommunicationSettings.parseInt(plcN.getText().toString(), 0, getApplicationContext()));

		// Type 35 keeps its request type whatever the spinner shows.
		if (element.getServerAddress().getModbusReqType() != ModbusReqType.READ_VIRTUAL_COMMUNICATION) {
			int selectIndex = spinner.getSelectedItemPosition();

			// The index guard keeps an out-of-range spinner position from indexing
			// past choiceRequestValue.
			if (selectIndex < choiceRequestValue.length) {
				dataAddress.setModbusReqType(Integer.parseInt(choiceRequestValue[selectIndex].toString()));

				// For boolean elements the function code is forced to match the chosen
				// type. A bit request keeps code 1 or 2 and otherwise gets 1; any
				// other request keeps 3 or 4 and otherwise gets 3. For example, code 5
				// with a bit request becomes 1. Non-boolean elements keep their code.
				if (isBit) {
					if (ServerAddress.isBiteRequest(dataAddress.getModbusReqType())) {
						if ((dataAddress.getModbusFunctionCode() != 1)
								&& (dataAddress.getModbusFunctionCode() != 2)) {
							dataAddress.setModbusFunctionCode(1);
						}
					} else {
						if ((dataAddress.getModbusFunctionCode() != 3)
								&& (dataAddress.getModbusFunctionCode() != 4)) {
							dataAddress.setModbusFunctionCode(3);
						}
					}
				}

			}
		}
		/*
		If the element shows text, update its label
		 */
		if (viewPopupMenu instanceof TextView) {
			// Text-bearing views show the new label at once, without waiting for
			// updateView.
			TextView textview = (TextView) viewPopupMenu;
			textview.setText(textString);
		}


		// Applies the new position and size to the view, scaled by mScaling.
		element.updateView(viewPopupMenu, mScaling);


		// Makes the layout re-measure so the moved or resized view is redrawn.
		mainRelativeLayout.requestLayout();
	}

	/**
	 * Edits the element's text, which popupMenuCreate shows as the camera source title. It changes
	 * only on OK.
	 */
	private void createDialogSetText() {
		SettingsElement element = createdElementsMap.get(viewPopupMenu);
		if (element == null) return;
		EditText editText = DialogUtils.getEditTextForDialog(getApplicationContext(), element.getText(), "Name the media file from the IP camera");

		editText.setText(element.getText());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(editText);

		builder.setTitle("Enter media file name")
				.setMessage("From manual IP camera or https://github.com/niqdev/ipcam-view/wiki")
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					element.setText(editText.getText().toString());
				});

		builder.create().show();
	}


	/**
	 * Login is pre-filled from the element's ServerAddress and the password field starts empty.
	 * Both are stored only on OK, so Cancel leaves the old credentials.
	 */
	private void createDialogSetLoginAndPassword() {
		SettingsElement element = createdElementsMap.get(viewPopupMenu);
		if (element == null) return;

		ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_enter_login_and_password,
				mainRelativeLayout, false);

		TextView textViewLogin = viewGroup.findViewById(R.id.editTextDialogInputLogin);
		textViewLogin.setText(element.getServerAddress().getServerLogin());
		textViewLogin.setHint("Login");
		EditText editTextDialogInputPassword = viewGroup.findViewById(R.id.editTextDialogInputPassword);
		editTextDialogInputPassword.setHint("Password");
		editTextDialogInputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(viewGroup);

		builder.setTitle("Enter authorization for camera")
				.setMessage("Please note, the password is stored in plaintext!")
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					String inputLogin = textViewLogin.getText().toString();
					String inputPassword = editTextDialogInputPassword.getText().toString();
					element.getServerAddress().setServerLogin(inputLogin);
					element.getServerAddress().setServerPassword(inputPassword);
				});

		builder.create().show();
	}

	/**
	 * Gates a value write behind the login and password kept in default SharedPreferences. The
	 * login falls back to the admin string resource when none is stored.
	 */
	private void createDialogAccessRestricted(final View view, final boolean writeValue, final int writeType) {

		SettingsElement element = createdElementsMap.get(view);

		if (element == null) return;

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String accessSecurityDefaultLogin = defaultSharedPreferences.getString(getApplicationContext()
						.getString(R.string.communication_security_access_login),
				getApplicationContext().getString(R.string.admin));

		ViewGroup dialogInputLogin = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_enter_login_and_password,
				mainRelativeLayout, false);
		((TextView) dialogInputLogin.findViewById(R.id.editTextDialogInputLogin)).setText(accessSecurityDefaultLogin);

		String accessSecurityDefaultPassword = defaultSharedPreferences.getString(getApplicationContext()
				.getString(R.string.communication_security_access_password), "");

		// Skips the dialog and writes at once when access was already granted (static flag) or the
		// element's security request is disabled.
		if (isAccessWriteAllowUntilEndCommunication || !element.getServerAddress().isSecurityRequestEnabled()) {
			writeValueAfterCheckAccess(view, writeValue, writeType);
			return;
		}

		((TextView) dialogInputLogin.findViewById(R.id.editTextDialogInputLogin)).setHint("Login");
		EditText editTextDialogInputPassword = dialogInputLogin.findViewById(R.id.editTextDialogInputPassword);
		editTextDialogInputPassword.setHint("Password");
		editTextDialogInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogInputLogin);

		builder.setTitle(R.string.security)
				.setMessage(R.string.to_change_this_value_you_must_enter_a_login_and_password)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					String inputLogin = ((TextView) dialogInputLogin.findViewById(R.id.editTextDialogInputLogin)).getText().toString();
					String inputPassword = editTextDialogInputPassword.getText().toString();

					// The login and password must each equal the stored ones exactly. A mismatch
					// shows a toast and returns, leaving the access flag unchanged.
					if (!inputLogin.equals(accessSecurityDefaultLogin)) {
						Toast.makeText(this, "Invalid login. Access is denied!", Toast.LENGTH_SHORT).show();
						return;
					}

					if (!inputPassword.equals(accessSecurityDefaultPassword)) {
						Toast.makeText(this, "Invalid password. Access is denied!", Toast.LENGTH_SHORT).show();
						return;
					}

					// writeType 34 performs no write: it only sets the element's request type to
					// 33. Other write types write the value, except for spinners.
					if (writeType != ModbusReqType.WRITE_SET_BIT_MOMENTARY) {
						// A secured spinner is not written here; instead every secured spinner and
						// seek bar accepts touch again, and the user presses once more to change
						// the value.
						if(ViewCreator.isSpinner(element.getrLayoutId())) {
							Toast.makeText(this, "Access is allowed. Press again to change.", Toast.LENGTH_SHORT).show();
							//Enable touch on all secured spinners and seek bars
							for (View v : createdElementsMap.keySet()) {
								SettingsElement e = createdElementsMap.get(v);
								if (e != null
										&& e.getServerAddress().isSecurityRequestEnabled()
										&& (ViewCreator.isSpinner(e.getrLayoutId()) || ViewCreator.isSeekBar(e.getrLayoutId()))) {
									// Assumes the internal view of every spinner and seek bar
									// implements InternalViewInterface; the cast fails otherwise.
									InternalViewInterface internalViewInterface = (InternalViewInterface) ViewCreator.getInternalView(v);
									internalViewInterface.setEnableOnTouch(true);
								}
							}
						} else {
							writeValueAfterCheckAccess(view, writeValue, writeType);
						}
					} else {
						element.getServerAddress().setModbusReqType(ModbusReqType.READ_SET_BIT_MOMENTARY);
					}
					// Set after any successful login. Because the field is static, later calls in
					// any instance skip the dialog while it stays true.
					isAccessWriteAllowUntilEndCommunication = true;
				});
		builder.create().show();
	}

	/**
	 * Performs the write once access is settled. Boolean elements either switch their request type
	 * or delegate to writeBooleanValueAfterAccess. Spinners only take touch again. Every other element
	 * opens the value dialog, with the view's current text as hint, which requires the view to be
	 * a TextView.
	 */
	private void writeValueAfterCheckAccess(View view, boolean writeValue, int writeType) {
		SettingsElement element = createdElementsMap.get(view);

		if (element == null) return;

		if (ViewCreator.isBooleanElement(element.getrLayoutId())) {
			int requestType = element.getServerAddress().getModbusReqType();

			// 13 >> 14, 31 >> 32, 27 >> 28
			if (requestType == ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION) {
				element.getServerAddress().setModbusReqType(ModbusReqType.WRITE_CONSTANT_VALUE);
			} else if (requestType == ModbusReqType.READ_BIT_INT_16) {
				element.getServerAddress().setModbusReqType(ModbusReqType.WRITE_BIT_INT_16);
			} else if (requestType == ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT) {
				element.getServerAddress().setModbusReqType(ModbusReqType.WRITE_CONSTANT_VALUE_32_BIT);
			} else {
				writeBooleanValueAfterAccess(element.getServerAddress(), writeType, writeValue);
			}
		} else if (!ViewCreator.isSpinner(element.getrLayoutId())) {
			createDialogWriteValue(element.getServerAddress(), ((TextView) view).getText().toString());
		} else {
			// access already granted: the spinner takes touch to open its list
			((InternalViewInterface) ViewCreator.getInternalView(view)).setEnableOnTouch(true);
		}
	}


	/**
	 * Shows an input dialog whose keyboard and filter depend on the request type. A live preview
	 * shows the parsed value, and on OK the request type is adjusted.
	 */
	private void createDialogWriteValue(final ServerAddress serverAddress, final String hint) {

		ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_enter_write_value,
				mainRelativeLayout, false);

		final TextView textViewValueToSend = viewGroup.findViewById(R.id.textViewDialogValueWillBeWritten);

		EditText editTextSetWriteValue = viewGroup.findViewById(R.id.editTextDialogEnterWriteValue);
		editTextSetWriteValue.setHint(hint);

		((TextView) viewGroup.findViewById(R.id.textViewMaxInputValue)).setText(String.valueOf(serverAddress.getInputMaxValue()));
		((TextView) viewGroup.findViewById(R.id.textViewMinInputWriteValue)).setText(String.valueOf(serverAddress.getInputMinValue()));

		// Types 19 and 21 accept only hexadecimal digits, either case. Type 23 accepts free text,
		// and every other type a signed decimal number.
		if (serverAddress.getModbusReqType() == ModbusReqType.READ_HEX_16
				|| serverAddress.getModbusReqType() == ModbusReqType.READ_HEX_32) {

			// Hexadecimal input only, at most 8 characters
			editTextSetWriteValue.setFilters(new InputFilter[]{(cs, start, end, spanned, dStart, dEnd) -> {
				// Returning "" rejects the insertion and null accepts it. An insertion that would
				// leave more than 8 characters is refused; for example "1F" passes and "G" is
				// rejected.
				if (spanned.length() - (dEnd - dStart) + (end - start) > 8) {
					return "";
				}
				for (int index = start; index < end; index++) {
					if (!Character.isDigit(cs.charAt(index)) &&
							cs.charAt(index) != 'A' &&
							cs.charAt(index) != 'B' &&
							cs.charAt(index) != 'C' &&
							cs.charAt(index) != 'D' &&
							cs.charAt(index) != 'E' &&
							cs.charAt(index) != 'F' &&
							cs.charAt(index) != 'a' &&
							cs.charAt(index) != 'b' &&
							cs.charAt(index) != 'c' &&
							cs.charAt(index) != 'd' &&
							cs.charAt(index) != 'e' &&
							cs.charAt(index) != 'f') {
						return "";
					}
				}
				return null;
			}});
			editTextSetWriteValue.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else if (serverAddress.getModbusReqType() == ModbusReqType.READ_ASCII) {
			editTextSetWriteValue.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		} else {
			editTextSetWriteValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}

		// Cleared first, so that pressing OK without any parsed input leaves the request type
		// untouched.
		serverAddress.setRequestWriteValue(null);

		editTextSetWriteValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				if (s.length() > 0) {

					// The preview is refreshed only when writeValue returns true; otherwise it
					// keeps its previous text.
					if (writeValue(serverAddress, s.toString())) {
						//For types 29 and 21, display the parsed value as an unsigned integer
						String modbusMessage;
						if (serverAddress.getModbusReqType() != ModbusReqType.READ_INT_32_UNSIGNED
								&& serverAddress.getModbusReqType() != ModbusReqType.READ_HEX_32) {
							modbusMessage = serverAddress.getRequestWriteValue().toString();
						} else {
							// The stored Integer is widened and masked to show it as unsigned; for
							// example -1 is shown as 4294967295.
							modbusMessage = String.valueOf(((Integer) serverAddress.getRequestWriteValue()).intValue() & 0xffffffffL);
						}
						textViewValueToSend.setText(modbusMessage);
					}
				} else {
					// Clearing the field also clears the pending value, so a later OK does
					// nothing.
					textViewValueToSend.setText(R.string.no_value_to_send);
					serverAddress.setRequestWriteValue(null);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(viewGroup);

		builder.setTitle(R.string.input_new_value)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {

					// With a value pending, a positive odd request type is raised by one, so 13
					// becomes 14. Even types and 0 stay as they are.
					if ((serverAddress.getRequestWriteValue() != null)) {
						if (serverAddress.getModbusReqType() > 0
								&& serverAddress.getModbusReqType() % 2 != 0) {
							serverAddress.setModbusReqType(serverAddress.getModbusReqType() + 1);
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Removes the child and re-adds it at index 0, so its parent draws it first, behind its
	 * siblings. A view with no parent is left as it is.
	 */
	public static void sendViewToBack(final View child) {
		final ViewGroup parent = (ViewGroup) child.getParent();
		if (null != parent) {
			parent.removeView(child);
			parent.addView(child, 0);
		}
	}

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
        // Billing results are offered to billingProcessor when it exists, and the superclass gets
        // each result once; the switch below still runs for every request code.
        if(billingProcessor == null || !billingProcessor.handleActivityResult(requestCode, resultCode, data))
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
            case RESULT_PREFERENCES: // element settings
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
                    int defTextAlign = Gravity.CENTER;
                    String defaultTextAlign = String.valueOf(defTextAlign);
                    stringValue = sharedPref.getString(getString(R.string.element_text_align),
                        defaultTextAlign);
                    int textAlign = CommunicationSettings
                        .parsePositiveInt(stringValue, defTextAlign, getApplicationContext());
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
                    int level = ViewCreator.getLevelInt(isCheckedButtonsOnState);
                    viewCreator.setViewSettings(viewPopupMenu, settingsElement, level, getScaling());
                    settingsElement.updateView(viewPopupMenu,  mScaling);
                    mainRelativeLayout.requestLayout();
                }
                break;
            case RESULT_COMMON_PREFERENCES: // main settings
                // createUndo runs before changeScaling, so whatever it records comes from before
                // the new scaling.
                createUndo();
                changeScaling();
                mDefaultPlcAddress = CommunicationSettings.parseInt(sharedPref.getString(
                        getString(R.string.communication_default_plc_address), "0"), 0,
                        getApplicationContext());
                break;
            case RESULT_PREFERENCES_COMMUNICATION: // communication settings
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
                    if(settingsElement.getServerAddress().getModbusReqType() == ModbusReqType.NO_REQUEST) { // request not set
                        CommunicationSettings.toastRequestNotSet(getApplicationContext());
                    }
                }
                break;
            case RESULT_SPINNER_ENTRIES: // spinner values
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
            case RESULT_SERVERS_LIST_SELECT: // elements list selector
                // Communication is stopped while servers change and restarted at the end only if
                // it was running with a reader.
                boolean wasCommunicationRunning = false;
                if(mIsProjectRun && (modbusRead != null || modbusReadGroup != null)){
                    stopCommunication();
                    wasCommunicationRunning = true;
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

                if(wasCommunicationRunning){runProject(false);}
                break;
            case RESULT_CHOICE_DRAWABLE: // button images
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
            case RESULT_SCREENS_EDITOR: // screens selector
                if (resultCode == RESULT_OK) {
                    ArrayList<ScreenParams> screensListNew = data.getParcelableArrayListExtra("array_screen_names");
                    // make list with new screen numbers
                    ArrayList<Integer> keptScreenNumbers = new ArrayList<>();
                    if(screensListNew != null) {
                        for (ScreenParams item : screensListNew) {
                            keptScreenNumbers.add(item.getScreenNumber());
                        }
                    }
                    // remove all removed screen elements from map
                    for (ScreenParams removeItem : screensList){
                        // A screen whose number is missing from the returned list counts as
                        // removed, along with every element on it.
                        if(!keptScreenNumbers.contains(removeItem.getScreenNumber())){ // remove element from map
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
            case RESULT_IMAGE_LIST_LOAD: // single element image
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
                case CREATE_EXPORT_FILE:{ // export project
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
                case RESULT_CHART_COMMUNICATION: // charts settings
                    if (data == null) break; // backed out with no result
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
                            viewCreator.setViewSettings(viewPopupMenu, settingsElement, ViewCreator.LEVEL_ALL_STATES_OFF, getScaling());
                            //----- Virtual element in list
                            if(serverAddresses.size() > 1) {
                                for (int i = 1; i < serverAddresses.size(); i++) {
                                    ServerAddress serverAddressTmp = serverAddresses.get(i);
                                    SettingsElement settingsElementTmp = new SettingsElement(ViewCreator.SERIES_FOR_CHART, "", 0);
                                    // Each extra series takes its maximum from the chart's
                                    // getMaximalAndXRangeValue.
                                    settingsElementTmp.setMaxValue(settingsElement.getMaximalAndXRangeValue());
                                    settingsElementTmp.setStringHashId(settingsElement.getStringHashId());
                                    settingsElementTmp.setServerAddressWithComm(serverAddressTmp.getServersParams());
                                    // Screen -10 and View.GONE keep these elements off every
                                    // screen while they stay in the map.
                                    settingsElementTmp.setScreenNumber(ID_SCREEN_NOT_VISIBLE); // hidden virtual element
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
                if (iteratorItem.getValue().getrLayoutId() == ViewCreator.VIRTUAL_COMMUNICATION) {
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
                SettingsElement settingsElementTmp = new SettingsElement(ViewCreator.VIRTUAL_COMMUNICATION, "", 0);
                settingsElementTmp.setServerAddressWithComm(serverAddressTmp.getServersParams());
                settingsElementTmp.setScreenNumber(ID_SCREEN_NOT_VISIBLE); // hidden virtual element
                View view = viewCreator.getNewView(settingsElementTmp);
                view.setVisibility(View.GONE);
                mainRelativeLayout.addView(view);
                createdElementsMap.put(view, settingsElementTmp);
            }
            //---- update main element
            String virtualElementID = data.getStringExtra(ActivityVirtualElementsList.VIRTUAL_ELEMENTS_ID);
            SettingsElement mainElement = createdElementsMap.get(viewPopupMenu);
            // The main element is only updated when the returned list is non-empty and a non-empty
            // id came back.
            if (mainElement != null && virtualElementID != null && !virtualElementID.isEmpty()) {
                // The view is rebuilt before the server address is reset and the request type is
                // set to 35 with the unique id.
                viewCreator.setViewSettings(viewPopupMenu, mainElement, ViewCreator.LEVEL_ALL_STATES_OFF, getScaling());
                mainElement.setServerAddressWithComm(new ServerAddress().getServersParams());
                mainElement.getServerAddress().setModbusReqType(ModbusReqType.READ_VIRTUAL_COMMUNICATION);
                mainElement.getServerAddress().setServerUniqueId(virtualElementID);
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
        return CommunicationSettings.parsePositiveInt(stringValue, 10, getApplicationContext());
    }

    /**
     * Static preference check: true means images are stored in the project as content, and false,
     * the default, means they are loaded from files.
     */
    public static boolean isLoadContentImages(Context context){
        SharedPreferences sharedPref = PreferenceManager
            .getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.main_menu_save_content_images_to_project_file), false);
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
        int storedImagesCount = 0;
        int imageSize = 0;
        // Counter storedImagesCount counts every stored image including on-state images, while imageSize keeps
        // only the byte length from the latest store rather than a running total.
        for (SettingsElement element : settingsElementsArrayList) {
            String filePath = element.getDrawableImagePath();
            String filePathOnState = element.getDrawableImagePathOnState();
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
                    storedImagesCount++;
                    element.setImageContent(randomGenerated);
                    hashMapPathsIdImages.put(filePath, randomGenerated);
                    // Only buttons have a second, on-state image; it is decoded at the same
                    // element size and gets its own id and map entry.
                    if (ViewCreator.isButton(element.getrLayoutId()))
                    {
                        Bitmap bitmapOnState = ViewCreator.decodeSampledBitmapFromPath(filePathOnState, element.getWidth(), element.getHeight());
                        if (bitmapOnState!=null) {
                            byte[] byteArrayOnState = DbBitmapUtility.getBytes(bitmapOnState);
                            String randomGeneratedOnState = UUID.randomUUID().toString();
                            contentImagesHashMap.put(randomGeneratedOnState, new ContentImage(byteArrayOnState, element.getDrawableImagePathOnState()));
                            imageSize = byteArrayOnState.length;
                            storedImagesCount++;
                            element.setImageContentOnState(randomGeneratedOnState);
                            hashMapPathsIdImages.put(filePathOnState, randomGeneratedOnState);
                        }
                    }
                }
            }
            else
            {
                // Reused path: no decoding happens and the element points at the already stored
                // id. For buttons the on-state id is looked up by path the same way; an on-state
                // path not stored yet is decoded here.
                element.setImageContent(hashMapPathsIdImages.get(filePath));
                if (ViewCreator.isButton(element.getrLayoutId())){
                    if (!hashMapPathsIdImages.containsKey(filePathOnState)) {
                        Bitmap bitmapOnState = ViewCreator.decodeSampledBitmapFromPath(filePathOnState, element.getWidth(), element.getHeight());
                        if (bitmapOnState != null) {
                            byte[] byteArrayOnState = DbBitmapUtility.getBytes(bitmapOnState);
                            String randomGeneratedOnState = UUID.randomUUID().toString();
                            contentImagesHashMap.put(randomGeneratedOnState, new ContentImage(byteArrayOnState, filePathOnState));
                            imageSize = byteArrayOnState.length;
                            storedImagesCount++;
                            hashMapPathsIdImages.put(filePathOnState, randomGeneratedOnState);
                        }
                    }
                    element.setImageContentOnState(hashMapPathsIdImages.get(filePathOnState));
                }
            }
        }
        // The size in the message is the length of a single encoded image, not the sum of all of
        // them.
        Toast.makeText(getApplicationContext(), "Loaded " + storedImagesCount + " images. Size = " + imageSize + "bytes", Toast.LENGTH_SHORT).show();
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
            for (ScreenParams screenParams : screensList){
                contentValues = new ContentValues();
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
    private void changeStateAddScreenButton(boolean enabled) {
        NavigationView navView = findViewById(R.id.navigationView);
        Menu menu = navView.getMenu();
        MenuItem addScreen = menu.findItem(ID_MENU_ADD_NEW_SCREEN);
        if (addScreen!=null) addScreen.setEnabled(enabled);
        MenuItem commonScreen = menu.findItem(ID_MENU_COMMON_SCREEN);
        if (commonScreen!=null) commonScreen.setEnabled(enabled);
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
     * screen, charts pull in their series, and elements of request type READ_VIRTUAL_COMMUNICATION pull in the other
     * elements that share their server id.
     */
    private void runProject(boolean isViewerContent) {
        isAccessWriteAllowUntilEndCommunication = false;
        // A current screen of 31999 is not run directly; the workspace switches to screen 0 first
        // so the screen filter below uses a real screen.
        if (currentScreenNumber == ID_MENU_COMMON_SCREEN) {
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
        for (Map.Entry<View, SettingsElement> elementEntry : createdElementsMap.entrySet()) {
            SettingsElement settingsElement = elementEntry.getValue();
            if (ViewCreator.isChartView(settingsElement.getrLayoutId())) {
                chartsHashMap.put(elementEntry.getKey(), settingsElement);
            }
            int screen_number = settingsElement.getScreenNumber();
            if (screen_number == currentScreenNumber || screen_number == ID_MENU_COMMON_SCREEN) {
                elementEntry.getKey().setVisibility(View.VISIBLE);
            }
            if (screen_number != currentScreenNumber && screen_number != ID_MENU_COMMON_SCREEN && !ViewCreator.isChartView(settingsElement.getrLayoutId())) {
                continue;
            }
            // READ_VIRTUAL_COMMUNICATION elements are not polled directly; each one gets an empty list in
            // virtualElementsArray, which is filled further down.
            if (settingsElement.getServerAddress().getModbusReqType() != ModbusReqType.READ_VIRTUAL_COMMUNICATION) {
                createdElementsMapToCommunication.put(elementEntry.getKey(), settingsElement);
            }
            if (settingsElement.getServerAddress().getModbusReqType() == ModbusReqType.READ_VIRTUAL_COMMUNICATION) {
                ModbusHelper.virtualElementsArray.put(elementEntry, new ArrayList<>());
            }
        }

        // Series elements belong to a chart when their string hash id equals the chart's; matching
        // series are polled, or registered as virtual, whatever screen they are on.
        for (Map.Entry<View, SettingsElement> chartEntry : chartsHashMap.entrySet()) {
            for (Map.Entry<View, SettingsElement> seriesEntry : createdElementsMap.entrySet()) {
                if (ViewCreator.isSeriesForChartView(seriesEntry.getValue().getrLayoutId())) {
                    if (chartEntry.getValue().getStringHashId().equals(seriesEntry.getValue().getStringHashId())) {
                        if (seriesEntry.getValue().getServerAddress().getModbusReqType() != ModbusReqType.READ_VIRTUAL_COMMUNICATION) {
                            createdElementsMapToCommunication.put(seriesEntry.getKey(), seriesEntry.getValue());
                            continue;
                        }
                        if (seriesEntry.getValue().getServerAddress().getModbusReqType() == ModbusReqType.READ_VIRTUAL_COMMUNICATION) {
                            ModbusHelper.virtualElementsArray.put(seriesEntry, new ArrayList<>());
                        }
                    }
                }
            }
        }

        // Gathers, for each virtual element, every non-virtual element with the same server unique
        // id and adds it both to that element's list and to the polled set.
        for (Map.Entry<View, SettingsElement> virtualElementEntry: ModbusHelper.virtualElementsArray.keySet()){

            for (Map.Entry<View, SettingsElement> elementEntry: createdElementsMap.entrySet()){
                String id = virtualElementEntry.getValue().getServerAddress().getServerUniqueId();
                // A virtual element with no server id gets no partners, and its list stays empty.
                if (id!=null && !id.isEmpty()){
                    if (id.equals(elementEntry.getValue().getServerAddress().getServerUniqueId())){
                        if (elementEntry.getValue().getServerAddress().getModbusReqType()!=ModbusReqType.READ_VIRTUAL_COMMUNICATION) {
                            ArrayList<SettingsElement> elementsArrayList = ModbusHelper.virtualElementsArray.get(virtualElementEntry);
                            if (elementsArrayList != null) {
                                elementsArrayList.add(elementEntry.getValue());
                                createdElementsMapToCommunication.put(elementEntry.getKey(), elementEntry.getValue());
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
    private void setLogVisible(boolean visible) {
        if (modbusRead!=null) modbusRead.showLog = visible;
        if (modbusReadGroup!=null) modbusReadGroup.showLog = visible;
        // Show and hide are mutually exclusive menu items, and clear is offered only while the log
        // is visible.
        showModbusLog = visible;
        if (visible) {
            listViewLog.setVisibility(View.VISIBLE);
            listViewLog.bringToFront();
        } else {
            listViewLog.setVisibility(View.GONE);
        }
        mainMenu.findItem(R.id.mainMenuShowLog).setVisible(!visible);
        mainMenu.findItem(R.id.mainMenuHideLog).setVisible(visible);
        mainMenu.findItem(R.id.mainMenuClearLog).setVisible(visible);
    }

    /**
     * Returns the workspace to edit state after a run; showGroupActionButtons chooses whether
     * the group action buttons fragment replaces the running fragment.
     */
    private void stopProject(boolean showGroupActionButtons) {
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
            if (currentElement.getValue().getScreenNumber() == ID_MENU_COMMON_SCREEN) {
                currentElement.getKey().setVisibility(View.GONE);
            }
        }
        // Done after the views are back in edit state; it also clears mIsProjectRun and drops both
        // readers.
        stopCommunication();
        if (showGroupActionButtons) {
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
    private void mainMenuVisibleOnStop(boolean visible) {
        if (!isViewer) {
            mainMenu.findItem(R.id.mainMenuUndo).setVisible(visible);
            mainMenu.findItem(R.id.mainMenuSettingsWorkspace).setVisible(visible);
            mainMenu.findItem(R.id.mainMenuSaveWorkspaceAs).setVisible(visible);
            mainMenu.findItem(R.id.mainMenuChangeStateButton).setVisible(visible);
            mainMenu.findItem(R.id.mainMenuExportProject).setVisible(visible);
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
        AlertDialog alert = dialogExit.create();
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
        dialog.setView(editText);
        dialog.setTitle(R.string.the_scaling_factor_value)
                .setMessage("If equal to \"-1\" is used the value of the project (need to restart)")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog1, which) -> {
                    // An empty entry does nothing. A positive value is stored as text; zero or a
                    // negative value leaves the stored scaling as it is, and the project's value
                    // is read from its file at the next start.
                    String scalingText = editText.getText().toString();
                    if (!scalingText.isEmpty()) {
                        try {
                            float newScaling = Float.parseFloat(scalingText);
                            SharedPreferences.Editor editor = prefs.edit();
                            //указание возврата на проектное значение масштабирования
                            if (newScaling <= 0) {
                                return;
                            } else {
                                editor.putString(getString(R.string.main_scaling), String.valueOf(newScaling));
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
            if (!serverAddress.getServerUniqueId().isEmpty() && settingsElement.getrLayoutId() == ViewCreator.VIRTUAL_COMMUNICATION) {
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
        startActivityForResult(intentServers, RESULT_SERVERS_LIST_SELECT);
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
                    viewCreator.setViewSettings(eachView, settingsElement, ViewCreator.LEVEL_ALL_STATES_OFF, getScaling());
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
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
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

    private void copyFile(String exportFilePath) {
        // The project is saved first so the exported copy holds the current layout. Its database
        // file from getDatabasePath is then copied to the target path, replacing any file already
        // there. An IOException at any step shows an error toast naming both paths.
        saveElements(mFileNameSave);
        File newFile = new File(exportFilePath);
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
        dialogFilePicker.createDialogFilePicker(filePath, DialogConfigs.DIR_SELECT);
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
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        OnClickSettingsStartupDialog startupDialog = new OnClickSettingsStartupDialog();
        dialogBuilder
                .setTitle(R.string.show_the_start_window)
                .setNegativeButton(R.string.no, startupDialog)
                .setPositiveButton(R.string.yes, startupDialog);
        AlertDialog dialogStartup = dialogBuilder.create();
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
        startActivityForResult(intent, CREATE_EXPORT_FILE);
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
                startActivityForResult(intentSettings, RESULT_COMMON_PREFERENCES);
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
                MenuItem changeStateItem = mainMenu.findItem(R.id.mainMenuChangeStateButton);
                if (!isCheckedButtonsOnState) {
                    changeStateItem.setTitle(R.string.set_on_state);
                } else {
                    changeStateItem.setTitle(R.string.set_off_state);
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
                            startActivityForResult(intentList, RESULT_CHART_COMMUNICATION);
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
                            startActivityForResult(intent, RESULT_PREFERENCES_COMMUNICATION);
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
                        Intent intentImages = new Intent(MainActivityEditWorkSpace.this, ActivityListViewImages.class);
                        ArrayList<ContentImage> listImages = new ArrayList<>();
                        ArrayList<String> listIds = new ArrayList<>();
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
                                // an empty byte array and only the file name, and listIds stays
                                // index-aligned with listImages. Example: two buttons sharing paths
                                // a and b give listImages [a, b] and two matching ids.
                                if (!fileNameSet.contains(filePath)) {
                                    listImages.add(new ContentImage(new byte[0], filePath));
                                    listIds.add(settingsElement.getImageContent());
                                    fileNameSet.add(filePath);
                                }
                                // The on-state path is added right after the main path, even when
                                // the main path was already listed.
                                filePath = settingsElement.getDrawableImagePathOnState();
                                if (!fileNameSet.contains(filePath)) {
                                    listImages.add(new ContentImage(new byte[0], filePath));
                                    listIds.add(settingsElement.getImageContentOnState());
                                    fileNameSet.add(filePath);
                                }
                            }
                        }
                        intentImages.putExtra("file_name_images_loaded", listImages);
                        intentImages.putExtra("hash_id_images_loaded", listIds);
                        // The selected element's width and height go out as a Point.
                        intentImages.putExtra("dimensions", new Point(selectedSettingsElement.getWidth(), selectedSettingsElement.getHeight()));
                        startActivityForResult(intentImages, RESULT_IMAGE_LIST_LOAD);
                        break;
                    case R.id.popupMenuSettingElement:
                        // Sizes, position, text, alignment and font size are stored as listIds,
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
                        startActivityForResult(intent, RESULT_PREFERENCES);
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
                        int index = 0;
                        int[] int_values = new int[integerStringTreeMap.size()];
                        String[] string_values = new String[integerStringTreeMap.size()];
                        // TreeMap keys come in ascending order, so the arrays are sorted by number
                        // and stay index-aligned. Example: {0:"Off", 1:"On"} gives [0, 1] and
                        // ["Off", "On"].
                        for (Integer key : integerStringTreeMap.keySet()) {
                            int_values[index] = key;
                            string_values[index] = integerStringTreeMap.get(int_values[index]);
                            index++;
                        }
                        intent.putExtra("int16ValuesSpinner", int_values);
                        intent.putExtra("stringValuesSpinner", string_values);
                        startActivityForResult(intent, RESULT_SPINNER_ENTRIES);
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
                                case ViewCreator.PROGRESSBAR:
                                    settingsElementRotated.setRid(ViewCreator.PROGRESSBAR_VERTICAL);
                                    break;
                                case ViewCreator.PROGRESSBAR_VERTICAL:
                                    settingsElementRotated.setRid(ViewCreator.PROGRESSBAR);
                                    break;
                                case ViewCreator.SEEK_BAR:
                                    settingsElementRotated.setRid(ViewCreator.SEEK_BAR_VERTICAL);
                                    break;
                                case ViewCreator.SEEK_BAR_VERTICAL:
                                    settingsElementRotated.setRid(ViewCreator.SEEK_BAR);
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
                        listImages = new ArrayList<>();
                        listIds = new ArrayList<>();
                        fileNameSet = new HashSet<>();
                        // Two listing modes follow. Without project content, buttons are listed by
                        // file path; with project content, buttons and function buttons are listed
                        // by content id. Either way each element adds its normal and on-state
                        // image as a pair, so the list alternates normal, on-state.
                        if (!isLoadContentImages(getApplicationContext())) {
                            for (SettingsElement element : createdElementsMap.values()) {
                                String filePath = element.getDrawableImagePath();
                                String filePathOnState = element.getDrawableImagePathOnState();
                                boolean isButton = ViewCreator.isButton(element.getrLayoutId());
                                // A button is listed only when both of its paths are set and
                                // neither path has been listed yet.
                                if (isButton && !filePath.isEmpty() && !filePathOnState.isEmpty()) {
                                    if (!fileNameSet.contains(filePath) && !fileNameSet.contains(filePathOnState)) {
                                        listImages.add(new ContentImage(new byte[0], filePath));
                                        listIds.add(element.getImageContent());
                                        fileNameSet.add(filePath);
                                        listImages.add(new ContentImage(new byte[0], filePathOnState));
                                        listIds.add(element.getImageContentOnState());
                                        fileNameSet.add(filePathOnState);
                                    }
                                }
                            }
                        } else {
                            Set<String> listedImageIds = new LinkedHashSet<>();
                            for (SettingsElement element : createdElementsMap.values()) {
                                if (!(ViewCreator.isButton(element.getrLayoutId()) ||
                                        ViewCreator.isFunctionButton(element.getrLayoutId()))) {
                                    continue;
                                }
                                String imageContent = element.getImageContent();
                                String imageContentOnState = element.getImageContentOnState();
                                // Both content ids must be non-empty and both must be found in
                                // contentImagesHashMap; copies carry only the file name with an
                                // empty byte array.
                                if (imageContent.isEmpty() || imageContentOnState.isEmpty()) {
                                    continue;
                                }
                                ContentImage imageOnState = contentImagesHashMap.get(imageContentOnState);
                                ContentImage image = contentImagesHashMap.get(imageContent);
                                // Duplicates are detected only by the main content id; the
                                // on-state id is recorded in listedImageIds, but it is never checked.
                                if (!listedImageIds.contains(imageContent) && imageOnState != null && image != null) {
                                    ContentImage imageCopy = new ContentImage(new byte[0], image.getFileName());
                                    ContentImage imageOnStateCopy = new ContentImage(new byte[0], imageOnState.getFileName());
                                    listedImageIds.add(imageContent);
                                    listIds.add(imageContent);
                                    listImages.add(imageCopy);
                                    listedImageIds.add(imageContentOnState);
                                    listIds.add(imageContentOnState);
                                    listImages.add(imageOnStateCopy);
                                }
                            }
                        }
                        intent.putExtra("file_name_images_loaded", listImages);
                        intent.putExtra("hash_id_images_loaded", listIds);
                        intent.putExtra("dimensions", new Point(selectedSettingsElement.getWidth(), selectedSettingsElement.getHeight()));
                        // The activity is told which of the two listing modes built the list.
                        intent.putExtra("loadContentInProject", isLoadContentImages(getApplicationContext()));
                        startActivityForResult(intent, RESULT_CHOICE_DRAWABLE);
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

	/**
	 * Run mode sends writes for the clicked element; design mode toggles selection or opens the
	 * element's popup menu.
	 */
	private class OnClick implements View.OnClickListener {

		@Override
		public void onClick(View clickedView) {
			if (mIsProjectRun) {
				SettingsElement settingsElement = createdElementsMap.get(clickedView);
				if (settingsElement == null) {
					return;
				}
				ServerAddress serverAddress = settingsElement.getServerAddress();
				// Nothing is written unless the element has at least one server, write permission
				// and a nonzero request type.
				if (serverAddress.getServersParams().isEmpty() || !serverAddress.isWriteAllowed() ||
						serverAddress.getModbusReqType() == ModbusReqType.NO_REQUEST) {
					return;
				}
				switch (settingsElement.getrLayoutId()) {
					// Layout id 3 uses the write constant as a target screen number and unchecks
					// the toggle afterwards, so it never stays pressed.
					case ViewCreator.FUNCTION_BUTTON:
						for (ScreenParams screenParams : screensList) {
							if (screenParams.getScreenNumber() == serverAddress.getRequestWriteConstant()) {
								changeScreen(screenParams.getScreenNumber());
								break;
							}
						}
						((ToggleButton) clickedView).setChecked(false);
						break;
					case ViewCreator.TOGGLE_BUTTON:
						int modbusReqType = serverAddress.getModbusReqType();
						// Each request type writes with the next number as its type: 1, 25 and 31
						// send the toggle's current state, 15 always sends true and leaves it
						// checked, and 13, 17 and 27 always send false and leave it unchecked.
						switch (modbusReqType) {
							case ModbusReqType.READ_BOOLEAN:
								accessRequestWriteBooleanValue(clickedView, ModbusReqType.WRITE_BOOLEAN,
										((ToggleButton) clickedView).isChecked());
								break;
							case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION:
								accessRequestWriteBooleanValue(clickedView, ModbusReqType.WRITE_CONSTANT_VALUE,
										false);
								((ToggleButton) clickedView).setChecked(false);
								break;
							case ModbusReqType.SET_BIT_ON_READ:
								accessRequestWriteBooleanValue(clickedView, ModbusReqType.SET_BIT_ON_WRITE,
										true);
								((ToggleButton) clickedView).setChecked(true);
								break;
							case ModbusReqType.SET_BIT_OFF_READ:
								accessRequestWriteBooleanValue(clickedView, ModbusReqType.SET_BIT_OFF_WRITE,
										false);
								((ToggleButton) clickedView).setChecked(false);
								break;
							case ModbusReqType.READ_BOOLEAN_INT_16:
								accessRequestWriteBooleanValue(clickedView, ModbusReqType.WRITE_BOOLEAN_INT_16,
										((ToggleButton) clickedView).isChecked());
								break;
							case ModbusReqType.WRITE_CONSTANT_VALUE_NONE_ACTION_32_BIT:
								accessRequestWriteBooleanValue(clickedView, ModbusReqType.WRITE_CONSTANT_VALUE_32_BIT,
										false);
								((ToggleButton) clickedView).setChecked(false);
								break;
							case ModbusReqType.READ_BIT_INT_16:
								accessRequestWriteBooleanValue(clickedView, ModbusReqType.WRITE_BIT_INT_16,
										((ToggleButton) clickedView).isChecked());
								break;
						}
						break;
					// The dialog opens only if the function code, compared as a string, is in
					// ModbusReqType.functionCodeRegistersValues.
					case ViewCreator.EDIT_TEXT:
						if (!serverAddress.isWriteAllowed() || !Arrays.asList(ModbusReqType.functionCodeRegistersValues).
								contains(String.valueOf(serverAddress.getModbusFunctionCode()))) {
							return;
						}
						createDialogAccessRestricted(clickedView, false, 0);
						break;
					case ViewCreator.SPINNER:
						if (!serverAddress.isWriteAllowed() || serverAddress.getModbusReqType() != ModbusReqType.READ_INT_16) {
							return;
						}
						createDialogAccessRestricted(clickedView, false, 0);
						break;
				}
			} else { // на дизайнере
				// While a selection exists, clicks add or remove views instead of opening the
				// menu; removing the last one ends selection mode.
				if (!selectedCheckedViews.isEmpty()) {
					if (selectedCheckedViews.contains(clickedView)) {
						selectedCheckedViews.remove(clickedView);
					} else {
						selectedCheckedViews.add(clickedView);
					}
					setCheckedSelectedViews();
					if (selectedCheckedViews.isEmpty()) clearSelectedItems();
				} else {
					popupMenuCreate(clickedView);
				}
			}
		}
	}

	/**
	 * Builds what is to be dragged and starts the drag on the next loop pass.
	 */
	private class OnLongClick implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View viewLongClick) {
			enableCoordinates = false;// to hide coordinates
			clearPopupView();
			openCloseAddElementsTab(RelativeLayout.GONE);
			if (popupMenuElement != null) {
				popupMenuElement.dismiss();
			}
			// Long-clicking a view outside the selection discards the selection, so only that view
			// is dragged.
			if (!selectedCheckedViews.contains(viewLongClick)) {
				clearSelectedItems();
			}
			if (!selectedCheckedViews.isEmpty()) {
				RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
				relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				relativeLayout.setVisibility(View.INVISIBLE);
				// Top-left corner of the selection's bounding box; for example, margins (40,60)
				// and (100,30) give (40,30).
				float minLeft = ((RelativeLayout.LayoutParams) selectedCheckedViews.get(0).getLayoutParams()).leftMargin;
				float minTop = ((RelativeLayout.LayoutParams) selectedCheckedViews.get(0).getLayoutParams()).topMargin;
				//проверяем левый верхний угол
				for (View view : selectedCheckedViews) {
					RelativeLayout.LayoutParams lParams =
							(RelativeLayout.LayoutParams) view.getLayoutParams();
					minLeft = Math.min(minLeft, lParams.leftMargin);
					minTop = Math.min(minTop, lParams.topMargin);
				}
				for (View view : selectedCheckedViews) {
					SettingsElement settingsElement = createdElementsMap.get(view);
					if (settingsElement == null) {
						continue;
					}
					RelativeLayout.LayoutParams lParams =
							(RelativeLayout.LayoutParams) view.getLayoutParams();
					float lastX = (lParams.leftMargin);
					float lastY = (lParams.topMargin);
					// Copies go into the container so that the shadow shows the whole group, while
					// the originals stay in place until the drop updates them.
					SettingsElement newElement = new SettingsElement(settingsElement, spinnersList);
					newElement.setXY(Math.round(lastX - minLeft), Math.round(lastY - minTop));
					// Shifts the touch point by the clicked view's offset inside the group so the
					// anchor stays under the finger; with an offset of (60,0), a touch at (10,5)
					// becomes (70,5).
					if (view == viewLongClick) {
						lastTouch =
								new Point(lastTouch.x + newElement.getX(), lastTouch.y + newElement.getY());
					}
					newElement.setWidthHeight(lParams.width, lParams.height);
                    createNewElement(newElement, relativeLayout, true);
				}
				// The container joins the root layout, which lets it be measured before the shadow
				// is built from it.
				selectedView = relativeLayout;
				mainRelativeLayout.addView(selectedView);
			} else {
//				прикрепляем связи напрямую к полученой кнопке
				selectedView = viewLongClick;
			}
			if (showModbusLog) {
				setLogVisible(false);
			}
			// Posting delays the drag start until after the current pass, so the newly added
			// container can be laid out first.
			new Handler().post(() -> createShadowBuilder(selectedView));
			if (isPanelSlidingLayoutShow) hidePanelOnTop();
			return true;
		}
	}
	/**
	 * Rectangle selection on the empty workspace: down fixes the corner, move resizes the
	 * rectangle, and up collects the overlapping views.
	 */
	private class OnTouchMainLayout implements View.OnTouchListener {
		int startX;
		int startY;

		@Override
		public boolean onTouch(View layout, MotionEvent event) {
			clearPopupView();
			View viewFocused = getWindow().getCurrentFocus();
			if(viewFocused!=null){
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(viewFocused.getWindowToken(), 0);
				}
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					openCloseAddElementsTab(RelativeLayout.GONE);
					mSelectingRect.bringToFront();
					startX = ((int) event.getX());
					startY = (int) event.getY();
					mSelectingRect.setDraw(true);
					rectSelectingItems.set(startX, startY, startX, startY);
					break;
				case MotionEvent.ACTION_MOVE:
					// Normalises the rectangle, so dragging up or to the left also gives positive
					// width and height.
					int left = Math.min((int) event.getX(), startX);
					int right = Math.max((int) event.getX(), startX);
					int top = Math.min((int) event.getY(), startY);
					int bottom = Math.max((int) event.getY(), startY);
					rectSelectingItems.set(left, top, right, bottom);
					mSelectingRect.setDrawRect(rectSelectingItems);
					mSelectingRect.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					mSelectingRect.setDraw(false);
					mSelectingRect.invalidate();
					selectedCheckedViews.clear();
					//ищем перекрывающиеся элементы
					for (View view : createdElementsMap.keySet()) {
						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
						if ( rectSelectingItems.intersects(lParams.leftMargin,lParams.topMargin,
                                (lParams.leftMargin + view.getWidth()),
                                (lParams.topMargin + view.getHeight()))&&
                                view.getVisibility() == View.VISIBLE)  {
							selectedCheckedViews.add(view);
						}
					}
					setCheckedSelectedViews();
					// A non-empty selection shows the group action buttons and wires them to this
					// selection.
					if (!selectedCheckedViews.isEmpty()) {
						FragmentGroupActionButtons fragmentGroupActionButtons = new FragmentGroupActionButtons();
						slideToFragment(fragmentGroupActionButtons, R.id.main_activity_content_fragment);
						findViewById(R.id.buttonFragmentAlignViews).setOnClickListener(v -> showPanelAlignViews());
						findViewById(R.id.buttonFragmentSetDimensions).setOnClickListener(v -> {
							if (selectedCheckedViews.isEmpty()) return;
							SettingsElement settingsElement = createdElementsMap.get(selectedCheckedViews.get(0));
							if (settingsElement == null) return;
							callFragmentSettingsSetDimensions(settingsElement);
						});
						findViewById(R.id.buttonFragmentChoiceServer).setOnClickListener(v -> launchServerList());
						setColorToolButtons(ENABLE_TOOLS_BUTTONS);
					} else {
						clearSelectedItems();
					}
					break;
			}
			return true;
		}
	}

	/**
	 * Handles the drop for all three kinds of selectedView and shows the recycle icon while a drag
	 * runs.
	 */
	private class DragListener implements View.OnDragListener {

		Drawable drawableRecycle;

		@Override
		public boolean onDrag(View whereView, DragEvent event) {
			View imageRecycle = findViewById(R.id.imageRecycleOnButtonOpenTabs);
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Takes an undo snapshot before any drop or delete changes the elements.
					createUndo();
					imageRecycle.setVisibility(RelativeLayout.VISIBLE);
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					if (drawableRecycle != null) {
						drawableRecycle.setColorFilter(null);
						drawableRecycle.invalidateSelf();
					}
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					if (drawableRecycle != null) {
						drawableRecycle.setColorFilter(null);
						drawableRecycle.invalidateSelf();
					}
					imageRecycle.setVisibility(RelativeLayout.GONE);
				    // A drag that ends without an accepted drop deletes what was dragged: every
				    // selected view for a group, otherwise the single view.
				    if(!event.getResult()){
				    	if(selectedView instanceof RelativeLayout) {
						    if (!selectedCheckedViews.isEmpty()) {
							    for (View view : selectedCheckedViews) {
									deleteElement(view,null);
							    }
							    selectedCheckedViews.clear();
						    }
						}else {
							deleteElement(selectedView, null);
						}
				    }
					enableCoordinates = true;
					break;
				case DragEvent.ACTION_DROP:
					// Top-left of the dropped element is the drop point minus the anchor; with
					// snapping on and a grid of 20, 47 becomes 40 and 51 becomes 60.
					int xDelta = ((int) event.getX() - lastTouch.x);
					int yDelta = ((int) event.getY() - lastTouch.y);

					if (mSnapToGrid) {
						xDelta = Math.round(xDelta * 1.0f / mGridSize) * mGridSize;
						yDelta = Math.round(yDelta * 1.0f / mGridSize) * mGridSize;
					}
					SettingsElement settingsElement;
					// случай если перетаскивается один из базовых элементов
					if(baseElementsMap.containsKey(selectedView)){
						settingsElement  = Objects.requireNonNull(baseElementsMap.get(selectedView));
						SettingsElement newElement = new SettingsElement(settingsElement, spinnersList);
						newElement.setXY(Math.round(xDelta / mScaling), Math.round(yDelta / mScaling));
						newElement.setWidthHeight(selectedView.getWidth(), selectedView.getHeight());
						newElement.setScreenNumber(currentScreenNumber);
						View createdView = createNewElement(newElement,mainRelativeLayout,false);
						newElement.updateView(createdView, mScaling);
						mainRelativeLayout.requestLayout();
						// если это Layout
					}else if(selectedView instanceof RelativeLayout){
						if (!selectedCheckedViews.isEmpty()) {
							RelativeLayout dragContainer = (RelativeLayout) selectedView;

							// Child i of the container is taken to match selectedCheckedViews
							// entry i, because the long click created the copies in that list's
							// order.
							for (int i = 0; i < dragContainer.getChildCount(); i++) {

								View viewChild = dragContainer.getChildAt(i);
								settingsElement = createdElementsMap.get(selectedCheckedViews.get(i));
								if(settingsElement == null) continue;
								// New position is the container's drop point plus the child's
								// offset, kept at least 0 and at least 20 px short of the right
								// and bottom edges.
								int lastX =  Math.max((viewChild.getLeft() + xDelta), 0);
								int lastY = Math.max((viewChild.getTop() + yDelta), 0);
								lastX = Math.min(lastX, mainRelativeLayout.getWidth() - 20);
								lastY = Math.min(lastY, mainRelativeLayout.getHeight() - 20);
								settingsElement.setXY(Math.round(lastX / mScaling),
										Math.round(lastY / mScaling));
								buttonOpenTabAddElements.bringToFront();
								settingsElement.updateView(selectedCheckedViews.get(i), mScaling);
								mainRelativeLayout.requestLayout();
							}
						}
					}else{
						// A single placed element is moved and brought to the front, then the
						// add-elements button is raised above it again.
						SettingsElement movedElement  = createdElementsMap.get(selectedView);
						Objects.requireNonNull(movedElement);
						movedElement.setXY(Math.round(xDelta / mScaling), Math.round(yDelta / mScaling));
						movedElement.updateView(selectedView, mScaling);
						mainRelativeLayout.requestLayout();
						selectedView.bringToFront();
						buttonOpenTabAddElements.bringToFront();
					}
					break;
			}
			return true;
		}
	}

	/**
	 * Aligns the selected views, records an undo step first, then clears the selection and hides
	 * the top panel.
	 */
	private class OnClickAlignButtons implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			if(selectedCheckedViews.isEmpty())return;
			createUndo();
			SetAlignCoordinates setAlignCoordinates = new SetAlignCoordinates(mainRelativeLayout);
			setAlignCoordinates.setAlign(view,selectedCheckedViews, createdElementsMap,mScaling);
			// Applies each element's stored coordinates to its view so the alignment appears on
			// screen.
			for (View viewCheckedItem:selectedCheckedViews) {
				SettingsElement settingsElement = createdElementsMap.get(viewCheckedItem);
				if(settingsElement == null) continue;
			    settingsElement.updateView(viewCheckedItem,mScaling);
			}
			clearSelectedItems();
			hidePanelOnTop();
		}
	}

    // Pauses polling of the element's address while the user drags, then writes the chosen value
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Request type saved when the drag starts, so it can be put back when the drag ends.
         */
        private int mRequest;
        ServerAddress serverAddress;
        SettingsElement element;

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            element = createdElementsMap.get(((InternalViewInterface) seekBar).getViewWork());
            if (element != null) {
                serverAddress = element.getServerAddress();
                setSeekBarOnTouch(seekBar, false);
                mRequest = serverAddress.getModbusReqType();
                serverAddress.setModbusReqType(ModbusReqType.NO_REQUEST);
                ModbusHelper.setIsGraphEnabled(false);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();

            // Maps progress linearly onto the element's range; with minimum 0, maximum 100,
            // progress_max 1000 and progress 250 this gives 25.0, which becomes "25" for non-float
            // addresses.
            float newElementValue = ((element.getMaximalAndXRangeValue() - element.getMinimalValue()) * progress / getResources().getInteger(R.integer.progress_max)) + element.getMinimalValue();
            String s;
            if (serverAddress.isFloatValue())
                s = String.valueOf(newElementValue);
            else
                s = String.valueOf(Math.round(newElementValue));

            // The saved type is restored before writing, so the odd/even check below sees the real
            // type.
            serverAddress.setModbusReqType(mRequest);
            View viewWork = ((InternalViewInterface) seekBar).getViewWork();
            SettingsElement element = createdElementsMap.get(viewWork);
            if (element != null) {
                boolean writeSuccessful = writeValue(element.getServerAddress(), s);
                // After a successful write, a positive odd request type is bumped to the next even
                // number, for example 3 becomes 4.
                if (writeSuccessful && serverAddress.getModbusReqType() > 0 && serverAddress.getModbusReqType() % 2 != 0) {
                    serverAddress.setModbusReqType(serverAddress.getModbusReqType() + 1);
                }
            }

            setSeekBarOnTouch(seekBar, true);
            ModbusHelper.setIsGraphEnabled(true);
        }
    }

}
