/*
 * Collects the app-wide settings once, at construction, from the default SharedPreferences into an
 * insertion-ordered map keyed by LoadSaveVars names. Numeric values are stored as text and parsed
 * with CommunicationSettings helpers, each given a fallback value, while booleans and strings are
 * read directly. An existing instance does not see later preference changes, so a new one must be
 * built to pick them up.
 */
package net.evdario.hmi_modbus.elements_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;

import net.evdario.hmi_modbus.CommunicationSettings;
import net.evdario.hmi_modbus.MainActivityEditWorkSpace;
import net.evdario.hmi_modbus.R;

public class CommonSettings {
    /**
     * Values are boxed Integer, Float, Boolean or String depending on the key, so readers must
     * cast to the matching type; LinkedHashMap returns them in the order they were put.
     */
    private LinkedHashMap<String, Object> commonSettings;  //файл с настройками общими

    public CommonSettings(Context context) {
        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);
        //не удалось прочитать настройки с файла, либо они невалидны - присваиваем значения по умолчанию
        int delayBetweenRequests= CommunicationSettings.parsePositiveInt(settings.getString(context.getString(R.string.communication_request_delay), "10"), 10, context);
        // The same 1000 serves as the default for a missing key and as the fallback passed to the
        // parser.
        int modbusTimeout= CommunicationSettings.parsePositiveInt(settings.getString(context.getString(R.string.communication_timeout_preferences), "1000"), 1000, context);
        int modbusDefaultAddressPlc=CommunicationSettings.parseInt(settings.getString(context.getString(R.string.communication_default_plc_address), "0"), 0, context);
        int modbusSizeGroupRequests=CommunicationSettings.parseInt(settings.getString(context.getString(R.string.communication_grouping_requests), "0"), 0, context);
        float mainScaling=CommunicationSettings.parseFloatValue(settings.getString(context.getString(R.string.main_scaling), "1.0"), 1.0f);
        boolean orientationScreen=settings.getBoolean(context.getString(R.string.main_menu_orientation_landscape),false);
        // Unlike the other values, this flag is not read from preferences here but comes from
        // MainActivityEditWorkSpace.
        boolean loadContentFromDB=MainActivityEditWorkSpace.isLoadContentImages(context);
        boolean showNotification=settings.getBoolean(context.getString(R.string.main_menu_notifications),false);
        // The login defaults to "admin" when none is saved.
        String account=settings.getString(context.getString(R.string.communication_security_access_login),"admin");
        String passwordAccess=settings.getString(context.getString(R.string.communication_security_access_password),"");
        commonSettings=new LinkedHashMap<>();
        commonSettings.put(LoadSaveVars.MODBUS_DELAY_BETWEEN_REQUESTS, delayBetweenRequests);
        commonSettings.put(LoadSaveVars.MODBUS_TIMEOUT, modbusTimeout);
        commonSettings.put(LoadSaveVars.MODBUS_DEFAULT_PLC_ADDRESS, modbusDefaultAddressPlc);
        commonSettings.put(LoadSaveVars.MODBUS_SIZE_GROUP_REQUESTS, modbusSizeGroupRequests);
        commonSettings.put(LoadSaveVars.MAIN_SCALING, mainScaling);
        commonSettings.put(LoadSaveVars.ORIENTATION, orientationScreen);
        commonSettings.put(LoadSaveVars.LOAD_CONTENT_IMAGES_FROM_SQL, loadContentFromDB);
        commonSettings.put(LoadSaveVars.SHOW_NOTIFICATON, showNotification);
        commonSettings.put(LoadSaveVars.ACCESS_LOGIN,account);
        commonSettings.put(LoadSaveVars.ACCESS_PASSWORD,passwordAccess);
}

    public LinkedHashMap<String, Object> getCommonSettings() {
        return commonSettings;
    }
}
