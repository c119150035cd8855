/*
 * Robolectric tests that write a project, open MainActivityEditWorkSpace on it and check what the
 * workspace builds from the project. The tests cover the view class for each element type and the
 * overlay drawn on failed requests. They also check a chart's line drawn from values polled from a
 * StandInPlc, the off and on art of each standard toggle drawable, and the image handling of
 * buttons. The open helper fills the shared controller and workspace fields. close tears down the
 * activity and the PLC after each test, whichever of them the test started.
 */
package net.evdario.hmi_modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.achartengine.chart.LineChart;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import net.evdario.hmi_modbus.custom_views.BaseAChartView;
import net.evdario.hmi_modbus.custom_views.EnableDrawingGreyRect;
import net.evdario.hmi_modbus.custom_views.InternalViewInterface;
import net.evdario.hmi_modbus.elements_settings.DrawableVars;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusReqType;
import net.evdario.hmi_modbus.plc.StandInPlc;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;

/** Every element type a project can hold is drawn as its kind of view (issue 6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementViewsTest {
    private static final int PORT = 15300;
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivityEditWorkSpace> controller;
    private MainActivityEditWorkSpace workspace;
    private StandInPlc plc;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() throws Exception {
        // Null when a test never opened a workspace; the chain runs the activity through pause,
        // stop and destroy in that order.
        if (controller != null) controller.pause().stop().destroy();
        // Runs the main-looper tasks posted during destruction before the PLC is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        if (plc != null) plc.stop();
    }

    @Test
    public void everyElementTypeLoadsAsItsKindOfViewAndShowsTheOverlay() {
        List<SettingsElement> elements = new ArrayList<>();
        // One element per type from 1 to 16; the kinds array below is indexed by type, so its slot
        // 0 is unused.
        for (int type = 1; type <= 16; type++) {
            // the address tells the views apart: lamps and labels change their layout id on creation;
            // chart series and virtual elements sit on screen -10, as the editor keeps them off every screen
            SettingsElement element = TestProjects.element(type, type >= ViewCreator.SERIES_FOR_CHART ? -10 : 0,
                    null, ModbusReqType.NO_REQUEST, 0, type);
            // A grid four columns wide: type 5 gives x = 60 and y = 50, type 4 gives x = 0 and y =
            // 50.
            element.setXY((type % 4) * 60, (type / 4) * 50);
            element.setWidthHeight(50, 40);
            elements.add(element);
        }
        // The list index is type minus 1, because index 0 holds type 1.
        elements.get(ViewCreator.LAMP - 1).setPathImage(DrawableVars.namesDrawables[DrawableVars.DRAW_LAMP_RED]);
        open("kinds", elements);

        // what the root is, or for containers what child 0 is
        Class<?>[] kinds = {null, TextView.class, TextView.class, ToggleButton.class, ToggleButton.class,
                ToggleButton.class, ProgressBar.class, ToggleButton.class, SeekBar.class, ViewGroup.class,
                BaseAChartView.class, ProgressBar.class, SeekBar.class, ViewGroup.class, Spinner.class,
                ViewGroup.class, ViewGroup.class};
        // Sixteen entries means every element got a view of its own.
        assertEquals(16, workspace.createdElementsMap.size());
        for (Map.Entry<View, SettingsElement> entry : workspace.createdElementsMap.entrySet()) {
            View view = entry.getKey();
            // The comm address was set to the type when the element was built, so it identifies
            // the element's type here.
            int type = entry.getValue().getServerAddress().getCommAddress();
            assertSame(workspace.mainRelativeLayout, view.getParent());
            assertTrue("type " + type, view instanceof EnableDrawingGreyRect);
            // These types are wrapped in a container, so the kind is checked on child 0 and not on
            // the root.
            boolean container = type == ViewCreator.PROGRESSBAR || type == ViewCreator.PROGRESSBAR_VERTICAL
                    || ViewCreator.isSeekBar(type) || ViewCreator.isSpinner(type) || ViewCreator.isChartView(type);
            View kind = container ? ((ViewGroup) view).getChildAt(0) : view;
            assertTrue("type " + type + ": " + kind, kinds[type].isInstance(kind));
            if (ViewCreator.isSeekBar(type) || ViewCreator.isSpinner(type)) {
                assertTrue(kind instanceof InternalViewInterface && kind instanceof EnableDrawingGreyRect);
            }
            // Chart series and virtual elements are built but hidden; every other type is shown.
            assertEquals("type " + type, type >= ViewCreator.SERIES_FOR_CHART ? View.GONE : View.VISIBLE, view.getVisibility());
            if (type == ViewCreator.LAMP) {
                // the lamp's art is found in the assets
                assertTrue(view.getBackground() instanceof LevelListDrawable);
            }
            // the overlay of a failed request, as the polling sets it
            ViewCreator.setOverlayRect(view, entry.getValue().getrLayoutId(), Color.MAGENTA, false);
        }
        // Lets layout run, so the views have sizes and positions before the screen is drawn into
        // the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = workspace.mainRelativeLayout;
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        for (Map.Entry<View, SettingsElement> entry : workspace.createdElementsMap.entrySet()) {
            View view = entry.getKey();
            // Hidden views draw nothing, so their centre would show whatever lies beneath.
            if (view.getVisibility() != View.VISIBLE) continue;
            // The centre pixel of each shown view must be the magenta overlay set above.
            assertEquals("overlay on type " + entry.getValue().getServerAddress().getCommAddress(), Color.MAGENTA,
                    bitmap.getPixel(view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2));
        }
    }

    @Test
    public void chartDrawsThePolledValuesOfItsSeries() throws Exception {
        // Started before the project is opened, so the first poll finds the PLC listening.
        plc = new StandInPlc();
        plc.start(PORT, 0);
        HashMapServerAttrs server = TestProjects.server("plc", TestProjects.LAN, "127.0.0.1", PORT);
        // input register 150 holds 150, on a 0..200 axis: a flat line three quarters up
        SettingsElement chart = TestProjects.element(ViewCreator.CHART, 0, server, ModbusReqType.READ_INT_16, 4, 150);
        chart.setWidthHeight(300, 200);
        chart.setBackgroundColor(Color.BLACK);
        chart.setMaxValueForChart(200);
        chart.getServerAddress().setPaintColor(Color.GREEN);
        open("chart", Collections.singletonList(chart), server);
        View view = workspace.createdElementsMap.keySet().iterator().next();
        LineChart lineChart = ViewCreator.getGraphView(view).getChart();
        // Waits for at least three points in the first series, so the drawn line has more than one
        // segment.
        TestProjects.waitFor(() -> lineChart.getDataset().getSeriesAt(0).getItemCount() >= 3);

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0, minY = Integer.MAX_VALUE, maxY = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Counts the green pixels of the series line; the black background fails the green
                // test, and the axes and labels fail the red and blue limits.
                if (Color.green(p) > 200 && Color.red(p) < 80 && Color.blue(p) < 80) {
                    count++;
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        assertTrue("line pixels " + count, count > 8);
        // A flat line spans at most 6 rows of anti-aliasing.
        assertTrue("flat line, rows " + minY + ".." + maxY, maxY - minY <= 6);
        // For a 200-row bitmap the line must lie below row 25 and above row 100. That is the upper
        // half of the plot, where a value of 150 on a 0 to 200 axis falls once margins are allowed
        // for.
        assertTrue("three quarters up, row " + minY, minY > bitmap.getHeight() / 8 && maxY < bitmap.getHeight() / 2);
    }

    @Test
    public void toggleArtOfEveryStandardNameIsFoundWithOffAndOnApart() {
        // Starts at 1, so entry 0 of namesDrawables is not tested.
        for (int i = 1; i < DrawableVars.namesDrawables.length; i++) {
            ToggleButton button = new ToggleButton(context);
            assertTrue(DrawableVars.namesDrawables[i], ViewCreator.setStandardDrawables(DrawableVars.namesDrawables[i], button, context));
            Drawable background = button.getBackground();
            // Levels select the drawn state, so the off and on art must differ at the centre
            // pixel.
            background.setLevel(ViewCreator.LEVEL_ALL_STATES_OFF);
            int off = centrePixel(background);
            background.setLevel(ViewCreator.LEVEL_ALL_STATES_ON);
            assertNotEquals(DrawableVars.namesDrawables[i], off, centrePixel(background));
        }
    }

    /** A button's image list gets the element's size, and stored content keeps each button's two states. */
    @Test
    public void buttonImagesAreListedAtTheButtonsSizeAndStoredWithBothStates() throws Exception {
        // The three files hold identical 8 by 8 images; only their paths tell them apart in the
        // asserts below.
        String off = png("off.png"), onFirst = png("on1.png"), onSecond = png("on2.png");
        // the later button in x + y order shares the off image but not the on image
        SettingsElement first = TestProjects.element(ViewCreator.TOGGLE_BUTTON, 0, null, ModbusReqType.NO_REQUEST, 0, 1);
        first.setXY(300, 300);
        SettingsElement second = TestProjects.element(ViewCreator.TOGGLE_BUTTON, 0, null, ModbusReqType.NO_REQUEST, 0, 2);
        // This size is what the image list must receive below as IMAGE_DIMENSIONS.
        second.setWidthHeight(120, 60);
        for (SettingsElement button : Arrays.asList(first, second)) button.setPathImage(off);
        first.setPathImageDrawableOnState(onFirst);
        second.setPathImageDrawableOnState(onSecond);
        open("buttons", Arrays.asList(first, second));

        View secondView = new ArrayList<>(workspace.createdElementsMap.keySet()).get(1);
        // popupMenuCreate is private and is reached by reflection, so renaming it or changing its
        // parameter breaks this test at run time.
        Method popupMenuCreate = MainActivityEditWorkSpace.class.getDeclaredMethod("popupMenuCreate", View.class);
        popupMenuCreate.setAccessible(true);
        popupMenuCreate.invoke(workspace, secondView);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Clicks the set-drawable item as a user would, which must start the image list for a
        // result.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popupMenuSetDrawable));
        assertEquals(new Point(120, 60), shadowOf(workspace).getNextStartedActivityForResult().intent
                .getParcelableExtra(ActivityListViewDrawables.IMAGE_DIMENSIONS));

        // commit writes the setting at once, before the lifecycle pass that follows reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.main_menu_save_content_images_to_project_file), true).commit();
        // The asserts depend on this pause and resume filling contentImagesHashMap with the
        // button's images.
        controller.pause().resume();
        SettingsElement stored = workspace.createdElementsMap.get(secondView);
        // The stored content keys of the second button must lead back to its own on image and to
        // the shared off image.
        assertEquals(onSecond, MainActivityEditWorkSpace.contentImagesHashMap.get(stored.getImageContentOnState()).getFileName());
        assertEquals(off, MainActivityEditWorkSpace.contentImagesHashMap.get(stored.getImageContent()).getFileName());
    }

    private void open(String name, List<SettingsElement> elements, HashMapServerAttrs... servers) {
        // Each project has one screen, id 0 named Main, and an empty map; with no servers given,
        // the server list is empty.
        TestProjects.write(context, name, elements, java.util.Arrays.asList(servers),
                Collections.singletonList(new ScreenParams(0, "Main", "")), Collections.emptyMap());
        controller = TestProjects.openWorkspace(context, name);
        workspace = controller.get();
        // Runs the tasks posted during start-up, so the views exist before the test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String png(String name) throws Exception {
        // The file lives in the TemporaryFolder, so it is deleted after each test.
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static int centrePixel(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The drawable is given 40 by 40 bounds, and the centre pixel (20, 20) stands for its
        // state.
        drawable.setBounds(0, 0, 40, 40);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(20, 20);
    }
}
