/*
 * Stand-in for the device's screen recording under Robolectric, which has no working shadow for it
 * (host side, never part of the app). The consent page answers RESULT_OK, getMediaProjection hands
 * out a projection, createVirtualDisplay remembers the surface of the app's own ImageReader, and
 * frames() posts PNG files a user made to that surface; each posted image's plane holds the PNG's
 * pixels (RGBA_8888), so CaptureService reads them through its own listener.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class HostCapture {
    static volatile Surface surface;
    static volatile int width, height;
    static volatile ByteBuffer frame;

    /**
     * Posts a PNG, or each PNG of a folder in name order, to the recording as four captured frames
     * (the table stays on screen a moment), letting the app settle after each.
     */
    static void frames(File path, Runnable settle) {
        File[] files = path.isFile() ? new File[]{path} : path.listFiles((dir, name) -> name.endsWith(".png"));
        if (files == null || files.length == 0) throw new IllegalArgumentException("no PNG frames in " + path);
        Arrays.sort(files);
        for (File file : files) {
            if (surface == null) throw new IllegalStateException("screen recording is not running");
            Bitmap scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath()), width, height, false)
                    .copy(Bitmap.Config.ARGB_8888, false);
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            scaled.copyPixelsToBuffer(pixels);
            frame = pixels;
            for (int shown = 0; shown < 4; shown++) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
                settle.run();
            }
        }
    }

    @Implements(MediaProjectionManager.class)
    public static class Projections {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new MediaProjection(RuntimeEnvironment.getApplication(), null) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl) { }

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) { }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) { }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) { }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            HostCapture.width = width;
            HostCapture.height = height;
            HostCapture.surface = surface;
            return null;
        }

        @Implementation
        protected void stop() {
            surface = null;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer pixels = frame.duplicate();
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }
}
