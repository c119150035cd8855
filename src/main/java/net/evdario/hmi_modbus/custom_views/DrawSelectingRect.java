/*
 * Overlay view that fills one rectangle with translucent blue while drawing is switched on. The
 * rectangle runs from 0,0 to 100,100 until setDrawRect replaces it.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DrawSelectingRect extends View{

    Rect mRect;
    Paint paintDrawSelect;
    private boolean isDraw = false;

    /**
     * Neither this nor setDrawRect invalidates, so the caller must request a redraw.
     */
    public void setDraw(boolean isDraw){
        this.isDraw = isDraw;
    }

    public DrawSelectingRect(Context context) {
        super(context);
        initConstructor();
    }

    public DrawSelectingRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConstructor();
    }

    public DrawSelectingRect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initConstructor();
    }

    private void initConstructor(){
        mRect = new Rect();
        paintDrawSelect = new Paint();
        mRect.set(0, 0, 100, 100);
        paintDrawSelect.setColor(Color.BLUE);
        paintDrawSelect.setStrokeWidth(0f);
        paintDrawSelect.setStyle(Paint.Style.FILL);
        paintDrawSelect.setAlpha(100);
    }

    public void setDrawRect(Rect rect) {
        // The caller's Rect is kept, not copied, so later changes to that object show up on the
        // next draw.
        this.mRect = rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isDraw)
            canvas.drawRect(mRect, paintDrawSelect);
    }
}
