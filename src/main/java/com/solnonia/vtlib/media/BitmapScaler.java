/*
 * Turns a bitmap into a full-quality JPEG in memory, then decodes that JPEG with the given
 * inSampleSize and the RGB_565 config, which returns a smaller copy that uses less memory per
 * pixel.
 */
package com.solnonia.vtlib.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapScaler 
{
    public static Bitmap scale(Bitmap bitmap, int inSampleSize) 
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = inSampleSize;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
    }
}
