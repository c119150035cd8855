/*
 * Runs the screen editor and runner for a Modbus operator-panel project: placed element views are
 * tracked against their settings, grouped by screen number, and shown or hidden as the user
 * switches screens. Editing steps push snapshots onto a short undo stack, and restoring one
 * rebuilds every view from its stored settings through createNewElement. Selection, drag shadows
 * and the align and dimension panels all work on the shared view-to-settings map. When a project
 * runs, user input is converted by writeValue into the raw value a ServerAddress will send.
 * Billing callbacks decide whether ads are shown.
 */
package net.evdario.hmi_modbus;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.material.navigation.NavigationView;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import net.evdario.hmi_modbus.custom_views.InternalViewInterface;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.MatchingStringsNumbers;
import net.evdario.hmi_modbus.elements_settings.ScreenParams;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.elements_settings.UndoElement;
import net.evdario.hmi_modbus.modbus.ModbusRead;
import net.evdario.hmi_modbus.modbus.ModbusReadGroup;
import net.evdario.hmi_modbus.modbus.ModbusReqType;
import net.evdario.hmi_modbus.modbus.ServerAddress;

/**
 * The activity also acts as the billing callback, the navigation-drawer listener and the
 * file-picker callback. All state below is held for the activity's lifetime and is shared by
 * editing, undo and run mode.
 */
public class MainActivityEditWorkSpace extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        BillingProcessor.IBillingHandler, CallBackFilePicker {
    /**
     * Parent layout for every element view; its child order is the order undo snapshots are taken
     * in.
     */
    RelativeLayout mainRelativeLayout;

    /**
     * Static listener that enableOnClickViews puts back on every element, so one handler serves
     * all element views.
     */
    public static View.OnClickListener onClickListener;
    /**
     * Index into screensList. changeScreen resets it to 0 when it is out of range, except for the
     * shared-elements screen number.
     */
    private int currentScreenNumber = 0;
    /**
     * Scale factor saved with each undo snapshot and written to shared preferences when a snapshot
     * is restored.
     */
    private float mScaling = 1;
    /**
     * True in run mode. It blocks undo and makes changeScreen also show shared elements and
     * restart communication.
     */
    private boolean mIsProjectRun = false;

    ModbusRead modbusRead;
    ModbusReadGroup modbusReadGroup;

    /**
     * Views the user has marked. setCheckedSelectedViews draws an overlay on them and
     * clearSelectedItems removes it.
     */
    ArrayList<View> selectedCheckedViews = new ArrayList<>();
    HashMap<String, MatchingStringsNumbers> spinnersList = new HashMap<>();
    ArrayList<ScreenParams> screensList = new ArrayList<>();

    View buttonOpenTabAddElements;

    /**
     * Maps each placed view to its settings. Insertion order is kept, so loops over it visit
     * elements in creation order; only views in this map count as real elements.
     */
    LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();

    /**
     * Undo stack with the newest snapshot last. createUndo caps it at six entries.
     */
    ArrayList<UndoElement> undoElements = new ArrayList<>();

    Menu mainMenu;

    BillingProcessor billingProcessor;
    private boolean readyToPurchase = false;
    private boolean showModbusLog;


    /**
     * Static, so the image cache is shared by every instance and outlives a single activity.
     */
    public static HashMap<String, ContentImage> contentImagesHashMap = new HashMap<>();

    @Override
    public void onBillingInitialized() {
        // Marks billing as usable before checking purchases, so later purchase flows know the
        // processor is ready.
        readyToPurchase = true;
        checkPurchase();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // After a purchase the state is read again, so ads are hidden right away.
        Toast.makeText(this, "Thank you for donating " + productId , Toast.LENGTH_SHORT).show();
        checkPurchase();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, "Billing Error " + errorCode, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Restored history may contain an earlier purchase, so the ad state is worked out again.
        checkPurchase();
    }

