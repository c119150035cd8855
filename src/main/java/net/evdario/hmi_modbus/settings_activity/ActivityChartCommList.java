/*
 * Lets the user edit a chart's communication settings, received as intent extras, and sends them
 * back as the activity result. onCreate copies the extras into text fields and the series list,
 * using empty lists and fixed defaults for absent ones. A tap on a series opens a chooser of the
 * project's servers, and a long press removes it. OK and Back both go through finishWithResult,
 * which re-reads the incoming intent so that unparsable fields fall back to their old values, and
 * which hands serversList and the virtual elements back unedited.
 */
package net.evdario.hmi_modbus.settings_activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.modbus.ServerAddress;
import net.evdario.hmi_modbus.servers_list.HashMapParcelable;
import net.evdario.hmi_modbus.servers_list.HashMapServerAttrs;
import net.evdario.hmi_modbus.servers_list.ServerListVariables;

/**
 * Communication of a chart: its CSV file, update period, ranges and series ("servers_list", the
 * first one is the chart's own address, each further one is drawn as an extra line). Every way out
 * returns a result with all extras, because the workspace reads them without checking and deletes
 * the virtual elements that are not returned under VIRTUAL_ELEMENTS_LIST.
 */
public class ActivityChartCommList extends AppCompatActivity {
    private ArrayList<ServerAddress> serverAddresses;
    private ArrayList<HashMapParcelable> serversList;
    private ArrayAdapter<String> adapterSeries;
    private EditText editTextFilePathCsv, editTextUpdatePeriod, editTextMaxValue,
            editTextMinValueForChart, editTextMaxValueForChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_comm_list);
        setTitle(R.string.chart_comm_title);
        Intent intent = getIntent();
        // An absent extra yields null; an empty list keeps updateAdapter and the click handlers
        // working.
        serverAddresses = intent.getParcelableArrayListExtra("servers_list");
        if (serverAddresses == null) serverAddresses = new ArrayList<>();
        serversList = intent.getParcelableArrayListExtra("ArrayListParcelable");
        if (serversList == null) serversList = new ArrayList<>();

        editTextFilePathCsv = findViewById(R.id.editTextChartCommFilePathCsv);
        editTextUpdatePeriod = findViewById(R.id.editTextChartCommUpdatePeriod);
        editTextMaxValue = findViewById(R.id.editTextChartCommMaxValue);
        editTextMinValueForChart = findViewById(R.id.editTextChartCommMinValueForChart);
        editTextMaxValueForChart = findViewById(R.id.editTextChartCommMaxValueForChart);
        String filePathCsv = intent.getStringExtra("file_path_csv");
        // A missing path shows as an empty field instead of the text null.
        editTextFilePathCsv.setText(filePathCsv == null ? "" : filePathCsv);
        editTextUpdatePeriod.setText(String.valueOf(intent.getIntExtra("update_period", 0)));
        // These defaults (0, 100, 0, 0) match the ones in finishWithResult, which falls back to
        // the same extras.
        editTextMaxValue.setText(String.valueOf(intent.getFloatExtra("max_value", 100)));
        editTextMinValueForChart.setText(String.valueOf(intent.getFloatExtra("min_value_for_chart", 0)));
        editTextMaxValueForChart.setText(String.valueOf(intent.getFloatExtra("max_value_for_chart", 0)));

        adapterSeries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = findViewById(R.id.listViewChartCommSeries);
        listView.setAdapter(adapterSeries);
        updateAdapter();
        listView.setOnItemClickListener((adapterView, view, position, id) -> createDialogChooseServer(position));
        listView.setOnItemLongClickListener((adapterView, view, position, id) -> {
            // Removal shifts later series down one index, so removing the first one makes the next
            // series the chart's own address.
            serverAddresses.remove(position);
            updateAdapter();
            return true;
        });
        findViewById(R.id.buttonChartCommOk).setOnClickListener(view -> finishWithResult());
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        Intent intent = getIntent();
        Intent ret = new Intent();
        ret.putExtra("file_path_csv", editTextFilePathCsv.getText().toString());
        ret.putParcelableArrayListExtra("servers_list", serverAddresses);
        // The period is parsed as a float and truncated toward zero, so 2.7 saves as 2 and -1.5 as
        // -1.
        ret.putExtra("update_period", (int) parseFloat(editTextUpdatePeriod, intent.getIntExtra("update_period", 0)));
        ret.putExtra("max_value", parseFloat(editTextMaxValue, intent.getFloatExtra("max_value", 100)));
        ret.putExtra("min_value_for_chart", parseFloat(editTextMinValueForChart,
                intent.getFloatExtra("min_value_for_chart", 0)));
        ret.putExtra("max_value_for_chart", parseFloat(editTextMaxValueForChart,
                intent.getFloatExtra("max_value_for_chart", 0)));
        // The servers list is not edited here and is returned as it came in.
        ret.putParcelableArrayListExtra("ArrayListParcelable", serversList);
        ArrayList<ServerAddress> virtualElements =
                intent.getParcelableArrayListExtra(ActivityVirtualElementsList.VIRTUAL_ELEMENTS_LIST);
        // The virtual elements are copied from the incoming intent so the workspace gets them back
        // unchanged.
        ret.putParcelableArrayListExtra(ActivityVirtualElementsList.VIRTUAL_ELEMENTS_LIST, virtualElements);
        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Text that is not a number keeps the value the chart had.
     */
    private static float parseFloat(EditText editText, float defaultValue) {
        try {
            // An empty field also throws NumberFormatException and so keeps the default.
            return Float.parseFloat(editText.getText().toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void updateAdapter() {
        int defaultPlcAddress;
        try {
            // The preference is stored as a string; text that does not parse, such as abc, falls
            // back to address 1.
            defaultPlcAddress = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.communication_default_plc_address), "1"));
        } catch (NumberFormatException e) {
            defaultPlcAddress = 1;
        }
        adapterSeries.clear();
        for (ServerAddress serverAddress : serverAddresses) {
            // Every row is rebuilt from serverAddresses, so the rows keep the list's order and
            // count.
            adapterSeries.add(serverAddress.getFullStringAddress(defaultPlcAddress));
        }
        adapterSeries.notifyDataSetChanged();
    }

    /**
     * Points the series at one of the project's servers; its request settings stay as they are.
     */
    private void createDialogChooseServer(int position) {
        // There is one row per project server, in serversList order, so the index the dialog
        // reports picks the same entry; with no servers the dialog has no rows.
        CharSequence[] names = new CharSequence[serversList.size()];
        for (int i = 0; i < names.length; i++) {
            HashMapServerAttrs attrs = serversList.get(i).getHashMapServerAttrs();
            names[i] = attrs.get(ServerListVariables.SERVER_ATTRS_ARRAY[0]) + "  "
                    + attrs.get(ServerListVariables.SERVER_ATTRS_ARRAY[1]) + ":"
                    + attrs.get(ServerListVariables.SERVER_ATTRS_ARRAY[2]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.chart_comm_choose_server)
                .setItems(names, (dialog, which) -> {
                    // Only the tapped series changes, and the list is redrawn so its row shows the
                    // new address.
                    serverAddresses.get(position).setServerAddressOnly(serversList.get(which).getHashMapServerAttrs());
                    updateAdapter();
                })
                .create().show();
    }
}
