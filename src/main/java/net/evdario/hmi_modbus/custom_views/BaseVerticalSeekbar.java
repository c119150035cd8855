/*
 * Turns the standard SeekBar on its side so it runs from bottom to top. Measurement and size
 * callbacks swap width and height, drawing rotates the canvas, and touches are mapped from
 * vertical position to progress by hand. The overlay flags shared with the other base views are
 * drawn in the rotated frame. Touch only works after setEnableOnTouch(true), and the start and
 * stop tracking callbacks go to the listener stored by setOnSeekBarChangeListener, so one must be
 * set before touches arrive.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

public class BaseVerticalSeekbar extends SeekBar implements EnableDrawingGreyRect, InternalViewInterface{

    private boolean isDrawGreyRect;
    private boolean isChecked;
    private boolean isEnabledWarningTriangle;
    private int colorTriangleWarning;

    DrawOverlayRect greyRect;
    /**
     * Held only for callers through the InternalViewInterface getter and setter; nothing in this
     * class reads it.
     */
    protected View viewWork;
    protected boolean enableOnTouch;
    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    public BaseVerticalSeekbar(Context context) {
        super(context);
        init(context);
    }

    public BaseVerticalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseVerticalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Height and width are passed swapped so the parent lays out its track along the view's
        // long vertical side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures with the specs swapped and the result is swapped back, so a seekbar
        // asked for 40 wide by 300 tall works internally as 300 by 40 and reports 40 by 300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept here so onTouchEvent can call the start and stop tracking callbacks itself.
        mOnSeekBarChangeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go elsewhere; enableOnTouch starts false, so touch is off
        // until it is enabled.
        if(!isEnabled() || !enableOnTouch)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Y grows downward, so the top maps to max and the bottom to zero: with max 100
                // and height 200, a touch at y 50 gives 100 - 25 = 75. Touches above or below the
                // view give values past max or below zero, which ProgressBar clamps to its range.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                mOnSeekBarChangeListener.onStartTrackingTouch(this);
                break;

            case MotionEvent.ACTION_MOVE:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;

            case MotionEvent.ACTION_UP:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                mOnSeekBarChangeListener.onStopTrackingTouch(this);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the last progress but still ends tracking.
                mOnSeekBarChangeListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    public void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the size callback with the current size, so the parent redoes its size-based
        // layout of the track and thumb in the swapped frame after every progress change,
        // including changes made in code.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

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

    private void init(Context context){
        greyRect = new DrawOverlayRect(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by -90 degrees turns the frame so the parent's horizontal track runs upward,
        // and translating by minus the height moves it back into the visible area.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
        if(isDrawGreyRect)
            greyRect.drawRotate(canvas);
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
