package net.evdario.hmi_modbus.SQL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Converts images to and from the bytes kept in the images_list table (BLOB column).
 */
public class DbBitmapUtility {

    /**
     * PNG is lossless and keeps the alpha channel; the quality argument is ignored for PNG.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Gives null for null or empty content (images saved without content), and when the bytes
     * cannot be decoded.
     */
    public static Bitmap getImage(byte[] image) {
        if (image == null || image.length == 0) return null;
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
}
