/*
 * Paints the spinner and its selected row, then the overlays over them, and opens its list only
 * while it is enabled and enableOnTouch is true. It also stores a view through setViewWork for
 * callers of InternalViewInterface.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

/**
 * Spinner with the overlays of BaseTextView. It opens its list only while enableOnTouch is set;
 * otherwise a touch passes to the parent container, whose click asks for write access.
 */
public class BaseSpinner extends Spinner implements EnableDrawingGreyRect, InternalViewInterface{

    private boolean isDrawGreyRect;
    private boolean isChecked;
    private boolean isEnabledWarningTriangle;
    private int colorTriangleWarning;

    DrawOverlayRect greyRect;
    protected View viewWork;
    /**
     * Starts false, so a new spinner passes every touch on and never opens its list until
     * setEnableOnTouch(true) is called.
     */
    protected boolean enableOnTouch;

    public BaseSpinner(Context context) {
        super(context);
        init(context);
    }

    public BaseSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each constructor calls this, so greyRect exists before dispatchDraw or any setter needs it.
     */
    private void init(Context context){
        greyRect = new DrawOverlayRect(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false marks the touch as not handled, so Android offers it to the parent.
        if(!isEnabled() || !enableOnTouch)
            return false;
        // Only with touch on does Spinner handle the event, which can open its dropdown or dialog.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnableOnTouch(boolean enableOnTouch) {
        this.enableOnTouch = enableOnTouch;
    }

    @Override
    public View getViewWork() {
        return viewWork;
    }

    @Override
    public void setViewWork(View view) {
        this.viewWork = view;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The selected row is a child view, so the overlays are painted after the children.
        super.dispatchDraw(canvas);
        if(isDrawGreyRect)
            greyRect.draw(canvas);
        if(isChecked)
            greyRect.drawCheck(canvas);
        if(isEnabledWarningTriangle)
            greyRect.drawAlertTriangle(canvas, colorTriangleWarning);
    }

    /**
     * isDraw is unboxed, so a null throws NullPointerException; nothing is invalidated here, so
     * the change shows on the next draw.
     */
    @Override
    public void setDrawGreyRect(Boolean isDraw, int color) {
        isDrawGreyRect = isDraw;
        greyRect.setColor(color);
    }

    @Override
    public void setIsChecked(Boolean checked) {
        isChecked = checked;
    }

    @Override
    public void setIsWarningTriangle(Boolean enabled, int color) {
        isEnabledWarningTriangle = enabled;
        colorTriangleWarning = color;
    }
}
