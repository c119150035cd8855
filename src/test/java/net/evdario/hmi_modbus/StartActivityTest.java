/*
 * Robolectric tests of StartActivity: importing a project from a document or through the file
 * picker, loading the last project named in the default preferences, the "do not show" switch and
 * exit. setUp writes one empty project with TestProjects, keeps its bytes as the reference content
 * and deletes the database. It then registers AppLauncher.PickedDocuments under a test authority,
 * so content URIs built from file paths can be opened. The tests that open a project start the
 * screen, act on it and check through assertWorkspaceStarted that the workspace was launched with
 * the project's name. That helper also checks that the name was stored as the last project.
 */
package net.evdario.hmi_modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;

import com.github.angads25.filepicker.model.FileListItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start screen: import a project, load the last one, the "do not show" switch, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Authority the document provider is registered under; importDocument builds content URIs from
     * it plus a file's path.
     */
    private static final String AUTHORITY = "net.evdario.hmi_modbus.test.documents";

    @Rule public TemporaryFolder folders = new TemporaryFolder();
    private Context context;
    /**
     * Bytes of a valid empty project database, which tests write to disk or serve as a document.
     */
    private byte[] project;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        TestProjects.write(context, "source", Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyMap());
        // The bytes are read before the database is deleted, so no project called "source" is left
        // to affect the tests.
        project = Files.readAllBytes(context.getDatabasePath("source").toPath());
        context.deleteDatabase("source");
        Robolectric.buildContentProvider(AppLauncher.PickedDocuments.class).create(AUTHORITY);
    }

    @Test
    public void importProjectOpensItInTheWorkspace() throws IOException {
        StartActivity start = importDocument("plant.hmi", project);
        assertWorkspaceStarted(start, "plant.hmi");
        // The imported database must be a byte-for-byte copy of the document, stored under the
        // document's name.
        assertArrayEquals(project, Files.readAllBytes(context.getDatabasePath("plant.hmi").toPath()));
    }

    @Test
    public void importOfAFileThatIsNotAProjectIsRefused() throws IOException {
        // Plain text is not a project database. The import must therefore show the refusal toast,
        // start nothing and leave no database behind.
        StartActivity start = importDocument("notes.txt", "not a project, just some text".getBytes());
        assertEquals(start.getString(R.string.cannot_import_the_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(context.getDatabasePath("notes.txt").exists());
    }

    @Test
    public void loadLastProjectOpensTheStoredProject() throws IOException {
        // The project file is written straight into the database folder, and its name is stored as
        // the last project under "file_name".
        Files.write(context.getDatabasePath("line2").toPath(), project);
        prefs().putString("file_name", "line2").commit();
        StartActivity start = startScreen();
        start.findViewById(R.id.buttonLoadLastProject).performClick();
        assertWorkspaceStarted(start, "line2");
    }

    @Test
    public void loadLastProjectWithoutTheProjectSaysFileNotFound() {
        // Nothing stored: the last project is "default", which was never imported.
        StartActivity start = startScreen();
        start.findViewById(R.id.buttonLoadLastProject).performClick();
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        // Nothing is launched, so getNextStartedActivity has no intent to return.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void switchOnOpensTheLastProjectAtTheNextStart() throws IOException {
        Files.write(context.getDatabasePath("line2").toPath(), project);
        prefs().putString("file_name", "line2").commit();
        Switch notShow = startScreen().findViewById(R.id.switchNotShowStartWindow);
        // The click turns the switch on, which stores not_show_start_window as true.
        notShow.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("not_show_start_window", false));

        // Only create() is run: with the preference set, the start screen already launches the
        // workspace during create.
        StartActivity next = Robolectric.buildActivity(StartActivity.class).create().get();
        Intent workspace = assertWorkspaceStarted(next, "line2");
        // FLAG_ACTIVITY_CLEAR_TASK clears the task before the workspace starts, so the start
        // screen does not stay beneath it.
        assertTrue((workspace.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void exitFinishesTheStartScreen() {
        StartActivity start = startScreen();
        start.findViewById(R.id.buttonExit).performClick();
        assertTrue(start.isFinishing());
    }

    @Test
    public void fileChosenInThePickerWithAnExistingNameAsksToReplaceIt() throws IOException {
        // A one-byte database with the same name forces the name collision; after Replace, the
        // content must equal the picked file's.
        Files.write(context.getDatabasePath("line2").toPath(), new byte[]{1});
        // The picker browses under /mnt (its root), so the folder's path holds "/mnt".
        File folder = folders.newFolder("mnt", "projects");
        File picked = new File(folder, "line2");
        Files.write(picked.toPath(), project);
        StartActivity start = startScreen();
        // Both storage permissions are granted before the picker is built, so it can list the
        // folder's files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Below API 30 Import project opens this picker on the folder used last.
        new DialogFilePicker(start, start).createDialogFilePicker(folder.getPath(), 0);
        idle();
        pickFile(ShadowDialog.getLatestDialog(), "line2");

        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        // While the replace question is open, nothing is launched; only the positive button lets
        // the import go on.
        assertEquals("Project line2 already exists. Replace it?", shadowOf(replace).getMessage().toString());
        assertNull(shadowOf(start).getNextStartedActivity());
        replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertWorkspaceStarted(start, "line2");
        assertArrayEquals(project, Files.readAllBytes(context.getDatabasePath("line2").toPath()));
        // The picked file's folder is stored under projects_path.
        assertEquals(folder.getPath(), PreferenceManager.getDefaultSharedPreferences(context).getString("projects_path", null));
    }

    /** Taps the file in the picker's list and then its Select button. */
    private static void pickFile(Dialog picker, String name) {
        ListView list = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileListItem) list.getAdapter().getItem(i)).getFilename())) {
                // Clicking the row's view marks the file; every row whose name matches is clicked.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Select then confirms the marked file, and idling runs the work it posts.
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        idle();
    }

    /** Taps Import project and hands the system picker's document back, as Android does. */
    private StartActivity importDocument(String name, byte[] content) throws IOException {
        // Each document gets its own new temporary folder, so names never clash between calls.
        File document = new File(folders.newFolder(), name);
        Files.write(document.toPath(), content);
        StartActivity start = startScreen();
        start.findViewById(R.id.buttonImportProject).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Import must use ACTION_OPEN_DOCUMENT with request code 117, and the result below is
        // returned against that same intent.
        assertEquals(117, picker.requestCode);
        // The for-result start is also the next started activity, so it is consumed here and later
        // checks see only launches that follow.
        assertEquals(picker.intent, shadowOf(start).getNextStartedActivity());
        Uri uri = Uri.parse("content://" + AUTHORITY + document.getPath());
        shadowOf(start).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return start;
    }

    private static Intent assertWorkspaceStarted(StartActivity start, String name) {
        // getNextStartedActivity consumes the intent, so each call sees the following launch.
        Intent started = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivityEditWorkSpace.class.getName(), started.getComponent().getClassName());
        assertEquals(name, started.getStringExtra("file_name"));
        // load_project must be true, and the name must also be saved under file_name, the key Load
        // last project reads.
        assertTrue(started.getBooleanExtra("load_project", false));
        assertEquals(name, PreferenceManager.getDefaultSharedPreferences(start).getString("file_name", null));
        return started;
    }

    private StartActivity startScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        return start;
    }

    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
