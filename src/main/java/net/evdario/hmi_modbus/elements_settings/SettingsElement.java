/*
 * Keeps one workspace element's layout, text, colour, range and image settings as boxed values in
 * a string-keyed map. Communication settings sit apart in a ServerAddress. Each typed getter casts
 * the value under a fixed key, so a key holding another boxed type, such as an Integer under
 * "text_size", throws ClassCastException when read. Constructors wrap an existing map, fill a full
 * set of defaults, or copy another element under a new id and duplicate its entry in the shared
 * matching-strings table. updateView turns the stored unscaled geometry and text size into pixel
 * values for a scaling factor.
 */
package net.evdario.hmi_modbus.elements_settings;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

import net.evdario.hmi_modbus.MainActivityEditWorkSpace;
import net.evdario.hmi_modbus.ViewCreator;
import net.evdario.hmi_modbus.modbus.ModbusFunctionType;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;

public class SettingsElement {
    /**
     * Server settings live here rather than in baseElements, so getElementParams never includes
     * them, and UndoElement compares the two separately.
     */
    private ServerAddress serverAddress = new ServerAddress();
    private HashMap<String, Object> baseElements;

    public SettingsElement(HashMap<String, Object> map) {
        // The caller's map is kept by reference, not copied, so later setter calls change that
        // same map.
        baseElements = map;

    }

    /***
     * this constructor used for "copy element" function
     ***/
    public SettingsElement(SettingsElement settingsElement, HashMap<String, MatchingStringsNumbers> mMatchingStringsNumbers) {
        // A shallow copy: the new element gets its own map, so its setters leave the source
        // untouched, though the values themselves are the same objects.
        this(new HashMap<>(settingsElement.getElementParams()));
        // Going through setServerAddressWithComm means a zero function code in the source's server
        // attributes is replaced by a default chosen from this element's layout id.
        this.setServerAddressWithComm(settingsElement.getHashMapServerAttrs());
        // The copy needs its own id because ids key the matching-strings table; with the source's
        // id kept, the put below would replace the source's entry.
        this.baseElements.put("id_number", getRandomHash());

        // The table is keyed by element id; a source with no entry leaves the copy without one.
        MatchingStringsNumbers matchingStringsNumbers = mMatchingStringsNumbers.get(settingsElement.getStringHashId());
        if (matchingStringsNumbers != null) {
            MatchingStringsNumbers newMatchingStringsNumbers = new MatchingStringsNumbers(getStringHashId());
            // A new TreeMap, so editing the copy's number-to-text pairs leaves the source's pairs
            // alone.
            TreeMap<Integer, String> newTreeMap = new TreeMap<>(matchingStringsNumbers.getIntegerStringHashMap());
            newMatchingStringsNumbers.setIntegerStringHashMap(newTreeMap);

            mMatchingStringsNumbers.put(getStringHashId(), newMatchingStringsNumbers);
        }
    }

    /**
     * Fills every key the getters read, so a fresh element has no missing key. The defaults are
     * position 0,0, size 10 by 10, text size 30, range 0 to 100 and a random UUID id.
     */
    public SettingsElement(int mRLayoutId, String text, int textColor, String pathImage, int backgroundColor) {
        baseElements = new HashMap<>();
        baseElements.put("rId", mRLayoutId);
        baseElements.put("X", 0);
        baseElements.put("Y", 0);
        baseElements.put("width", 10);
        baseElements.put("height", 10);
        baseElements.put("text", text);
        baseElements.put("text_on_state", text);
        // Must stay a float literal, because getTextSize casts the stored value to float, and that
        // cast fails on an Integer.
        baseElements.put("text_size", 30F);
        baseElements.put("color", textColor);
        baseElements.put("chart_axis_color", 0xFFCCCCCC);
        baseElements.put("chart_number_x_labels", 10);
        // text gravity for textView
        baseElements.put("gravity", Gravity.CENTER);
        // image Id
        baseElements.put("background", DrawableVars.NO_DRAWABLE);
        // background color
        baseElements.put("background_color", backgroundColor);
        // min max
        baseElements.put("minimal_value_float", 0F);
        baseElements.put("maximal_value_y_for_chart", 0F);
        // An Integer maximum stored next to the float one. setMaxValue writes only
        // "maximal_value_float", so it never changes this value, which getOldMaximalValue reads.
        baseElements.put("maximal_value", 100);
        baseElements.put("maximal_value_float", 100f);
        //path image file
        baseElements.put("path_to_image_file", pathImage);
        baseElements.put("path_to_image_file_on_state", "");
        //screen number
        baseElements.put("screen_number", 0);
        //random
        baseElements.put("id_number", getRandomHash());

        // content images
        baseElements.put("image_content", "");
        baseElements.put("image_content_on_state", "");

    }

