/*
 * Exposes the project database for reading through a content provider. Each table name in
 * LoadSaveVars.SQL_VARS is registered as a URI path whose match code is its array index. query
 * turns that code back into the table name and queries that table through a DbHelperHMI_Modbus
 * opened on the given database file. Only query reaches the database.
 */
package net.evdario.hmi_modbus.SQL;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import net.evdario.hmi_modbus.elements_settings.LoadSaveVars;

public class ContentProviderHMI_ModbusDB extends ContentProvider {

    static final String AUTHORITY = "net.evdario.HMI_Modbus.db.projects";

    private static UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        for (int i = 0; i< LoadSaveVars.SQL_VARS.length; i++){
            uriMatcher.addURI(AUTHORITY,
                    LoadSaveVars.SQL_VARS[i], i);
        }
    }

    private String fileName;

    ContentProviderHMI_ModbusDB(String fileName){
        this.fileName = fileName;
    }

    DbHelperHMI_Modbus dbHelperHMI_modbus;
    SQLiteDatabase databaseProject;

    @Override
    public boolean onCreate() {
        // Only the helper is built here. The database file and its tables are created when query
        // first asks for a database.
        dbHelperHMI_modbus = new DbHelperHMI_Modbus(getContext(), fileName);
        return true;
    }



    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The match code is used directly as an index into SQL_VARS, so the URI path must be one
        // of the registered table names.
        databaseProject = dbHelperHMI_modbus.getWritableDatabase();
       return  databaseProject.query(LoadSaveVars.SQL_VARS[uriMatcher.match(uri)], projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
