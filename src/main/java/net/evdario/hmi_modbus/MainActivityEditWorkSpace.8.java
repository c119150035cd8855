/*
 * Holds the click, touch and drag handlers of the workspace editor, which behave differently in
 * run mode and in design mode. In run mode, a click looks up the element's SettingsElement in
 * createdElementsMap and, if its ServerAddress allows writing, switches screen, sends a boolean
 * write or opens a value dialog. In design mode, a touch on the root layout draws a selection
 * rectangle that fills selectedCheckedViews, and a long click starts a drag of one element or of
 * an invisible container holding copies of the selection. The drag listener turns the drop point
 * into coordinates that are snapped to the grid and divided by mScaling. The handlers share
 * lastTouch, selectedView and selectedCheckedViews, so a long click must set them before the drag
 * listener reads them.
 */
package net.evdario.hmi_modbus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import net.evdario.hmi_modbus.align.SetAlignCoordinates;
import net.evdario.hmi_modbus.custom_views.DrawSelectingRect;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusReqType;
import net.evdario.hmi_modbus.modbus.ServerAddress;

public class MainActivityEditWorkSpace extends AppCompatActivity
implements NavigationView.OnNavigationItemSelectedListener,  BillingProcessor.IBillingHandler,
		CallBackFilePicker
{

	/**
	 * Screen number given to base elements dropped onto the workspace.
	 */
	private int currentScreenNumber = 0; //number of screen shown now

	/**
	 * Divisor applied to pixel positions before they are stored in a SettingsElement, and passed
	 * to updateView when drawing; with 2, a drop at x 200 px is stored as 100.
	 */
	private float mScaling=1;
	//корневой лэйаут
	RelativeLayout mainRelativeLayout;
	//переменные для перетаскивания и рисования сетки
	private int mGridSize;
	/**
	 * When true, drop offsets are rounded to the nearest multiple of mGridSize.
	 */
	private boolean mSnapToGrid;
	/**
	 * Touch point inside the dragged view; it anchors the drag shadow and is subtracted from the
	 * drop position so the element's top-left lands where the shadow's top-left was.
	 */
	private Point lastTouch ; //last touched point, for Drag
	/**
	 * The view being dragged: a base element, a placed element, or the invisible container built
	 * for a group.
	 */
	private View selectedView; // link for button on move
	private DrawSelectingRect mSelectingRect;

	/**
	 * Switches every handler between writing to servers and designer editing.
	 */
	private boolean mIsProjectRun = false;
	public static View.OnLongClickListener onLongClick;
	View buttonOpenTabAddElements;
	/**
	 * Kept normalised by the touch handler so that left <= right and top <= bottom.
	 */
	Rect rectSelectingItems = new Rect();
	ArrayList<View> selectedCheckedViews = new ArrayList<>();
	PopupMenu popupMenuElement;
	HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();
	ArrayList<ScreenParams> screensList = new ArrayList<>();
	/**
	 * Palette templates; dropping one of these views creates a copy instead of moving it.
	 */
	LinkedHashMap<View,SettingsElement> baseElementsMap = new LinkedHashMap<>();
	/**
	 * Placed elements in insertion order; its key set is what rectangle selection scans.
	 */
	LinkedHashMap<View,SettingsElement> createdElementsMap =new LinkedHashMap<>();
	private boolean isPanelSlidingLayoutShow;
	private boolean showModbusLog;

	/**
	 * Run mode sends writes for the clicked element; design mode toggles selection or opens the
	 * element's popup menu.
	 */
	private class OnClick implements View.OnClickListener {

		@Override
		public void onClick(View viewPopupMenu) {
			if (mIsProjectRun) {
				SettingsElement settingsElement = createdElementsMap.get(viewPopupMenu);
				if (settingsElement == null) {
					return;
				}
				ServerAddress serverAddress = settingsElement.getServerAddress();
				// Nothing is written unless the element has at least one server, write permission
				// and a nonzero request type.
				if (serverAddress.getServersParams().isEmpty() || !serverAddress.isWriteAllowed() ||
						serverAddress.getModbusReqType() == 0) {
					return;
				}
				switch (settingsElement.getrLayoutId()) {
					// Layout id 3 uses the write constant as a target screen number and unchecks
					// the toggle afterwards, so it never stays pressed.
					case 3:
						for (ScreenParams screenParams : screensList) {
							if (screenParams.getScreenNumber() == serverAddress.getRequestWriteConstant()) {
								changeScreen(screenParams.getScreenNumber());
								break;
							}
						}
						((ToggleButton) viewPopupMenu).setChecked(false);
						break;
					case 4:
						int modbusReqType = serverAddress.getModbusReqType();
						// Each request type writes with the next number as its type: 1, 25 and 31
						// send the toggle's current state, 15 always sends true and leaves it
						// checked, and 13, 17 and 27 always send false and leave it unchecked.
						switch (modbusReqType) {
							case 1:
								accessRequestWriteBooleanValue(viewPopupMenu, 2,
										((ToggleButton) viewPopupMenu).isChecked());
								break;
							case 13:
								accessRequestWriteBooleanValue(viewPopupMenu, 14,
										false);
								((ToggleButton) viewPopupMenu).setChecked(false);
								break;
							case 15:
								accessRequestWriteBooleanValue(viewPopupMenu, 16,
										true);
								((ToggleButton) viewPopupMenu).setChecked(true);
								break;
							case 17:
								accessRequestWriteBooleanValue(viewPopupMenu, 18,
										false);
								((ToggleButton) viewPopupMenu).setChecked(false);
								break;
							case 25:
								accessRequestWriteBooleanValue(viewPopupMenu, 26,
										((ToggleButton) viewPopupMenu).isChecked());
								break;
							case 27:
								accessRequestWriteBooleanValue(viewPopupMenu, 28,
										false);
								((ToggleButton) viewPopupMenu).setChecked(false);
								break;
							case 31:
								accessRequestWriteBooleanValue(viewPopupMenu, 32,
										((ToggleButton) viewPopupMenu).isChecked());
								break;
						}
						break;
					// The dialog opens only if the function code, compared as a string, is in
					// ModbusReqType.functionCodeRegistersValues.
					case 2:
						if (!serverAddress.isWriteAllowed() || !Arrays.asList(ModbusReqType.functionCodeRegistersValues).
								contains(String.valueOf(serverAddress.getModbusFunctionCode()))) {
							return;
						}
						createDialogAccessRestricted(viewPopupMenu, false, 0);
						break;
					case 14:
						if (!serverAddress.isWriteAllowed() || serverAddress.getModbusReqType() != 3) {
							return;
						}
						createDialogAccessRestricted(viewPopupMenu, false, 0);
						break;
				}
			} else { // на дизайнере
				// While a selection exists, clicks add or remove views instead of opening the
				// menu; removing the last one ends selection mode.
				if (!selectedCheckedViews.isEmpty()) {
					if (selectedCheckedViews.contains(viewPopupMenu)) {
						selectedCheckedViews.remove(viewPopupMenu);
					} else {
						selectedCheckedViews.add(viewPopupMenu);
					}
					setCheckedSelectedViews();
					if (selectedCheckedViews.isEmpty()) clearSelectedItems();
				} else {
					popupMenuCreate(viewPopupMenu);
				}
			}
		}
	}
	/**
	 * Set to false while a long-click drag runs and set back to true when the drag ends.
	 */
	private boolean enableCoordinates =true;

	/**
	 * Builds what is to be dragged and starts the drag on the next loop pass.
	 */
	private class OnLongClick implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View viewLongClick) {
			enableCoordinates = false;// to hide coordinates
			clearPopupView();
			openCloseAddElementsTab(RelativeLayout.GONE);
			if (popupMenuElement != null) {
				popupMenuElement.dismiss();
			}
			// Long-clicking a view outside the selection discards the selection, so only that view
			// is dragged.
			if (!selectedCheckedViews.contains(viewLongClick)) {
				clearSelectedItems();
			}
			if (!selectedCheckedViews.isEmpty()) {
				RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
				relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				relativeLayout.setVisibility(View.INVISIBLE);
				// Top-left corner of the selection's bounding box; for example, margins (40,60)
				// and (100,30) give (40,30).
				float minLeft = ((RelativeLayout.LayoutParams) selectedCheckedViews.get(0).getLayoutParams()).leftMargin;
				float minTop = ((RelativeLayout.LayoutParams) selectedCheckedViews.get(0).getLayoutParams()).topMargin;
				//проверяем левый верхний угол
				for (View view : selectedCheckedViews) {
					RelativeLayout.LayoutParams lParams =
							(RelativeLayout.LayoutParams) view.getLayoutParams();
					minLeft = Math.min(minLeft, lParams.leftMargin);
					minTop = Math.min(minTop, lParams.topMargin);
				}
				for (View view : selectedCheckedViews) {
					SettingsElement settingsElement = createdElementsMap.get(view);
					if (settingsElement == null) {
						continue;
					}
					RelativeLayout.LayoutParams lParams =
							(RelativeLayout.LayoutParams) view.getLayoutParams();
					float lastX = (lParams.leftMargin);
					float lastY = (lParams.topMargin);
					// Copies go into the container so that the shadow shows the whole group, while
					// the originals stay in place until the drop updates them.
					SettingsElement newElement = new SettingsElement(settingsElement, spinnersList);
					newElement.setXY(Math.round(lastX - minLeft), Math.round(lastY - minTop));
					// Shifts the touch point by the clicked view's offset inside the group so the
					// anchor stays under the finger; with an offset of (60,0), a touch at (10,5)
					// becomes (70,5).
					if (view == viewLongClick) {
						lastTouch =
								new Point(lastTouch.x + newElement.getX(), lastTouch.y + newElement.getY());
					}
					newElement.setWidthHeight(lParams.width, lParams.height);
                    createNewElement(newElement, relativeLayout, true);
				}
				// The container joins the root layout, which lets it be measured before the shadow
				// is built from it.
				selectedView = relativeLayout;
				mainRelativeLayout.addView(selectedView);
			} else {
//				прикрепляем связи напрямую к полученой кнопке
				selectedView = viewLongClick;
			}
			if (showModbusLog) {
				setLogVisible(false);
			}
			// Posting delays the drag start until after the current pass, so the newly added
			// container can be laid out first.
			new Handler().post(() -> createShadowBuilder(selectedView));
			if (isPanelSlidingLayoutShow) hidePanelOnTop();
			return true;
		}
	}
	/**
	 * Rectangle selection on the empty workspace: down fixes the corner, move resizes the
	 * rectangle, and up collects the overlapping views.
	 */
	private class OnTouchMainLayout implements View.OnTouchListener {
		int startX;
		int startY;

		@Override
		public boolean onTouch(View layout, MotionEvent event) {
			clearPopupView();
			View viewFocused = getWindow().getCurrentFocus();
			if(viewFocused!=null){
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(viewFocused.getWindowToken(), 0);
				}
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					openCloseAddElementsTab(RelativeLayout.GONE);
					mSelectingRect.bringToFront();
					startX = ((int) event.getX());
					startY = (int) event.getY();
					mSelectingRect.setDraw(true);
					rectSelectingItems.set(startX, startY, startX, startY);
					break;
				case MotionEvent.ACTION_MOVE:
					// Normalises the rectangle, so dragging up or to the left also gives positive
					// width and height.
					int left = Math.min((int) event.getX(), startX);
					int right = Math.max((int) event.getX(), startX);
					int top = Math.min((int) event.getY(), startY);
					int bottom = Math.max((int) event.getY(), startY);
					rectSelectingItems.set(left, top, right, bottom);
					mSelectingRect.setDrawRect(rectSelectingItems);
					mSelectingRect.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					mSelectingRect.setDraw(false);
					mSelectingRect.invalidate();
					selectedCheckedViews.clear();
					//ищем перекрывающиеся элементы
					for (View view : createdElementsMap.keySet()) {
						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
						if ( rectSelectingItems.intersects(lParams.leftMargin,lParams.topMargin,
                                (lParams.leftMargin + view.getWidth()),
                                (lParams.topMargin + view.getHeight()))&&
                                view.getVisibility() == View.VISIBLE)  {
							selectedCheckedViews.add(view);
						}
					}
					setCheckedSelectedViews();
					// A non-empty selection shows the group action buttons and wires them to this
					// selection.
					if (!selectedCheckedViews.isEmpty()) {
						FragmentGroupActionButtons fragmentGroupActionButtons = new FragmentGroupActionButtons();
						slideToFragment(fragmentGroupActionButtons, R.id.main_activity_content_fragment);
						findViewById(R.id.buttonFragmentAlignViews).setOnClickListener(v -> showPanelAlignViews());
						findViewById(R.id.buttonFragmentSetDimensions).setOnClickListener(v -> {
							SettingsElement settingsElement = createdElementsMap.get(selectedCheckedViews.get(0));
							if (selectedCheckedViews.isEmpty() || settingsElement == null) return;
							callFragmentSettingsSetDimensions(settingsElement);
						});
						findViewById(R.id.buttonFragmentChoiceServer).setOnClickListener(v -> launchServerList());
						setColorToolButtons(0);
					} else {
						clearSelectedItems();
					}
					break;
			}
			return true;
		}
	}

	/**
	 * Draws the dragged view with a translucent blue fill over it (alpha 100 of 255).
	 */
	private class CustomShadowDragBuilder extends View.DragShadowBuilder {
		private final Paint paint = new Paint();


		CustomShadowDragBuilder(View v) {
			super(v);
			paint.setColor(Color.BLUE);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			paint.setAlpha(100);
		}

		@Override
		public void onProvideShadowMetrics(Point outShadowSize, Point shadowTouchPoint) {
			super.onProvideShadowMetrics(outShadowSize, shadowTouchPoint);
			// Replaces the default centre anchor with lastTouch, clamped to non-negative values.
			if(lastTouch!=null) {
				shadowTouchPoint.set(Math.max(0, lastTouch.x), Math.max(0, lastTouch.y));
			}
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			super.onDrawShadow(canvas);
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		}


	}

	/**
	 * Handles the drop for all three kinds of selectedView and shows the recycle icon while a drag
	 * runs.
	 */
	private class DragListener implements View.OnDragListener {

		Drawable drawableRecycle;

		@Override
		public boolean onDrag(View whereView, DragEvent event) {
			View imageRecycle = findViewById(R.id.imageRecycleOnButtonOpenTabs);
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Takes an undo snapshot before any drop or delete changes the elements.
					createUndo();
					imageRecycle.setVisibility(RelativeLayout.VISIBLE);
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					if (drawableRecycle != null) {
						drawableRecycle.setColorFilter(null);
						drawableRecycle.invalidateSelf();
					}
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					if (drawableRecycle != null) {
						drawableRecycle.setColorFilter(null);
						drawableRecycle.invalidateSelf();
					}
					imageRecycle.setVisibility(RelativeLayout.GONE);
				    // A drag that ends without an accepted drop deletes what was dragged: every
				    // selected view for a group, otherwise the single view.
				    if(!event.getResult()){
				    	if(selectedView instanceof RelativeLayout) {
						    if (!selectedCheckedViews.isEmpty()) {
							    for (View view : selectedCheckedViews) {
									deleteElement(view,null);
							    }
							    selectedCheckedViews.clear();
						    }
						}else {
							deleteElement(selectedView, null);
						}
				    }
					enableCoordinates = true;
					break;
				case DragEvent.ACTION_DROP:
					// Top-left of the dropped element is the drop point minus the anchor; with
					// snapping on and a grid of 20, 47 becomes 40 and 51 becomes 60.
					int x_cord = ((int) event.getX() - lastTouch.x);
					int yDelta = ((int) event.getY() - lastTouch.y);

					if (mSnapToGrid) {
						x_cord = Math.round(x_cord * 1.0f / mGridSize) * mGridSize;
						yDelta = Math.round(yDelta * 1.0f / mGridSize) * mGridSize;
					}
					Object settingsElement  ;
					// случай если перетаскивается один из базовых элементов
					if(baseElementsMap.containsKey(selectedView)){
						settingsElement  = Objects.requireNonNull(baseElementsMap.get(selectedView));
						SettingsElement newElement = new SettingsElement((SettingsElement) settingsElement, spinnersList);
						newElement.setXY(Math.round(x_cord / mScaling), Math.round(yDelta / mScaling));
						newElement.setWidthHeight(selectedView.getWidth(), selectedView.getHeight());
						newElement.setScreenNumber(currentScreenNumber);
						View createdView = createNewElement(newElement,mainRelativeLayout,false);
						newElement.updateView(createdView, mScaling);
						mainRelativeLayout.requestLayout();
						// если это Layout
					}else if(selectedView instanceof RelativeLayout){
						if (!selectedCheckedViews.isEmpty()) {
							RelativeLayout mainLayout = (RelativeLayout) selectedView;

							// Child i of the container is taken to match selectedCheckedViews
							// entry i, because the long click created the copies in that list's
							// order.
							for (int i = 0; i < mainLayout.getChildCount(); i++) {

								View viewChild = mainLayout.getChildAt(i);
								settingsElement = createdElementsMap.get(selectedCheckedViews.get(i));
								if(settingsElement == null) continue;
								// New position is the container's drop point plus the child's
								// offset, kept at least 0 and at least 20 px short of the right
								// and bottom edges.
								int lastX =  Math.max((viewChild.getLeft() + x_cord), 0);
								int lastY = Math.max((viewChild.getTop() + yDelta), 0);
								lastX = Math.min(lastX, mainRelativeLayout.getWidth() - 20);
								lastY = Math.min(lastY, mainRelativeLayout.getHeight() - 20);
								((SettingsElement) settingsElement).setXY(Math.round(lastX / mScaling),
										Math.round(lastY / mScaling));
								buttonOpenTabAddElements.bringToFront();
								((SettingsElement) settingsElement).updateView(selectedCheckedViews.get(i), mScaling);
								mainRelativeLayout.requestLayout();
							}
						}
					}else{
						// A single placed element is moved and brought to the front, then the
						// add-elements button is raised above it again.
						SettingsElement newElement  = createdElementsMap.get(selectedView);
						Objects.requireNonNull(newElement);
						newElement.setXY(Math.round(x_cord / mScaling), Math.round(yDelta / mScaling));
						newElement.updateView(selectedView, mScaling);
						mainRelativeLayout.requestLayout();
						selectedView.bringToFront();
						buttonOpenTabAddElements.bringToFront();
					}
					break;
			}
			return true;
		}
	}

	/**
	 * Aligns the selected views, records an undo step first, then clears the selection and hides
	 * the top panel.
	 */
	private class OnClickAlignButtons implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			if(selectedCheckedViews.isEmpty())return;
			createUndo();
			SetAlignCoordinates setAlignCoordinates = new SetAlignCoordinates(mainRelativeLayout);
			setAlignCoordinates.setAlign(view,selectedCheckedViews, createdElementsMap,mScaling);
			// Applies each element's stored coordinates to its view so the alignment appears on
			// screen.
			for (View viewCheckedItem:selectedCheckedViews) {
				SettingsElement settingsElement = createdElementsMap.get(viewCheckedItem);
				if(settingsElement == null) continue;
			    settingsElement.updateView(viewCheckedItem,mScaling);
			}
			clearSelectedItems();
			hidePanelOnTop();
		}
	}

}
