/*
 * Returns one shared array that each read overwrites. The array may be longer than the frame, so
 * callers must index by the bitmap's size. If width times height overflows, ArithmeticException is
 * thrown.
 */
package com.zaltetia.tiantiancardcounter;

import android.graphics.Bitmap;

/** Detector pixel scratch buffer, reused while it is large enough for the frame. */
final class DetectorPixelBuffer {
    private int[] pixels;

    int[] read(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int needed = Math.multiplyExact(width, height);
        if (pixels == null || pixels.length < needed) pixels = new int[needed];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    void close() { pixels = null; }
}
