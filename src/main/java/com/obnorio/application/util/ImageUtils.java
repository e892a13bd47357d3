package com.obnorio.application.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

/**
 * Turns a photo upright from the EXIF orientation of its file.
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * EXIF orientations 6, 3 and 8 rotate by 90, 180 and 270 degrees; any other value, or a file
     * without EXIF data, leaves the bitmap as it is.
     */
    public static Bitmap fixOrientation(String path, Bitmap bitmap) {
        int rotate = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return rotate == 0 ? bitmap : AppUtils.rotateBitmap(bitmap, rotate);
    }
}
