/*
 * Lets the user edit a list of pairs, each an integer and a string, passed in and returned through
 * intent extras under INT_16_VALUES and STRING_VALUES. onCreate turns the two incoming arrays into
 * one map per pair, sorted by integer, and shows them through a SimpleAdapter bound directly to
 * that list. Tapping an item or the add button opens createDialogAddSpinnerEntry, whose OK handler
 * replaces any entry with the same integer, and a long press offers deletion. OK splits the list
 * back into two parallel arrays and returns RESULT_OK, while Cancel finishes without a result.
 */
package net.evdario.hmi_modbus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evdario.hmi_modbus.sort.ComparatorMap;

public class DialogSpinnerEntries extends AppCompatActivity {
	public static final String INT_16_VALUES = "int16ValuesSpinner";
	public static final String STRING_VALUES = "stringValuesSpinner";

	/**
	 * Backing list shared by the adapter and every handler; each map holds both keys of nameItems,
	 * with the integer stored as its decimal string. Any change to it must be followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> mapArrayListSpinnerItems = new ArrayList<>();
	SimpleAdapter adapterSpinnerItems;
	/**
	 * Keys of each entry map, also used as the adapter's from-keys, so index 0 fills
	 * textViewItemSpinnerValue and index 1 fills textViewItemSpinnerString.
	 */
	String[] nameItems = {"int16value", "stringValue"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_entries_spinner);

		findViewById(R.id.buttonCancelEntriesSpinner).setOnClickListener(l -> {
			finish();
		});

		findViewById(R.id.buttonOkEntriesSpinner).setOnClickListener(l -> {
			Intent intent = new Intent();
			// The two arrays are filled in list order, which is sorted by integer, so the caller
			// gets them index-aligned in that order.
			int[] resultInt16Values = new int[mapArrayListSpinnerItems.size()];
			String[] resultStrings = new String[mapArrayListSpinnerItems.size()];
			int i = 0;
			for ( HashMap<String, String> item : mapArrayListSpinnerItems ){
				resultInt16Values[i]=Integer.parseInt(item.get(nameItems[0]));
				resultStrings[i]=item.get(nameItems[1]);
				i++;
			}
			intent.putExtra(INT_16_VALUES,resultInt16Values);
			intent.putExtra(STRING_VALUES,resultStrings);
			setResult(RESULT_OK,intent);
			finish();
		});

		findViewById(R.id.buttonAddNewSpinnerEntry).setOnClickListener(l -> {
			// Proposes one more than the largest integer, starting from 0: entries 3 and 7 give 8,
			// and an empty list gives 1.
			int maxValue = 0;
			for (Map<String,String> item : mapArrayListSpinnerItems ){
				int itemValue = Integer.parseInt(item.get(nameItems[0]));
				maxValue = Math.max(maxValue,itemValue);
			}
			createDialogAddSpinnerEntry(String.valueOf(++maxValue),"");
		});

		int[] toValues = {R.id.textViewItemSpinnerValue, R.id.textViewItemSpinnerString};
		// The launching intent must carry both arrays, with at least as many strings as integers;
		// extra strings are ignored.
		int[] int16Values = getIntent().getIntArrayExtra(INT_16_VALUES);
		String[] stringValues = getIntent().getStringArrayExtra(STRING_VALUES);
		for (int i = 0; i < int16Values.length; i++){
			HashMap<String, String> hashMap = new HashMap<>();
			int valueInt16 = int16Values[i];
			String valueString = stringValues[i];
			hashMap.put(nameItems[0], String.valueOf(valueInt16));
			hashMap.put(nameItems[1], valueString);
			mapArrayListSpinnerItems.add(hashMap);
			// sort
			Collections.sort(mapArrayListSpinnerItems, new ComparatorMap(nameItems[0]));
		}

		adapterSpinnerItems = new SimpleAdapter(getApplicationContext(), mapArrayListSpinnerItems, R.layout.item_entries_list, nameItems, toValues);
		ListView listView = findViewById(R.id.listViewEntriesSpinner);
		listView.setAdapter(adapterSpinnerItems);
		listView.setOnItemClickListener((adapterView, view, position, l) -> {
			if ( position < mapArrayListSpinnerItems.size() ){
				createDialogAddSpinnerEntry(mapArrayListSpinnerItems.get(position).get(nameItems[0]) ,mapArrayListSpinnerItems.get(position).get(nameItems[1]) );
			}
		});

		listView.setOnItemLongClickListener((adapterView, v, position, id) -> {
			PopupMenu popupMenu = new PopupMenu(this, v);
			popupMenu.inflate(R.menu.popup_menu_delete);
			popupMenu.setOnMenuItemClickListener(menuItem -> {
				int menuItemId = menuItem.getItemId();
				if ( menuItemId == R.id.popupMenuRemoveItem ){
					// Removes by the position captured at the long press; removal keeps the
					// remaining order, so no re-sort is needed.
					mapArrayListSpinnerItems.remove(position);
					adapterSpinnerItems.notifyDataSetChanged();
				}
				return false;
			});
			popupMenu.show();

			// Returning true consumes the long press, so the item-click dialog does not open as
			// well.
			return true;
		});
	}

	private void createDialogAddSpinnerEntry(String valueInt16, String value){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = getLayoutInflater();
		// The login and password dialog layout is reused; its two fields are relabelled below for
		// the integer and the string.
		@SuppressLint("InflateParams") ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.dialog_enter_login_and_password, findViewById(R.id.linearLayoutSpinnerEntries), false);

		final EditText editTextValueInt16 = viewGroup.findViewById(R.id.editTextDialogInputLogin);
		editTextValueInt16.setHint("Int16 Value");
		editTextValueInt16.setText(valueInt16);
		editTextValueInt16.setInputType(InputType.TYPE_CLASS_NUMBER);

		final EditText editTextString = viewGroup.findViewById(R.id.editTextDialogInputPassword);
		editTextString.setHint("String");
		editTextString.setText(value);

		builder.setView(viewGroup);
		builder.setMessage("Enter Int16 Value and correspond String")
				.setTitle(R.string.input_new_value)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						HashMap<String, String> hashMapSubItemTmp = new HashMap<>();
						// Empty or non-numeric text, or a number outside int range, makes parseInt
						// throw; the catch leaves the list unchanged and the dialog still closes.
						try {
							int valueInt16 = Integer.parseInt(editTextValueInt16.getText().toString());
							hashMapSubItemTmp.put(nameItems[0], String.valueOf(valueInt16));
							hashMapSubItemTmp.put(nameItems[1], editTextString.getText().toString());
							// delete if already exists
							for (Iterator<HashMap<String, String>> iterator = mapArrayListSpinnerItems.iterator(); iterator.hasNext(); ) {
								HashMap<String, String> hashMap = iterator.next();
								int checkValueInt16 = Integer.parseInt(hashMap.get(nameItems[0]));
								if( checkValueInt16 == valueInt16 ){
									iterator.remove();
								}
							}

							mapArrayListSpinnerItems.add(hashMapSubItemTmp);
							// Re-sorting after the append keeps the list ordered by the first key
							// through ComparatorMap.
							Collections.sort(mapArrayListSpinnerItems, new ComparatorMap(nameItems[0]));

							adapterSpinnerItems.notifyDataSetChanged();
						} catch ( NumberFormatException ex ){}
					}
				})
				.create()
				.show();
	}
}
