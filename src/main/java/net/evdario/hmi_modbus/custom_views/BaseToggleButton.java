/*
 * Gives a toggle button the same three overlays as the other base views: a colour-filled
 * rectangle, a check bitmap and a tinted warning triangle, all painted by a DrawOverlayRect. The
 * setters only record state, so the overlays appear or vanish on the next redraw.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class BaseToggleButton extends ToggleButton implements EnableDrawingGreyRect{

    private boolean isDrawGreyRect;
    private boolean isChecked;
    private boolean isEnabledWarningTriangle;
    private int colorTriangleWarning;

    DrawOverlayRect greyRect;

    public BaseToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BaseToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseToggleButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        greyRect = new DrawOverlayRect(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The button's own drawing runs first, and the overlays are stacked over it in a fixed
        // order: rectangle, check, then triangle.
        super.onDraw(canvas);
        if(isDrawGreyRect)
            greyRect.draw(canvas);
        if(isChecked)
            greyRect.drawCheck(canvas);
        if(isEnabledWarningTriangle)
            greyRect.drawAlertTriangle(canvas, colorTriangleWarning);
    }

    @Override
    public void setDrawGreyRect(Boolean isDraw, int color) {
        isDrawGreyRect = isDraw;
        // The colour is written into the helper's paint even when isDraw is false, so it stays in
        // place for a later call that turns the rectangle on.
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
