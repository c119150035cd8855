/*
 * Edits the position and size of another view through a rectangle with four draggable corner
 * handles. The handles share their Point objects with the points array, so moving a handle moves
 * that corner directly. Each onDraw takes the bounding box of the four points, outlines and fills
 * it, converts it by the scaling factor into the SettingsElement, and asks the element to update
 * the work view. A press that misses every handle removes this overlay from its layout and ends
 * the edit.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;

public class DrawViewResize extends View {
    Paint paint;
    View mWorkView;
    /**
     * Layout holding this overlay; it is asked to lay out again after each size change, and this
     * view removes itself from it.
     */
    ViewGroup mainRelativeLayout;
    SettingsElement mElement;
    /**
     * Divides screen positions before they go to the element, and is passed along to updateView.
     */
    private float mScaling;
    /**
     * Corners in order top-left, bottom-left, bottom-right, top-right, so 0 and 2 are diagonal, as
     * are 1 and 3.
     */
    Point [] points = new Point[4];
    private ArrayList<ColorBall> colorballs = new ArrayList<ColorBall>();
    /**
     * Index of the handle grabbed on the last ACTION_DOWN, or -1 for none. It equals the handle's
     * place in colorballs because each handle's id is the list size when it was added.
     */
    private int balID = 0;

    /**
     * Canvas size from the latest draw, used to keep dragged handles inside the view.
     */
    private int mainWidth;
    private int mainHeight;

    public DrawViewResize(Context context) {
        super(context);
        paint = new Paint();
        this.setFocusable(true);
    }

    public DrawViewResize(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        this.setFocusable(true);
        init();
    }

    public DrawViewResize(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DrawViewResize(Context context, View workView, ViewGroup mainRelativeLayout, SettingsElement element, float scaling) {
        // Delegating first creates the paint; init runs after the fields are set so it can read
        // the work view's margins.
        this(context);
        mWorkView = workView;
        this.mainRelativeLayout = mainRelativeLayout;
        mElement = element;
        mScaling = scaling;
        init();
    }

    private void init() {
        int posX = 0, posY = 0, width = 100, height = 100;
        // Without a work view the rectangle is 100 by 100 at the origin. The work view's layout
        // params must be RelativeLayout params for this cast.
        if(mWorkView!=null) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mWorkView.getLayoutParams();
            posX = relativeParams.leftMargin;
            posY = relativeParams.topMargin;
            width = relativeParams.width;
            height = relativeParams.height;
        }
        // Only the first call builds the points and handles, so a second call cannot add a second
        // set of handles.
        if(points[0]==null) {
            points[0] = new Point();
            points[0].x = posX;
            points[0].y = posY;
            points[1] = new Point();
            points[1].x = posX;
            // With margins 20,30 and size 50 by 40, the corners become 20,30; 20,70; 70,70; 70,30.
            points[1].y = posY + height;
            points[2] = new Point();
            points[2].x = posX + width;
            points[2].y = posY + height;
            points[3] = new Point();
            points[3].x = posX + width;
            points[3].y = posY;
            for (Point p : points) {
                // Each handle gets the same Point as the array, so the drag code and onDraw see
                // one set of coordinates.
                colorballs.add(new ColorBall(getContext(), R.drawable.circle_green_resize_small, p, colorballs.size()));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mainWidth = canvas.getWidth();
        mainHeight = canvas.getHeight();
        // The points are filled in init, so this only skips drawing for a view built by a
        // constructor that does not call it.
        if(points[3]==null)
            return;
        int mainLeft, mainTop, mainRight, mainBottom;
        mainLeft = points[0].x;
        mainTop = points[0].y;
        mainRight = points[0].x;
        mainBottom = points[0].y;
        // Min and max over all four points keep the box right even if handles cross; for the
        // example corners this gives 20,30 to 70,70.
        for (int i=1; i < points.length; i++) {
            if (mainLeft > points[i].x) mainLeft = points[i].x;
            if (mainTop > points[i].y) mainTop = points[i].y;
            if (mainRight < points[i].x) mainRight = points[i].x;
            if (mainBottom < points[i].y) mainBottom = points[i].y;

        }
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.dark_green));
        paint.setStrokeWidth(2);
        // The outline and fill both use one Paint, so its style, colour and width are set again
        // before each rectangle.
        canvas.drawRect(mainLeft, mainTop, mainRight, mainBottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.green));
        paint.setStrokeWidth(0f);
        canvas.drawRect(mainLeft, mainTop, mainRight, mainBottom, paint);
        if(mWorkView!=null) {
            // Writes the box back in element units: with scaling 2, a left of 41 becomes
            // round(20.5) = 21 and a width of 50 becomes 25.
            mElement.setXY(Math.round((float) mainLeft / mScaling), Math.round((float) mainTop / mScaling));
            mElement.setWidthHeight(Math.round((float) (mainRight - mainLeft) / mScaling), Math.round((float) (mainBottom - mainTop) / mScaling));
            mElement.updateView(mWorkView, mScaling);
            // Makes the layout place the updated work view again.
            mainRelativeLayout.requestLayout();
        }
        paint.setColor(Color.BLACK);
        for (int i=0; i<colorballs.size(); i++) {
            ColorBall ball = colorballs.get(i);
            // Each bitmap is centred on its handle's point.
            canvas.drawBitmap(ball.getBitmap(), ball.getX()-ball.getWidthOfBall()/2, ball.getY() - ball.getHeightOfBall()/2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventAction = event.getAction();
        int X = (int)event.getX();
        int Y = (int)event.getY();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                balID = -1;
                // Searching from the last handle picks the one added later when handles overlap.
                for (int i=colorballs.size()-1; i>=0; i--) {
                    ColorBall ball = colorballs.get(i);
                    int cbX = ball.getX();
                    int cbY = ball.getY();
                    int dist = (cbX - X)*(cbX - X) + (cbY - Y)*(cbY - Y);
                    // check if inside the bounds of the ball (circle)
                    int radius = ball.getWidthOfBall();
                    // The hit radius is the full bitmap width, so the grab area is twice as wide
                    // as the drawn handle.
                    if(Math.sqrt(dist) < radius) {
                        balID = ball.getID();
                        break;
                    }
                }
                if(balID==-1){
                    // A press away from all handles ends the edit by taking this overlay off the
                    // layout.
                    mainRelativeLayout.removeView(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int checkPos;
                // Handles 1 and 3 drive the pair 0 and 2, and the others drive 1 and 3; the corner
                // diagonal to the dragged handle stays put as the anchor.
                if(balID==1 || balID==3)
                    checkPos = 2;
                else
                    checkPos = 1;
                if(balID >-1){
                    ColorBall ball = colorballs.get(balID);
                    // keep the rectangle at least one ball in size and inside the view
                    int widthOfBall = ball.getWidthOfBall();
                    int heightOfBall = ball.getHeightOfBall();
                    if(ball.getID()==0 || ball.getID()==1) {
                        // Left handles 0 and 1 stay at least one ball width left of handle 3's x,
                        // and right handles stay one ball width right of handle 0's x. With the
                        // right side at 300 and a 24 pixel ball, dragging handle 0 to x 290 gives
                        // 276.
                        X = Math.min(X, colorballs.get(3).getX() - widthOfBall);
                    } else
                        X = Math.max(X, colorballs.get(0).getX() + widthOfBall);
                    if(ball.getID()==0 || ball.getID()==3) {
                        // Top handles 0 and 3 stay a ball height above handle 1's y, and bottom
                        // handles stay a ball height below handle 0's y.
                        Y = Math.min(Y, colorballs.get(1).getY() - heightOfBall);
                    } else
                        Y = Math.max(Y, colorballs.get(0).getY() + heightOfBall);
                    // Clamping to the view comes after the size limit, so at an edge the edge
                    // wins.
                    if(X>mainWidth)
                        X = mainWidth;
                    if(X<0)
                        X = 0;
                    if(Y>mainHeight)
                        Y = mainHeight;
                    if(Y<0)
                        Y = 0;
                    ball.setX(X);
                    ball.setY(Y);
                    paint.setColor(Color.CYAN);
                    if(checkPos==1) {
                        // The other two corners are rebuilt from the dragged handle and its
                        // anchor, which keeps the shape an axis-aligned rectangle: handle 1 takes
                        // x from 0 and y from 2, and handle 3 takes x from 2 and y from 0.
                        colorballs.get(1).setX(colorballs.get(0).getX());
                        colorballs.get(1).setY(colorballs.get(2).getY());
                        colorballs.get(3).setX(colorballs.get(2).getX());
                        colorballs.get(3).setY(colorballs.get(0).getY());
                    } else {
                        colorballs.get(0).setX(colorballs.get(1).getX());
                        colorballs.get(0).setY(colorballs.get(3).getY());
                        colorballs.get(2).setX(colorballs.get(3).getX());
                        colorballs.get(2).setY(colorballs.get(1).getY());
                    }
                }
                break;
        }
        // Every event redraws, and onDraw then pushes the new box to the element.
        invalidate();
        return true;
    }

    /**
     * One corner handle: a bitmap plus the shared Point it moves. Its id must match its index in
     * the list so the drag code can find the other corners.
     */
    public static class ColorBall{
        Bitmap bitmap;
        Point point;
        int id;
        Context mContext;

        public ColorBall(Context context, int resourceId, Point point, int id){
            this.id = id;
            bitmap =  BitmapFactory.decodeResource(context.getResources(), resourceId);
            this.mContext = context;
            this.point = point;
        }

        /**
         * Handle size comes from the decoded bitmap and is used both for hit testing and for the
         * minimum rectangle size.
         */
        public int getWidthOfBall() {
            return bitmap.getWidth();
        }

        public int getHeightOfBall() {
            return bitmap.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getX() {
            return point.x;
        }

        public int getY() {
            return point.y;
        }

        public int getID() {
            return id;
        }

        public void setX(int val) {
            point.x = val;
        }

        public void setY(int val) {
            point.y = val;
        }

    }
}
