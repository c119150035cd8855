/*
 * Full-size view that draws a dark grey grid of lines spaced gridSize pixels apart while showGrid
 * is set. The spacing starts at 10 and the grid starts hidden.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DrawGrid extends View {

    Paint paint;
    int gridSize = 10;
    boolean showGrid;

    public DrawGrid(Context context) {
        super(context);
        // A plain View skips onDraw unless this is cleared.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Only stores the values; the caller must invalidate for the change to show.
     */
    public void setGridShow(int gridSize, boolean showGrid){
        this.gridSize = gridSize;
        this.showGrid = showGrid;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(showGrid){
            // Lines start one step in from the edge and stop before the far edge, so a 35 pixel
            // tall canvas with spacing 10 gets rows at 10, 20 and 30. gridSize must be positive
            // for the loops to advance.
            for (int i = gridSize; i < canvas.getHeight(); i+=gridSize) {
                canvas.drawLine(0, i, canvas.getWidth(), i, paint);
            }
            for (int i = gridSize; i < canvas.getWidth(); i+=gridSize) {
                canvas.drawLine(i, 0, i, canvas.getHeight(), paint);
            }
        }
    }
}
