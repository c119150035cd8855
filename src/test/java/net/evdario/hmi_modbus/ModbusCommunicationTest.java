/*
 * Runs whole projects in the edit workspace against one StandInPlc and checks what reaches the
 * screen, the PLC's process image and the log. The PLC is started once for the class and listens
 * on a TCP port and on an RTU-over-TCP port. Each test writes a project database through open,
 * which also keeps the opened workspace in a field so the @After method can stop its polling.
 * Tests usually set the registers they read before opening, and view finds an element's widget by
 * layout and address once polling has started. Every test shares the same process image, so values
 * one test sets stay for the next.
 */
package net.evdario.hmi_modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusHelper;
import net.evdario.hmi_modbus.modbus.ModbusReqType;
import net.evdario.hmi_modbus.plc.StandInPlc;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.wimpi.modbus.procimg.SimpleProcessImage;

/** Projects bound to the stand-in PLC, run in the workspace: polling, writes, grey, alarms, charts, virtual values. */
@RunWith(RobolectricTestRunner.class)
public class ModbusCommunicationTest {
    private static final int TCP_PORT = 15100;
    private static final int RTU_PORT = 15101;
    /** A server that does not answer. */
    private static final int SILENT_PORT = 15199;
    private static StandInPlc plc;

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivityEditWorkSpace workspace;

    @BeforeClass
    public static void startPlc() throws Exception {
        plc = new StandInPlc();
        plc.start(TCP_PORT, RTU_PORT);
    }

    @AfterClass
    public static void stopPlc() throws Exception {
        plc.stop();
    }

    @After
    public void stopPolling() {
        // Which poller runs depends on the group size the project was written with, so each one is
        // stopped only if it was created.
        if (workspace == null) return;
        if (workspace.modbusRead != null) workspace.modbusRead.stopCommunication();
        if (workspace.modbusReadGroup != null) workspace.modbusReadGroup.stopCommunication();
    }

