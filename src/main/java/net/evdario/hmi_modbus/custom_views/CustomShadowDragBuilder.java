/*
 * Builds the drag shadow as the view's normal shadow covered by a translucent blue fill over the
 * whole shadow canvas.
 */
package net.evdario.hmi_modbus.custom_views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CustomShadowDragBuilder extends View.DragShadowBuilder {
    private Paint paint = new Paint();
    public CustomShadowDragBuilder(View view) {
        super(view);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        paint.setAlpha(100);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        super.onDrawShadow(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The canvas is sized to the shadow, so this tints all of it.
        canvas.drawRect(0, 0, width, height, paint);
    }
}
