/*
 * Robolectric tests of the viewer's options menu, back handling, the autosave on restart, teardown
 * on destroy and the workspace's own buttons. One StandInPlc is started for the whole class on
 * PORT and PORT + 1. Each test calls open, which writes the project "menu" with one text label
 * polling input register 3 and waits until the label shows 3. Menu items are clicked through the
 * activity's shadow and the looper is idled, so any dialog exists before confirm presses one of
 * its buttons. closeWorkspace takes the activity down unless the test has already destroyed it.
 */
package net.evdario.hmi_modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.plc.StandInPlc;
import net.evdario.hmi_modbus.servers_list.ActivityServerList;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;

/** The viewer's options menu, back, autosave and the workspace buttons, on a project polling the stand-in PLC. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceMenuTest {
    /**
     * TCP port of the PLC; PORT + 1 is the RTU over TCP port used by the destroy test.
     */
    private static final int PORT = 15520;
    /**
     * Static, so BeforeClass and AfterClass start and stop the server once for all tests.
     */
    private static StandInPlc plc;
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivityEditWorkSpace> controller;
    private MainActivityEditWorkSpace workspace;
    private View element;

    @BeforeClass
    public static void startPlc() throws Exception {
        plc = new StandInPlc();
        plc.start(PORT, PORT + 1);
    }

    @AfterClass
    public static void stopPlc() throws Exception {
        plc.stop();
    }

    @After
    public void closeWorkspace() {
        // Skips an activity the test already destroyed, so the controller never destroys it twice.
        if (controller != null && !workspace.isDestroyed()) controller.pause().stop().destroy();
    }

    private void open() throws Exception {
        open(TestProjects.LAN, PORT);
    }

    /** Opens a project with one label polling input register 3 of a server of that type. */
    private void open(String type, int port) throws Exception {
        HashMapServerAttrs server = TestProjects.server("plc", type, "127.0.0.1", port);
        // The element uses request type 3, function code 4 and address 3; the wait below needs the
        // PLC to answer with 3.
        TestProjects.write(context, "menu", Collections.singletonList(TestProjects.element(ViewCreator.TEXT_LABEL, 0, server, 3, 4, 3)),
                Collections.singletonList(server), Collections.singletonList(new ScreenParams(0, "Main", "")), Collections.emptyMap());
        controller = TestProjects.openWorkspace(context, "menu");
        workspace = controller.get();
        // With a single element, the first key is the label's view.
        element = workspace.createdElementsMap.keySet().iterator().next();
        // contentEquals compares the label's text without copying it; the wait ends at the first
        // successful poll.
        TestProjects.waitFor(() -> "3".contentEquals(((TextView) element).getText()));
    }

    private ShadowActivity menu(int itemId) {
        ShadowActivity shadow = shadowOf(workspace);
        shadow.clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return shadow;
    }

    private static void confirm(int button) {
        // The latest alert dialog is the one the last menu click opened; idling runs what the
        // button posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serversListOpensForResult3() throws Exception {
        open();
        ShadowActivity.IntentForResult started = menu(R.id.mainMenuServersListLaunch).getNextStartedActivityForResult();
        assertEquals(ActivityServerList.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.requestCode);
    }

    @Test
    public void removeAdsKeepsTheAdsWhenBillingIsUnavailable() throws Exception {
        open();
        ViewGroup ads = workspace.findViewById(R.id.adMobView);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        menu(R.id.mainMenuRemoveAds);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Confirming the removal launches no activity, and the banner keeps its AdView and stays
        // visible.
        assertNull(shadowOf(workspace).getNextStartedActivity());
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void logShowsRequestsClearsAndHides() throws Exception {
        open();
        ListView log = workspace.findViewById(R.id.listViewLog);
        menu(R.id.mainMenuShowLog);
        assertEquals(View.VISIBLE, log.getVisibility());
        assertTrue(workspace.mainMenu.findItem(R.id.mainMenuClearLog).isVisible());
        // Log entries come from polling, so the wait lets requests arrive before the log is
        // cleared. Clearing empties the adapter at once, without idling.
        TestProjects.waitFor(() -> log.getAdapter().getCount() > 0);
        shadowOf(workspace).clickMenuItem(R.id.mainMenuClearLog);
        assertEquals(0, log.getAdapter().getCount());
        menu(R.id.mainMenuHideLog);
        assertEquals(View.GONE, log.getVisibility());
        // Hiding the log brings Show log back into the menu.
        assertTrue(workspace.mainMenu.findItem(R.id.mainMenuShowLog).isVisible());
    }

    @Test
    public void saveWritesTheProjectUnderItsName() throws Exception {
        open();
        // The database is deleted first, so the row counted after saving can only come from this
        // save.
        context.deleteDatabase("menu");
        menu(R.id.mainMenuSaveWorkspace);
        assertEquals(1, rows("menu"));
    }

    @Test
    public void aboutOpensActivityAbout() throws Exception {
        open();
        Intent started = menu(R.id.mainMenuAbout).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void changeScalingStoresTheFactorAndRescales() throws Exception {
        open();
        menu(R.id.mainMenuViewerChangeScaling);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2.0", prefs().getString(context.getString(R.string.main_scaling), null));
        // A factor of 2 doubles the 200 px width set in TestProjects.element to 400.
        assertEquals(400, element.getLayoutParams().width);

        menu(R.id.mainMenuViewerChangeScaling);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("two");
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Text that is not a number only gives the toast; the stored factor and the width stay as
        // they were.
        assertEquals(context.getString(R.string.cant_parse_float_value), ShadowToast.getTextOfLatestToast());
        assertEquals(400, element.getLayoutParams().width);

        // -1 asks for the project's value at the next start: nothing shrinks now
        menu(R.id.mainMenuViewerChangeScaling);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("-1");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2.0", prefs().getString(context.getString(R.string.main_scaling), null));
        assertEquals(400, element.getLayoutParams().width);
    }

    @Test
    public void startupSettingsSetWhetherTheStartWindowShows() throws Exception {
        open();
        menu(R.id.mainMenuViewerStartupSettings);
        // Negative must store true and positive must store false. Each default is the opposite of
        // the expected value, so a missing key fails the test.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("not_show_start_window", false));
        menu(R.id.mainMenuViewerStartupSettings);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("not_show_start_window", true));
    }

    @Test
    public void backClosesPaletteLogAndDrawerThenTwoQuickPressesExit() throws Exception {
        open();
        View palette = workspace.findViewById(R.id.layoutRightSideContent);
        // The palette is opened, the log shown and the drawer opened without animation. Back must
        // then close them one per press: palette, log, drawer.
        workspace.findViewById(R.id.buttonOpenTabAddElements).performClick();
        menu(R.id.mainMenuShowLog);
        DrawerLayout drawer = workspace.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        back();
        assertEquals(View.GONE, palette.getVisibility());
        back();
        assertEquals(View.GONE, workspace.findViewById(R.id.listViewLog).getVisibility());
        back();
        // Sixty frames of 16 ms give the drawer about one second of looper time to finish sliding
        // shut.
        for (int frame = 0; frame < 60; frame++) { // the host draws no frames: run the slide's steps
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        back();
        // With everything closed, the first press only shows the toast.
        assertEquals(context.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        // 3.1 s exceeds the 3 s window, so the next press counts as a new first press, and only
        // the press straight after it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        back();
        assertFalse("presses more than 3 s apart", workspace.isFinishing());
        back();
        assertTrue(workspace.isFinishing());
        // An empty state text after the exit means communication was stopped.
        assertEquals("communication stopped", "", communicationState());
    }

    @Test
    public void restartAutosavesToAutoSaveResume() throws Exception {
        open();
        // restart() runs onRestart after stop. The project must be autosaved as AutoSaveResume,
        // with that name stored under file_name_for_resume.
        controller.pause().stop().restart();
        assertEquals("AutoSaveResume", prefs().getString("file_name_for_resume", null));
        assertEquals(1, rows("AutoSaveResume"));
    }

    @Test
    public void destroyStopsCommunicationAndClosesTheConnection() throws Exception {
        open(TestProjects.RTU_OVER_TCP, PORT + 1);
        // Polling through the RTU server keeps exactly one established socket open to it.
        assertEquals(1, openConnectionsTo(PORT + 1));
        controller.pause().stop().destroy();
        // The state text is captured right after destroy. It must stay the same through about one
        // second of looper time and real sleeps, which shows no poll result arrives afterwards.
        String state = communicationState();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertEquals(state, communicationState());
        assertEquals("sockets open to the PLC's RTU port", 0, openConnectionsTo(PORT + 1));
        assertEquals("tasks left on the main thread, such as the warning blink", Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void workspaceButtonsToggleActionBarAndPalette() throws Exception {
        open();
        View actionBarButton = workspace.findViewById(R.id.buttonShowActionBar);
        // The button reacts to ACTION_DOWN, so one down event with no up event is one toggle: the
        // first hides the action bar and the second shows it.
        touchDown(actionBarButton);
        assertFalse(workspace.getSupportActionBar().isShowing());
        touchDown(actionBarButton);
        assertTrue(workspace.getSupportActionBar().isShowing());

        View palette = workspace.findViewById(R.id.layoutRightSideContent);
        workspace.findViewById(R.id.buttonOpenTabAddElements).performClick();
        assertEquals(View.VISIBLE, palette.getVisibility());
        workspace.findViewById(R.id.buttonCloseTabAddElements).performClick();
        assertEquals(View.GONE, palette.getVisibility());
    }

    private void back() {
        workspace.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touchDown(View view) {
        long now = SystemClock.uptimeMillis();
        // A single down event at (1, 1) with meta state 0, whose down time and event time are both
        // now.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Established connections of this machine to the port, as `ss` lists them. */
    private static long openConnectionsTo(int port) throws IOException {
        // /proc/net/tcp writes ports as four upper-case hex digits; for example, 15521 becomes
        // ":3CA1".
        String remotePort = String.format(":%04X", port);
        long count = 0;
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            // A missing table, as on a host without /proc, is skipped, so the count is then 0.
            if (!Files.exists(Paths.get(table))) continue;
            for (String line : Files.readAllLines(Paths.get(table))) {
                // Column 2 is the remote address and column 3 the connection state, where 01 means
                // established; the header line never matches.
                String[] columns = line.trim().split("\\s+");
                if (columns[2].endsWith(remotePort) && columns[3].equals("01")) count++;
            }
        }
        return count;
    }

    private String communicationState() {
        return ((TextView) workspace.findViewById(R.id.textViewCommunicationState)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private long rows(String database) {
        SQLiteDatabase db = context.openOrCreateDatabase(database, 0, null);
        try {
            // Counts the rows of elements_settings. The project has one element, so a full save
            // gives 1, and finally closes the database even if the query throws.
            return DatabaseUtils.queryNumEntries(db, "elements_settings");
        } finally {
            db.close();
        }
    }
}
