/*
 * Robolectric tests of the server list and the chart's communication list, both reached from a
 * workspace that polls a StandInPlc Modbus server on a local port. Each test writes a project with
 * TestProjects and opens it in the workspace. It then builds the child activity from the intent
 * the workspace started for result, acts on its views and dialogs, and hands the child's result
 * back to the workspace. Intents are copied through a Parcel on the way in and on the way out, as
 * they are between activities. The PLC is started before each test with register 7 holding 4321
 * and stopped after it, so polled labels can be awaited with TestProjects.waitFor.
 */
package net.evdario.hmi_modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.plc.StandInPlc;
import net.evdario.hmi_modbus.servers_list.ActivityServerList;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;
import net.evdario.hmi_modbus.settings_activity.ActivityChartCommList;
import net.wimpi.modbus.procimg.SimpleRegister;

/** The servers list opened from the workspace's menu, and the chart's communication list. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * Port the PLC listens on; elements pointed at it read register 7.
     */
    private static final int PLC_PORT = 15210;
    /**
     * No server is started on this port, so an element pointed at it never gets a value.
     */
    private static final int DEAD_PORT = 15211;
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInPlc plc;
    /**
     * Launch intent of the last server list. openServerList sets it and chooseForAll returns the
     * list's result against it, so openServerList must run first.
     */
    private Intent serverListIntent;

    @Before
    public void startPlc() throws Exception {
        plc = new StandInPlc();
        plc.start(PLC_PORT, 0);
        // Every element in these tests polls address 7, so a label shows 4321 once a poll
        // succeeds.
        plc.getProcessImage().setRegister(7, new SimpleRegister(4321));
    }

    @After
    public void stopPlc() throws Exception {
        plc.stop();
    }

    @Test
    public void addedAndEditedServersComeBackSavedAndPolled() throws Exception {
        // "Old" starts on the dead port, so its label shows nothing until the edit moves it to the
        // PLC's port.
        HashMapServerAttrs old = TestProjects.server("Old", TestProjects.LAN, "127.0.0.1", DEAD_PORT);
        // An element with no IP is left out of "apply to all" and is not polled, whatever its port
        HashMapServerAttrs noIp = TestProjects.server("", TestProjects.LAN, "", PLC_PORT);
        // Two labels polling address 7 with request type 3 and function code 3: one through "Old"
        // and one with no IP. Only "Old" is in the servers list.
        TestProjects.write(context, "servers", Arrays.asList(TestProjects.element(1, 0, old, 3, 3, 7),
                        TestProjects.element(1, 0, noIp, 3, 3, 7)), Collections.singletonList(old),
                Collections.singletonList(new ScreenParams(0, "Main", "")), Collections.emptyMap());
        MainActivityEditWorkSpace workspace = TestProjects.openWorkspace(context, "servers").get();

        ActivityServerList list = openServerList(workspace);
        ListView listView = list.findViewById(R.id.listViewServers);
        list.findViewById(R.id.buttonServerListAdd).performClick();
        editInDialog("New", "10.0.0.9", "1502");
        // A long press on row 0, "Old", opens its edit dialog. Its name is kept, since the name
        // passed is null, and only the IP and port move to the PLC.
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        editInDialog(null, "127.0.0.1", String.valueOf(PLC_PORT));
        // Choosing row 0 with apply to all copies Old's new address to every element that has an
        // IP, so the no-IP element keeps its values.
        chooseForAll(workspace, list, 0);

        // The label first shows 4321. Changing the register to 4322 and seeing the label follow
        // proves that polling keeps running rather than reading once.
        TestProjects.waitFor(() -> text(workspace, 0).equals("4321"));
        plc.getProcessImage().setRegister(7, new SimpleRegister(4322));
        TestProjects.waitFor(() -> text(workspace, 0).equals("4322"));
        // The element without an IP is never polled, so its text stays empty.
        assertEquals("", text(workspace, 1));
        // Saving writes the project database under its name; the two queries below read it back.
        shadowOf(workspace).clickMenuItem(R.id.mainMenuSaveWorkspace);
        try (SQLiteDatabase db = context.openOrCreateDatabase("servers", 0, null)) {
            // Rows are name|ip|port in insertion order: the edited "Old" first, then the added
            // "New".
            assertEquals(Arrays.asList("Old|127.0.0.1|" + PLC_PORT, "New|10.0.0.9|1502"), rows(db, "servers_list"));
            // Element rows hold their own copy of the server attributes. The first took Old's new
            // address; the second kept an empty name and IP with its original port.
            assertEquals(Arrays.asList("Old|127.0.0.1|" + PLC_PORT, "||" + PLC_PORT), rows(db, "elements_settings"));
        }
    }

    /** An emptied port reads as 0: the element's server cannot be reached, and the log says so. */
    @Test
    public void emptyPortIsPolledAsPortZero() throws Exception {
        HashMapServerAttrs server = TestProjects.server("S", TestProjects.LAN, "127.0.0.1", PLC_PORT);
        TestProjects.write(context, "emptyport", Collections.singletonList(TestProjects.element(1, 0, server, 3, 3, 7)),
                Collections.singletonList(server), Collections.singletonList(new ScreenParams(0, "Main", "")),
                Collections.emptyMap());
        MainActivityEditWorkSpace workspace = TestProjects.openWorkspace(context, "emptyport").get();
        // The first value must arrive before the edit, so the failure that follows comes from the
        // emptied port and not from a bad start.
        TestProjects.waitFor(() -> text(workspace, 0).equals("4321"));

        ActivityServerList list = openServerList(workspace);
        ListView listView = list.findViewById(R.id.listViewServers);
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        // Only the port field is emptied; the IP stays 127.0.0.1.
        editInDialog(null, "127.0.0.1", "");
        chooseForAll(workspace, list, 0);

        ListView log = workspace.findViewById(R.id.listViewLog);
        // Scans every log entry on each round until one reports the failed connection; waitFor
        // fails the test if none appears in time.
        TestProjects.waitFor(() -> {
            for (int i = 0; i < log.getAdapter().getCount(); i++) {
                if (log.getAdapter().getItem(i).toString().contains("Connection to 127.0.0.1:: failed")) return true;
            }
            return false;
        });
    }

    /** The chart's communication list returns what the workspace's result handler (request 12) reads. */
    @Test
    public void chartCommListReturnsEditedValues() throws Exception {
        HashMapServerAttrs server = TestProjects.server("S", TestProjects.LAN, "127.0.0.1", DEAD_PORT);
        TestProjects.write(context, "chart", Collections.singletonList(TestProjects.element(10, 0, server, 3, 3, 7)),
                Collections.singletonList(server), Collections.singletonList(new ScreenParams(0, "Main", "")),
                Collections.emptyMap());
        MainActivityEditWorkSpace workspace = TestProjects.openWorkspace(context, "chart").get();
        // The project has one element, so the first key is the chart's view and its value is the
        // chart's settings.
        View chartView = workspace.createdElementsMap.keySet().iterator().next();
        SettingsElement chart = workspace.createdElementsMap.get(chartView);
        // The element's popup menu (editor mode) opens the list through its communication item
        Method popupMenuCreate = MainActivityEditWorkSpace.class.getDeclaredMethod("popupMenuCreate", View.class);
        popupMenuCreate.setAccessible(true);
        popupMenuCreate.invoke(workspace, chartView);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.popupMenuElementCommunicationSettings));
        // Choosing the communication item must start the list for result with request code 12.
        ShadowActivity.IntentForResult started = shadowOf(workspace).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        shadowOf(workspace).receiveResult(started.intent, Activity.RESULT_CANCELED, null); // backed out: nothing changes
        // The list is built from a Parcel copy of the launch intent, so it sees only what survives
        // parcelling.
        ActivityChartCommList commList = Robolectric.buildActivity(ActivityChartCommList.class, parcelled(started.intent)).setup().get();
        ((EditText) commList.findViewById(R.id.editTextChartCommFilePathCsv)).setText("/tmp/chart.csv");
        ((EditText) commList.findViewById(R.id.editTextChartCommUpdatePeriod)).setText("7");
        ((EditText) commList.findViewById(R.id.editTextChartCommMaxValue)).setText("250");
        ((EditText) commList.findViewById(R.id.editTextChartCommMinValueForChart)).setText("-5");
        ((EditText) commList.findViewById(R.id.editTextChartCommMaxValueForChart)).setText("90");
        // OK sets the result and finishes the list; isFinishing confirms the result is final
        // before it is handed back.
        commList.findViewById(R.id.buttonChartCommOk).performClick();
        assertTrue(commList.isFinishing());
        // The result intent is parcelled as well before the workspace's handler reads it.
        shadowOf(workspace).receiveResult(started.intent, shadowOf(commList).getResultCode(),
                parcelled(shadowOf(commList).getResultIntent()));

        // The CSV path lands in the chart's drawable image path, and the update period lands in
        // its request write constant.
        assertEquals("/tmp/chart.csv", chart.getDrawableImagePath());
        assertEquals(7, chart.getServerAddress().getRequestWriteConstant());
        assertEquals(250f, chart.getMaximalAndXRangeValue(), 0f);
        assertEquals(-5f, chart.getMinimalValue(), 0f);
        assertEquals(90f, chart.getMaximalValueForChart(), 0f);
        // The port is still the dead port, so the OK result leaves the chart's server attributes
        // as they were.
        assertEquals(String.valueOf(DEAD_PORT), chart.getServerAddress().getServersParams().get("server_port"));
    }

    private ActivityServerList openServerList(MainActivityEditWorkSpace workspace) {
        shadowOf(workspace).clickMenuItem(R.id.mainMenuServersListLaunch);
        ShadowActivity.IntentForResult started = shadowOf(workspace).getNextStartedActivityForResult();
        // Request code 3 is the code under which the workspace started the server list.
        assertEquals(3, started.requestCode);
        serverListIntent = started.intent;
        ActivityServerList list = Robolectric.buildActivity(ActivityServerList.class, parcelled(serverListIntent)).setup().get();
        // The list shows one row for each entry in the workspace's server list, checked before any
        // edit.
        assertEquals(workspace.arrayListServersParams.size(), ((ListView) list.findViewById(R.id.listViewServers)).getCount());
        // Idling lays out the rows, so getChildAt returns row views in the tests.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Fills the open edit dialog (null keeps a field) and taps Save. */
    private static void editInDialog(String name, String ip, String port) {
        // The edit dialog is the dialog shown most recently; its positive button saves.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) ((EditText) dialog.findViewById(R.id.editTextServerName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextServerIp)).setText(ip);
        ((EditText) dialog.findViewById(R.id.editTextServerPort)).setText(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the save posts, so the list is updated before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ticks "apply to all" and taps the server (choice mode), then hands the finished list's
     * result to the workspace, as Android does.
     */
    private void chooseForAll(MainActivityEditWorkSpace workspace, Activity list, int position) {
        ((CheckBox) list.findViewById(R.id.checkBoxServerListApplyToAll)).setChecked(true);
        ListView listView = list.findViewById(R.id.listViewServers);
        // performItemClick passes the row's view, its position and id 0 to the list's click
        // listener, as a tap does.
        listView.performItemClick(listView.getChildAt(position), position, 0);
        assertTrue(list.isFinishing());
        // The result code and intent are read from the finished list's shadow; the intent is
        // parcelled before the workspace receives it.
        shadowOf(workspace).receiveResult(serverListIntent, shadowOf(list).getResultCode(), parcelled(shadowOf(list).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Intents cross between activities as parcels. */
    private static Intent parcelled(Intent intent) {
        // The intent is written into a Parcel, the read position is rewound to 0 and a new Intent
        // is read back, so only parcelable extras survive. recycle returns the parcel once the
        // copy exists.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static String text(MainActivityEditWorkSpace workspace, int index) {
        // The keys are copied into a list for index access; the index follows the map's key
        // iteration order.
        View view = new ArrayList<>(workspace.createdElementsMap.keySet()).get(index);
        return ((TextView) view).getText().toString();
    }

    /**
     * Reads the first three server attribute columns of every row, joined with "|"; a null column
     * would print as "null".
     */
    private static List<String> rows(SQLiteDatabase db, String table) {
        String[] keys = ServerListVariables.SERVER_ATTRS_ARRAY;
        List<String> rows = new ArrayList<>();
        // The first three keys are name, IP and port, the same order server() uses when it fills
        // the attributes.
        try (Cursor cursor = db.query(table, new String[]{keys[0], keys[1], keys[2]}, null, null, null, null, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
        }
        return rows;
    }
}
