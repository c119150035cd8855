package net.evdario.hmi_modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.plc.StandInPlc;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;

/** Writes, the access dialog, screens and alarms of the running workspace, against the stand-in PLC. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceWritesTest {
    /**
     * The PLC listens on this port and the server entry points to it, so the two always agree; the
     * port must be free on the machine running the tests.
     */
    private static final int PORT = 15510;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every element in these tests is bound to this one LAN server, so all of their requests reach
     * the PLC started in startPlc.
     */
    private final HashMapServerAttrs server = TestProjects.server("plc", TestProjects.LAN, "127.0.0.1", PORT);
    /**
     * Static, so one PLC serves the whole class and its process image keeps values between tests;
     * each test therefore uses its own addresses (5, 6, 10 to 14, 20, 21, 30, 40, 50, 51, 60).
     */
    private static StandInPlc plc;
    private ActivityController<MainActivityEditWorkSpace> controller;
    private MainActivityEditWorkSpace workspace;

    /**
     * Runs once before any test, so the server is already listening when a workspace opens and
     * starts polling.
     */
    @BeforeClass
    public static void startPlc() throws Exception {
        plc = new StandInPlc();
        plc.start(PORT, 0);
    }

    @AfterClass
    public static void stopPlc() throws Exception {
        plc.stop();
    }

    /**
     * Tearing the activity down ends its communication before the next test opens a new workspace
     * on the same project; controller is null only when a test failed before opening one.
     */
    @After
    public void closeWorkspace() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void switchWritesItsStateToTheCoil() throws Exception {
        SettingsElement element = writable(TestProjects.element(ViewCreator.TOGGLE_BUTTON, 0, server, 1, 1, 5));
        open(element);
        View view = viewOf(element);
        // The first click flips the toggle on and writes true to coil 5.
        view.performClick();
        TestProjects.waitFor(() -> coil(5) && requestType(view) == 1 && ((ToggleButton) view).isChecked()); // and read back
        view.performClick();
        // The second click writes false to the same coil.
        TestProjects.waitFor(() -> !coil(5));
    }

    @Test
    public void momentaryButtonWritesTrueOnPressAndFalseOnRelease() throws Exception {
        SettingsElement element = writable(TestProjects.element(ViewCreator.TOGGLE_BUTTON, 0, server, 33, 1, 6));
        open(element);
        View view = viewOf(element);
        // Pressing down writes true; the request type is checked to still be 33 once the coil is
        // set.
        touch(view, MotionEvent.ACTION_DOWN);
        TestProjects.waitFor(() -> coil(6) && requestType(view) == 33); // held until the press is written
        touch(view, MotionEvent.ACTION_UP);
        TestProjects.waitFor(() -> !coil(6));
    }

    @Test
    public void numericInputWritesTheEnteredInt32OverTwoRegisters() throws Exception {
        SettingsElement element = writable(TestProjects.element(ViewCreator.EDIT_TEXT, 0, server, 5, 3, 10));
        open(element);
        viewOf(element).performClick();
        // 70000 does not fit one 16-bit register: 70000 = 65536 + 4464, so register 10 gets 4464
        // (0x1170) and register 11 gets 1.
        enterAndConfirm("70000");
        // low word first: 70000 = 0x0001_1170
        TestProjects.waitFor(() -> register(10) == 0x1170 && register(11) == 1);
    }

    @Test
    public void numericInputTurnsTextIntoTheRawValueOfItsType() throws Exception {
        SettingsElement places = writable(TestProjects.element(ViewCreator.EDIT_TEXT, 0, server, 3, 3, 12));
        // With two decimal places, the typed number is scaled by 100 to give the raw register
        // value.
        places.getServerAddress().setDecimalPlaces(2);
        places.getServerAddress().setMaxInputValue(5000);
        // Type 19 with no decimal places, used for the hex case below.
        SettingsElement hex = writable(TestProjects.element(ViewCreator.EDIT_TEXT, 0, server, 19, 3, 13));
        // Not passed through writable, so this element may not write.
        SettingsElement readOnly = TestProjects.element(ViewCreator.EDIT_TEXT, 0, server, 3, 3, 14);
        open(places, hex, readOnly);

        viewOf(places).performClick();
        assertEquals("1234", preview("12.345")); // cut, not rounded, to 2 places
        // 5 with two places is 5 × 100 = 500.
        assertEquals("500", preview("5"));
        // 60 × 100 = 6000 exceeds the maximum of 5000.
        assertEquals("5000", preview("60")); // clamped to the input maximum
        // 400 × 100 = 40000 would read as -25536 as a signed 16-bit value and slip under the
        // maximum; clamping the full value first gives 5000.
        assertEquals("5000", preview("400")); // and not first wrapped to 16 bits
        // Unparseable text only raises a toast and leaves the dialog open.
        preview("x");
        assertEquals(context.getString(R.string.cant_parse_int_value), ShadowToast.getTextOfLatestToast());
        // Confirming after the failed parse sends no write.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("nothing parsed, nothing sent", 3, requestType(viewOf(places)));

        viewOf(hex).performClick();
        // 0x1FFFF is 131071, one bit too wide for a register; the preview shows 65535, which is
        // 0xFFFF.
        assertEquals("65535", preview("1FFFF"));

        // Holds the latest dialog so that any new dialog from the read-only click would be a
        // different instance.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        viewOf(readOnly).performClick();
        assertSame("no dialog for an element that may not write", last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void accessDialogLetsOnlyTheRightLoginWrite() throws Exception {
        // These are the credentials the access dialog compares against; commit writes them before
        // the workspace opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.communication_security_access_login), "op")
                .putString(context.getString(R.string.communication_security_access_password), "pw").commit();
        SettingsElement element = writable(TestProjects.element(ViewCreator.EDIT_TEXT, 0, server, 3, 3, 20));
        element.getServerAddress().setSecurityRequestEnabled(true);
        SettingsElement list = writable(TestProjects.element(ViewCreator.SPINNER, 0, server, 3, 3, 21));
        list.getServerAddress().setSecurityRequestEnabled(true);
        open(element, list);
        View view = viewOf(element);
        Spinner spinner = (Spinner) ViewCreator.getInternalView(viewOf(list));
        // Before login, the guarded spinner does not consume the touch, so its list cannot open.
        assertFalse("a guarded list opens only after the login", touch(spinner, MotionEvent.ACTION_DOWN));

        view.performClick();
        // A wrong password is refused with a toast.
        login("op", "wrong");
        assertEquals("Invalid password. Access is denied!", ShadowToast.getTextOfLatestToast());
        // No write dialog follows a refused login: the latest dialog is still the login one, so
        // inputField finds no value field.
        assertEquals(null, inputField());
        view.performClick();
        // The right login opens the write dialog for the clicked element.
        login("op", "pw");
        enterAndConfirm("7");
        TestProjects.waitFor(() -> register(20) == 7 && requestType(view) == 3);

        view.performClick(); // access stays granted while communication runs
        // No second login is asked for, so the value goes straight to the dialog.
        enterAndConfirm("8");
        TestProjects.waitFor(() -> register(20) == 8);
        // A click after the login lets the guarded spinner take touches again.
        viewOf(list).performClick();
        assertTrue(touch(spinner, MotionEvent.ACTION_DOWN));
    }

    @Test
    public void listWritesTheNumberOfTheChosenEntry() throws Exception {
        SettingsElement element = writable(TestProjects.element(ViewCreator.SPINNER, 0, server, 3, 3, 30));
        // Saves the project first; the list's entries then go straight into its database, keyed by
        // the element's hash id.
        write(Collections.singletonList(new ScreenParams(0, "Main", "")), element);
        SQLiteDatabase db = context.openOrCreateDatabase("writes", 0, null);
        String[] entries = {"Off", "Low", "High"};
        for (int i = 0; i < entries.length; i++) {
            ContentValues row = new ContentValues();
            row.put("hash_string_value", element.getStringHashId());
            // Each entry's value is its index times 4: Off = 0, Low = 4, High = 8.
            row.put("int_16_value", i * 4);
            row.put("string_value", entries[i]);
            db.insert("spinners_entries_list", null, row);
        }
        db.close();
        openWorkspace();
        Spinner spinner = (Spinner) ViewCreator.getInternalView(viewOf(element));
        // Waits for a first successful request so the workspace has communicated before an entry
        // is chosen.
        TestProjects.waitFor(() -> ((TextView) workspace.findViewById(R.id.textViewCommunicationState))
                .getText().toString().contains("successful: 1"));
        assertEquals("three entries and a blank one", 4, spinner.getCount());
        // Position 2 is High and writes 2 × 4 = 8, so the blank entry sits after the three stored
        // ones.
        spinner.setSelection(2);
        TestProjects.waitFor(() -> register(30) == 8);
        // Setting 4 on the PLC side moves the selection to Low at position 1, so the list also
        // follows the read value.
        plc.getProcessImage().getRegister(30).setValue(4);
        TestProjects.waitFor(() -> spinner.getSelectedItemPosition() == 1);
    }

    @Test
    public void seekBarWritesItsPositionOnRelease() throws Exception {
        SettingsElement element = writable(TestProjects.element(ViewCreator.SEEK_BAR, 0, server, 3, 3, 40));
        element.setMinValue(0);
        element.setMaxValue(100);
        open(element);
        SeekBar seekBar = (SeekBar) ViewCreator.getProgressBar(viewOf(element));
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is called by hand around the progress change because the write happens on
        // release.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(250);
        listener.onStopTrackingTouch(seekBar);
        // A progress of 250 arrives as 25, one tenth of it, within the 0 to 100 range set above.
        TestProjects.waitFor(() -> register(40) == 25);
    }

    @Test
    public void functionButtonAndDrawerChangeTheScreen() throws Exception {
        SettingsElement button = writable(TestProjects.element(ViewCreator.FUNCTION_BUTTON, 0, server, 13, 3, 50));
        // The button writes this constant, 1, which is the index of the second screen.
        button.getServerAddress().setRequestWriteConstant(1);
        SettingsElement second = TestProjects.element(ViewCreator.TEXT_LABEL, 1, server, 3, 4, 51);
        write(Arrays.asList(new ScreenParams(0, "One", ""), new ScreenParams(1, "Two", "")), button, second);
        openWorkspace();
        View secondView = viewOf(second);
        // Only screen 0 is shown at start, so the label on screen 1 is hidden.
        assertEquals(View.GONE, secondView.getVisibility());

        // The click moves the workspace to screen 1: the label shows and the button, which lives
        // on screen 0, hides.
        viewOf(button).performClick();
        assertEquals(View.VISIBLE, secondView.getVisibility());
        assertEquals(View.GONE, viewOf(button).getVisibility());
        TestProjects.waitFor(() -> "51".contentEquals(((TextView) secondView).getText())); // polled there

        NavigationView navigation = workspace.findViewById(R.id.navigationView);
        // Drawer item id 0 matches screen 0, so performing it brings the first screen back.
        navigation.getMenu().performIdentifierAction(0, 0);
        assertEquals(View.VISIBLE, viewOf(button).getVisibility());
        assertEquals(View.GONE, secondView.getVisibility());
    }

    @Test
    public void alarmNotifiesAndBlinksUntilTheConditionClears() throws Exception {
        // Notifications must be switched on in the preferences for the alarm to post one.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.main_menu_notifications), true).commit();
        SettingsElement element = TestProjects.element(ViewCreator.TEXT_LABEL, 0, server, 3, 3, 60);
        ServerAddress address = element.getServerAddress();
        address.setConditionIndex(4); // greater than
        // The alarm condition is register value > 5.
        address.setConditionValue(5);
        open(element);
        View view = viewOf(element);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        // 9 > 5 raises the alarm.
        plc.getProcessImage().getRegister(60).setValue(9);
        TestProjects.waitFor(() -> shadowOf(notifications).size() == 1);
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras
                .getCharSequence("android.text").toString().endsWith("= 9"));
        // Waits for the triangle, then samples its colour and advances the main looper by 500 ms
        // to see that colour change.
        TestProjects.waitFor(() -> triangle(view) != 0);
        int colour = triangle(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("blinks", colour, triangle(view));

        // 1 is not > 5, so the notification is removed and the triangle is no longer drawn.
        plc.getProcessImage().getRegister(60).setValue(1);
        TestProjects.waitFor(() -> shadowOf(notifications).size() == 0 && triangle(view) == 0);
    }

    /**
     * Without write access the element gets no write dialog, as the read-only case above shows.
     */
    private static SettingsElement writable(SettingsElement element) {
        element.getServerAddress().setIsWriteAllowed(true);
        return element;
    }

    /**
     * Saves the elements with the single server and the given screens under the project name that
     * openWorkspace opens.
     */
    private void write(List<ScreenParams> screens, SettingsElement... elements) {
        TestProjects.write(context, "writes", Arrays.asList(elements), Collections.singletonList(server), screens,
                Collections.emptyMap());
    }

    private void open(SettingsElement... elements) {
        write(Collections.singletonList(new ScreenParams(0, "Main", "")), elements);
        openWorkspace();
    }

    /**
     * The created activity's createdElementsMap is what viewOf and requestType search.
     */
    private void openWorkspace() {
        controller = TestProjects.openWorkspace(context, "writes");
        workspace = controller.get();
    }

    /** The drawn view of a saved element (each test gives its elements their own addresses). */
    private View viewOf(SettingsElement element) {
        // Matching is by comm address, so the first drawn element with that address is returned.
        for (Map.Entry<View, SettingsElement> entry : workspace.createdElementsMap.entrySet()) {
            if (entry.getValue().getServerAddress().getCommAddress() == element.getServerAddress().getCommAddress()) {
                return entry.getKey();
            }
        }
        throw new AssertionError("element not drawn");
    }

    /**
     * Reads the request type from the element the workspace holds for the view; tests use it to
     * see that a write left the type unchanged.
     */
    private int requestType(View view) {
        return workspace.createdElementsMap.get(view).getServerAddress().getModbusReqType();
    }

    private boolean coil(int address) {
        return plc.getProcessImage().getDigitalOut(address).isSet();
    }

    private int register(int address) {
        return plc.getProcessImage().getRegister(address).getValue();
    }

    /**
     * Sends one touch at (5, 5) with equal down and event times, recycles the event, and returns
     * whether the view consumed it.
     */
    private static boolean touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /** The value field of the open write dialog, or null when the latest dialog is another one. */
    private static EditText inputField() {
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return view == null ? null : view.findViewById(R.id.editTextDialogEnterWriteValue);
    }

    /** Types into the write dialog and returns the raw value it shows as the one to be written. */
    private static String preview(String text) {
        // Setting the text makes the dialog recompute its preview of the raw value to be written.
        inputField().setText(text);
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return ((TextView) view.findViewById(R.id.textViewDialogValueWillBeWritten)).getText().toString();
    }

    /**
     * Confirms the dialog, then runs pending main-looper tasks so the write is started before the
     * test polls the PLC.
     */
    private static void enterAndConfirm(String text) {
        inputField().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void login(String login, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        ((EditText) view.findViewById(R.id.editTextDialogInputLogin)).setText(login);
        ((EditText) view.findViewById(R.id.editTextDialogInputPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Colour of the warning triangle the element view draws, 0 when it draws none. */
    private static int triangle(View view) {
        // Both fields are private to the element view, so they are read by reflection.
        boolean drawn = ReflectionHelpers.getField(view, "isEnabledWarningTriangle");
        return drawn ? ReflectionHelpers.<Integer>getField(view, "colorTriangleWarning") : 0;
    }
}