    public SettingsElement(int mRLayoutId, String pathImage, int backgroundColor) {
        // Empty text in opaque black, which is 0xFF000000 in Android's ARGB colour ints.
        this(mRLayoutId, "", 0xFF000000, pathImage, backgroundColor);

    }

    public SettingsElement(){this(0, "", 0xFF000000,"", 0xFF000000);}

    /**
     * An empty map is ignored, and the current server address stays. A non-empty map must hold an
     * Integer under "modbus_function_code". A 0 there is overwritten in the caller's own map
     * before it is passed on: 1 (coils) for boolean elements, 3 (holding registers) for all
     * others.
     */
    public void setServerAddressWithComm(HashMap<String, Object> hashMap) {
        if (!hashMap.isEmpty()) {
            if ((Integer) hashMap.get("modbus_function_code") == 0) {
                if (ViewCreator.isBooleanElement(this.getrLayoutId())) {
                    hashMap.put("modbus_function_code", ModbusFunctionType.COILS_REQUEST);
                }
                else {
                    hashMap.put("modbus_function_code", ModbusFunctionType.HOLDING_REGISTERS_REQUEST);
                }
            }
            this.getServerAddress().setServerAddressWithComm(hashMap);
        }
    }
    /**
     * Same empty-map guard, but the function code is passed through unchanged, 0 included.
     */
    public void setServerAddressOnly(HashMap<String, Object> hashMap) {
        if (!hashMap.isEmpty()) {
            this.getServerAddress().setServerAddressOnly(hashMap);
        }
    }
    public HashMapServerAttrs getHashMapServerAttrs() {
        return getServerAddress().getServersParams();
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    /**
     * The live map, not a copy; UndoElement compares these maps with equals, and the copy
     * constructor duplicates one.
     */
    public HashMap<String, Object> getElementParams() {
        return baseElements;
    }

    public int getrLayoutId() {
        return (int) baseElements.get("rId");
    }

    public void setStringHashId(String string) {
        baseElements.put("id_number", string);
    }

    public String getStringHashId() {
        return (String) baseElements.get("id_number");
    }

    public int getX() {
        return (int) baseElements.get("X");
    }

    public int getY() {
        return (int) baseElements.get("Y");
    }

    public int getWidth() {
        return (int) baseElements.get("width");
    }

    public int getHeight() {
        return (int) baseElements.get("height");
    }

    public void setXY(int x, int y) {
        baseElements.put("X", x);
        baseElements.put("Y", y);
    }

    public void setY(int y) {
        baseElements.put("Y", y);
    }

    public void setX(int x) {
        baseElements.put("X", x);
    }

    public void setWidthHeight(int width, int height) {
        baseElements.put("width", width);
        baseElements.put("height", height);
    }

    public void setWidth(int width) {
        baseElements.put("width", width);
    }

    public void setHeight(int height) {
        baseElements.put("height", height);
    }

    public String getImageContent() {
        return (String) baseElements.get("image_content");
    }

    public void setImageContent(String content) {
        baseElements.put("image_content", content);
    }

    public String getImageContentOnState() {
        return (String) baseElements.get("image_content_on_state");
    }

    public void setImageContentOnState(String content) {
        baseElements.put("image_content_on_state", content);
    }

    /**
     * The view's layout params must be RelativeLayout.LayoutParams, and they are changed in place.
     * With scaling 2.5, a 10 by 10 element at X -4, Y 8 becomes 25 by 25 px with margins 0 and 20,
     * and text size 30 becomes 75 px.
     */
    public void updateView(View view, float mScaling) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        layoutParams.width = Math.round(this.getWidth() * mScaling);
        layoutParams.height = Math.round(this.getHeight() * mScaling);
        // Negative coordinates clamp to 0 before scaling, so no margin goes negative; width and
        // height are not clamped.
        layoutParams.leftMargin = Math.round(Math.max(this.getX(), 0) * mScaling);
        layoutParams.topMargin = Math.round(Math.max(this.getY(), 0) * mScaling);

        float textSize = this.getTextSize() * mScaling;
        // Pixel units are used so the already scaled size is applied as raw pixels rather than as
        // sp.
        if (view instanceof TextView) {

            // Padding shrinks with the zoom only at scaling 1 or below; above 1 the view keeps
            // whatever padding it already had.
            if(mScaling <= 1) {
                int padding = Math.round(MainActivityEditWorkSpace.paddingTextInPx * mScaling);
                view.setPadding(padding, padding, padding, padding);
            }
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        }
    }

