/*
 * Draws up to three overlays over the normal text: a filled rectangle in a chosen colour, a check
 * bitmap, and a tinted warning triangle. Each one is switched on through the EnableDrawingGreyRect
 * setters and painted by a DrawOverlayRect helper. The setters only store flags and colours and
 * never invalidate, so a change shows on the next redraw the caller triggers.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class BaseTextView extends TextView implements EnableDrawingGreyRect{

    private boolean isDrawGreyRect;
    private boolean isChecked;
    private boolean isEnabledWarningTriangle;
    private int colorTriangleWarning;

    /**
     * Created in each constructor through init, so onDraw and the setters can use it without a
     * null check.
     */
    DrawOverlayRect greyRect;

    public BaseTextView(Context context) {
        super(context);
        init(context);
    }

    public BaseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        greyRect = new DrawOverlayRect(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text goes first so the overlays paint over it, and the rectangle comes before the
        // check and triangle so it cannot hide them.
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
