/*
 * Runs an MNN object-detection model through JNI on Android bitmaps. initialize copies the model
 * out of the app assets, then builds a DetectorFallback whose factory creates a native handle for
 * OpenCL or CPU and wraps it in a runner that reads pixels and calls nativeDetect. initialize,
 * detect, isInitialized and close all take the single static NATIVE_LOCK, so their native work is
 * serialized across all instances. detectResult times detect and hands the raw tensor to
 * DetectorPostprocessor.decode, and stage timings go to the performance window when one is set.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class MnnDetector {
    private static final String TAG = "TianTianMNN";
    static final int INPUT_SIZE = 800;
    static final float CONFIDENCE_THRESHOLD = 0.25f;
    static final String[] LABELS = {
            "3", "4", "5", "6", "7", "8", "9", "10",
            "J", "Q", "K", "A", "2", "\u5c0f", "\u5927", "\u4e0d\u51fa", "\u5730\u4e3b",
            "\u8bb0\u724c\u5668", "1\u5206", "2\u5206", "3\u5206", "\u4e0d\u53eb", "\u62a2\u5730\u4e3b",
            "\u64cd\u4f5c\u533a", "\u9ed1\u5c4f\u63d0\u793a"
    };
    private static final Object NATIVE_LOCK = new Object();

    static {
        System.loadLibrary("MNN");
        // The OpenCL backend is optional; fall back to CPU when it is missing.
        boolean openCl;
        try {
            System.loadLibrary("MNN_CL");
            openCl = true;
        } catch (UnsatisfiedLinkError error) {
            openCl = false;
        }
        OPENCL_AVAILABLE = openCl;
        System.loadLibrary("pokerdetector");
    }
    private static final boolean OPENCL_AVAILABLE;

    private DetectorFallback<Bitmap, float[]> fallback;
    /**
     * Package-visible and may be null; stage and timed copy it to a local first, so a concurrent
     * reset to null cannot fall between the check and the call, and timing is simply skipped when
     * it is null.
     */
    PerformanceWindow performance;
    private boolean firstDetectionStarted;
    private void stage(String name) {
        PerformanceWindow window = performance;
        if (window != null) window.stage(name, SystemClock.elapsedRealtime());
    }
    private void timed(int stage, long started) {
        PerformanceWindow window = performance;
        if (window != null) window.record(stage, SystemClock.elapsedRealtime() - started);
    }

    boolean initialize(Context context) {
        try {
            // Native code needs a real file path, so the bundled model is copied out of the assets.
            File model = new File(context.getFilesDir(), "detector.mnn");
            // A missing file, one under 1,000,000 bytes, or one older than the installed package
            // (an update may ship a changed model) is rewritten from the assets; otherwise the
            // existing copy is reused without reading the asset. The copy is written beside it and
            // renamed only once complete, so a copy cut short is never taken for the model.
            if (!model.exists() || model.length() < 1_000_000L || model.lastModified()
                    < context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime) {
                File part = new File(context.getFilesDir(), "detector.mnn.part");
                try (InputStream input = context.getAssets().open("models/detector.mnn");
                     FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
                }
                if (!part.renameTo(model)) throw new IOException("model copy not renamed");
            }
            stage("init_wait");
            synchronized (NATIVE_LOCK) {
                stage("initializing");
                // Releases any earlier native handle before building a new one; close takes
                // NATIVE_LOCK again, which works because Java monitors are reentrant.
                close();
                String modelPath = model.getAbsolutePath();
                String cachePath = new File(
                        context.getCacheDir(), "detector-opencl.cache").getAbsolutePath();
                // The factory receives a flag asking for OpenCL and returns null when nativeCreate
                // yields handle 0, signalling that this backend could not be created.
                fallback = new DetectorFallback<>(use -> {
                    CaptureDiagnostics.event("native_create " + (use ? "OpenCL" : "CPU"));
                    long handle = nativeCreate(modelPath, cachePath, use);
                    if (handle == 0) return null;
                    CaptureDiagnostics.event("native_ready " + nativeBackendName(handle));
                    Log.i(TAG, "detector backend=" + nativeBackendName(handle));
                    return new DetectorFallback.Runner<Bitmap, float[]>() {
                        // Zeroed by close so a second close does not pass the same handle to
                        // nativeClose twice.
                        private long nativeHandle = handle;
                        private final DetectorPixelBuffer pixelBuffer =
                                new DetectorPixelBuffer();

                        @Override
                        public float[] run(Bitmap bitmap) {
                            int width = bitmap.getWidth(), height = bitmap.getHeight();
                            stage("pixels");
                            long pixelStarted = SystemClock.elapsedRealtime();
                            int[] pixels;
                            // The finally blocks record the pixel-read and native timings even
                            // when the call throws.
                            try { pixels = pixelBuffer.read(bitmap); }
                            finally { timed(2, pixelStarted); }
                            stage("native");
                            long nativeStarted = SystemClock.elapsedRealtime();
                            float[] output;
                            try { output = nativeDetect(nativeHandle, pixels, width, height); }
                            finally { timed(3, nativeStarted); }
                            // Only a complete detection tensor is accepted.
                            return output == null || output.length != 30 * 60
                                    ? null : output;
                        }

                        @Override public void close() {
                            long value = nativeHandle;
                            nativeHandle = 0;
                            pixelBuffer.close();
                            if (value != 0) nativeClose(value);
                        }
                    };
                });
                // Passes whether the OpenCL library loaded in the static block; isInitialized then
                // reports whether a ready runner resulted.
                fallback.initialize(OPENCL_AVAILABLE);
                return isInitialized();
            }
        } catch (Throwable error) {
            CaptureDiagnostics.failure("detector_initialize", error);
            Log.e(TAG, "Unable to initialize supplied YOLO26n MNN model", error);
            close();
            return false;
        }
    }

    float[] detect(Bitmap bitmap) {
        stage("detect_wait");
        long started = SystemClock.elapsedRealtime();
        synchronized (NATIVE_LOCK) {
            // Records how long this call waited for NATIVE_LOCK.
            timed(8, started);
            DetectorFallback<Bitmap, float[]> value = fallback;
            // Null when not initialized or given no bitmap; otherwise the fallback's result for
            // this bitmap.
            return value == null || bitmap == null ? null : value.detect(bitmap);
        }
    }

    /**
     * The elapsed time passed to decode covers the lock wait, pixel read and native inference
     * together; the first-detection event is logged once per instance.
     */
    AndroidInferenceResult detectResult(Bitmap bitmap) {
        if (!firstDetectionStarted) {
            firstDetectionStarted = true;
            CaptureDiagnostics.event("first_native_detect");
        }
        long started = SystemClock.elapsedRealtime();
        float[] raw = detect(bitmap);
        if (raw == null || bitmap == null) return null;
        return DetectorPostprocessor.decode(
                raw, bitmap.getWidth(), bitmap.getHeight(),
                SystemClock.elapsedRealtime() - started);
    }

    boolean isInitialized() {
        synchronized (NATIVE_LOCK) {
            DetectorFallback<Bitmap, float[]> value = fallback;
            return value != null && value.ready();
        }
    }

    /**
     * A second call finds fallback null and does nothing more.
     */
    void close() {
        synchronized (NATIVE_LOCK) {
            DetectorFallback<Bitmap, float[]> value = fallback;
            if (value != null) value.close();
            fallback = null;
        }
    }

    private static native long nativeCreate(
            String model, String cache, boolean requestOpenCl);
    private static native float[] nativeDetect(
            long handle, int[] pixels, int width, int height);
    private static native void nativeClose(long handle);
    private static native String nativeBackendName(long handle);
}
