package net.evdario.hmi_modbus.servers_list;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.evdario.hmi_modbus.R;

/**
 * The project's servers list. Adding, editing and removing servers changes the list that comes
 * back under "ArrayListParcelable"; the workspace saves it into the servers_list table.
 * In choice mode ("IsLaunchForChoiceServer") a tap on a server returns its index as
 * "NumElementInList" with "isCheckedApplyServerToAll", and the workspace copies that server into
 * the checked elements or, with the check box on, into every element that has a server IP.
 * OK and Back return -1: only the list is replaced.
 */
public class ActivityServerList extends AppCompatActivity {
    private static final String NAME = "name";
    private static final String ADDRESS = "address";
    private ArrayList<HashMapParcelable> serversList;
    private final ArrayList<Map<String, String>> stringsForAdapter = new ArrayList<>();
    private SimpleAdapter simpleAdapter;
    private CheckBox checkBoxApplyToAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        setTitle(R.string.server_list_title);
        serversList = getIntent().getParcelableArrayListExtra("ArrayListParcelable");
        // The workspace's list becomes null when an earlier result came back without it
        if (serversList == null) serversList = new ArrayList<>();
        boolean isLaunchForChoiceServer = getIntent().getBooleanExtra("IsLaunchForChoiceServer", false);

        checkBoxApplyToAll = findViewById(R.id.checkBoxServerListApplyToAll);
        if (!isLaunchForChoiceServer) {
            checkBoxApplyToAll.setVisibility(View.GONE);
            findViewById(R.id.textViewServerListHint).setVisibility(View.GONE);
        }
        simpleAdapter = new SimpleAdapter(this, stringsForAdapter, android.R.layout.simple_list_item_2,
                new String[]{NAME, ADDRESS}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = findViewById(R.id.listViewServers);
        listView.setAdapter(simpleAdapter);
        updateAdapter();

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            if (isLaunchForChoiceServer) {
                finishWithResult(position);
            } else {
                createDialogEditServer(position);
            }
        });
        listView.setOnItemLongClickListener((adapterView, view, position, id) -> {
            createDialogEditServer(position);
            return true;
        });
        findViewById(R.id.buttonServerListAdd).setOnClickListener(view -> createDialogEditServer(-1));
        findViewById(R.id.buttonServerListOk).setOnClickListener(view -> finishWithResult(-1));
    }

    @Override
    public void onBackPressed() {
        finishWithResult(-1);
    }

    /**
     * @param numElementInList index of the chosen server, or -1 when none was chosen
     */
    private void finishWithResult(int numElementInList) {
        Intent ret = new Intent();
        ret.putParcelableArrayListExtra("ArrayListParcelable", serversList);
        ret.putExtra("NumElementInList", numElementInList);
        ret.putExtra("isCheckedApplyServerToAll", checkBoxApplyToAll.isChecked());
        setResult(RESULT_OK, ret);
        finish();
    }

    private void updateAdapter() {
        String[] typeNames = getResources().getStringArray(R.array.server_list_types);
        stringsForAdapter.clear();
        for (HashMapParcelable server : serversList) {
            HashMapServerAttrs attrs = server.getHashMapServerAttrs();
            Map<String, String> item = new HashMap<>();
            item.put(NAME, getAttr(attrs, 0));
            item.put(ADDRESS, typeNames[getTypeIndex(attrs)] + "  " + getAttr(attrs, 1)
                    + ":" + getAttr(attrs, 2));
            stringsForAdapter.add(item);
        }
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * Attributes missing from a map are shown and saved as empty strings, as LoadWorkSpaceSQL
     * reads them.
     */
    private static String getAttr(HashMapServerAttrs attrs, int index) {
        Object value = attrs.get(ServerListVariables.SERVER_ATTRS_ARRAY[index]);
        return value == null ? "" : value.toString();
    }

    /**
     * An empty or unknown type counts as LAN, as in ServerAddress.getServerType.
     */
    private static int getTypeIndex(HashMapServerAttrs attrs) {
        return Math.max(0, Arrays.asList(ServerListVariables.SERVER_TYPES).indexOf(getAttr(attrs, 3)));
    }

    /**
     * Edits the server at position, or adds a new one when position is -1. Empty IP and port are
     * kept as empty strings: elements with an empty IP are not polled, and an empty port reads as
     * 0 (ServerAddress.getServerPort).
     */
    private void createDialogEditServer(int position) {
        HashMapServerAttrs attrs = position >= 0
                ? serversList.get(position).getHashMapServerAttrs() : new HashMapServerAttrs();
        View dialogView = getLayoutInflater().inflate(R.layout.activity_server_list_edit, null);
        EditText editTextName = dialogView.findViewById(R.id.editTextServerName);
        EditText editTextIp = dialogView.findViewById(R.id.editTextServerIp);
        EditText editTextPort = dialogView.findViewById(R.id.editTextServerPort);
        Spinner spinnerType = dialogView.findViewById(R.id.spinnerServerType);
        EditText editTextLogin = dialogView.findViewById(R.id.editTextServerLogin);
        EditText editTextPassword = dialogView.findViewById(R.id.editTextServerPassword);
        editTextName.setText(getAttr(attrs, 0));
        editTextIp.setText(getAttr(attrs, 1));
        editTextPort.setText(position >= 0 ? getAttr(attrs, 2) : getString(R.string.server_list_default_port));
        spinnerType.setSelection(getTypeIndex(attrs));
        editTextLogin.setText(getAttr(attrs, 4));
        editTextPassword.setText(getAttr(attrs, 5));

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.server_list_edit_title)
                .setView(dialogView)
                .setNegativeButton(R.string.server_list_cancel, null)
                .setPositiveButton(R.string.server_list_save, (dialog, which) -> {
                    String[] keys = ServerListVariables.SERVER_ATTRS_ARRAY;
                    attrs.put(keys[0], editTextName.getText().toString());
                    attrs.put(keys[1], editTextIp.getText().toString().trim());
                    attrs.put(keys[2], editTextPort.getText().toString().trim());
                    attrs.put(keys[3], ServerListVariables.SERVER_TYPES[spinnerType.getSelectedItemPosition()]);
                    attrs.put(keys[4], editTextLogin.getText().toString());
                    attrs.put(keys[5], editTextPassword.getText().toString());
                    if (position < 0) serversList.add(new HashMapParcelable(attrs));
                    updateAdapter();
                });
        if (position >= 0) {
            builder.setNeutralButton(R.string.server_list_remove, (dialog, which) -> {
                serversList.remove(position);
                updateAdapter();
            });
        }
        builder.create().show();
    }
}
