/*
 * Keeps one screen's settings in a string-keyed map and passes them between Android components as
 * a Parcelable. Every map built here starts from five defaults, and the typed getters and setters
 * read and write those entries. Writing emits key/value pairs in the map's iteration order.
 * Reading rebuilds a default map and consumes that many pairs, taking each value's class loader
 * from the default stored under the read key.
 */
package net.evdario.hmi_modbus.elements_settings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ScreenParams implements Parcelable {
    private final static String SCREEN_NUMBER="screen_number";
    private final static String SCREEN_TITLE="screen_title";
    private final static String SCREEN_IMAGE_FILE="screen_image_file";
    private final static String SAVE_ASPECT_RATIO="save_the_aspect_ratio";
    private final static String SCREEN_BACKGROUND_COLOR="screen_background_color";
    private HashMap<String, Object> screenParams;

    public ScreenParams() {
        this.screenParams=getEmptyHashMap();
    }

    private HashMap<String,Object>getEmptyHashMap() {
        HashMap <String,Object>params=new HashMap<>();
        params.put(SCREEN_NUMBER,0);
        params.put(SCREEN_TITLE,"");
        params.put(SCREEN_IMAGE_FILE,"");
        params.put(SAVE_ASPECT_RATIO,false);
        params.put(SCREEN_BACKGROUND_COLOR,0);
        return params;
    }

    /**
     * Stores the given map itself, not a copy, so changes on either side show in both; the getters
     * expect each key to be present with a value of the matching type.
     */
    public ScreenParams(HashMap<String, Object> screenParams) {
        this.screenParams = screenParams;
    }

    public ScreenParams(int screenNumber, String screenTitle, String fileName) {
        this.screenParams=getEmptyHashMap();
        setScreenNumber(screenNumber);
        setScreenTitle(screenTitle);
        setScreenImageFile(fileName);
    }

    /**
     * Starts from the defaults and then overlays the source's entries, so any key the source lacks
     * keeps its default value.
     */
    public ScreenParams(ScreenParams screenParams) {
        this.screenParams = getEmptyHashMap();
        this.screenParams.putAll(screenParams.getScreenParams());
    }

    public HashMap<String, Object> getScreenParams() {
        return screenParams;
    }

    public String getScreenTitle() {
        return (String) screenParams.get(SCREEN_TITLE);
    }

    public int getScreenNumber() {
        return (int)screenParams.get(SCREEN_NUMBER);
    }

    public int getScreenBackgroundColor() {
        return (int)screenParams.get(SCREEN_BACKGROUND_COLOR);
    }

    public String getScreenImageFile() {
        return (String) screenParams.get(SCREEN_IMAGE_FILE);
    }

    public void setScreenTitle(String screenTitle) {
        screenParams.put(SCREEN_TITLE, screenTitle);
    }

    public void setScreenNumber(int screenNumber) {
        this.screenParams.put(SCREEN_NUMBER, screenNumber);
    }

    public void setScreenBackgroundColor(int screenBackgroundColor) {
        this.screenParams.put(SCREEN_BACKGROUND_COLOR, screenBackgroundColor);
    }

    public void setScreenImageFile(String screenImageFile) {
        screenParams.put(SCREEN_IMAGE_FILE, screenImageFile);
    }

    public static final Creator<ScreenParams> CREATOR = new Creator<ScreenParams>() {
        @Override
        public ScreenParams createFromParcel(Parcel in) {
            return new ScreenParams(in);
        }

        @Override
        public ScreenParams[] newArray(int size) {
            return new ScreenParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (String key:screenParams.keySet()) {
            dest.writeString(key);
            dest.writeValue(screenParams.get(key));
        }
    }

    private ScreenParams(Parcel parcel) {
        screenParams=getEmptyHashMap();
        // The loop count is the default map's size, five, and put only replaces entries, so five
        // pairs are read; each read key must be one of the five, since its default value supplies
        // the class loader below.
        for (int count=0;count<screenParams.keySet().size();count++) {
            String key=parcel.readString();
            // The class loader comes from the default value's type, for example String for the
            // title and Integer for the number.
            screenParams.put(key,parcel.readValue(screenParams.get(key).getClass().getClassLoader()));
        }
    }

}
