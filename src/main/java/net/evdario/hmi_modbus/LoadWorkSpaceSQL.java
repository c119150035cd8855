/*
 * Restores a saved workspace from an SQLite project database into the app's live state, and copies
 * project files between streams and the app's databases directory. loadWorkSpace reads its tables
 * in a fixed order: common_settings into the default shared preferences, images_list into
 * contentImages, elements_settings into drawn views kept in settingsMap, then servers_list,
 * screens_list and spinners_entries_list. Each of these except common_settings first clears its
 * target collection. Images are read before elements so that image elements can attach file names
 * to them. Elements are read before spinner entries because only entries whose hash belongs to a
 * spinner element are kept. getVarSQL and putVarSQL share one convention: booleans are stored as
 * the integers 1 and 0.
 */
package net.evdario.hmi_modbus;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.evdario.hmi_modbus.SQL.DbHelperHMI_Modbus;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;

public class LoadWorkSpaceSQL {
	
    /**
     * Fills the passed collections in place instead of returning them, so callers keep their
     * references. If the database cannot be opened or common_settings yields no usable row, it
     * shows a toast and returns with every collection untouched. Every later table is optional: a
     * missing table leaves its collection empty, except screens, which fall back to one default
     * screen.
     */
    public static void loadWorkSpace(String dbFileName,
                                     RelativeLayout mainLayout,
                                     Activity activity,
                                     LinkedHashMap<View, SettingsElement> settingsMap,
                                     ArrayList<HashMapParcelable> listServers,
                                     ArrayList<ScreenParams> listScreenParams,
                                     HashMap<String, MatchingStringsNumbers> valuesForSpinners,
                                     HashMap<String, ContentImage> contentImages) {
        Context context = activity.getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editorSettings = settings.edit();
        // The ViewCreator receives the same spinner and image maps that are cleared and refilled
        // further down.
        final ViewCreator viewCreator = new ViewCreator(context, mainLayout,
                valuesForSpinners, contentImages);

        DbHelperHMI_Modbus dbHelper = new DbHelperHMI_Modbus(context, dbFileName);
        SQLiteDatabase db;
        try {
            // A file that cannot be opened as a database raises SQLiteCantOpenDatabaseException,
            // which ends the load with a toast.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            Toast.makeText(context, "Database damaged", Toast.LENGTH_SHORT).show();
            return;
        }

        Cursor cursor;
        Object tempObj;

        cursor = getCursor(db, "common_settings");

        //read settings from table common_settings
        if (cursor == null || !cursor.moveToFirst()) {
            Toast.makeText(context, "Common settings damaged 2", Toast.LENGTH_SHORT).show();
            if (cursor != null) cursor.close();
            db.close();
            return;
        }
        try {
            // These two columns are required: getColumnIndexOrThrow raises
            // IllegalArgumentException when either is absent. The columns after them are optional
            // and fall back to defaults through getVarSQL.
            tempObj = cursor.getInt(cursor.getColumnIndexOrThrow("modbus_delay_between_requests"));
            editorSettings.putString(activity.getResources().
                    getString(R.string.communication_request_delay),
                    String.valueOf(tempObj));
            tempObj = cursor.getInt(cursor.getColumnIndexOrThrow("modbus_timeout"));
            editorSettings.putString(activity.getResources().
                    getString(R.string.communication_timeout_preferences),
                    String.valueOf(tempObj));
        } catch (IllegalArgumentException e) {
            // The editor is not applied on this path, so the values put above are discarded.
            Toast.makeText(context, "Common settings damaged 1", Toast.LENGTH_SHORT).show();
            cursor.close();
            db.close();
            return;
        }
        // Numeric settings go into preferences as strings. The Float default makes getVarSQL read
        // with getFloat, so a missing main_scaling column stores "1.0".
        tempObj = getVarSQL(1f, cursor, "main_scaling");
        editorSettings.putString(activity.getResources().
                getString(R.string.main_scaling), String.valueOf(tempObj));
        // Boolean settings read an integer column, and only 1 counts as true. The cast is sound
        // because getVarSQL returns either the Boolean it read or this Boolean default.
        tempObj = getVarSQL(false, cursor, "orientation_screen");
        editorSettings.putBoolean(activity.getResources().
                getString(R.string.main_menu_orientation_landscape), (Boolean) tempObj);
        tempObj = getVarSQL(false, cursor, "load_content_images_from_sql");
        editorSettings.putBoolean(activity.getResources().
                getString(R.string.main_menu_save_content_images_to_project_file), (Boolean) tempObj);
        tempObj = getVarSQL(false, cursor, "show_notification");
        editorSettings.putBoolean(activity.getResources().
                getString(R.string.main_menu_notifications), (Boolean) tempObj);
        tempObj = getVarSQL(1, cursor, "modbus_default_plc_address");
        editorSettings.putString(activity.getResources().
                getString(R.string.communication_default_plc_address), String.valueOf(tempObj));
        tempObj = getVarSQL(0, cursor, "modbus_size_group_requests");
        editorSettings.putString(activity.getResources().
                getString(R.string.communication_grouping_requests), String.valueOf(tempObj));
        // The login falls back to the app's admin string resource and the password falls back to
        // an empty string.
        tempObj = getVarSQL(activity.getResources().getString(R.string.admin),
                cursor, "access_login");
        editorSettings.putString(activity.getResources().
                getString(R.string.communication_security_access_login), (String) tempObj);
        tempObj = getVarSQL("", cursor, "access_password");
        editorSettings.putString(activity.getResources().
                getString(R.string.communication_security_access_password), (String) tempObj);
        // apply saves all the puts gathered above in one batch, without blocking the caller.
        editorSettings.apply();
        cursor.close();

        //read content images from table images_list
        contentImages.clear();
        // Images from a previous workspace are dropped first. Each row maps an image hash to its
        // bytes, and a repeated hash keeps the later row. The file name starts empty and is set
        // later by image elements.
        cursor = getCursor(db, "images_list");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    tempObj = getVarSQL("", cursor, "hash_string_image_value");
                    String imageHash = (String) tempObj;
                    tempObj = getVarSQL(new byte[0], cursor, "image_content_value");
                    byte[] imageContent = (byte[]) tempObj;
                    contentImages.put(imageHash, new ContentImage(imageContent, ""));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //read parameters of elements
        // Views of the previous workspace are detached before settingsMap is cleared; clearing
        // first would leave them on the layout with no way to reach them.
        for (View view : settingsMap.keySet()) {
            mainLayout.removeView(view);
        }
        settingsMap.clear();

        // Hash ids of spinner elements are collected here and later used to filter the rows of
        // spinners_entries_list.
        Set<String> spinnerIdSet = new HashSet<String>();
        Set<String> deviceControlSpinnerIdSet = new HashSet<String>();
        DrawOnRelativeLayout drawRelativeLayout = new
                DrawOnRelativeLayout(viewCreator, mainLayout);
        // The default element's parameter map supplies the columns to read, and each value's
        // runtime type picks the cursor getter and acts as the fallback.
        SettingsElement defaultSettings = new SettingsElement(0, "", 0);
        HashMap<String, Object> defSettingsMap = defaultSettings.getElementParams();
        // maximal_value_float gets a marker default instead of the element's own default, so that
        // progress elements whose row lacks a real maximum can be recognised below.
        defSettingsMap.put("maximal_value_float", -9.999999E06F);

        cursor = getCursor(db, "elements_settings");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                HashMap<String, Object> elementParams = new HashMap<String, Object>();
                for (String key :defSettingsMap.keySet()) {
                    tempObj = getVarSQL(defSettingsMap.get(key), cursor, key);
                    elementParams.put(key, tempObj);
                }
                SettingsElement settingsEl = new SettingsElement(elementParams);
                // Each row is drawn, and the returned view becomes the key that links it to its
                // settings. Every drawn view starts hidden.
                View addedView = drawRelativeLayout.drawElement(settingsEl);
                addedView.setVisibility(View.GONE);
                settingsMap.put(addedView, settingsEl);
                //read settings of server address with rLayoutID and type of server
                HashMapServerAttrs serverAddressParam =
                        ServerAddress.getEmptyServerAddress();
                for (String key : serverAddressParam.keySet()) {
                    tempObj = getVarSQL(serverAddressParam.get(key), cursor, key);
                    serverAddressParam.put(key, tempObj);
                }
                settingsEl.setServerAddressWithComm(serverAddressParam);
                if (ViewCreator.isSpinner(settingsEl.getrLayoutId())) spinnerIdSet.add(settingsEl.getStringHashId());
                if (ViewCreator.isProgress(settingsEl.getrLayoutId())) {
                	// If a progress element's maximum still equals the marker default, its old
                	// maximal value is used instead.
                	if (settingsEl.getMaximalAndXRangeValue() == -9.999999E06F) {
                		settingsEl.setMaxValue(settingsEl.getOldMaximalValue());
                	}
                }
                if (ViewCreator.isImage(settingsEl.getrLayoutId())) {
                    // An image element looks up its content by hash. When the content is found,
                    // that shared ContentImage takes the element's drawable path as its file name.
                    ContentImage contentImage = contentImages.get(settingsEl.getImageContent());
                    if (contentImage != null) contentImage.setFileName(settingsEl.getDrawableImagePath());
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        //read list of servers
        listServers.clear();
        cursor = getCursor(db, "servers_list");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Every server attribute is read with a String default, so getString is used
                    // for each column and a missing column becomes an empty string.
                    HashMapServerAttrs elementParams = new HashMapServerAttrs();
                    for (String key : ServerListVariables.SERVER_ATTRS_ARRAY) {
                        tempObj = getVarSQL("", cursor, key);
                        elementParams.put(key, tempObj);
                    }
                    listServers.add(new HashMapParcelable(elementParams));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) cursor.close();

        //loading screens
        listScreenParams.clear();
        cursor = getCursor(db, "screens_list");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // A fresh ScreenParams supplies the keys, types and fallbacks for each screen
                    // row.
                    ScreenParams screenParams = new ScreenParams();
                    for (String key : screenParams.getScreenParams().keySet()) {
                        tempObj = getVarSQL(screenParams.getScreenParams().get(key), cursor, key);
                        screenParams.getScreenParams().put(key, tempObj);
                    }
                    listScreenParams.add(screenParams);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) cursor.close();

