/*
 * Helpers that write project databases for the tests, open them in the workspace and wait for
 * background polling. server and element build attribute maps. write stores them as rows in
 * common_settings, elements_settings, servers_list and screens_list, passing each value through
 * LoadWorkSpaceSQL.putVarSQL. openWorkspace starts MainActivityEditWorkSpace with the load_project
 * and file_name extras. waitFor turns the main looper between real sleeps, so results from polling
 * threads reach the views.
 */
package net.evdario.hmi_modbus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import net.evdario.hmi_modbus.SQL.DbHelperHMI_Modbus;
import net.evdario.hmi_modbus.elements_settings.CommonSettings;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;

/** Writes project files for the tests as MainActivityEditWorkSpace.saveElements writes them. */
final class TestProjects {
    /**
     * Server type strings, stored in the type field of a server's attributes.
     */
    static final String LAN = "LAN_Server";
    static final String RTU_OVER_TCP = "RTU_over_TCP_Server";

    private TestProjects() {
    }

    static HashMapServerAttrs server(String name, String type, String host, int port) {
        HashMapServerAttrs attrs = new HashMapServerAttrs();
        // Values follow the key order of SERVER_ATTRS_ARRAY: name, host, port as text, type, then
        // two empty fields.
        String[] values = {name, host, String.valueOf(port), type, "", ""};
        for (int i = 0; i < values.length; i++) attrs.put(ServerListVariables.SERVER_ATTRS_ARRAY[i], values[i]);
        return attrs;
    }

    /** An element of layout type rId on a screen, polling one register or bit of the server. */
    static SettingsElement element(int rId, int screen, HashMapServerAttrs server, int requestType,
                                   int functionCode, int address) {
        SettingsElement element = new SettingsElement(rId, "", 0);
        element.setScreenNumber(screen);
        element.setWidthHeight(200, 80);
        // Starts from an empty server address, so every key exists. The server's attributes then
        // override it, and a null server leaves those fields empty.
        HashMap<String, Object> attrs = ServerAddress.getEmptyServerAddress();
        if (server != null) attrs.putAll(server);
        attrs.put("modbus_type_request", requestType);
        attrs.put("modbus_function_code", functionCode);
        attrs.put("address", address);
        // Every element addresses PLC 1.
        attrs.put("address_plc", 1);
        element.setServerAddressWithComm(attrs);
        return element;
    }

    static void write(Context context, String name, List<SettingsElement> elements,
                      List<HashMapServerAttrs> servers, List<ScreenParams> screens,
                      Map<String, Object> common) {
        // Deleting first makes every write start from an empty database, so rows never pile up
        // when tests reuse a name.
        context.deleteDatabase(name);
        SQLiteDatabase db = new DbHelperHMI_Modbus(context, name).getWritableDatabase();
        // Starts from the default common settings, lets the caller's map override matching keys,
        // and inserts them as a single row.
        Map<String, Object> commonSettings = new CommonSettings(context).getCommonSettings();
        commonSettings.putAll(common);
        db.insert("common_settings", null, values(commonSettings));
        for (SettingsElement element : elements) {
            // An element row joins its own parameters with its server address parameters; when a
            // key is in both, the server address's value wins.
            ContentValues contentValues = values(element.getElementParams());
            contentValues.putAll(values(element.getServerAddress().getServersParams()));
            db.insert("elements_settings", null, contentValues);
        }
        for (HashMapServerAttrs server : servers) db.insert("servers_list", null, values(server));
        for (ScreenParams screen : screens) db.insert("screens_list", null, values(screen.getScreenParams()));
        db.close();
    }

    /** Opens a saved project in the workspace as StartActivity does; the viewer runs it at once. */
    static ActivityController<MainActivityEditWorkSpace> openWorkspace(Context context, String name) {
        Intent intent = new Intent(context, MainActivityEditWorkSpace.class)
                .putExtra("load_project", true).putExtra("file_name", name);
        // setup() runs the whole startup, so loading and polling may already be under way when
        // this returns.
        return Robolectric.buildActivity(MainActivityEditWorkSpace.class, intent).setup();
    }

    /** Runs the main looper while the polling threads work, until the condition holds (8 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each running 20 ms of looper time and sleeping 10 ms of real time so
        // polling threads can progress. The final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ContentValues values(Map<String, Object> map) {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            LoadWorkSpaceSQL.putVarSQL(entry.getValue(), contentValues, entry.getKey());
        }
        return contentValues;
    }
}
