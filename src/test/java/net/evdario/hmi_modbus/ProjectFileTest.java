/*
 * Checks how projects are stored as SQLite databases in the app's database directory. It covers
 * importing a file with copyProjToDB, and a round trip in which a workspace opened from a written
 * project saves itself into its deleted database and is loaded again. Spinner entries and image
 * content are inserted straight into the database as rows. Two smaller tests cover the parcelable
 * lists passed in intents and the sorting done by the spinner entries dialog. Native graphics mode
 * keeps real pixels in Bitmaps, which the image check reads back.
 */
package net.evdario.hmi_modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.evdario.hmi_modbus.SQL.DbBitmapUtility;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;

/** The project file: import, the workspace's own save and load, and the model classes they use. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectFileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void copyProjToDbCopiesSqliteAndRefusesOtherFiles() throws Exception {
        // An empty project gives a source database to import.
        TestProjects.write(context, "source", Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyMap());
        File source = context.getDatabasePath("source");
        // A successful import returns true; the copy must match the source byte for byte and show
        // up in the context's database list.
        assertTrue(LoadWorkSpaceSQL.copyProjToDB(context, "imported", new FileInputStream(source), null));
        File imported = context.getDatabasePath("imported");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(imported.toPath()));
        assertTrue(Arrays.asList(context.databaseList()).contains("imported"));

        // A text file and an empty one are refused and leave the imported project as it was
        byte[] text = "SQLite is not here, only text".getBytes();
        // Both refusals return false, and the last check shows that neither touched the earlier
        // import.
        assertFalse(LoadWorkSpaceSQL.copyProjToDB(context, "imported", new ByteArrayInputStream(text), null));
        assertFalse(LoadWorkSpaceSQL.copyProjToDB(context, "imported", new ByteArrayInputStream(new byte[0]), null));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(imported.toPath()));
    }

    /** What the workspace loads and saves back (its Save menu item) is what it loads again. */
    @Test
    public void workspaceSaveAndLoadRoundTrip() throws Exception {
        HashMapServerAttrs lan = TestProjects.server("Lan", TestProjects.LAN, "127.0.0.1", 15290);
        HashMapServerAttrs rtu = TestProjects.server("Rtu", TestProjects.RTU_OVER_TCP, "127.0.0.2", 15291);
        // The second argument is the screen number: the spinner sits on screen 1, as checked after
        // reloading.
        SettingsElement spinner = TestProjects.element(14, 1, null, 3, 3, 4);
        spinner.setStringHashId("spin1");
        SettingsElement image = TestProjects.element(9, 0, null, 0, 0, 0);
        image.setImageContent("img1");
        image.setPathImage("/sdcard/valve.png");
        // A 3x2 bitmap with one coloured pixel at (1, 1); the rest stays 0, which the last check
        // relies on.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.rgb(10, 200, 30));
        byte[] content = DbBitmapUtility.getBytes(bitmap);
        TestProjects.write(context, "project", Arrays.asList(TestProjects.element(1, 0, rtu, 3, 3, 9), spinner, image),
                Arrays.asList(lan, rtu), Arrays.asList(new ScreenParams(0, "Main", ""), new ScreenParams(1, "Pumps", "")),
                Collections.singletonMap("load_content_images_from_sql", true));
        // Spinner entries go in out of order, 10 before 2, and the image content goes in under key
        // img1.
        try (SQLiteDatabase db = context.openOrCreateDatabase("project", 0, null)) {
            db.insert("spinners_entries_list", null, spinnerEntry(10, "Ten"));
            db.insert("spinners_entries_list", null, spinnerEntry(2, "Two"));
            ContentValues row = new ContentValues();
            row.put("hash_string_image_value", "img1");
            row.put("image_content_value", content);
            db.insert("images_list", null, row);
        }

        MainActivityEditWorkSpace workspace = TestProjects.openWorkspace(context, "project").get();
        // Deleting the database after opening means the reload can only see what the Save menu
        // item writes.
        context.deleteDatabase("project");
        shadowOf(workspace).clickMenuItem(R.id.mainMenuSaveWorkspace);
        MainActivityEditWorkSpace reloaded = TestProjects.openWorkspace(context, "project").get();

        List<String> servers = new ArrayList<>();
        for (HashMapParcelable server : reloaded.arrayListServersParams) servers.add(attrs(server.getHashMapServerAttrs()));
        // Servers are compared by name, address, port and type only, and must come back in their
        // original order.
        assertEquals(Arrays.asList(attrs(lan), attrs(rtu)), servers);
        assertEquals(2, reloaded.screensList.size());
        assertEquals("Pumps", reloaded.screensList.get(1).getScreenTitle());
        // The indexes assume that createdElementsMap keeps the written order: text, spinner,
        // image.
        List<SettingsElement> elements = new ArrayList<>(reloaded.createdElementsMap.values());
        assertEquals(3, elements.size());
        assertEquals(attrs(rtu), attrs(elements.get(0).getServerAddress().getServersParams()));
        assertEquals(9, elements.get(0).getServerAddress().getCommAddress());
        assertEquals(1, elements.get(1).getScreenNumber());
        // Entries come back sorted by their number, 2 before 10, even though 10 was inserted
        // first.
        assertEquals("{2=Two, 10=Ten}", reloaded.spinnersList.get("spin1").getIntegerStringHashMap().toString());
        Spinner spinnerView = (Spinner) ViewCreator.getInternalView(new ArrayList<>(reloaded.createdElementsMap.keySet()).get(1));
        assertEquals(3, spinnerView.getAdapter().getCount());
        // contentImagesHashMap is static, so the loaded image is read from the class rather than
        // from the reloaded activity.
        ContentImage contentImage = MainActivityEditWorkSpace.contentImagesHashMap.get("img1");
        assertEquals("/sdcard/valve.png", contentImage.getFileName());
        Bitmap loaded = DbBitmapUtility.getImage(contentImage.getContent());
        assertEquals(Color.rgb(10, 200, 30), loaded.getPixel(1, 1));
        // Pixel (0, 0) was never set, so it must still read 0 after encoding and decoding.
        assertEquals(0, loaded.getPixel(0, 0));
    }

    /** Screens and addresses go to the screens and servers lists in intents, which Android refuses when they claim file descriptors. */
    @Test
    public void screensAndAddressesClaimNoFileDescriptors() {
        ArrayList<ScreenParams> screens = new ArrayList<>();
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        // 32 screens and 32 default addresses are put into one intent the same way the lists are
        // passed.
        for (int i = 0; i < 32; i++) {
            screens.add(new ScreenParams(i, "Screen " + i, ""));
            addresses.add(new ServerAddress());
        }
        Intent intent = new Intent().putExtra("array_screen_names", screens)
                .putParcelableArrayListExtra("virtual_elements", addresses);
        assertFalse(intent.hasFileDescriptors());
    }

    /** DialogSpinnerEntries lists and returns its entries in numeric order (ComparatorMap). */
    @Test
    public void spinnerEntriesAreSortedNumerically() {
        // Values and their texts are given as parallel arrays in the order 10, 9, -2.
        Intent intent = new Intent(context, DialogSpinnerEntries.class)
                .putExtra(DialogSpinnerEntries.INT_16_VALUES, new int[]{10, 9, -2})
                .putExtra(DialogSpinnerEntries.STRING_VALUES, new String[]{"ten", "nine", "minus two"});
        DialogSpinnerEntries dialog = Robolectric.buildActivity(DialogSpinnerEntries.class, intent).setup().get();
        // The OK button sets the result intent, which is read back through the shadow.
        dialog.findViewById(R.id.buttonOkEntriesSpinner).performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        // The numbers are sorted as integers, -2, 9, 10, where a text sort would give -2, 10, 9;
        // the texts move with their numbers.
        assertArrayEquals(new int[]{-2, 9, 10}, result.getIntArrayExtra(DialogSpinnerEntries.INT_16_VALUES));
        assertArrayEquals(new String[]{"minus two", "nine", "ten"}, result.getStringArrayExtra(DialogSpinnerEntries.STRING_VALUES));
    }

    private static ContentValues spinnerEntry(int value, String text) {
        // A spinners_entries_list row for spin1, the hash id given to the spinner element.
        ContentValues row = new ContentValues();
        row.put("hash_string_value", "spin1");
        row.put("int_16_value", value);
        row.put("string_value", text);
        return row;
    }

    private static String attrs(Map<String, Object> server) {
        // Joins four attributes with |, so two servers compare equal when just these match and any
        // other attribute is ignored.
        return server.get("server_name") + "|" + server.get("server_ip") + "|" + server.get("server_port")
                + "|" + server.get("server_type");
    }
}
