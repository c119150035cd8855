/*
 * Binds image data to list item views for a SimpleAdapter. A Bitmap value is wrapped in a
 * BitmapDrawable and a Drawable value is used as is; either becomes the view's background, and the
 * view is widened to keep the image's proportions at a fixed row height read from resources.
 */
package net.evdario.hmi_modbus.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SimpleAdapter;

import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.ViewCreator;

public class MyBlinderDrawableSet implements SimpleAdapter.ViewBinder {
    private Context context;

    public MyBlinderDrawableSet(Context context) {
        this.context = context;
    }

    /**
     * Sets only the width, and the given height is used just to compute it; for example, a 200x100
     * image with height 48 gives aspect 2.0 and width 96. The view's layout params must be
     * FrameLayout params or the cast fails.
     */
    public static void setProportionalSize(View currentView, Drawable drawable, float height) {  //устанавливает отпорциональный размер
        ViewCreator.setBackgroundOldApi(currentView, drawable);
        FrameLayout.LayoutParams layoutParams=(FrameLayout.LayoutParams)currentView.getLayoutParams();
        float aspectRatio=drawable.getIntrinsicWidth()*1.0F/drawable.getIntrinsicHeight();
        layoutParams.width=(int)(height*aspectRatio);
    }


    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        Drawable drawable = null;
        if (data instanceof Bitmap) {
            drawable = new BitmapDrawable(context.getResources(), (Bitmap) data);
        } else if (data instanceof Drawable) {
            drawable = (Drawable) data;
        }
        if (drawable != null) {
            setProportionalSize(view, drawable, context.getResources().getDimension(R.dimen.view_image_list_height));  //устанавливаю отпорциональный размер
            return true;
        } else {
            // Returning false leaves any other data type to SimpleAdapter's default binding.
            return false;
        }
    }
}
