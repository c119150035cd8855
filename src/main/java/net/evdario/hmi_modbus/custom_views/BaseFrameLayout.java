package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout for elements made of a container: progress and seek bars, spinners and charts hold
 * their working view as child 0; images, cameras and virtual elements are the container alone.
 * The overlays of BaseTextView are painted after the children, so they cover them.
 */
public class BaseFrameLayout extends FrameLayout implements EnableDrawingGreyRect{

    private boolean isDrawGreyRect;
    private boolean isChecked;
    private boolean isEnabledWarningTriangle;
    private int colorTriangleWarning;

    DrawOverlayRect greyRect;

    public BaseFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        greyRect = new DrawOverlayRect(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children first, then the overlays in order: rectangle, check, triangle.
        super.dispatchDraw(canvas);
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