        // This guarantees at least one screen, so a project without a screens_list table still has
        // "Screen #1".
        if (listScreenParams.isEmpty()) listScreenParams.add(new ScreenParams(0,
                        "Screen #1", ""));

        valuesForSpinners.clear();
        cursor = getCursor(db, "spinners_entries_list");
        Map<String, TreeMap<Integer, String>> tempMap = new HashMap<String,
                TreeMap<Integer, String>>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    tempObj = getVarSQL("", cursor, "hash_string_value");
                    String hashString = (String) tempObj;
                    // Rows for hashes that are not spinner elements are skipped.
                    if (spinnerIdSet.contains(hashString)) {
                        if (tempMap.get(hashString) == null)
                            tempMap.put(hashString, new TreeMap<Integer, String>());
                        // Entries are grouped per spinner hash in a TreeMap keyed by the 16-bit
                        // value. They come out in ascending key order, and a repeated key keeps
                        // the last row's string. For example, rows (2, Off) then (1, On) give
                        // {1=On, 2=Off}.
                        tempObj = getVarSQL(0, cursor, "int_16_value");
                        int int16 = (Integer) tempObj;
                        tempObj = getVarSQL("", cursor, "string_value");
                        String spinnerString = (String) tempObj;
                        tempMap.get(hashString).put(int16, spinnerString);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Each grouped map is wrapped and stored in valuesForSpinners. Then every spinner view
            // whose hash matches has its adapter refilled, which scans all elements once per key.
            for (String key : tempMap.keySet()) {
            	MatchingStringsNumbers matchingStringsNumbers = new MatchingStringsNumbers(key);
            	matchingStringsNumbers.setIntegerStringHashMap(tempMap.get(key));
            	valuesForSpinners.put(key, matchingStringsNumbers);
            	SettingsElement settingsElement;
            	for (View elementView : settingsMap.keySet()) {
             		settingsElement = settingsMap.get(elementView);
             		if (settingsElement.getStringHashId().equals(key) && ViewCreator.isSpinner(settingsElement.getrLayoutId())) {
             			Spinner spinner = (Spinner) ViewCreator.getInternalView(elementView);
             			@SuppressWarnings("unchecked")
             			ArrayAdapter<String> adapterSpinner = (ArrayAdapter<String>) spinner.getAdapter();
             			adapterSpinner.clear();
             			adapterSpinner.addAll(matchingStringsNumbers.getIntegerStringHashMap().values());
             			//empty entry appended after the spinner values
             			adapterSpinner.add("");
             			// The adapter is notified so the spinner redraws with the replaced
             			// entries.
             			adapterSpinner.notifyDataSetChanged();
             		}
             	}
             }
        }
        db.close();
    }

    /**
     * Queries every row and column of the table. A missing table raises SQLiteException, which
     * becomes null so callers can treat the table as absent.
     */
    private static Cursor getCursor(SQLiteDatabase db, String tableName) {
        Cursor cursor;
        try {
            cursor = db.query(tableName, null, null, null, null, null, null);
        } catch (SQLiteException e) {
            cursor = null;
        }
        return (cursor);
    }
    
    /**
     * Creates HMI_Modbus/Projects under external storage if it does not exist yet. The absolute
     * path is returned whether or not the directory could be made.
     */
    public static String getProjectsPath() {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, "HMI_Modbus" + System.getProperty("file.separator") + "Projects");
        if (!dir.exists()) dir.mkdirs();
        return(dir.getAbsolutePath());
    }

    /**
     * Copies a project stream into the app's databases directory as dbFileName, replacing any file
     * already there, but only if its first 16 bytes match the SQLite 3 file header. The databases
     * path is the files directory's parent plus /databases, so /data/data/pkg/files becomes
     * /data/data/pkg/databases. A non-null preferredInputStream replaces inputStream. The result
     * is false for an empty stream, a header mismatch or an IOException, and the return in finally
     * makes copied the result on every path.
     */
    @SuppressWarnings("finally")
    public static boolean copyProjToDB(Context context, String dbFileName, InputStream inputStream, InputStream preferredInputStream) {
		boolean copied = true;
		String databasesPath = context.getFilesDir().getPath();
		int i = databasesPath.lastIndexOf("/");
		databasesPath = databasesPath.substring(0, i) + "/databases";
		File file = new File(databasesPath);
		if (!file.exists()) file.mkdirs();
		file = new File(file, dbFileName);
		if (preferredInputStream != null) inputStream = preferredInputStream;
		try {
            // The header bytes are already consumed from the stream, so they are written to the
            // output first, before the rest is copied in 1024-byte chunks.
            byte[] header = new byte[16];
            int bytesRead = inputStream.read(header);
            if (bytesRead != -1) {
                String fileFormatChecker = new String(header, StandardCharsets.UTF_8);
                if (!fileFormatChecker.equals("SQLite format 3\0")) { //classic db file
                    copied = false;
                    inputStream.close();
                    return(false);
                }
                final OutputStream outputStream = new FileOutputStream(file);
                outputStream.write(header, 0, bytesRead);
                byte[] temp = new byte[1024];
                while ((bytesRead = inputStream.read(temp)) != -1) {
                    outputStream.write(temp, 0, bytesRead);
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            }
            else {
                copied = false;
                inputStream.close();
            }
        } catch (IOException e) {
            copied = false;
        } finally {
			return(copied);
		}
	}

    /**
     * Streams the stored database file to outputStream in 1024-byte chunks and closes outputStream
     * on success. A missing file raises FileNotFoundException, which is an IOException, so the
     * result is false.
     */
    public static boolean exportFile(Context context, String dbFileName, OutputStream outputStream) {
        String databasesPath = context.getFilesDir().getPath();
        int i = databasesPath.lastIndexOf("/");
        databasesPath = databasesPath.substring(0, i) + "/databases";
        File inputFile = new File(databasesPath);
        if (!inputFile.exists()) inputFile.mkdirs();
        inputFile = new File(inputFile, dbFileName);
        try {
            InputStream inputStream = new FileInputStream(inputFile);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            return(true);
        } catch (IOException e) {
            return(false); // file not found or an error occurs while reading.
        }
    }

    /**
     * Stores the value under key, using the ContentValues overload that matches its runtime type.
     * A Boolean becomes 1 or 0 to match getVarSQL, and any other type, including null, adds
     * nothing.
     */
    static void putVarSQL(Object value, ContentValues contentValues, String key) {
        if (value instanceof String) contentValues.put(key,(String)value);
        else if (value instanceof Integer) contentValues.put(key,(Integer) value);
        else if (value instanceof Float) contentValues.put(key,(Float) value);
        else if (value instanceof Boolean) {
        	Boolean boolValue = (Boolean) value;
            contentValues.put(key, (boolValue)?1:0);
        }
        else if (value instanceof byte []) contentValues.put(key, (byte[]) value);
        else if (value instanceof Double) contentValues.put(key, (Double) value);
    }

    /**
     * The runtime type of defaultValue chooses the cursor getter, and defaultValue is also the fallback. A
     * missing column gives index -1, the getter throws and the default is returned. An unlisted
     * type returns null.
     */
    private static Object getVarSQL(Object defaultValue, Cursor cursor, String key) {
        Object objRead;
        try {
            if (defaultValue instanceof String) objRead = cursor.getString(cursor.getColumnIndex(key));
            else if (defaultValue instanceof Integer)
                objRead = cursor.getInt(cursor.getColumnIndex(key));
            else if (defaultValue instanceof Float)
                objRead = cursor.getFloat(cursor.getColumnIndex(key));
            else if (defaultValue instanceof Boolean)
                objRead = (cursor.getInt(cursor.getColumnIndex(key)) == 1);
            else if (defaultValue instanceof byte[])
                objRead = cursor.getBlob(cursor.getColumnIndex(key));
            else if (defaultValue instanceof Double)
                objRead = cursor.getDouble(cursor.getColumnIndex(key));
            else objRead = null;
        } catch (Exception e) {
            objRead = defaultValue;
        }
        return (objRead);
    }

}