    /**
     * Ads are shown unless the processor reports the product as purchased. With no processor,
     * purchased stays false and ads are shown.
     */
    private void checkPurchase(){
        // Check for previous purchases
        boolean purchased = false;
        if (billingProcessor != null){
            purchased = billingProcessor.isPurchased("net.evdario.no_ads");
        }
        showAdView(!purchased);
    }


    /**
     * Drag shadow that keeps the view's normal drawing and paints a translucent blue fill over it
     * to mark what is being dragged.
     */
    private class CustomShadowDragBuilder extends View.DragShadowBuilder{
        private final Paint paint = new Paint();
        CustomShadowDragBuilder(View view){
            super(view);
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            // Alpha 100 out of 255 leaves the dragged view visible under the fill.
            paint.setAlpha(100);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
            // Puts the finger anchor at the last touch point, with negative coordinates clamped to
            // 0, so the shadow stays where the view was grabbed.
            if (lastTouch != null)
                outShadowTouchPoint.set(Math.max(0, lastTouch.x),
                        Math.max(0, lastTouch.y));
        }
        @Override
        public void onDrawShadow(Canvas canvas)
        {
            super.onDrawShadow(canvas);
            int height = canvas.getHeight();
            float left = 0, top = 0, right = canvas.getWidth(), bottom = height;
            // Fills the whole canvas, so the tint covers exactly the shadow's bounds.
            canvas.drawRect(left, top, right, bottom, paint);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Communication is stopped before the activity is torn down, so no requests keep running
        // after it is destroyed.
        stopCommunication();
        super.onDestroy();
    }


    /**
     * Turns touch input on or off for every seek-bar element except sb. This lets one slider be
     * dragged without the others reacting.
     */
    private void setSeekBarOnTouch(SeekBar sb, boolean onTouch) {
        for (View v : createdElementsMap.keySet()) {
            SettingsElement e = createdElementsMap.get(v);
            if (e != null && (ViewCreator.isSeekBar(e.getrLayoutId()))) {
                // The cast assumes every seek-bar element's progress view implements
                // InternalViewInterface.
                if (ViewCreator.getProgressBar(v) != sb) ((InternalViewInterface) ViewCreator.getProgressBar(v)).setEnableOnTouch(onTouch);
            }
        }
    }

