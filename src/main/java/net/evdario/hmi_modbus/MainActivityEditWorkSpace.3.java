/*
 * The activity lays out editable elements as views in mainRelativeLayout, and each one maps to a
 * SettingsElement in createdElementsMap. Views listed in baseElementsMap never get the edit menu.
 * Tapping an element runs popupMenuCreate, which stores the view in viewPopupMenu, highlights it
 * and builds a menu that fits its kind. The quick-settings, text and login dialogs later read
 * viewPopupMenu to find the element they change. Value writes pass through
 * createDialogAccessRestricted and writeValueAfterCheckAccess to createDialogWriteValue, which
 * parses the input into the element's ServerAddress. deleteElement keeps the layout, both maps,
 * spinner entries and images in step.
 */
package net.evdario.hmi_modbus;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.evdario.hmi_modbus.custom_views.InternalViewInterface;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusReqType;
import net.evdario.hmi_modbus.modbus.ServerAddress;

/*
 *
 * Main working class, displays all elements on the screen
 */


public class MainActivityEditWorkSpace extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler,
		CallBackFilePicker {

	/**
	 * Static, so it is shared by every instance; popupMenuCreate passes it to getAddressPLC when
	 * it builds the "PLC#" part of the communication menu title.
	 */
	public static int mDefaultPlcAddress;

	/**
	 * SCALE IMAGE COEFFICIENT
	 */
	private float mScaling = 1;

	/*
	Main view container, we place everything here.
	 */
	RelativeLayout mainRelativeLayout;

	/*
	The popup menu that will appear by pressing the selected element
	 */
	PopupMenu popupMenuElement;

	/*
	A temporary variable that stores the view that was selected
	 */
	private View viewPopupMenu;

	/*
	Spinner entries, keyed by the hash id of the spinner element
	 */
	HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();

	/*
	Listener for clicks on the popup menu items
	 */
	PopupMenu.OnMenuItemClickListener popupMenuListener;

	/*
	After authorization, allow access to changing values before the end of communications
	 */
	private static boolean isAccessWriteAllowUntilEndCommunication = false;

	/**
	 * Elements whose view is a key here are skipped by popupMenuCreate, so they never get a popup
	 * menu or a selection highlight. Insertion order is kept.
	 */
	LinkedHashMap<View, SettingsElement> baseElementsMap = new LinkedHashMap<>();
	/**
	 * The source of the SettingsElement for every dialog in this activity. Each dialog looks its
	 * element up by view, usually viewPopupMenu, and does nothing if the lookup returns null.
	 */
	LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();

	/**
	 * Builds and shows the edit menu for a tapped view. The previous popup is cleared first, even
	 * when this view is then rejected as a base element or as unknown, so an old highlight never
	 * stays behind.
	 */
	private void popupMenuCreate(final View view) {
		/*
		First, remove the previous popup menu from the previous view
		 */
		clearPopupView();
		// Base elements return here, after the old popup has been cleared but before any menu is
		// built or any click is disabled.
		if (baseElementsMap.containsKey(view)) return;

		// A view missing from createdElementsMap gets no menu.
		final SettingsElement element = createdElementsMap.get(view);
		if (element == null) return;

		popupMenuElement = new PopupMenu(this, view);
		popupMenuElement.inflate(R.menu.popup_menu_element);
		/*
		When the popup menu is dismissed, the other elements become clickable again
		 */
		popupMenuElement.setOnDismissListener(menu -> enableOnClickViews());
		/*
		So that you can select an element, stop all elements
		 */
		disableOnClickViews(view);

		// Menu items are shown, hidden, retitled or enabled below according to the element's
		// layout id and its ServerAddress.
		Menu menu = popupMenuElement.getMenu();

		// Images and function buttons have no communication at all, so both the server-choice item
		// and the communication item are hidden for them.
		if (ViewCreator.isImage(element.getrLayoutId()) || ViewCreator.isFunctionButton(element.getrLayoutId())) {
			//If it's an image, then it can't have a server address
			if (ViewCreator.isImage(element.getrLayoutId())) {
				//For pop-up images
				menu.setGroupVisible(R.id.popupMenuImageGroup, true);
			} else {
				menu.findItem(R.id.popupMenuFunctionButtonEntries).setVisible(true);
			}
			menu.findItem(R.id.popupMenuElementChoiceServer).setVisible(false);
			menu.findItem(R.id.popupMenuElementCommunicationSettings).setVisible(false);
		} else {
			// Charts hide the server choice but always show an enabled communication item with the
			// generic title.
			if (ViewCreator.isChartView(element.getrLayoutId())) {
				//For the chart, the server choice is hidden
				menu.findItem(R.id.popupMenuElementChoiceServer).setVisible(false);
				MenuItem menuItem = menu.findItem(R.id.popupMenuElementCommunicationSettings);
				menuItem.setVisible(true);
				menuItem.setTitle(R.string.configure_communication);
				menuItem.setEnabled(true);
			} else {
				// The remaining branch covers elements that talk to a server; menuItem is the
				// communication item, which is retitled or enabled below.
				MenuItem menuItem = menu.findItem(R.id.popupMenuElementCommunicationSettings);

				ServerAddress serverAddress = element.getServerAddress();


				String nameMenuItemServerChoice;

				// For request type 35 the server-choice item shows the server's unique id, and the
				// communication item is left as the menu resource defines it.
				if (serverAddress.getModbusReqType() == 35) {
					menu.findItem(R.id.popupMenuElementChoiceServer).setTitle(serverAddress.getServerUniqueId());
				} else {
					// With a server IP set, the server-choice item shows the prefixed address and
					// the communication item is enabled and gets a summary title.
					if (!serverAddress.getServerIp().isEmpty()) {
						nameMenuItemServerChoice = "" + getString(R.string.server_) + serverAddress.toString();
						menuItem.setEnabled(true);


						StringBuilder menuItemNameSettings = new StringBuilder();
						String addrPlc;
						// An active request gets the title "PLC#<addr> | <function code>x<comm
						// address> | <request name>". For example, PLC address 1, function code 3,
						// comm address 100 and request name N give "PLC#1 | 3x100 | N". An
						// inactive request shows the generic configure title instead.
						if (serverAddress.isActiveRequest()) {
							addrPlc = "PLC#" + serverAddress.getAddressPLC(mDefaultPlcAddress,
									true);
							menuItemNameSettings.append(addrPlc);

							menuItemNameSettings.append(" | ");

							menuItemNameSettings.append(serverAddress.getModbusFunctionCode());
							menuItemNameSettings.append("x");
							menuItemNameSettings.append(serverAddress.getCommAddress());
							menuItemNameSettings.append(" | ");
							// The request name is looked up by the decimal string of the request
							// type.
							menuItemNameSettings.append(ModbusReqType.mapRequest().get(String.valueOf(serverAddress.getModbusReqType())));
						} else {
							menuItemNameSettings.append(getString(R.string.configure_communication));
						}

						menuItem.setTitle(menuItemNameSettings);
					} else {
						// With no server IP, the server-choice item asks the user to pick a
						// server, and the communication item keeps its resource title and state.
						nameMenuItemServerChoice = getString(R.string.choice_server___);
					}

					menu.findItem(R.id.popupMenuElementChoiceServer).setTitle(nameMenuItemServerChoice);
				}


				if (ViewCreator.isSpinner(element.getrLayoutId())) {
					//For the spinner, you can set the list
					menu.findItem(R.id.popupMenuElementSetSpinnerEntries).setVisible(true);
				}

				// For cameras the communication item is always hidden, even though it may have
				// just been enabled above; the IP-camera group and its source title appear only
				// when a server IP is set.
				if (ViewCreator.isCamera(element.getrLayoutId())) {
					if (!serverAddress.getServerIp().isEmpty()) {
						menu.setGroupVisible(R.id.popupMenuIpCameraGroup, true);
						menu.findItem(R.id.popupMenuSetIpCameraFile).setTitle("" + getString(R.string.source_) + element.getText());
					}
					menu.findItem(R.id.popupMenuElementCommunicationSettings).setVisible(false);
				}

			}
		}

		// This check and the button check below run after both branches above, so they apply
		// whatever communication settings the element has.
		if (ViewCreator.isProgress(element.getrLayoutId())) {
			menu.findItem(R.id.popupMenuRotateItem).setVisible(true);
		}

		if (ViewCreator.isButton(element.getrLayoutId())) {
			menu.findItem(R.id.popupMenuSetDrawable).setVisible(true);
		}


		// Must be set before show(): the menu listener and the dialogs it opens find the selected
		// element through viewPopupMenu.
		viewPopupMenu = view;
		/*
		Display a select element with the ability to change its dimensions
		 */
		ViewCreator.setOverlayRect(viewPopupMenu, element.getrLayoutId(), Color.argb(100, 0, 0, 255), false);

		// Gives the element to the dimensions settings fragment so its size can be edited while
		// the menu is open.
		callFragmentSettingsSetDimensions(element);

		popupMenuElement.show();


		// The listener is attached after show(); item clicks only arrive later, so they still
		// reach popupMenuListener.
		popupMenuElement.setOnMenuItemClickListener(popupMenuListener);
	}

	/**
	 * Removes an element's view and its map entry. The caller passes the iterator when it is
	 * looping over createdElementsMap, so the entry is removed through that iterator; null means a
	 * direct map removal.
	 */
	private void deleteElement(View view, Iterator<Map.Entry<View, SettingsElement>> iterator) {
		SettingsElement element = createdElementsMap.get(view);
		/*
		First, we clear data about the spinner list
		 */
		if (element!=null && ViewCreator.isSpinner(element.getrLayoutId())) {
			// Spinner entries are keyed by the element's hash id, so they are dropped together
			// with the spinner.
			spinnersList.remove(element.getStringHashId());
		}
		/*
		For charts, all views with the same hash id as the chart are removed too
		 */
		if (element!=null &&ViewCreator.isChartView(element.getrLayoutId())) {
			// Every entry whose hash id equals the chart's, including the chart's own entry, is
			// removed from the map and its view from the layout.
			Iterator<Map.Entry<View, SettingsElement>> iteratorChart = createdElementsMap.entrySet().iterator();

			while (iteratorChart.hasNext()) {
				Map.Entry<View, SettingsElement> entry = iteratorChart.next();
				if (entry.getValue().getStringHashId().equals(element.getStringHashId())) {
					mainRelativeLayout.removeView(entry.getKey());
					iteratorChart.remove();
				}
			}
		}

		// Runs for every element, chart or not; any removal has already been done for a chart, so
		// this call only clears what is left.
		mainRelativeLayout.removeView(view);
		if (iterator == null) {
			createdElementsMap.remove(view);
		} else {
			iterator.remove();
		}
		/*
		If content images are loaded, the images need to be synchronized with the elements.
		*/
		if (isLoadContentImages(getContext())) {
			// Runs after the map has been updated, so the sync sees the element set without the
			// deleted view.
			synchronizeImageWithElements();
		}
	}

	/**
	 * Opens a form pre-filled from the selected element and writes every field back on OK; Cancel
	 * changes nothing. The layout is inflated against mainRelativeLayout only for its layout
	 * params and is not attached.
	 */
	private void createDialogQuickSettings() {
		ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.quick_settings, mainRelativeLayout, false);
		SettingsElement element = createdElementsMap.get(viewPopupMenu);
		if (element == null) return;

		Spinner spinner = v.findViewById(R.id.quickSettingsTypeRequest);

		EditText x = v.findViewById(R.id.quickSettingsX);
		x.setText(String.valueOf(element.getX()));
		EditText y = v.findViewById(R.id.quickSettingsY);
		y.setText(String.valueOf(element.getY()));
		EditText w = v.findViewById(R.id.quickSettingsWidth);
		w.setText(String.valueOf(element.getWidth()));
		EditText h = v.findViewById(R.id.quickSettingsHeight);
		h.setText(String.valueOf(element.getHeight()));
		EditText text = v.findViewById(R.id.quickSettingsLabel);
		text.setText(element.getText());


		EditText modAddr = v.findViewById(R.id.quickSettingsAddress);
		modAddr.setText(String.valueOf(element.getServerAddress().getCommAddress()));

		EditText plcN = v.findViewById(R.id.quickSettingsPlcN);
		// Passing 0 and false reads the element's own PLC number, not the default shown in the
		// menu title.
		plcN.setText(String.valueOf(element.getServerAddress().getAddressPLC(0, false)));


		// Boolean elements are offered only the bit request types; other elements get the full
		// request list.
		boolean isBit = ViewCreator.isBooleanElement(element.getrLayoutId());
		CharSequence[] choiceRequestType;
		CharSequence[] choiceRequestValue;
		// A type-35 element gets a single choice holding its server unique id, so the spinner
		// cannot change its request type.
		if (element.getServerAddress().getModbusReqType() == 35) {
			choiceRequestType = new CharSequence[]{element.getServerAddress().getServerUniqueId()};
			choiceRequestValue = new CharSequence[]{"35"};
		} else {
			if (isBit) {
				choiceRequestType = ModbusReqType.requestBitsStringForSettings;
				choiceRequestValue = ModbusReqType.requestBitsValuesForSettings;
			} else {
				choiceRequestType = ModbusReqType.requestTypeStringForSettings;
				choiceRequestValue = ModbusReqType.requestValuesForSettings;
			}
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_quick_request_item, choiceRequestType);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// Selects the entry whose numeric value equals the current request type. If none matches,
		// index 0 stays selected.
		int select = 0;
		for (int index = 0; index < choiceRequestValue.length; index++) {
			if (Integer.parseInt(choiceRequestValue[index]
					.toString()) == element.getServerAddress().getModbusReqType()) {
				select = index;
				break;
			}
		}

		spinner.setSelection(select);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		builder.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					element.setX(parseIntDimension(x.getText().toString()));
					element.setY(parseIntDimension(y.getText().toString()));
					element.setWidth(parseIntDimension(w.getText().toString()));
					element.setHeight(parseIntDimension(h.getText().toString()));
					String textString = text.getText().toString();
					element.setText(textString);

					ServerAddress dataAddress = element.getServerAddress();
					// The Modbus address goes through parsePositiveInt and the PLC number through
					// parseInt, both with a default of 0.
					dataAddress.setCommAddress(CommunicationSettings.parsePositiveInt(modAddr.getText().toString(), 0, getApplicationContext()));
					dataAddress.setAddressPLC(CommunicationSettings.parseInt(plcN.getText().toString(), 0, getApplicationContext()));

					// Type 35 keeps its request type whatever the spinner shows.
					if (element.getServerAddress().getModbusReqType() != 35) {
						int selectIndex = spinner.getSelectedItemPosition();

						// The index guard keeps an out-of-range spinner position from indexing
						// past choiceRequestValue.
						if (selectIndex < choiceRequestValue.length) {
							dataAddress.setModbusReqType(Integer.parseInt(choiceRequestValue[selectIndex].toString()));

							// For boolean elements the function code is forced to match the chosen
							// type. A bit request keeps code 1 or 2 and otherwise gets 1; any
							// other request keeps 3 or 4 and otherwise gets 3. For example, code 5
							// with a bit request becomes 1. Non-boolean elements keep their code.
							if (isBit) {
								if (ServerAddress.isBiteRequest(dataAddress.getModbusReqType())) {
									if ((dataAddress.getModbusFunctionCode() != 1)
											&& (dataAddress.getModbusFunctionCode() != 2)) {
										dataAddress.setModbusFunctionCode(1);
									}
								} else {
									if ((dataAddress.getModbusFunctionCode() != 3)
											&& (dataAddress.getModbusFunctionCode() != 4)) {
										dataAddress.setModbusFunctionCode(3);
									}
								}
							}

						}
					}
					/*
					If the element shows text, update its label
					 */
					if (viewPopupMenu instanceof TextView) {
						// Text-bearing views show the new label at once, without waiting for
						// updateView.
						TextView textview = (TextView) viewPopupMenu;
						textview.setText(textString);
					}


					// Applies the new position and size to the view, scaled by mScaling.
					element.updateView(viewPopupMenu, mScaling);


					// Makes the layout re-measure so the moved or resized view is redrawn.
					mainRelativeLayout.requestLayout();

				});
		builder.create().show();
	}

	/**
	 * Edits the element's text, which popupMenuCreate shows as the camera source title. It changes
	 * only on OK.
	 */
	private void createDialogSetText() {
		SettingsElement element = createdElementsMap.get(viewPopupMenu);
		if (element == null) return;
		EditText editText = DialogUtils.getEditTextForDialog(getApplicationContext(), element.getText(), "Name the media file from the IP camera");

		editText.setText(element.getText());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(editText);

		builder.setTitle("Enter media file name")
				.setMessage("From manual IP camera or https://github.com/niqdev/ipcam-view/wiki")
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					String string = editText.getText().toString();
					element.setText(string);
				});

		builder.create().show();
	}


	/**
	 * Login is pre-filled from the element's ServerAddress and the password field starts empty.
	 * Both are stored only on OK, so Cancel leaves the old credentials.
	 */
	private void createDialogSetLoginAndPassword() {
		SettingsElement element = createdElementsMap.get(viewPopupMenu);
		if (element == null) return;

		ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_enter_login_and_password,
				mainRelativeLayout, false);

		TextView textViewLogin = (TextView) viewGroup.findViewById(R.id.editTextDialogInputLogin);
		textViewLogin.setText(element.getServerAddress().getServerLogin());
		textViewLogin.setHint("Login");
		EditText editTextDialogInputPassword = (EditText) viewGroup.findViewById(R.id.editTextDialogInputPassword);
		editTextDialogInputPassword.setHint("Password");
		editTextDialogInputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(viewGroup);

		builder.setTitle("Enter authorization for camera")
				.setMessage("Please note, the password is stored in plaintext!")
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					String inputLogin = textViewLogin.getText().toString();
					String inputPassword = editTextDialogInputPassword.getText().toString();
					element.getServerAddress().setServerLogin(inputLogin);
					element.getServerAddress().setServerPassword(inputPassword);
				});

		builder.create().show();
	}

	/**
	 * Gates a value write behind the login and password kept in default SharedPreferences. The
	 * login falls back to the admin string resource when none is stored.
	 */
	private void createDialogAccessRestricted(final View view, final boolean onTouchAction, final int writeType) {

		SettingsElement element = createdElementsMap.get(view);

		if (element == null) return;

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String accessSecurityDefaultLogin = defaultSharedPreferences.getString(getApplicationContext()
						.getString(R.string.communication_security_access_login),
				getApplicationContext().getString(R.string.admin));

		ViewGroup dialogInputLogin = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_enter_login_and_password,
				mainRelativeLayout, false);
		((TextView) dialogInputLogin.findViewById(R.id.editTextDialogInputLogin)).setText(accessSecurityDefaultLogin);

		String accessSecurityDefaultPassword = defaultSharedPreferences.getString(getApplicationContext()
				.getString(R.string.communication_security_access_password), "");

		// Skips the dialog and writes at once when access was already granted (static flag) or the
		// element's security request is disabled.
		if (isAccessWriteAllowUntilEndCommunication || !element.getServerAddress().isSecurityRequestEnabled()) {
			writeValueAfterCheckAccess(view, onTouchAction, writeType);
			return;
		}

		((TextView) dialogInputLogin.findViewById(R.id.editTextDialogInputLogin)).setHint("Login");
		EditText editTextDialogInputPassword = (EditText) dialogInputLogin.findViewById(R.id.editTextDialogInputPassword);
		editTextDialogInputPassword.setHint("Password");
		editTextDialogInputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogInputLogin);

		builder.setTitle(R.string.security)
				.setMessage(R.string.to_change_this_value_you_must_enter_a_login_and_password)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					String inputLogin = ((TextView) dialogInputLogin.findViewById(R.id.editTextDialogInputLogin)).getText().toString();
					String inputPassword = editTextDialogInputPassword.getText().toString();

					// The login and password must each equal the stored ones exactly. A mismatch
					// shows a toast and returns, leaving the access flag unchanged.
					if (!inputLogin.equals(accessSecurityDefaultLogin)) {
						Toast.makeText(this, "Invalid login. Access is denied!", Toast.LENGTH_SHORT).show();
						return;
					}

					if (!inputPassword.equals(accessSecurityDefaultPassword)) {
						Toast.makeText(this, "Invalid password. Access is denied!", Toast.LENGTH_SHORT).show();
						return;
					}

					// writeType 34 performs no write: it only sets the element's request type to
					// 33. Other write types write the value, except for spinners.
					if (writeType != 34) {
						// A secured spinner is not written here; instead every secured spinner and
						// seek bar accepts touch again, and the user presses once more to change
						// the value.
						if(ViewCreator.isSpinner(element.getrLayoutId())) {
							Toast.makeText(this, "Access is allowed. Press again to change.", Toast.LENGTH_SHORT).show();
							//Enable touch on all secured spinners and seek bars
							for (View v : createdElementsMap.keySet()) {
								SettingsElement e = createdElementsMap.get(v);
								if (e != null
										&& e.getServerAddress().isSecurityRequestEnabled()
										&& (ViewCreator.isSpinner(e.getrLayoutId()) || ViewCreator.isSeekBar(e.getrLayoutId()))) {
									// Assumes the internal view of every spinner and seek bar
									// implements InternalViewInterface; the cast fails otherwise.
									InternalViewInterface internalViewInterface = (InternalViewInterface) ViewCreator.getInternalView(v);
									internalViewInterface.setEnableOnTouch(true);
								}
							}
						} else {
							writeValueAfterCheckAccess(view, onTouchAction, writeType);
						}
					} else {
						element.getServerAddress().setModbusReqType(33);
					}
					// Set after any successful login. Because the field is static, later calls in
					// any instance skip the dialog while it stays true.
					isAccessWriteAllowUntilEndCommunication = true;
				});
		builder.create().show();
	}

	/**
	 * Performs the write once access is settled. Boolean elements either switch their request type
	 * or delegate to writeBooleanValueAfterAccess. Spinners do nothing here. Every other element
	 * opens the value dialog, with the view's current text as hint, which requires the view to be
	 * a TextView.
	 */
	private void writeValueAfterCheckAccess(View view, boolean onTouchAction, int writeType) {
		SettingsElement element = createdElementsMap.get(view);

		if (element == null) return;

		if (ViewCreator.isBooleanElement(element.getrLayoutId())) {
			int requestType = element.getServerAddress().getModbusReqType();

			// 13 >> 14, 31 >> 32, 27 >> 28
			if (requestType == 13) {
				element.getServerAddress().setModbusReqType(14);
			} else if (requestType == 31) {
				element.getServerAddress().setModbusReqType(32);
			} else if (requestType == 27) {
				element.getServerAddress().setModbusReqType(28);
			} else {
				writeBooleanValueAfterAccess(element.getServerAddress(), writeType, onTouchAction);
			}
		} else if (!ViewCreator.isSpinner(element.getrLayoutId())) {
			createDialogWriteValue(element.getServerAddress(), ((TextView) view).getText().toString());
		}
	}


	/**
	 * Shows an input dialog whose keyboard and filter depend on the request type. A live preview
	 * shows the parsed value, and on OK the request type is adjusted.
	 */
	private void createDialogWriteValue(final ServerAddress serverAddress, final String hint) {

		ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_enter_write_value,
				mainRelativeLayout, false);

		final TextView textViewValueToSend = (TextView) viewGroup.findViewById(R.id.textViewDialogValueWillBeWritten);

		EditText editTextSetWriteValue = (EditText) viewGroup.findViewById(R.id.editTextDialogEnterWriteValue);
		editTextSetWriteValue.setHint(hint);

		((TextView) viewGroup.findViewById(R.id.textViewMaxInputValue)).setText(String.valueOf(serverAddress.getInputMaxValue()));
		((TextView) viewGroup.findViewById(R.id.textViewMinInputWriteValue)).setText(String.valueOf(serverAddress.getInputMinValue()));

		// Types 19 and 21 accept only hexadecimal digits, either case. Type 23 accepts free text,
		// and every other type a signed decimal number.
		if (serverAddress.getModbusReqType() == 19
				|| serverAddress.getModbusReqType() == 21) {

			// Hexadecimal input only, at most 8 characters
			editTextSetWriteValue.setFilters(new InputFilter[]{(cs, start, end, spanned, dStart, dEnd) -> {
				// Returning "" rejects the insertion and null accepts it. Once the field already
				// holds 8 characters nothing more is inserted; for example "1F" passes and "G" is
				// rejected.
				if (spanned.length() >= 8) {
					return "";
				}
				for (int index = start; index < end; index++) {
					if (!Character.isDigit(cs.charAt(index)) &&
							cs.charAt(index) != 'A' &&
							cs.charAt(index) != 'B' &&
							cs.charAt(index) != 'C' &&
							cs.charAt(index) != 'D' &&
							cs.charAt(index) != 'E' &&
							cs.charAt(index) != 'F' &&
							cs.charAt(index) != 'a' &&
							cs.charAt(index) != 'b' &&
							cs.charAt(index) != 'c' &&
							cs.charAt(index) != 'd' &&
							cs.charAt(index) != 'e' &&
							cs.charAt(index) != 'f') {
						return "";
					}
				}
				return null;
			}});
			editTextSetWriteValue.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else if (serverAddress.getModbusReqType() == 23) {
			editTextSetWriteValue.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		} else {
			editTextSetWriteValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}

		// Cleared first, so that pressing OK without any parsed input leaves the request type
		// untouched.
		serverAddress.setRequestWriteValue(null);

		editTextSetWriteValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				if (s.length() > 0) {

					// The preview is refreshed only when writeValue returns true; otherwise it
					// keeps its previous text.
					if (writeValue(serverAddress, s.toString())) {
						//For types 29 and 21, display the parsed value as an unsigned integer
						String modbusMessage;
						if (serverAddress.getModbusReqType() != 29
								&& serverAddress.getModbusReqType() != 21) {
							modbusMessage = serverAddress.getRequestWriteValue().toString();
						} else {
							// The stored Integer is widened and masked to show it as unsigned; for
							// example -1 is shown as 4294967295.
							modbusMessage = String.valueOf(((Integer) serverAddress.getRequestWriteValue()).intValue() & 0xffffffffL);
						}
						textViewValueToSend.setText(modbusMessage);
					}
				} else {
					// Clearing the field also clears the pending value, so a later OK does
					// nothing.
					textViewValueToSend.setText(R.string.no_value_to_send);
					serverAddress.setRequestWriteValue(null);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(viewGroup);

		builder.setTitle(R.string.input_new_value)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {

					// With a value pending, a positive odd request type is raised by one, so 13
					// becomes 14. Even types and 0 stay as they are.
					if ((serverAddress.getRequestWriteValue() != null)) {
						if (serverAddress.getModbusReqType() > 0
								&& serverAddress.getModbusReqType() % 2 != 0) {
							serverAddress.setModbusReqType(serverAddress.getModbusReqType() + 1);
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Removes the child and re-adds it at index 0, so its parent draws it first, behind its
	 * siblings. A view with no parent is left as it is.
	 */
	public static void sendViewToBack(final View child) {
		final ViewGroup parent = (ViewGroup) child.getParent();
		if (null != parent) {
			parent.removeView(child);
			parent.addView(child, 0);
		}
	}

}
