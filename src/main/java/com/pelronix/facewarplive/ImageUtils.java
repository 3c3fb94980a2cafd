/*
 * Bitmap helpers: one stamps an overlay onto an editable ARGB copy of a picture and leaves the
 * input untouched, and the other turns dp into pixels by the display density.
 */
package com.pelronix.facewarplive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtils {

    /** A copy of picture with overlay, scaled to size wide, drawn in its bottom-right corner. */
    public static Bitmap applyOverlay(Bitmap picture, Bitmap overlay, int size) {
        Bitmap result = picture.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth(), height = result.getHeight();
        // Height keeps the overlay's ratio, rounded down: a 200x50 overlay at size 120 is 30 rows.
        int overlayHeight = overlay.getHeight() * size / overlay.getWidth();
        new Canvas(result).drawBitmap(overlay, null,
                new Rect(width - size, height - overlayHeight, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