    /**
     * Snapshots every element's settings, plus a copy of the screen list and the scaling. The size
     * check runs before the add, so at most six snapshots are kept; for example, a seventh push
     * first drops index 0.
     */
    private void createUndo() {
        if(undoElements.size()>5) undoElements.remove(0);

        // The array is sized from the map, and the list copy means later edits to screensList
        // leave this snapshot unchanged.
        undoElements.add(new UndoElement(new SettingsElement[createdElementsMap.size()], new ArrayList<>(screensList),
                mScaling));
        int i = 0;
        // Walks the layout's children rather than the map, so the snapshot follows the layout's
        // child order, not the map's creation order.
        for(int k=0;k<mainRelativeLayout.getChildCount();k++) {
            if (createdElementsMap.containsKey(mainRelativeLayout.getChildAt(k))) {
                View child = mainRelativeLayout.getChildAt(k);
                // Each entry is a new SettingsElement built from the live one, so later edits to
                // an element leave the snapshot unchanged.
                undoElements.get(undoElements.size()-1).getSettingsElements()[i] =
                        new SettingsElement(Objects.requireNonNull(createdElementsMap.get(child)), spinnersList);
                i++;
            }
            // Any push enables the undo menu item and shows its active icon.
            mainMenu.findItem(R.id.mainMenuUndo).setEnabled(true);
            mainMenu.findItem(R.id.mainMenuUndo).setIcon(R.drawable.ic_undo_white_24dp);
        }
    }
    /**
     * The undo action first closes the Modbus log if it is showing. Only otherwise does it restore
     * the latest snapshot, and never in run mode.
     */
    private void restoreUndo() {
        if(showModbusLog) {
            setLogVisible(false);
        } else {
            if (undoElements.size() > 0 && !mIsProjectRun) {

                    // Resizing is finished before views are removed, so no resize state points at
                    // a removed view.
                    finishResizing(mainRelativeLayout);


                    for(View t: createdElementsMap.keySet())
                    {
                        mainRelativeLayout.removeView(t);
                    }

                    // The map is emptied before rebuilding, because createNewElement with skipMap
                    // false adds each recreated view again.
                    createdElementsMap.clear();


                    for(SettingsElement sett: undoElements.get(undoElements.size()-1).getSettingsElements()) {
                        createNewElement(sett, mainRelativeLayout, false);
                    }

                    // Screens and scaling come from the same snapshot, then the snapshot is popped
                    // so the next undo goes one step further back.
                    screensList = undoElements.get(undoElements.size() - 1).getScreenParams();
                    mScaling = undoElements.get(undoElements.size()-1).getScaling();
                    undoElements.remove(undoElements.size() - 1);

                    // Re-applies screen visibility, since new views come back without the current
                    // screen's filter.
                    changeScreen(currentScreenNumber);
                navigationMenuAddAllElement();
                // The restored scaling is saved, so the stored preference matches what is shown.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(getString(R.string.main_scaling), String.valueOf(mScaling));
                editor.apply();
            }
            // An empty stack greys out the undo item.
            if(undoElements.isEmpty()) {
                mainMenu.findItem(R.id.mainMenuUndo).setEnabled(false);
                mainMenu.findItem(R.id.mainMenuUndo).setIcon(R.drawable.ic_undo_gray_24dp);
            }
            changeScaling();
        }
    }
    /**
     * Shows only the views for the requested screen and updates the drawer header and background.
     * In run mode it also restarts polling for the new screen.
     */
    private void changeScreen(int screenNumber) {
        currentScreenNumber = screenNumber;
        // screen 31999 holds the elements shown on every screen while the project runs
        if(currentScreenNumber>=screensList.size() && currentScreenNumber != 31999){
            currentScreenNumber = 0;
        }

        // Everything is hidden first, so only views that match below end up visible.
        for(View view: createdElementsMap.keySet()) {
            view.setVisibility(View.GONE);
        }
        for(View view: createdElementsMap.keySet()) {
            SettingsElement elementSettings = createdElementsMap.get(view);
            Objects.requireNonNull(elementSettings);
            //Series for charts draw on char view
            if((elementSettings.getScreenNumber()==screenNumber
                    || (mIsProjectRun && elementSettings.getScreenNumber()==31999) )
                    && !ViewCreator.isSeriesForChartView(elementSettings.getrLayoutId()))
                    view.setVisibility(View.VISIBLE);
        }

        // The drawer header shows the screen title followed by the numero sign and the screen
        // index.
        NavigationView nv = findViewById(R.id.navigationView);

        View headerView = nv.getHeaderView(0);
        TextView textViewNameProjectInNavBarScreen =
                headerView.findViewById(R.id.textViewNameProjectInNavBarScreen);

        if(screensList.isEmpty()){
            textViewNameProjectInNavBarScreen.setText("");
        }
        else {
            // Background priority: a loaded image file, then a non-zero colour, then the default
            // resource. A file that cannot be decoded gives a null drawable and falls through to
            // the colour.
            View mFrameLayout = findViewById(R.id.mainFrameLayout);
            int screensListSize = screensList.size();
            if (currentScreenNumber < screensListSize) {
                ScreenParams screenParam = screensList.get(currentScreenNumber);
                textViewNameProjectInNavBarScreen.setText(screenParam.getScreenTitle() +
                        " \u2116" + currentScreenNumber);
                Drawable drawable = null;
                String backgroundFileName = screenParam.getScreenImageFile();
                if (!backgroundFileName.isEmpty())
                    drawable = Drawable.createFromPath(backgroundFileName);
                if (drawable != null) {
                    mFrameLayout.setBackgroundColor(getResources().getColor(R.color.gray75));

                    ViewCreator.setBackgroundOldApi(mainRelativeLayout, drawable);

                } else {
                    // A colour of 0 counts as unset, so the default background is used instead.
                    if(screenParam.getScreenBackgroundColor() != 0){
                        mainRelativeLayout.setBackgroundColor(screenParam.getScreenBackgroundColor());
                        mFrameLayout.setBackgroundColor(screenParam.getScreenBackgroundColor());
                    }else {
                        mFrameLayout.setBackgroundColor(getResources().getColor(R.color.gray75));
                        mainRelativeLayout.setBackgroundResource(R.drawable.background_edit_window_alu);
                    }

                }

            }else {
                // Reached for the shared-elements screen number or any index with no ScreenParams,
                // which gets the default background.
                mFrameLayout.setBackgroundColor(getResources().getColor(R.color.gray75));
                mainRelativeLayout.setBackgroundResource(R.drawable.background_edit_window_alu);
            }
        }


        // Communication is restarted only if a reader exists, so a run that was never started is
        // not started by a screen change.
        if(mIsProjectRun) {
            if (modbusRead != null || modbusReadGroup != null) {
                stopCommunication();
                runProject(false);
            }
        }
    }

