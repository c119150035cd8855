/*
 * Builds the schema for a project database file and creates it the first time the file is opened.
 * The constructor builds a CREATE TABLE statement for each of six tables. For common settings,
 * element settings with server parameters, and screen parameters, the columns come from the keys
 * of default settings maps, and each SQL type follows the Java type of the default value. The
 * server list, spinner entries and images tables use fixed columns. The statements stay in fields
 * until SQLiteOpenHelper calls onCreate, which runs them all in one pass.
 */
package net.evdario.hmi_modbus.SQL;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.evdario.hmi_modbus.elements_settings.CommonSettings;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;

public class DbHelperHMI_Modbus extends SQLiteOpenHelper {
    /**
     * CREATE TABLE statements, filled by the setters below from the constructor. onCreate needs
     * every one of them to be non-null.
     */
    private String sqlCommonEntries, sqlElementsEntries, sqlServerListEntries, sqlScreensList,
            sqlSpinnersEntriesList, sqlImagesContentList;
    /**
     * Matching DROP TABLE IF EXISTS statements, built from the same table names.
     */
    private String sqlDeleteCommonEntries, sqlDeleteElementsEntries, sqlDeleteServerListEntries,
            sqlDeleteScreensList, sqlDeleteSpinnersEntriesList, sqlDeleteImagesContentList;
    /**
     * Passed to SQLiteOpenHelper. A higher value on an existing file routes to onUpgrade, which
     * changes nothing.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Each setter builds both the create and the drop statement from one name, so the pair always
     * refers to the same table.
     */
    public void setSqlCommonEntries(EntryDataSet[] entryDataSets, String name) {
        this.sqlCommonEntries = createEntry(name, entryDataSets);
        this.sqlDeleteCommonEntries = deleteEntries(name);
    }

    public void setSqlElementsEntries(EntryDataSet[] entryDataSets, String name) {
        this.sqlElementsEntries = createEntry(name, entryDataSets);
        this.sqlDeleteElementsEntries = deleteEntries(name);
    }

    public void setSqlServerListEntries(EntryDataSet[] entryDataSets, String name) {
        this.sqlServerListEntries = createEntry(name, entryDataSets);
        this.sqlDeleteServerListEntries = deleteEntries(name);
    }

    public void setSqlScreenList(EntryDataSet[] entryDataSets, String name) {
        this.sqlScreensList = createEntry(name, entryDataSets);
        this.sqlDeleteScreensList = deleteEntries(name);
    }

    public void setSqlSpinnersEntriesList(EntryDataSet[] entryDataSets, String name) {
        this.sqlSpinnersEntriesList = createEntry(name, entryDataSets);
        this.sqlDeleteSpinnersEntriesList = deleteEntries(name);
    }

    public void setSqlImagesContentList(EntryDataSet[] entryDataSets, String name) {
        this.sqlImagesContentList = createEntry(name, entryDataSets);
        this.sqlDeleteImagesContentList = deleteEntries(name);
    }


