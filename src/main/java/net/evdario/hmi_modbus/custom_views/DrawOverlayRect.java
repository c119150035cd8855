/*
 * Paints the overlays used by the base views: a full-canvas rectangle in a settable colour, a
 * check-box bitmap in the top left corner, and a warning bitmap tinted with any colour. Both
 * bitmaps are decoded once in the constructor and reused on every draw.
 */
package net.evdario.hmi_modbus.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import net.evdario.hmi_modbus.R;

public class DrawOverlayRect{

    private Paint mPaint = new Paint();
    private Paint mPaintCheck = new Paint();
    private Bitmap checkPicture;
    private Bitmap warningPicture;

    public DrawOverlayRect(Context context) {
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(0f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaintCheck.setAntiAlias(true);
        // The check comes from the platform's resources and the warning icon from the app's, so
        // they are read through two different Resources objects.
        checkPicture = BitmapFactory.decodeResource(Resources.getSystem(), android.R.drawable.checkbox_on_background);
        warningPicture = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_warning_black_24dp);
    }

    public void setColor(int color){
        mPaint.setColor(color);
    }

    public void draw(Canvas canvas){
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
    }

    public void drawCheck(Canvas canvas){
        canvas.drawBitmap(checkPicture, 0, 0, mPaintCheck);
    }

    public void drawAlertTriangle(Canvas canvas, int color){
        Paint paint = new Paint();
        // SRC_IN keeps the icon's shape from its alpha and replaces its pixels with the given
        // colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(warningPicture, 0, 0, paint);
    }

    public void drawRotate(Canvas canvas){
        // Width and height are swapped for callers that have turned the canvas a quarter turn, as
        // the vertical seekbar does.
        canvas.drawRect(0, 0, canvas.getHeight(), canvas.getWidth(), mPaint);
    }
}