    /**
     * Builds a view from settings on layout. With skipMap true the view is not registered and
     * stays temporary, and createShadowBuilder removes such views after a drag starts.
     */
    private View createNewElement(SettingsElement se, RelativeLayout layout, boolean skipMap) {
        // A new ViewCreator is made per call, carrying the shared spinner and image maps.
        ViewCreator viewCreator= new ViewCreator(getApplicationContext(),
         layout, spinnersList,  contentImagesHashMap);
        DrawOnRelativeLayout drawElement = new DrawOnRelativeLayout(viewCreator, layout);
        View view = drawElement.drawElement(se);
        if(!skipMap) {
            createdElementsMap.put(view, se);
        }
        // Keeps the add-elements button above every new element so it stays reachable.
        buttonOpenTabAddElements.bringToFront();

        return view;
    }

    /**
     * Opens the align fragment and wires all of its buttons to one handler. The lookups rely on
     * the fragment's buttons being in the view hierarchy once slideToFragment returns.
     */
    private void showPanelAlignViews() {
        FragmentAlign fragmentAlign = new FragmentAlign();
        slideToFragment(fragmentAlign, R.id.main_activity_content_fragment);
        OnClickAlignButtons onClickAlignButtons = new OnClickAlignButtons();
        findViewById(R.id.buttonAlignLeft).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignCenter).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignRight).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignTop).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignMiddle).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonAlignBottom).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonCommonDistanceX).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonCommonDistanceY).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonBringToFront).setOnClickListener(onClickAlignButtons);
        findViewById(R.id.buttonBringToBack).setOnClickListener(onClickAlignButtons);
    }

    /**
     * Repaints selection marks: selected views get a translucent blue overlay (alpha 100), all
     * others have it cleared. The later requestLayout makes the overlays show.
     */
    private void setCheckedSelectedViews() {
        for(View view: createdElementsMap.keySet()) {
            SettingsElement elementSettings = createdElementsMap.get(view);
            if(elementSettings!=null) {
                if (selectedCheckedViews.contains(view)) {
                    int selectColor = Color.argb(100, 0, 0, 255);
                    ViewCreator.setOverlayRect(view, elementSettings.getrLayoutId(),
                            selectColor, true);
                }
                else
                {
                    ViewCreator.setOverlayRect(view, elementSettings.getrLayoutId(),
                            0, false);
                }
            }
        }

        mainRelativeLayout.requestLayout();
    }

    /**
     * Clears overlays only on views that are still registered elements, then empties the
     * selection. Views already removed from the map are skipped but still dropped from the list.
     */
    private void clearSelectedItems() {
        for(View view: selectedCheckedViews) {
            SettingsElement elementSettings = createdElementsMap.get(view);
            if (createdElementsMap.containsKey(view) && elementSettings != null) {
                ViewCreator.setOverlayRect(view, elementSettings.getrLayoutId(),
                        0, false);
            }
        }
        mainRelativeLayout.requestLayout();
        selectedCheckedViews.clear();

    }

    /**
     * Makes ViewGroup views visible before the drag so the shadow has something to draw. The clip
     * data carries the view id as its label.
     */
    void createShadowBuilder(View v) {
        if(v instanceof ViewGroup) v.setVisibility(View.VISIBLE);
        CustomShadowDragBuilder myShadowDragBuilder = new CustomShadowDragBuilder(v);
        v.startDrag(ClipData.newPlainText(String.valueOf(v.getId()) , ""),
                myShadowDragBuilder, null, 0);
        // Unregistered views exist only to start the drag and are removed once it has begun.
        if (!createdElementsMap.containsKey(v))// temporary view, not a created element
            mainRelativeLayout.removeView(v);
    }
    /**
     * Boolean writes always go through the access dialog first. The write itself happens later in
     * writeBooleanValueAfterAccess.
     */
    private void accessRequestWriteBooleanValue (View v, int modbusReqType, boolean writeValue) {
        createDialogAccessRestricted(v, writeValue, modbusReqType);
    }

    /**
     * Does nothing when writing is not allowed. The function code is compared as a string against
     * two lists: bit codes get the boolean itself and register codes get 1 or 0.
     */
    private void writeBooleanValueAfterAccess(ServerAddress sa, int modbusReqType, boolean writeValue){
        if (sa.isWriteAllowed()) {
            if (Arrays.asList(ModbusReqType.functionCodeBitsValues).
                    contains(String.valueOf(sa.getModbusFunctionCode()))) {
                sa.setModbusReqType(modbusReqType);
                sa.setRequestWriteValue(writeValue);
            }
            if (Arrays.asList(ModbusReqType.functionCodeRegistersValues).
                    contains(String.valueOf(sa.getModbusFunctionCode()))) {
                sa.setModbusReqType(modbusReqType);
                sa.setRequestWriteValue(writeValue ? 1 : 0);
            }
        }
    }

    /**
     * Removes click listeners from every element except excludeView, so only that one still
     * responds. enableOnClickViews undoes this.
     */
    private void disableOnClickViews (View excludeView) {
            for(View view: createdElementsMap.keySet()) {
                if(view!=excludeView) view.setOnClickListener(null);
            }
    }

    private void enableOnClickViews () {
        for(View view: createdElementsMap.keySet()) {
            view.setOnClickListener(onClickListener);
        }
    }



    /**
     * Turns user text into the raw write value for serverAddress according to its request type. It
     * returns false, after a toast where one applies, when writing is not allowed, parsing fails
     * or the type is not handled.
     */
    private boolean writeValue(ServerAddress serverAddress, String requestWriteValue) {
        if(!serverAddress.isWriteAllowed()) {
            Toast.makeText(getApplicationContext(), R.string.writing_not_allowed, Toast.LENGTH_SHORT).show();
            return false;
        }
        double scaling = serverAddress.getScalingValue();
        // A non-positive scaling is treated as 1, which avoids dividing by zero or flipping the
        // sign.
        if(scaling <= 0) scaling = 1;
        switch (serverAddress.getModbusReqType()) {
            // decimal integer values
            case 3:
            case 5:
            case 11:
            case 29:
            case 37: {
                try {
                    // The decimal point is removed and the digits are padded or cut to exactly
                    // getDecimalPlaces fraction digits, giving an integer scaled by 10^places. For
                    // example, "12.345" with 2 places becomes "12345", then "1234"; "1.5" with 3
                    // places becomes "1500".
                    int pos = requestWriteValue.indexOf(".");
                    if (pos >= 0) {
                        int fractionDigits = requestWriteValue.length() - pos - 1;
                        requestWriteValue = requestWriteValue.substring(0, pos) +
                                requestWriteValue.substring(pos + 1);
                        if (serverAddress.getDecimalPlaces() >= 0) {
                            if (fractionDigits < serverAddress.getDecimalPlaces()) {
                                String str = "0000000000000000000000000000000000";
                                requestWriteValue = requestWriteValue + str.substring(0, serverAddress.getDecimalPlaces() - fractionDigits);
                            } else {
                                // Extra fraction digits are truncated, not rounded, as the "1234"
                                // example shows.
                                requestWriteValue = requestWriteValue.substring(0, pos + serverAddress.getDecimalPlaces());
                            }
                        } else {
                            // A negative place count drops the fractional part entirely.
                            requestWriteValue = requestWriteValue.substring(0, pos);
                        }
                    } else {
                        if (serverAddress.getDecimalPlaces() >= 0) {
                            String str = "0000000000000000000000000000000000";
                            // With no point, zeros are appended; for example, "5" with 2 places
                            // becomes "500".
                            requestWriteValue = requestWriteValue + str.substring(0, serverAddress.getDecimalPlaces());
                        }
                    }
                    double f = 1;
                    // f scales the offset into the same 10^places units as the digit string, so
                    // both are subtracted in matching units.
                    if (serverAddress.getDecimalPlaces() > 0) f = Math.pow(10, serverAddress.getDecimalPlaces());
                    if (serverAddress.getModbusReqType() == 29) {
                        // Computes in 64 bits and clamps against Long limits. The big-endian
                        // buffer's int at byte 4 is the low 32 bits of the clamped value.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);
                        double valueToSend1 = Long.parseLong(requestWriteValue) - (serverAddress.getOffsetValue() * f);
                        valueToSend1 = valueToSend1 / scaling;
                        long valueToSend2 = Math.round(valueToSend1);
                        valueToSend2 = Math.max((Long) serverAddress.getInputMinValue(), valueToSend2);
                        valueToSend2 = Math.min((Long) serverAddress.getInputMaxValue(), valueToSend2);
                        byteBuffer.putLong(0, valueToSend2);
                        serverAddress.setRequestWriteValue(byteBuffer.getInt(4));
                    }
                    else if (serverAddress.getModbusReqType() == 3) {
                        double valueToSend = Long.parseLong(requestWriteValue) -
                                (double) (serverAddress.getOffsetValue() * f);
                        valueToSend = valueToSend / scaling;
                        // The short cast wraps to signed 16 bits before clamping; for example,
                        // 40000 becomes -25536.
                        short iValueToSend = (short) Math.round(valueToSend);
                        int iVal = Math.max((Integer) serverAddress.getInputMinValue(), iValueToSend);
                        iVal = Math.min((Integer) serverAddress.getInputMaxValue(), iVal);
                        serverAddress.setRequestWriteValue(iVal);
                    }
                    else {
                        double valueToSend = Long.parseLong(requestWriteValue) -
                                (double) (serverAddress.getOffsetValue() * f);
                        valueToSend = valueToSend / scaling;
                        // Masking keeps the unsigned low 16 bits; for example, -1 becomes 65535
                        // before the clamp.
                        int iValueToSend = (int) Math.round(valueToSend) & 0X0000FFFF;
                        iValueToSend = Math.max((Integer) serverAddress.getInputMinValue(), iValueToSend);
                        iValueToSend = Math.min((Integer) serverAddress.getInputMaxValue(), iValueToSend);
                        serverAddress.setRequestWriteValue(iValueToSend);

                    }
                } catch (NumberFormatException ed) {
                    Toast.makeText(getApplicationContext(), R.string.cant_parse_int_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            break;
            // float values
            case 7:
            case 9: {
                try {
                    // Float types skip the decimal-place handling: the offset is subtracted, the
                    // result is divided by scaling and then clamped to the Float limits.
                    float parsedValue = CommunicationSettings.parseFloatValue(requestWriteValue, 0);
                    float offset = serverAddress.getOffsetValue();
                    float fValue = (float) ((parsedValue - offset) / scaling);
                    fValue = Math.max((Float) serverAddress.getInputMinValue(), fValue);
                    fValue = Math.min((Float) serverAddress.getInputMaxValue(), fValue);
                    serverAddress.setRequestWriteValue(fValue);
                } catch (NumberFormatException ed) {
                    Toast.makeText(getApplicationContext(), R.string.cant_parse_float_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            break;
            // 16 bit hex value
            case 19: {
                try {
                    // The hex text is cut to 16 bits, then made unsigned; for example, "1FFFF"
                    // becomes (short)-1 and then 65535.
                    int iVal = (short) Long.parseLong(requestWriteValue, 16) & 0X0000FFFF;
                    iVal = Math.max((Integer) serverAddress.getInputMinValue(), iVal);
                    iVal = Math.min((Integer) serverAddress.getInputMaxValue(), iVal);
                    serverAddress.setRequestWriteValue(iVal);
                } catch (NumberFormatException ed) {
                    Toast.makeText(getApplicationContext(), "Can't Parse Hex Value", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            break;
            // 32 bit hex value
            case 21: {
                double iVal = 0;
                try {
                    // The 32-bit hex value is clamped as a long, and the big-endian buffer then
                    // yields its low 32 bits as an int.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);
                    long valueToSend = Long.parseLong(requestWriteValue, 16);
                    valueToSend = Math.max((long) serverAddress.getInputMinValue(), valueToSend);
                    valueToSend = Math.min((long) serverAddress.getInputMaxValue(), valueToSend);
                    byteBuffer.putLong(0, valueToSend);
                    iVal = byteBuffer.getInt(4);
                    serverAddress.setRequestWriteValue((int) iVal);
                } catch (NumberFormatException ed) {
                    Toast.makeText(getApplicationContext(), "Can't Parse Hex Value", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            break;
            // text value
            case 23:
                // For text, the decimal-places setting is used as the maximum character count,
                // with a floor of 1, and longer input is cut to that length.
                int symbolCount = serverAddress.getDecimalPlaces();
                if (symbolCount <= 0) symbolCount = 1;
                if (requestWriteValue.length() > symbolCount)
                    requestWriteValue = requestWriteValue.substring(0, symbolCount);
                serverAddress.setRequestWriteValue(requestWriteValue);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Opens the parameters fragment, gives the five dimension fields one shared key listener and
     * fills them from se. The lookups rely on those fields existing once slideToFragment returns.
     */
    private void callFragmentSettingsSetDimensions(SettingsElement se) {
        FragmentParamsElements fragmentParams = new FragmentParamsElements();
        slideToFragment(fragmentParams, R.id.main_activity_content_fragment);

        OnDimensionEnter onDimensionEnter = new OnDimensionEnter();
        TextView editTextInputX = findViewById(R.id.editTextInputX);
        TextView editTextInputY =  findViewById(R.id.editTextInputY);
        TextView editTextInputWidth =  findViewById(R.id.editTextInputWidth);
        TextView editTextInputHeight =  findViewById(R.id.editTextInputHeight);
        TextView editTextInputTextSize = findViewById(R.id.editTextInputTextSize);

        // One listener on all five fields means OnDimensionEnter has to tell them apart by the
        // view it is given.
        editTextInputX.setOnKeyListener(onDimensionEnter);
        editTextInputY.setOnKeyListener(onDimensionEnter);
        editTextInputWidth.setOnKeyListener(onDimensionEnter);
        editTextInputHeight.setOnKeyListener(onDimensionEnter);
        editTextInputTextSize.setOnKeyListener(onDimensionEnter);

        editTextInputX.setText(String.valueOf(se.getX()));
        editTextInputY.setText(String.valueOf(se.getY()));
        editTextInputWidth.setText(String.valueOf(se.getWidth()));
        editTextInputHeight.setText(String.valueOf(se.getHeight()));
        editTextInputTextSize.setText(String.valueOf(se.getTextSize()));
    }


}
