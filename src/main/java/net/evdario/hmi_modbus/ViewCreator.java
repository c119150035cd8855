/*
 * Builds and configures the on-screen widgets of an HMI workspace from SettingsElement records,
 * using an integer element type that indexes a table of layouts. getNewView inflates a layout,
 * wires the shared edit-workspace listeners and a sequential id, then setViewSettings applies
 * colors, text, spinner items, chart styling and button or image backgrounds. Backgrounds come
 * from bundled assets, from file paths, or from stored image bytes, chosen by a shared preference.
 * Static helpers later switch a whole map of views between run state and edit state, drive
 * toggle-button levels and grey overlays, and reach the inner child of wrapper views.
 */
package net.evdario.hmi_modbus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.evdario.hmi_modbus.SQL.DbBitmapUtility;
import net.evdario.hmi_modbus.custom_views.BaseAChartView;
import net.evdario.hmi_modbus.custom_views.BaseTextView;
import net.evdario.hmi_modbus.custom_views.EnableDrawingGreyRect;
import net.evdario.hmi_modbus.custom_views.InternalViewInterface;
import net.evdario.hmi_modbus.drawable.DrawableLevelList;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.DrawableVars;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusReqType;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ViewCreator {
    /**
     * Indexed by the element type constants below. Entry 0 (NO_ITEM) holds no layout, types 3 and
     * 4 share the toggle-button layout, 5 is the check box, and 10 and 15 share the chart layout,
     * so any type above 16 falls outside the table.
     */
    private final int[] rLayoutIds = {0, R.layout.base_text_view, R.layout.base_edit_text, R.layout.base_toggle_button, R.layout.base_toggle_button,
            R.layout.base_check_box, R.layout.base_progress_bar, R.layout.base_toggle_lamp, R.layout.base_seek_bar, R.layout.base_image, R.layout.base_chart_view,
            R.layout.base_progressbar_vertical, R.layout.base_seek_bar_vertical, R.layout.base_mjpeg_view, R.layout.base_spinner,
            R.layout.base_chart_view, R.layout.base_frame_view};
    //  The id of the layout to rLayoutId         0          1                      2                     3                          4
    //               5                       6                           7                    8                     9                        10                             11                           12                              13                   14                   15                     16

    public static final int NO_ITEM = 0;
    public static final int TEXT_LABEL = 1;
    public static final int EDIT_TEXT = 2;
    public static final int FUNCTION_BUTTON = 3;
    public static final int TOGGLE_BUTTON = 4;
    public static final int PROGRESSBAR = 6; //5 is a Checkbox
    public static final int LAMP = 7;
    public static final int SEEK_BAR = 8;
    public static final int IMAGE = 9;
    public static final int CHART = 10;
    public static final int PROGRESSBAR_VERTICAL = 11;
    public static final int SEEK_BAR_VERTICAL = 12;
    public static final int IP_CAMERA = 13;
    public static final int SPINNER = 14;
    public static final int SERIES_FOR_CHART = 15;
    public static final int VIRTUAL_COMMUNICATION = 16;


    private Context mContext;
    private RelativeLayout mainRelativeLayout;
    private LayoutInflater inflater;
    /**
     * Spinner item lists keyed by each element's string hash id. The map comes from the caller,
     * and setViewSettings adds a placeholder entry to it when an element has none.
     */
    private HashMap<String, MatchingStringsNumbers> spinnersList;
    /**
     * Stored image bytes keyed by an element's image-content key, read only when the
     * content-images preference is on.
     */
    private HashMap<String, ContentImage> contentImagesHashMap;

    /**
     * Static, so ids keep rising across every ViewCreator instance; the first view gets 0 and each
     * createView call adds one.
     */
    private static int countId;

    /**
     * Background levels for button drawables, also used by setLevelListView to choose which text
     * shows in the off and on states.
     */
    public static final int LEVEL_ALL_STATES_OFF = 0;
    public static final int LEVEL_STATES_ON_OFF = 1;
    public static final int LEVEL_ALL_STATES_ON = 2;


    ViewCreator(Context mContext, RelativeLayout mainRelativeLayout,
                HashMap<String, MatchingStringsNumbers> spinnersList, HashMap<String, ContentImage> contentImagesHashMap) {
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
        this.mainRelativeLayout = mainRelativeLayout;
        this.spinnersList = spinnersList;
        this.contentImagesHashMap = contentImagesHashMap;
    }

    /**
     * Uses level 0 and a scale of 1, so a new view starts with its off-state text and an unscaled
     * spinner text size.
     */
    View getNewView(SettingsElement element) {
        View view = createView(element);
        setViewSettings(view, element, LEVEL_ALL_STATES_OFF, 1);
        return view;
    }

    //if there is standard drawable name in specified folder
    static boolean setStandardDrawables(String fileName, View view, Context context) {
        // Looks up the off-state image and its on-state partner in the drawables_toggle asset
        // folder. Only when both load is the background replaced by a two-state level list and
        // true returned, so on false the caller falls back to other sources. An empty name skips
        // the lookup.
        Drawable drawable, drawableOnState;
        if (!fileName.isEmpty()) {
            drawable = getDrawableFromAsset(context, "drawables_toggle/" + fileName);
            drawableOnState = getDrawableFromAsset(context, "drawables_toggle/" + getFileNameOnState(fileName));
            if (drawable != null && drawableOnState != null) {
                setBackgroundOldApi(view, DrawableLevelList.levelListDrawableMod(drawable, drawableOnState));
                return true;
            }
        }
        return false;

    }

    /**
     * Both drawables must be non-null; otherwise the current background is left as it was.
     */
    static void setDrawablesLoaded(Drawable drawable, Drawable drawableOnState, View view) {
        if (drawable != null && drawableOnState != null) {
            setBackgroundOldApi(view, DrawableLevelList.levelListDrawableMod(drawable, drawableOnState));
        }
    }

    static String getFileNameOnState(String fileName) {
        // Drops the last five characters and appends "1.png": "lamp0.png" (9 chars) keeps "lamp"
        // and becomes "lamp1.png". Names shorter than five characters throw
        // StringIndexOutOfBoundsException.
        return fileName.substring(0, fileName.length() - 5) + "1.png";
    }


    static Drawable getDrawableFromAsset(Context context, String assetName) {
        InputStream istr = null;
        try {
            istr = context.getAssets().open(assetName);
        } catch (IOException e) {
            // A missing asset is only logged; istr stays null and is still handed to
            // createFromStream, so callers check the returned drawable for null.
            e.printStackTrace();
        }
        Drawable drawable = Drawable.createFromStream(istr, null);
        try {
            // The null check covers the case where opening the asset failed.
            if (istr != null) istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static void setBackgroundOldApi(View view, Drawable drawable) {
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
        view.invalidate();
    }

    //create the View and set Standard Listener
    private View createView(SettingsElement element) {
        // attachToRoot is false, so the parent supplies layout params but the view is not added
        // here; the caller must add it to mainRelativeLayout.
        View view = inflater.inflate(rLayoutIds[element.getrLayoutId()], mainRelativeLayout, false);
        // Lamps and text labels get their Rid rewritten to the toggle-button and edit-text values;
        // other types keep theirs.
        if (element.getrLayoutId() == LAMP) {
            element.setRid(TOGGLE_BUTTON);
        }
        if (element.getrLayoutId() == TEXT_LABEL) {
            element.setRid(EDIT_TEXT);
        }

        // The chart layout is a ViewGroup that receives the achartengine view as its first child,
        // which getGraphView later reads back at index 0.
        if (isChartView(element.getrLayoutId())) {
            GraphicalView chartView = GraphViewAChart.getView(mContext);
            ((ViewGroup) view).addView(chartView);
        }

        // These are static handlers of the edit workspace, so every view shares one handler per
        // event.
        view.setOnLongClickListener(MainActivityEditWorkSpace.onLongClick);
        view.setOnTouchListener(MainActivityEditWorkSpace.touchElement);
        view.setOnClickListener(MainActivityEditWorkSpace.onClickListener);
        // Seek bars and spinners are wrappers, so their listeners go on the inner widget at child
        // 0.
        if (isSeekBar(element.getrLayoutId())) {
            ((SeekBar) getInternalView(view)).setOnSeekBarChangeListener(MainActivityEditWorkSpace.onSeekBarChangeListener);
        }
        if (isSpinner(element.getrLayoutId())) {
            ((Spinner) getInternalView(view)).setOnItemSelectedListener(MainActivityEditWorkSpace.onSpinnerItemClick);
        }

        // The id is assigned before countId is incremented, so ids follow creation order without
        // gaps.
        view.setId(countId);
        // With focus off, a tap is delivered as a click instead of first giving the view focus.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        countId++;
        return view;
    }

    //set standard Drawables and Text
    void setViewSettings(View view, SettingsElement element, int level, float xScale) {
        // level matters only for buttons and xScale only for spinner item text; plain text views
        // get the raw size in pixels.
        view.setBackgroundColor(element.getBackgroundColor());

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(element.getText());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, element.getTextSize());
            textView.setTextColor(element.getTextColor());
            textView.setGravity(element.getGravity());
            // From API 21 buttons carry a state-list animator; clearing it removes the press
            // elevation animation.
            if (Build.VERSION.SDK_INT >= 21) {
                view.setStateListAnimator(null);
            }
            // On this pass the level goes to whatever background is current; the button image
            // chosen further down replaces it.
            if (isButton(element.getrLayoutId())) {
                setLevelListView(view, element, level);
            }
        }
        if (isSpinner(element.getrLayoutId())) {
            SpinnerArrayAdapter adapter;
            adapter = new SpinnerArrayAdapter(MainActivityEditWorkSpace.getContext(), R.layout.base_spinner_text);
            // An element with no list, or an empty one, gets a placeholder list holding only
            // "List" under key 0, stored in the shared map so later calls see it.
            if (spinnersList.get(element.getStringHashId()) == null ||
                    spinnersList.get(element.getStringHashId()).getIntegerStringHashMap().isEmpty()) {
                MatchingStringsNumbers tempStringsNumbersExample = new MatchingStringsNumbers(element.getStringHashId());
                tempStringsNumbersExample.getIntegerStringHashMap().put(0, "List");
                spinnersList.put(element.getStringHashId(), tempStringsNumbersExample);
            }
            adapter.addAll(spinnersList.get(element.getStringHashId()).getIntegerStringHashMap().values());
            // An extra empty item follows the real entries, so the adapter holds one more item
            // than the list.
            adapter.add("");
            ((Spinner) getInternalView(view)).setAdapter(adapter);
            ((InternalViewInterface) getInternalView(view)).setViewWork(view);
            adapter.setSpinner((Spinner) getInternalView(view));
            // Item text size is multiplied by xScale; colors and gravity are stored as given and
            // applied per item in setTextView.
            adapter.setTextParams(element.getTextSize() * xScale, element.getTextColor(),
                    element.getBackgroundColor(), element.getGravity());
        }
        if (isChartView(element.getrLayoutId())) {
            BaseAChartView graphView = getGraphView(view);

            XYMultipleSeriesRenderer mRenderer =
                    ((LineChart) graphView.getChart()).getRenderer();

            // Expects a series renderer at index 0; the line takes the paint color of the
            // element's server address.
            mRenderer.getSeriesRendererAt(0).setColor(element.getServerAddress().getPaintColor());

            // A background of 0 becomes 0x01000000, black with an alpha of 1, and is written back
            // into the element, so the stored setting changes too.
            if (element.getBackgroundColor() == 0) {
                element.setBackgroundColor(0x01000000);
            }
            mRenderer.setBackgroundColor(element.getBackgroundColor());
            mRenderer.setApplyBackgroundColor(true);
            mRenderer.setChartTitle(element.getText());
            mRenderer.setLabelsColor(element.getTextColor());
            mRenderer.setGridColor(element.getChartAxisColor());
            mRenderer.setAxesColor(element.getChartAxisColor());
            mRenderer.setXLabelsColor(element.getChartAxisColor());
            mRenderer.setYLabelsColor(0, element.getChartAxisColor());
            mRenderer.setXLabels(element.getChartNumberXLabels());
            mRenderer.setMarginsColor(element.getBackgroundColor());
            mRenderer.setXAxisMax(element.getMaximalAndXRangeValue());

            // Repaint is needed so the renderer changes show on a chart that may already be drawn.
            graphView.repaint();

        }

        if (isSeekBar(element.getrLayoutId())) {
            ((InternalViewInterface) getProgressBar(view)).setViewWork(view);
        }
        // Read on every call; false means button and image backgrounds come from file paths, true
        // means from stored image bytes.
        boolean loadContentImages =
                PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean(mContext.getString(R.string.main_menu_save_content_images_to_project_file), false);
        if (isButton(element.getrLayoutId())) {
            String fileName = element.getDrawableImagePath();

            // When no image path is set, a drawable number from 1 to namesDrawables.length - 1
            // picks a bundled name; 0 or an out-of-range number leaves the name empty, so the
            // asset lookup is skipped.
            if (fileName.isEmpty()
                    && element.getDrawableNum() > 0
                    && element.getDrawableNum() < DrawableVars.namesDrawables.length) {
                fileName = DrawableVars.namesDrawables[element.getDrawableNum()];
            }
            //if there is standard drawable name in specified folder
            if (!setStandardDrawables(fileName, view, mContext)) {
                // Reached when the asset pair was not found; each branch again needs both the off
                // and on images, or the background stays unchanged.
                if (!loadContentImages) {
                    String fileNameOnState = element.getDrawableImagePathOnState();
                    if (!fileName.isEmpty() && !fileNameOnState.isEmpty()) {
                        // Both button images are read from their paths at full size, unlike plain
                        // images, which are sampled to the element size.
                        Drawable drawable = Drawable.createFromPath(fileName);
                        Drawable drawableOnState = Drawable.createFromPath(fileNameOnState);
                        if (drawable != null && drawableOnState != null) {
                            setDrawablesLoaded(drawable, drawableOnState, view);
                        }
                    }
                } else {
                    // Keys are the element's image-content ids; a missing entry for either state
                    // skips the step.
                    ContentImage tempContentImage = contentImagesHashMap.get(element.getImageContent());
                    ContentImage tempContentImageOnState = contentImagesHashMap.get(element.getImageContentOnState());
                    if (tempContentImage != null && tempContentImageOnState != null) {
                        loadBitmapsToButton(tempContentImage, tempContentImageOnState, MainActivityEditWorkSpace.getContext(), view);
                        loadBitmapsToButton(tempContentImage, tempContentImageOnState, MainActivityEditWorkSpace.getContext(), view);
                    }
                }
            }
        }

        if (isImage(element.getrLayoutId())) {
            // File images are decoded down toward the element's width and height; stored images
            // are decoded from their bytes by DbBitmapUtility, and a null bitmap is skipped.
            if (!loadContentImages) {
                setDrawableFromFileToView(view, element);
            } else {
                ContentImage tempContentImage = contentImagesHashMap.get(element.getImageContent());
                if (tempContentImage != null) {
                    Bitmap bitmap = DbBitmapUtility.getImage(tempContentImage.getContent());
                    if (bitmap != null) {
                        setBitmapFromListToView(view, bitmap);
                    }
                }
            }
        }

    }

    /**
     * The view must be a ToggleButton with a non-null background; the level picks the image and
     * the switch picks the off and on texts. Example: level 1 with an empty on-state text shows
     * the normal text in both states, while level 2 with on-state text "RUN" shows "RUN" in both.
     * Setting the checked state again at the end makes the button show the newly set text.
     */
    public static void setLevelListView(View view, SettingsElement element, int levelState) {
        view.getBackground().setLevel(levelState);
        switch (levelState) {
            case LEVEL_ALL_STATES_OFF:
                ((ToggleButton) view).setTextOff(element.getText());
                ((ToggleButton) view).setTextOn(element.getText());
                break;
            case LEVEL_STATES_ON_OFF:
                ((ToggleButton) view).setTextOff(element.getText());
                if (element.getTextOnState().isEmpty()) {
                    ((ToggleButton) view).setTextOn(element.getText());
                } else {
                    ((ToggleButton) view).setTextOn(element.getTextOnState());
                }
                break;
            case LEVEL_ALL_STATES_ON:
                if (element.getTextOnState().isEmpty()) {
                    ((ToggleButton) view).setTextOff(element.getText());
                    ((ToggleButton) view).setTextOn(element.getText());
                } else {
                    ((ToggleButton) view).setTextOff(element.getTextOnState());
                    ((ToggleButton) view).setTextOn(element.getTextOnState());
                }
                break;
        }
        //re-apply the current checked state
        boolean checked = ((ToggleButton) view).isChecked();
        ((ToggleButton) view).setChecked(checked);
    }


    /*set to Button view BitmapDrawables made from the db content images*/
    static void loadBitmapsToButton(ContentImage tempContentImage,
                                    ContentImage tempContentImageOnState,
                                    Context context, View view) {
        Bitmap bitmap, bitmapOnState;
        // Decodes both stored images; a null bitmap for either leaves the background untouched.
        // BitmapDrawable takes Resources so the bitmap is scaled for the display density.
        bitmap = DbBitmapUtility.getImage(tempContentImage.getContent());
        bitmapOnState = DbBitmapUtility.getImage(tempContentImageOnState.getContent());
        if (bitmap != null && bitmapOnState != null) {
            setDrawablesLoaded(new BitmapDrawable(MainActivityEditWorkSpace.getContext().getResources(), bitmap)
                    , new BitmapDrawable(context.getResources(), bitmapOnState), view);
        }
    }

    /**
     * FUNCTION_BUTTON, TOGGLE_BUTTON and LAMP count as buttons, and callers cast these views to
     * ToggleButton.
     */
    public static boolean isButton(int rLayoutId) {
        return isBooleanElement(rLayoutId) || isFunctionButton(rLayoutId);
    }

    static void setBitmapFromListToView(View view, Bitmap bitmap) {
        setBackgroundOldApi(view, new BitmapDrawable(MainActivityEditWorkSpace.getContext().getResources(), bitmap));
    }

    /**
     * Returns false without touching the background when the file cannot be decoded.
     */
    static boolean setDrawableFromFileToView(View view, SettingsElement element) {
        Bitmap bitmap = decodeSampledBitmapFromPath(element.getDrawableImagePath(), element.getWidth(), element.getHeight());
        if (bitmap == null) {
            return false;
        }
        setBackgroundOldApi(view, new BitmapDrawable(MainActivityEditWorkSpace.getContext().getResources(), bitmap));
        return true;
    }

    /**
     * Doubles inSampleSize while the halved image divided by it still covers the request on both
     * sides. Example: a 2000x1000 image with a 300x200 request has halves 1000 and 500; 1 passes,
     * 2 passes (500, 250), 4 fails (125 < 200), so 4 is returned and the decode is 500x250.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Sizes below 1 are raised to 1; with 0 the loop test would stay true while inSampleSize
        // kept doubling until it overflowed.
        if (reqWidth < 1) {
            reqWidth = 1;
        }
        if (reqHeight < 1) {
            reqHeight = 1;
        }

        // An image already within the requested size keeps 1, meaning no downsampling.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    static Bitmap decodeSampledBitmapFromPath(String fileName, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels; the second
        // decodes for real with the computed sample size and returns null if the file cannot be
        // read.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileName, options);
    }

    /**
     * Removes long-click editing from every view. Buttons are unchecked and shown at level 1 when
     * they have a Modbus request, else level 0. Views with a request that allow writes stay
     * enabled, and seek bars and spinners among them also accept touch unless a security request
     * is enabled; every other view, including read-only ones, is disabled.
     */
    static void setViewsToRunState(LinkedHashMap<View, SettingsElement> hashMap) {
        for (View view : hashMap.keySet()) {
            view.setOnLongClickListener(null);
            SettingsElement element = hashMap.get(view);
            int reqType = element.getServerAddress().getModbusReqType();
            if (isButton(element.getrLayoutId())) {
                ((ToggleButton) view).setChecked(false);
                if (reqType != ModbusReqType.NO_REQUEST) {
                    setLevelListView(view, element, LEVEL_STATES_ON_OFF);
                } else {
                    setLevelListView(view, element, LEVEL_ALL_STATES_OFF);
                }
            }
            if (reqType != ModbusReqType.NO_REQUEST && element.getServerAddress().isWriteAllowed()) {
                if ((isSeekBar(element.getrLayoutId()) || isSpinner(element.getrLayoutId()))
                        && !element.getServerAddress().isSecurityRequestEnabled()) {
                    ((InternalViewInterface) getInternalView(view)).setEnableOnTouch(true);
                }
            } else {
                view.setEnabled(false);
            }
        }
    }

    /**
     * Reverses the run state: restores the long-click handler, enables every view, and resets
     * text, button level and progress to 0. It also clears the grey overlay with color 0 and turns
     * off touch on inner seek bars and spinners.
     */
    static void setViewsToEditWorkspaceState(LinkedHashMap<View, SettingsElement> hashMap) {
        for (View view : hashMap.keySet()) {
            view.setOnLongClickListener(MainActivityEditWorkSpace.onLongClick);
            view.setEnabled(true);
            SettingsElement element = hashMap.get(view);
            if (view instanceof TextView) {
                ((TextView) view).setText(element.getText());
            }
            if (isButton(element.getrLayoutId())) {
                view.getBackground().setLevel(LEVEL_ALL_STATES_OFF);
            }
            if (isProgress(element.getrLayoutId()) || isSeekBar(element.getrLayoutId())) {
                getProgressBar(view).setProgress(0);
            }
            // Every view passed here must implement EnableDrawingGreyRect, since setOverlayRect
            // casts it.
            setOverlayRect(view, element.getrLayoutId(), LEVEL_ALL_STATES_OFF, false);
            if (isButton(element.getrLayoutId())) {
                setLevelListView(view, element, LEVEL_ALL_STATES_OFF);
            }
            if (isSeekBar(element.getrLayoutId()) || isSpinner(element.getrLayoutId())) {
                ((InternalViewInterface) getInternalView(view)).setEnableOnTouch(false);
            }
        }
    }

    /**
     * Handles both a bare progress bar and a wrapper whose first child is the bar.
     */
    public static ProgressBar getProgressBar(View view) {
        if (view instanceof ProgressBar) {
            return ((ProgressBar) view);
        } else {
            return (ProgressBar) ((ViewGroup) view).getChildAt(0);
        }
    }

    public static BaseAChartView getGraphView(View view) {
        return (BaseAChartView) ((ViewGroup) view).getChildAt(0);
    }

    public static View getInternalView(View view) {
        return ((ViewGroup) view).getChildAt(0);
    }

    /**
     * Seek bars count as progress views, and getProgressBar can cast them because SeekBar extends
     * ProgressBar.
     */
    public static boolean isProgress(int id) {
        return id == PROGRESSBAR || id == PROGRESSBAR_VERTICAL || isSeekBar(id);
    }

    /**
     * Any nonzero color turns the grey rectangle on with that color, and 0 turns it off. The outer
     * view and, by type, its inner seek bar, chart or spinner get the same state. For spinners the
     * adapter stores it too, and notifyDataSetChanged redraws the items so setTextView applies it.
     */
    public static void setOverlayRect(View view, int rLayoutId, int color, boolean isChecked) {
        boolean state;
        state = (color != 0);
        ((EnableDrawingGreyRect) view).setDrawGreyRect(state, color);
        ((EnableDrawingGreyRect) view).setIsChecked(isChecked);
        view.invalidate();
        if (isSeekBar(rLayoutId)) {
            ((EnableDrawingGreyRect) getProgressBar(view)).setDrawGreyRect(state, color);
            ((EnableDrawingGreyRect) getProgressBar(view)).setIsChecked(isChecked);
            getProgressBar(view).invalidate();
        }
        if (isChartView(rLayoutId)) {
            getGraphView(view).setDrawGreyRect(state, color);
            getGraphView(view).setIsChecked(isChecked);
            getGraphView(view).invalidate();
        }
        if (isSpinner(rLayoutId)) {
            ((EnableDrawingGreyRect) getInternalView(view)).setDrawGreyRect(state, color);
            ((EnableDrawingGreyRect) getInternalView(view)).setIsChecked(isChecked);
            getInternalView(view).invalidate();
            SpinnerArrayAdapter adapter =
                    (SpinnerArrayAdapter) ((Spinner) getInternalView(view)).getAdapter();
            adapter.setDrawParams(state, isChecked, color);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps true to level 2 and false to level 0; level 1 is never returned here.
     */
    public static int getLevelInt(boolean state) {
        return state ? LEVEL_ALL_STATES_ON : LEVEL_ALL_STATES_OFF;
    }

    public static boolean isBooleanElement(int rLayoutId) {
        return rLayoutId == LAMP || rLayoutId == TOGGLE_BUTTON;
    }

    static boolean isCamera(int rLayoutId) {
        return rLayoutId == IP_CAMERA;
    }

    public static boolean isChartView(int rLayoutId) {
        return rLayoutId == CHART;
    }

    static boolean isFunctionButton(int rLayoutId) {
        return rLayoutId == FUNCTION_BUTTON;
    }

    static boolean isImage(int rLayoutId) {
        return rLayoutId == IMAGE;
    }

    public static boolean isSeekBar(int rLayoutId) {
        return rLayoutId == SEEK_BAR || rLayoutId == SEEK_BAR_VERTICAL;
    }

    public static boolean isSeriesForChartView(int rLayoutId) {
        return rLayoutId == SERIES_FOR_CHART;
    }

    public static boolean isSpinner(int rLayoutId) {
        return rLayoutId == SPINNER;
    }

    /**
     * Restyles each spinner item with the element's text settings and the current grey-overlay
     * state. Until setTextParams and setDrawParams are called, the Java field defaults apply: size
     * 0, color 0 and no overlay.
     */
    private class SpinnerArrayAdapter extends ArrayAdapter<String> {
        private boolean state;
        private boolean isChecked;
        private int color;

        private float iTextSize;
        private int iTextColor;
        private int iBackgroundColor;
        private int iTextGravity;
        /**
         * Set in setViewSettings to the spinner that holds this adapter.
         */
        private Spinner mSpinner;

        void setDrawParams(boolean state, boolean isChecked, int color) {
            this.state = state;
            this.isChecked = isChecked;
            this.color = color;
        }

        void setTextParams(float iTextSize, int iTextColor, int iBackgroundColor, int iTextGravity) {
            this.iTextSize = iTextSize;
            this.iTextColor = iTextColor;
            this.iBackgroundColor = iBackgroundColor;
            this.iTextGravity = iTextGravity;
        }

        public Spinner getSpinner() {
            return mSpinner;
        }

        public void setSpinner(Spinner mSpinner) {
            this.mSpinner = mSpinner;
        }

        SpinnerArrayAdapter(Context cntx, int resId) {
            super(cntx, resId);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner and its drop-down rows both pass through setTextView, so they
            // share one style.
            View view = super.getView(position, convertView, parent);
            return setTextView(view);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            return setTextView(view);
        }

        private View setTextView(View view) {
            // Only BaseTextView items are restyled and cast to EnableDrawingGreyRect for the
            // overlay; other views are returned unchanged.
            if (view instanceof BaseTextView) {
                BaseTextView baseTextView = (BaseTextView) view;
                baseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
                baseTextView.setTextColor(iTextColor);
                baseTextView.setGravity(iTextGravity);

                view.setBackgroundColor(iBackgroundColor);

                ((EnableDrawingGreyRect) view).setDrawGreyRect(state, color);
                ((EnableDrawingGreyRect) view).setIsChecked(isChecked);
            }
            return view;
        }
    }

}
