/*
 * Turns a captured buffer of 4-byte pixels into an ARGB_8888 Bitmap of exactly width by height,
 * lent to one caller at a time. copy marks the shared frame leased and returns it; the caller must
 * hand that same Bitmap back through release before the next copy. close may run while the frame
 * is lent, and release then recycles it.
 */
package com.zaltetia.tiantiancardcounter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.nio.ByteBuffer;

/**
 * Reuses one padded staging Bitmap and one cropped output Bitmap. Rows with
 * padding are copied into the staging Bitmap and cropped by drawing it onto
 * the output Bitmap.
 */
final class CaptureBitmapBuffer implements AutoCloseable {
    private final Paint copyPaint = new Paint();

    private Bitmap padded;
    private Bitmap frame;
    private Canvas cropCanvas;
    private boolean leased;
    private boolean closed;

    CaptureBitmapBuffer() {
        // SRC makes the crop draw overwrite the frame's pixels, alpha included, instead of
        // blending over the previous capture.
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    synchronized Bitmap copy(ByteBuffer pixels, int width, int height,
                             int rowPadding, int pixelStride) {
        if (closed || leased) throw new IllegalStateException("Capture buffer unavailable");
        if (pixelStride != 4 || width <= 0 || height <= 0
                || rowPadding % pixelStride != 0
                || rowPadding / pixelStride < width) {
            throw new IllegalArgumentException("Unsupported capture layout");
        }
        // E.g. width 1080 and rowPadding 4352 give stride 1088, so each row carries 8 extra pixels
        // and the staging path is taken.
        int stride = rowPadding / pixelStride;
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            recycleFrame();
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // copyPixelsFromBuffer reads from the buffer's current position, so it is rewound first.
        pixels.rewind();
        if (stride == width) {
            // An exact fit needs no staging bitmap, so any earlier one is freed.
            recyclePadded();
            frame.copyPixelsFromBuffer(pixels);
        } else {
            if (padded == null || padded.getWidth() != stride || padded.getHeight() != height) {
                recyclePadded();
                padded = Bitmap.createBitmap(stride, height, Bitmap.Config.ARGB_8888);
            }
            padded.copyPixelsFromBuffer(pixels);
            // The canvas is bound to frame; recycleFrame clears it, so a resized frame gets a new
            // canvas.
            if (cropCanvas == null) cropCanvas = new Canvas(frame);
            // Drawing the wider staging bitmap at the origin clips it to the frame's width,
            // dropping the extra columns.
            cropCanvas.drawBitmap(padded, 0, 0, copyPaint);
        }
        leased = true;
        return frame;
    }

    synchronized void release(Bitmap bitmap) {
        if (!leased || bitmap != frame) throw new IllegalStateException("Invalid capture buffer return");
        leased = false;
        if (closed) recycleFrame();
    }

    @Override
    public synchronized void close() {
        closed = true;
        recyclePadded();
        if (!leased) recycleFrame();
    }

    private void recycleFrame() {
        cropCanvas = null;
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }

    private void recyclePadded() {
        if (padded != null) {
            padded.recycle();
            padded = null;
        }
    }
}
