/*
 * Keeps the overlay's rectangle in display coordinates so that area can be painted black in
 * captured bitmaps. placed records the rectangle and bumps a revision, invalidate marks it
 * unknown, snapshot scales it to a capture's size as a Region stamped with the current revision,
 * and current tells whether such a Region still matches. All state methods synchronize on the
 * instance.
 */
package com.zaltetia.tiantiancardcounter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

final class OverlayCaptureMask {
    static final class Region {
        final long revision;
        final int left, top, right, bottom;
        Region(long revision, int left, int top, int right, int bottom) {
            this.revision = revision; this.left = left; this.top = top;
            this.right = right; this.bottom = bottom;
        }
    }

    private long revision;
    private long settledAt;
    private int x, y, width, height;
    private int displayWidth, displayHeight;
    private boolean ready;

    synchronized void invalidate() {
        ready = false;
        revision++;
    }

    synchronized void placed(
            int x, int y, int width, int height, int displayWidth,
            int displayHeight, long settledAt) {
        // Non-positive sizes are ignored, leaving the previous state, including a not-ready state
        // after invalidate.
        if (width <= 0 || height <= 0 || displayWidth <= 0 || displayHeight <= 0) return;
        // Unchanged geometry keeps the revision and settledAt, so existing Regions stay current
        // and the settle delay is not restarted.
        if (ready && this.x == x && this.y == y
                && this.width == width && this.height == height
                && this.displayWidth == displayWidth
                && this.displayHeight == displayHeight) {
            return;
        }
        revision++;
        this.settledAt = settledAt;
        this.x = x; this.y = y; this.width = width; this.height = height;
        this.displayWidth = displayWidth; this.displayHeight = displayHeight;
        ready = true;
    }

    synchronized Region snapshot(int displayWidth, int displayHeight, long now) {
        // Null until 200 has passed since settledAt on the caller's clock, or when not ready or
        // the capture size is non-positive.
        if (!ready || now - settledAt < 200
                || displayWidth <= 0 || displayHeight <= 0) return null;
        double scaleX = displayWidth / (double) this.displayWidth;
        double scaleY = displayHeight / (double) this.displayHeight;
        // A capture with a different aspect ratio cannot be mapped reliably.
        if (Math.abs(scaleX - scaleY) > Math.min(scaleX, scaleY) * 0.005) return null;
        // Edges round outward: display 1080 wide, capture 540, x=101 and width=200 give left
        // floor(50.5)=50 and right ceil(150.5)=151, each clipped to [0, capture size].
        return new Region(
                revision,
                clip((int) Math.floor(x * scaleX), displayWidth),
                clip((int) Math.floor(y * scaleY), displayHeight),
                clip((int) Math.ceil((x + width) * scaleX), displayWidth),
                clip((int) Math.ceil((y + height) * scaleY), displayHeight)
        );
    }

    synchronized boolean current(Region region) {
        return ready && region != null && revision == region.revision;
    }

    /**
     * Canvas needs a mutable bitmap, and region must be non-null, such as one returned by
     * snapshot.
     */
    static void apply(Bitmap bitmap, Region region) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        new Canvas(bitmap).drawRect(
                region.left, region.top, region.right, region.bottom, paint);
    }

    private static int clip(int value, int maximum) {
        return Math.max(0, Math.min(maximum, value));
    }
}
