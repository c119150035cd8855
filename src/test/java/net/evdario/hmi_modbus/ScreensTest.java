/*
 * Robolectric tests that build the start, about and workspace activities and check which views
 * each one shows and what text those views hold. The workspace test first writes a project with
 * one screen through TestProjects.write. It then opens that project through
 * TestProjects.openWorkspace and keeps the controller in a field, so closeWorkspace can take the
 * activity down after the test. The main looper is idled after each step, so work the activities
 * post runs before the assertions read views. Two helpers check visibility: assertShown checks one
 * view by id, and shows searches a whole view tree for a text.
 */
package net.evdario.hmi_modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.view_for_slyding_tabs.SlidingTabLayoutElements;

/** The start screen, the about screen and the workspace's frame (issue 5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never open the workspace, which is why the teardown checks it
     * before driving the lifecycle.
     */
    private ActivityController<MainActivityEditWorkSpace> controller;
    private MainActivityEditWorkSpace workspace;

    @After
    public void closeWorkspace() {
        if (controller != null) controller.pause().stop().destroy();
        // Idling after destroy runs callbacks the workspace posted while shutting down, so they do
        // not spill into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startScreenShowsTheViewerControlsOnly() throws Exception {
        // setup() runs create, start and resume and makes the activity visible, so the views are
        // laid out and have the sizes that assertShown checks.
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertShown(start, R.id.buttonLoadLastProject, "Load last project");
        assertShown(start, R.id.buttonImportProject, "Import project");
        assertShown(start, R.id.buttonExit, "Exit");
        assertShown(start, R.id.switchNotShowStartWindow, context.getString(R.string.do_not_show_start_window));
        // The project buttons must be GONE rather than INVISIBLE on this screen, so they take no
        // space.
        for (int id : new int[]{R.id.buttonCreateNewProject, R.id.buttonLoadProject, R.id.buttonRemoveProjects}) {
            assertEquals(View.GONE, start.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        Activity about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        // The expected title joins the app name and the version name with one space; for example,
        // name "X" and version "1.2" give "X 1.2".
        String title = context.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME;
        assertEquals(title, about.getTitle().toString());
        // Searching the decor tree as well as reading getTitle confirms that the title is drawn in
        // a visible TextView, not only set on the activity.
        assertTrue(shows(about.getWindow().getDecorView(), title));
    }

    @Test
    public void workspaceShowsToolbarDrawerPaletteLogAdsAndMenu() throws Exception {
        // One screen titled "Main", with no elements, no servers and no common-setting overrides.
        TestProjects.write(context, "frame", Collections.emptyList(), Collections.emptyList(),
                Collections.singletonList(new ScreenParams(0, "Main", "")), Collections.emptyMap());
        controller = TestProjects.openWorkspace(context, "frame");
        workspace = controller.get();
        // Idling runs work posted during startup, so the navigation menu and mainMenu are filled
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(workspace.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(workspace.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        NavigationView navigation = workspace.findViewById(R.id.navigationView);
        // Screens sit in the submenu of the navigation menu's first item, so the only screen,
        // "Main", is entry 0.
        assertEquals("Main", navigation.getMenu().getItem(0).getSubMenu().getItem(0).getTitle().toString());
        TextView header = navigation.getHeaderView(0).findViewById(R.id.textViewNameProjectNavBar);
        // The header is the project_ string followed directly by the project name, with no
        // separator added here.
        assertEquals(context.getString(R.string.project_) + "frame", header.getText().toString());

        // The palette: one tab per page, titled by the adapter; a tap on a tab selects its page.
        SlidingTabLayoutElements tabs = workspace.findViewById(R.id.sliding_tabs);
        ViewPager pager = workspace.findViewById(R.id.viewpager);
        // The tab strip is the layout's first child, and each child of the strip is one tab
        // TextView.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        // Four tabs, one for each of the four adapter pages that the loop below compares titles
        // with.
        assertEquals(4, strip.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(pager.getAdapter().getPageTitle(i).toString(), ((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertEquals(context.getString(R.string.image_and_chart), ((TextView) strip.getChildAt(2)).getText().toString());
        // Idling after the tap lets the tab's listener move the pager; index 2 is the
        // image-and-chart tab checked just above.
        strip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        assertTrue(workspace.findViewById(R.id.listViewLog) instanceof ListView);
        // Billing is unpaid, so the banner stays.
        assertTrue(((ViewGroup) workspace.findViewById(R.id.adMobView)).getChildAt(0) instanceof AdView);

        // mainMenu exists only once the options menu has been created. In this mode About and
        // scaling are visible, while Play is hidden.
        Menu menu = workspace.mainMenu;
        assertNotNull(menu);
        assertTrue(menu.findItem(R.id.mainMenuAbout).isVisible());
        assertTrue(menu.findItem(R.id.mainMenuViewerChangeScaling).isVisible());
        assertFalse(menu.findItem(R.id.mainMenuActionBarPlay).isVisible());
    }

    /**
     * Passes only if the view is VISIBLE, holds exactly the given text and has a non-zero width
     * and height, which needs a layout pass such as setup() gives.
     */
    private static void assertShown(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    }

    /**
     * Depth-first search for a visible TextView with exactly this text. A view that is not VISIBLE
     * stops the search in its whole subtree, so text under a hidden group never counts.
     */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
