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

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import net.evdario.hmi_modbus.custom_views.DrawGrid;
import net.evdario.hmi_modbus.custom_views.DrawSelectingRect;
import net.evdario.hmi_modbus.custom_views.DrawViewResize;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.LayoutElement;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.elements_settings.UndoElement;
import net.evdario.hmi_modbus.modbus.ModbusRead;
import net.evdario.hmi_modbus.modbus.ModbusReadGroup;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.navigation_items_list.ScreensListActivity;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;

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
    private boolean isViewer = false;
    private boolean isSiteAssistant = false;
    private boolean isForTw = false;
    private int currentScreenNumber = 0;
    private float mScaling = 1;
    private boolean mIsProjectRun = false;
    private boolean mIsLoadContentImages = false;
    boolean isCheckedButtonsOnState;
    private boolean isPanelSlidingLayoutShow;
    /**
     * Set in onCreate from the communication preference, falling back to 0 when the stored text
     * does not parse.
     */
    public static int mDefaultPlcAddress;
    Rect               rectSelectingItems = new Rect();
      ArrayList<View> selectedCheckedViews = new ArrayList<>();
    ArrayList<SettingsElement> copiedElements = new ArrayList<>();
        HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();
    ArrayList<ScreenParams> screensList = new ArrayList<>();
    /**
     * Shared with ViewCreator in onCreate; being static, it outlives a single activity instance.
     */
    public static HashMap<String, ContentImage> contentImagesHashMap = new HashMap<>();
                /**
                 * Maps each palette template view to its settings. createdElementsMap below holds
                 * elements placed on the workspace, and touchElement only acts on views found
                 * there.
                 */
                LinkedHashMap<View, SettingsElement> baseElementsMap = new LinkedHashMap<>();
        LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();
        ArrayList<UndoElement> undoElements = new ArrayList<>();
    ArrayList<HashMapParcelable> arrayListServersParams = new ArrayList<>();
            private static final String PRODUCT_ID = "net.evdario.no_ads";
    /**
     * When true, onCreate goes through the billing check; when false, the banner container is
     * hidden outright.
     */
    private static boolean isAdsOn = true;
    private boolean enableCoordinates = true;
                private Point lastTouch;
    private View selectedView;
    /**
     * Holds the application context from onCreate, so getContext returns null until the first
     * activity has been created.
     */
    private static Context mContext;
    private static boolean isAccessWriteAllowUntilEndCommunication = false;
    /**
     * Replaced in onCreate by the "file_name" intent extra, which is null when the caller did not
     * supply it.
     */
    public static String mFileNameSave = "file_save2";
    private int mGridSize;
    private boolean mSnapToGrid;
    private View viewPopupMenu;
    public static View.OnClickListener          onClickListener;
        public static View.OnLongClickListener      onLongClick;
        PopupMenu.OnMenuItemClickListener popupMenuListener;
    public static View.OnTouchListener          touchElement;
    public static SeekBar.OnSeekBarChangeListener    onSeekBarChangeListener;
    public static AdapterView.OnItemSelectedListener onSpinnerItemClick;
    private static OnTouchMainLayout onTouchMainLayout;
    /**
     * Overwritten in onCreate with the pixel size of R.dimen.paging_elements.
     */
    public static float paddingTextInPx = 1.0F;
    private boolean showModbusLog;
    private boolean bExit3s;
    private boolean isActionBarVisible = true;
    private boolean readyToPurchase = false;
    BillingProcessor billingProcessor;
    View buttonOpenTabAddElements;
    DrawGrid drawGrid;
    DrawViewResize drawViewResize;
    private DrawSelectingRect mSelectingRect;
    View layoutTabs;
    ListView listViewLog;
    Menu mainMenu;
    RelativeLayout mainRelativeLayout;
    ModbusRead modbusRead;
    ModbusReadGroup modbusReadGroup;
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
        Math.ceil(1.1);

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
                 lastTouch = new Point((int) event.getX(), (int) event.getY() + 0);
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
                                if (serverAddress.getModbusReqType() == 33) {
                                    if (v instanceof ToggleButton) {
                                         accessRequestWriteBooleanValue(v, 34, true);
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
                                if (serverAddress.getModbusReqType() == 33 || serverAddress.getModbusReqType() == 34) {
                                    if (v instanceof ToggleButton) {
                                        // The false write goes out only when access was granted
                                        // for the rest of the session or the address has no
                                        // security request. The button is unchecked either way.
                                        if (isAccessWriteAllowUntilEndCommunication || sev.getServerAddress().isSecurityRequestEnabled() == false) {
                                            writeBooleanValueAfterAccess(serverAddress, 34, false);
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

}