    /**
     * Every statement must be built here, before anything opens the database. SQLiteOpenHelper
     * calls onCreate from getWritableDatabase or getReadableDatabase when the file has no schema
     * yet.
     */
    public DbHelperHMI_Modbus(Context context, String bdName) {
        super(context, bdName, null, DATABASE_VERSION);
        CommonSettings commonSettings = new CommonSettings(context);
        ArrayList<EntryDataSet> sqlCommonSettings = new ArrayList<>();

        // The column names are the settings keys themselves, and their order follows the key set's
        // iteration order.
        Set<String> keysCommonSettings = commonSettings.getCommonSettings().keySet();
        for (String key : keysCommonSettings) {
            String type = getTypeElement(commonSettings.getCommonSettings().get(key));
            sqlCommonSettings.add(new EntryDataSet(key, type));
        }
        setSqlCommonEntries(sqlCommonSettings.toArray(new EntryDataSet[sqlCommonSettings.size()]),
                "common_settings");


        SettingsElement settingsElement = new SettingsElement();
        HashMap<String, Object> hashMapElement = settingsElement.getElementParams();
        ArrayList<EntryDataSet> sqlElementsSetting = new ArrayList<>();
        Set<String> keysElementSettings = hashMapElement.keySet();
        for (String key : keysElementSettings) {
            String type = getTypeElement(hashMapElement.get(key));
            sqlElementsSetting.add(new EntryDataSet(key, type));
        }

        // Server parameters go into the same column list, so elements_settings holds both sets. A
        // key present in both maps would produce a duplicate column, and CREATE TABLE would then
        // fail.
        HashMapServerAttrs hashMapServerAttrs = settingsElement.getServerAddress().getServersParams();
        Set<String> keyHashMapServerAttrs = hashMapServerAttrs.keySet();
        for (String key : keyHashMapServerAttrs) {
            String type = getTypeElement(hashMapServerAttrs.get(key));
            sqlElementsSetting.add(new EntryDataSet(key, type));
        }

        setSqlElementsEntries(sqlElementsSetting.toArray(new EntryDataSet[sqlElementsSetting.size()]),
                "elements_settings");

        ArrayList<EntryDataSet> sqlServerListSetting = new ArrayList<>();
        // Every server list attribute is stored as text, whatever the type of its value.
        for (String attr : ServerListVariables.SERVER_ATTRS_ARRAY) {
            sqlServerListSetting.add(new EntryDataSet(attr, " TEXT"));
        }
        setSqlServerListEntries(sqlServerListSetting.toArray(new EntryDataSet[sqlServerListSetting.size()]),
                "servers_list");

        ArrayList<EntryDataSet> sqlScreenList = new ArrayList<>();
        ScreenParams screenParams = new ScreenParams();
        hashMapElement = screenParams.getScreenParams();
        keysElementSettings = hashMapElement.keySet();
        for (String key : keysElementSettings) {
            String type = getTypeElement(hashMapElement.get(key));
            sqlScreenList.add(new EntryDataSet(key, type));
        }
        setSqlScreenList(sqlScreenList.toArray(new EntryDataSet[sqlScreenList.size()]),
                "screens_list");

        ArrayList<EntryDataSet> sqlSpinnersEntriesList = new ArrayList<>();

        // Spinner entries use a fixed three-column layout instead of one derived from a settings
        // map.
        sqlSpinnersEntriesList.add(new EntryDataSet("hash_string_value", " TEXT"));
        sqlSpinnersEntriesList.add(new EntryDataSet("int_16_value", " INTEGER"));
        sqlSpinnersEntriesList.add(new EntryDataSet("string_value", " TEXT"));
        setSqlSpinnersEntriesList(sqlSpinnersEntriesList.toArray(new EntryDataSet[sqlSpinnersEntriesList.size()]),
                "spinners_entries_list");

        ArrayList<EntryDataSet> sqlImagesContentList = new ArrayList<>();

        sqlImagesContentList.add(new EntryDataSet("hash_string_image_value", " TEXT"));
        // Image data goes in a BLOB column next to a text column.
        sqlImagesContentList.add(new EntryDataSet("image_content_value", " BLOB"));
        setSqlImagesContentList(sqlImagesContentList.toArray(new EntryDataSet[sqlImagesContentList.size()]),
                "images_list");

    }

    /**
     * IF EXISTS keeps the statement harmless when the table is absent.
     */
    private String deleteEntries(String name) {
        return "DROP TABLE IF EXISTS " + name;

    }


    /**
     * Every table first gets _id INTEGER PRIMARY KEY, then one column per entry in array order.
     * Example: "screens_list" with ("name", " TEXT") gives "CREATE TABLE screens_list (_id INTEGER
     * PRIMARY KEY, name  TEXT )". The doubled space comes from the leading space in the type
     * strings, and SQLite accepts it. An empty array gives a table with only _id.
     */
    public String createEntry(String tab_name,  EntryDataSet[] entryDataSet) {
        StringBuilder stringBuilder = new StringBuilder("CREATE TABLE " + tab_name + " (_id INTEGER PRIMARY KEY");
        for (EntryDataSet column : entryDataSet) {
            stringBuilder.append(", " + column.nameColumn + " " + column.typeColumn);
        }
        stringBuilder.append(" )");
        return stringBuilder.toString();
    }


    /**
     * Picks the SQL type from the runtime class of a default value. Anything else, including
     * String, Double and null, falls back to TEXT. Each result starts with a space.
     */
    public static String getTypeElement(Object object) {
        if (object instanceof Integer)
            return " INTEGER";
        if (object instanceof Float)
            return " FLOAT";
        if (object instanceof Boolean)
            return " BOOLEAN";
        else
            return " TEXT";
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper runs onCreate inside a transaction. If one statement throws, none of
        // the tables are kept.
        sqLiteDatabase.execSQL(sqlCommonEntries);
        sqLiteDatabase.execSQL(sqlElementsEntries);
        sqLiteDatabase.execSQL(sqlServerListEntries);
        sqLiteDatabase.execSQL(sqlScreensList);
        sqLiteDatabase.execSQL(sqlSpinnersEntriesList );
        sqLiteDatabase.execSQL(sqlImagesContentList );

    }

    /**
     * Left empty, so raising DATABASE_VERSION leaves the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {


    }


    /**
     * This empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so an
     * older version can still open a newer file.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