    @Test
    public void tcpProjectShowsPlcValuesWritesSwitchAndLogsHex() throws Exception {
        // A group size of 0 runs the ungrouped poller, which the next assertion checks through
        // modbusRead.
        pollAndWrite(TestProjects.LAN, TCP_PORT, 0);
        assertNotNull(workspace.modbusRead);
        // Lines are trimmed before matching; in the request, 00 06 is the length of the six bytes
        // after it: unit 01, function 03, address 00 0a (10) and count 00 01.
        List<String> log = log();
        // the read of register 10 and its answer 1234, each with the TCP header (transaction id varies)
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.trim().matches("Request \\(hex\\): .. .. 00 00 00 06 01 03 00 0a 00 01")));
        // The answer's length field is 5: unit 01, function 03, byte count 02 and the value 04 d2,
        // which is 1234.
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.trim().matches("Response \\(hex\\): .. .. 00 00 00 05 01 03 02 04 d2")));
    }

    @Test
    public void rtuOverTcpProjectShowsPlcValuesWritesSwitchAndLogsHex() throws Exception {
        // Same values through the RTU-over-TCP port, where the logged frames carry no TCP header.
        pollAndWrite(TestProjects.RTU_OVER_TCP, RTU_PORT, 0);
        List<String> log = log();
        // The logged request ends at the count 00 01 with no CRC bytes, while the response line
        // checked next must match whole and untrimmed, keeping the two bytes after 04 d2.
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.trim().equals("Request (hex): 01 03 00 0a 00 01")));
        // RTU frame with its CRC
        assertTrue(log.toString(), log.contains("Response (hex): 01 03 02 04 d2 3a d9"));
    }

    @Test
    public void groupedPollingShowsPlcValuesAndWritesSwitch() throws Exception {
        // A group size of 4 switches to the grouped poller, checked next through modbusReadGroup.
        pollAndWrite(TestProjects.LAN, TCP_PORT, 4);
        assertNotNull(workspace.modbusReadGroup);
    }

    /** A text with a 16-bit and a 32-bit register and a switch on a coil: values shown, a tap sets the coil. */
    private void pollAndWrite(String type, int port, int group) throws Exception {
        SimpleProcessImage image = plc.getProcessImage();
        image.getRegister(10).setValue(1234);
        // 0x12345678 as the app writes it: low word first
        image.getRegister(20).setValue(0x5678);
        // Reading 21 as the high word gives 0x1234 << 16 | 0x5678 = 305419896, the text awaited
        // below.
        image.getRegister(21).setValue(0x1234);
        // Clearing coil 5 first makes the final wait prove the tap wrote it, even if an earlier
        // test left it set.
        image.getDigitalOut(5).set(false);
        HashMapServerAttrs server = TestProjects.server("plc", type, "127.0.0.1", port);
        SettingsElement toggle = TestProjects.element(4, 0, server, 1, 1, 5);
        toggle.getServerAddress().setIsWriteAllowed(true);
        // The project name joins type and group, so each call writes its own database.
        open("poll" + type + group, Collections.singletonMap("modbus_size_group_requests", group), server,
                TestProjects.element(2, 0, server, 3, 3, 10), TestProjects.element(2, 0, server, 5, 3, 20), toggle);
        TextView int16 = (TextView) view(2, 10), int32 = (TextView) view(2, 20);
        // Both texts must show their values before the tap, so the write goes through a poller
        // that is already running.
        TestProjects.waitFor(() -> "1234".equals(int16.getText().toString()) && "305419896".equals(int32.getText().toString()));

        ToggleButton toggleView = (ToggleButton) view(4, 5);
        // Robolectric does not run main-looper tasks by itself, so the looper is idled right after
        // the click to run whatever the click queued.
        toggleView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestProjects.waitFor(() -> image.getDigitalOut(5).isSet());
    }

    /** A grouped string read shows every character of its registers, the last one and an odd count included. */
    @Test
    public void groupedStringShowsAllItsCharacters() throws Exception {
        // Characters pack two per register with the first in the low byte, so five characters take
        // three registers: 72 holds only 'E', its high byte zero.
        SimpleProcessImage image = plc.getProcessImage();
        // "ABCDE", low byte first as the app writes it
        image.getRegister(70).setValue('B' << 8 | 'A');
        image.getRegister(71).setValue('D' << 8 | 'C');
        image.getRegister(72).setValue('E');
        image.getRegister(80).setValue('F');
        HashMapServerAttrs server = TestProjects.server("plc", TestProjects.LAN, "127.0.0.1", TCP_PORT);
        SettingsElement string = TestProjects.element(2, 0, server, 23, 3, 70);
        // Decimal places is set to the character count the test expects to see: 5 here, 1 for the
        // single character at 80.
        string.getServerAddress().setDecimalPlaces(5);
        // one character: the group's response ends with its register
        SettingsElement character = TestProjects.element(2, 0, server, 23, 3, 80);
        character.getServerAddress().setDecimalPlaces(1);
        // Group size 4 sends both reads through the grouped poller; the checks use startsWith, so
        // anything shown after the expected characters is allowed.
        open("string", Collections.singletonMap("modbus_size_group_requests", 4), server, string, character);
        TextView text = (TextView) view(2, 70), last = (TextView) view(2, 80);
        TestProjects.waitFor(() -> text.getText().toString().startsWith("ABCDE") && last.getText().toString().startsWith("F"));
    }

    /** A write the PLC refuses (a coil beyond its image) stays pending and is sent again, never logged as completed. */
    @Test
    public void refusedWriteIsSentAgainAndNotReportedAsCompleted() throws Exception {
        // The expected log line ends with x, the element's address and the name ModbusReqType maps
        // key "2" to; matching only the end ignores how the line begins.
        String writeRequest = "x" + StandInPlc.SIZE + " " + ModbusReqType.mapRequest().get("2");
        // Runs once with single requests (group 0) and once grouped (group 4), opening a fresh
        // project named after the group each time.
        for (int group : new int[]{0, 4}) {
            HashMapServerAttrs server = TestProjects.server("plc", TestProjects.LAN, "127.0.0.1", TCP_PORT);
            SettingsElement toggle = TestProjects.element(4, 0, server, 1, 1, StandInPlc.SIZE);
            toggle.getServerAddress().setIsWriteAllowed(true);
            open("refused" + group, Collections.singletonMap("modbus_size_group_requests", group), server, toggle);
            view(4, StandInPlc.SIZE).performClick();
            // Two or more matching lines show that the write was sent again after being refused.
            TestProjects.waitFor(() -> log().stream().filter(l -> l.endsWith(writeRequest)).count() >= 2);
            // The completion message is the two strings joined, and it must never appear in the
            // log.
            assertFalse(log().toString(), log().contains(context.getString(R.string.the_value__) + context.getString(R.string.write_completed)));
            // After the refusals the element still holds request type 2, the same key used for the
            // expected log text.
            assertEquals(2, workspace.createdElementsMap.get(view(4, StandInPlc.SIZE)).getServerAddress().getModbusReqType());
            // Stops this round's pollers before the next round replaces workspace, since the
            // @After method only sees the last one.
            stopPolling();
        }
    }

    @Test
    public void tcpServerThatDoesNotAnswerGreysElementAfterSetFailures() throws Exception {
        greysAfterSetFailures(TestProjects.LAN);
    }

    @Test
    public void rtuOverTcpServerThatDoesNotAnswerGreysElementAfterSetFailures() throws Exception {
        greysAfterSetFailures(TestProjects.RTU_OVER_TCP);
    }

    private void greysAfterSetFailures(String type) throws Exception {
        // takes connections, never answers
        try (ServerSocket silent = new ServerSocket(SILENT_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            HashMapServerAttrs server = TestProjects.server("silent", type, "127.0.0.1", SILENT_PORT);
            // The project's timeout is set to 400, so each request that goes unanswered ends in a
            // failure the log records.
            open("silent" + type, Collections.singletonMap("modbus_timeout", 400), server, TestProjects.element(2, 0, server, 3, 3, 10));
            View text = view(2, 10);
            // isDrawGreyRect is a private field of the view, read through field by reflection.
            TestProjects.waitFor(() -> (Boolean) field(text, "isDrawGreyRect"));
            // Each failed attempt leaves one "Response (hex): " line; when the grey shows there
            // must be exactly NUM_ERRORS_TO_SET_GRAY_RECT + 1 of them, 4 for a constant of 3.
            long failures = log().stream().filter(l -> l.startsWith("Response (hex): ")).count();
            assertEquals(ModbusHelper.NUM_ERRORS_TO_SET_GRAY_RECT + 1, failures);
        }
    }

    @Test
    public void int32ValueEnteredInAppIsReadBackTheSame() throws Exception {
        HashMapServerAttrs server = TestProjects.server("plc", TestProjects.LAN, "127.0.0.1", TCP_PORT);
        // Registers 40 and 41 are not set first, so the first value shown, 0, is what the PLC's
        // image holds there.
        SettingsElement input = TestProjects.element(2, 0, server, 5, 3, 40);
        input.getServerAddress().setIsWriteAllowed(true);
        open("int32", Collections.emptyMap(), server, input);
        TextView text = (TextView) view(2, 40);
        TestProjects.waitFor(() -> "0".equals(text.getText().toString()));

        // Tapping the text opens the write dialog once the main looper is idled, and the latest
        // AlertDialog is that dialog.
        text.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogEnterWriteValue)).setText("-305419896");
        // The positive button sends the entered value; idling the looper again runs what the click
        // queued.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // -305419896 is -0x12345678, whose two's complement is 0xEDCBA988; the text shows it again
        // only after the write has reached the PLC and been polled back.
        TestProjects.waitFor(() -> "-305419896".equals(text.getText().toString()));
        // 0xEDCBA988, low word in the first register
        assertEquals(0xA988, plc.getProcessImage().getRegister(40).getValue());
        assertEquals(0xEDCB, plc.getProcessImage().getRegister(41).getValue());
    }

    @Test
    public void alarmConditionRaisesAndClearsWarningTriangle() throws Exception {
        // 50 starts above the threshold of 10, so the triangle should be raised.
        plc.getProcessImage().getRegister(60).setValue(50);
        HashMapServerAttrs server = TestProjects.server("plc", TestProjects.LAN, "127.0.0.1", TCP_PORT);
        SettingsElement alarm = TestProjects.element(2, 0, server, 3, 3, 60);
        alarm.getServerAddress().setConditionIndex(4); // value > 10
        alarm.getServerAddress().setConditionValue(10);
        open("alarm", Collections.emptyMap(), server, alarm);
        TextView text = (TextView) view(2, 60);
        // The text and the flag are checked in one condition, so the wait ends only when both
        // hold.
        TestProjects.waitFor(() -> "50".equals(text.getText().toString()) && (Boolean) field(text, "isEnabledWarningTriangle"));

        // Dropping to 5 puts the value under the threshold.
        plc.getProcessImage().getRegister(60).setValue(5);
        TestProjects.waitFor(() -> "5".equals(text.getText().toString()));
        // The flag is checked only after the text shows 5, so the poll that read 5 has already
        // run.
        assertFalse((Boolean) field(text, "isEnabledWarningTriangle"));
    }

    @Test
    public void chartPlotsPolledValuesOfItsSeriesAndWritesCsvRows() throws Exception {
        // Register 70 feeds the chart element itself and 71 the extra series; the two elements
        // share the string id c1.
        plc.getProcessImage().getRegister(70).setValue(7);
        plc.getProcessImage().getRegister(71).setValue(5);
        // chart.csv is looked for in the app's external files directory; deleting it first means
        // its existence below proves that this run wrote it.
        File csv = new File(context.getExternalFilesDir(null), "chart.csv");
        csv.delete();
        HashMapServerAttrs server = TestProjects.server("plc", TestProjects.LAN, "127.0.0.1", TCP_PORT);
        SettingsElement chart = TestProjects.element(10, 0, server, 3, 3, 70);
        chart.setStringHashId("c1");
        chart.setMaxValue(10);
        chart.setPathImage("chart.csv");
        SettingsElement series = TestProjects.element(15, 0, server, 3, 3, 71);
        series.setStringHashId("c1");
        open("chart", Collections.emptyMap(), server, chart, series);
        XYMultipleSeriesDataset dataset = ((LineChart) ViewCreator.getGraphView(view(10, 70)).getChart()).getDataset();
        // Waits for two series, at least two points on the second and a non-empty file, so the
        // first point and the first data row are both present.
        TestProjects.waitFor(() -> dataset.getSeriesCount() == 2 && dataset.getSeriesAt(1).getItemCount() >= 2
                && csv.exists() && csv.length() > 0);
        assertEquals(7, dataset.getSeriesAt(0).getY(0), 0);
        assertEquals(5, dataset.getSeriesAt(1).getY(0), 0);
        List<String> rows = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The header's last column is Time, and each data row starts with the series values in
        // order, 7 then 5.
        assertTrue(rows.toString(), rows.get(0).endsWith(",Time"));
        assertTrue(rows.toString(), rows.get(1).startsWith("7,5,"));
    }

    @Test
    public void virtualElementShowsValueComputedFromItsTaggedElements() throws Exception {
        // Registers 80 to 82 hold 7, 5 and 4, read in that order by the layout 16 elements below.
        plc.getProcessImage().getRegister(80).setValue(7);
        plc.getProcessImage().getRegister(81).setValue(5);
        plc.getProcessImage().getRegister(82).setValue(4);
        HashMapServerAttrs server = TestProjects.server("plc", TestProjects.LAN, "127.0.0.1", TCP_PORT);
        // The virtual element is a text at address 0, which is how view finds it below.
        SettingsElement virtual = TestProjects.element(2, 0, server, 35, 3, 0);
        List<SettingsElement> elements = new ArrayList<>(Collections.singletonList(virtual));
        String[] operations = {"", "*", "-"};
        for (int i = 0; i < operations.length; i++) {
            SettingsElement tagged = TestProjects.element(16, 0, server, 3, 3, 80 + i);
            // The first tagged value carries no operation, and the next two apply theirs in turn.
            tagged.getServerAddress().setArithmeticalOperation(operations[i]);
            elements.add(tagged);
        }
        // Every element, the virtual one included, gets the server unique id "tag", which ties the
        // tagged values to it.
        for (SettingsElement element : elements) element.getServerAddress().setServerUniqueId("tag");
        open("virtual", Collections.emptyMap(), server, elements.toArray(new SettingsElement[0]));
        TextView text = (TextView) view(2, 0);
        // 7 * 5 - 4
        TestProjects.waitFor(() -> "31".equals(text.getText().toString()));
    }

    /**
     * Writes a project with one screen, Main, numbered 0, plus the given server and elements; the
     * settings go in as a fresh HashMap, a mutable copy of the maps callers pass.
     */
    private void open(String name, Map<String, ?> common, HashMapServerAttrs server, SettingsElement... elements) {
        TestProjects.write(context, name, Arrays.asList(elements), Collections.singletonList(server),
                Collections.singletonList(new ScreenParams(0, "Main", "")), new HashMap<>(common));
        // get() gives the activity, kept for view, log and the @After method.
        workspace = TestProjects.openWorkspace(context, name).get();
    }

    /** The workspace view of the element of that layout polling that address. */
    private View view(int layout, int address) {
        // Linear search in which the first entry whose layout and address both match wins, so two
        // elements with the same pair would be ambiguous.
        for (Map.Entry<View, SettingsElement> entry : workspace.createdElementsMap.entrySet()) {
            if (entry.getValue().getrLayoutId() == layout && entry.getValue().getServerAddress().getCommAddress() == address) {
                return entry.getKey();
            }
        }
        // On a miss, the message lists every element as layout@address, for example 2@10 4@5.
        StringBuilder b = new StringBuilder(); for (SettingsElement e : workspace.createdElementsMap.values()) b.append(e.getrLayoutId()).append("@").append(e.getServerAddress().getCommAddress()).append(" ");
        throw new AssertionError("no element " + layout + " at " + address + " in " + b);
    }

    private List<String> log() {
        // Copies the log adapter's items as strings at the moment of the call; callers call it
        // again inside waitFor to see new lines.
        ListAdapter adapter = workspace.listViewLog.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) lines.add(String.valueOf(adapter.getItem(i)));
        return lines;
    }

    private static Object field(Object object, String name) {
        try {
            // getDeclaredField looks only in the object's own class, not its superclasses; any
            // reflection failure becomes an AssertionError, so the test fails instead of throwing
            // a checked exception.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
