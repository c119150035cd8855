/*
 * Draws the line chart and then, when their flags are set, the grey rectangle, check mark and
 * warning triangle of DrawOverlayRect over it. The setters only store flags and colours for the
 * next onDraw.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Canvas;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;

/**
 * Chart view of a chart element, with the overlays of BaseTextView painted over the chart.
 */
public class BaseAChartView extends GraphicalView implements EnableDrawingGreyRect{

    private boolean isDrawGreyRect;
    private boolean isChecked;
    private boolean isEnabledWarningTriangle;
    private int colorTriangleWarning;

    DrawOverlayRect greyRect;

    /**
     * One DrawOverlayRect is made here and reused on every draw.
     */
    public BaseAChartView(Context context, LineChart chart) {
        super(context, chart);
        greyRect = new DrawOverlayRect(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isDrawGreyRect)
            greyRect.draw(canvas);
        if(isChecked)
            greyRect.drawCheck(canvas);
        if(isEnabledWarningTriangle)
            greyRect.drawAlertTriangle(canvas, colorTriangleWarning);
    }

    /**
     * isDraw is unboxed, so a null throws NullPointerException; the view is not invalidated here.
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
        // The triangle colour is kept here because DrawOverlayRect receives it on each draw, not
        // through setColor.
        isEnabledWarningTriangle = enabled;
        colorTriangleWarning = color;
    }
}