    public void setRid(int rLayout_id) {
        baseElements.put("rId", rLayout_id);
    }

    public String getText() {
        return (String) baseElements.get("text");
    }

    public String getTextOnState() {
        return (String) baseElements.get("text_on_state");
    }

    public void setText(String text) {
        baseElements.put("text", text);
    }

    public void setTextOnState(String text) {
        baseElements.put("text_on_state", text);
    }

    public int getTextColor() {
        return (int) baseElements.get("color");
    }

    public void setTextColor(int color) {
        baseElements.put("color", color);
    }

    public int getChartAxisColor() {
        return (int) baseElements.get("chart_axis_color");
    }

    public void setChartAxisColor(int color) {
        baseElements.put("chart_axis_color", color);
    }

    public int getChartNumberXLabels() {
        return (int) baseElements.get("chart_number_x_labels");
    }

    public void setChartNumberXLabels(int labels) {
        baseElements.put("chart_number_x_labels", labels);
    }

    public void setBackgroundColor(int backgroundColor) {
        baseElements.put("background_color", backgroundColor);
    }

    public int getBackgroundColor() {
        return (int) baseElements.get("background_color");
    }

    /**
     * The drawable number is stored under "background", which the default constructor sets to
     * DrawableVars.NO_DRAWABLE; no setter here changes it.
     */
    public int getDrawableNum() {
        return (int) baseElements.get("background");
    }

    public float getTextSize() {
        return (float) baseElements.get("text_size");
    }

    public void setTextSize(float size) {
        baseElements.put("text_size", size);
    }

    public float getMaximalAndXRangeValue() {
        return (float) baseElements.get("maximal_value_float");
    }

    /**
     * Reads the same key as getMaximalValueYForChart, so both return the value set by
     * setMaxValueForChart.
     */
    public float getMaximalValueForChart() {
        return (float) baseElements.get("maximal_value_y_for_chart");
    }

    public void setMaxValueForChart(float value) {
        baseElements.put("maximal_value_y_for_chart", value);
    }

    public float getMinimalValue() {
        return (float) baseElements.get("minimal_value_float");
    }

    public float getMaximalValueYForChart() {
        return (float) baseElements.get("maximal_value_y_for_chart");
    }

    public int getOldMaximalValue() {
        return (int) baseElements.get("maximal_value");
    }

    public void setMaxValue(float value) {
        baseElements.put("maximal_value_float", value);
    }

    public void setMinValue(float value) {
        baseElements.put("minimal_value_float", value);
    }

    public int getGravity() {
        return (int) baseElements.get("gravity");
    }

    public void setGravity(int val) {
        baseElements.put("gravity", val);
    }

    public String getDrawableImagePath() {
        return (String) baseElements.get("path_to_image_file");
    }

    public String getDrawableImagePathOnState() {
        return (String) baseElements.get("path_to_image_file_on_state");
    }

    public void setPathImage(String fileName) {
        baseElements.put("path_to_image_file", fileName);
    }
    public void setPathImageDrawableOnState(String fileName) {
        baseElements.put("path_to_image_file_on_state", fileName);
    }
    public void setScreenNumber(int number) {
        baseElements.put("screen_number", number);
    }

    public int getScreenNumber() {
        // A missing key also returns 0, since null is not an Integer.
        if (baseElements.get("screen_number") instanceof Integer) {
            return (int) baseElements.get("screen_number");
        } else return 0;   // values stored as any other type fall back to screen 0
    }

    /**
     * A new random UUID in its text form, used as the element's id and as its key in the
     * matching-strings table.
     */
    private String getRandomHash() {
        return UUID.randomUUID().toString();
    }

}
