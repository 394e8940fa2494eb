/*
 * Runs a foreground service that mirrors the screen through MediaProjection into an ImageReader,
 * blanks the app's own overlay out of each frame, and runs card detection and tracking on one
 * inference thread, then pushes the outcome to the overlay. onStartCommand obtains the projection
 * and calls startCapture, which builds the capture HandlerThread, reader, virtual display and
 * executor. onImageAvailable copies admitted frames on the capture thread and hands them to
 * processFrame on the inference thread. Each frame carries a surface generation, so work from
 * before a resize is discarded. stopCapture tears everything down and is reached from the
 * projection callback, from failures, or from onDestroy.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class CaptureService extends Service {
    public static final String ACTION_STATE = "com.zaltetia.tiantiancardcounter.STATE";
    private static final String TAG = "TianTianCapture";
    private static final int NOTIFICATION_ID = 18;
    /**
     * Static and volatile so other components and threads can read it through isRunning; set true
     * at the end of startCapture and false at the start of stopCapture.
     */
    private static volatile boolean running;
    private MediaProjection projection;
    private MediaProjection.Callback projectionCallback;
    private VirtualDisplay display;
    private DisplayManager.DisplayListener legacyDisplayListener;
    private ImageReader reader;
    private ImageReader.OnImageAvailableListener imageListener;
    private GameAllowanceStore allowance;
    private OverlayController overlay;
    private MnnDetector mnnDetector;
    private GameConfiguration configuration;
    private final OrientationRecovery orientation = new OrientationRecovery();
    private AndroidTrackerSession tracker;
    /**
     * These recovery helpers and the interference check keep per-surface state; processFrame
     * resets them whenever the surface generation changes.
     */
    private final ThreePlayerWrappedRecovery wrappedRecovery = new ThreePlayerWrappedRecovery();
    private final ShuangkouJokerRecovery shuangkouJokerRecovery = new ShuangkouJokerRecovery();
    private final CaptureInterference interference = new CaptureInterference();
    private final WakengBadgeRecognition wakengBadgeRecognition = new WakengBadgeRecognition();
    private final StarJokerRecognition starJokerRecognition = new StarJokerRecognition();
    private final LaiJokerRecognition laiJokerRecognition = new LaiJokerRecognition();
    private HandlerThread captureThread;
    private Handler captureHandler;
    private ExecutorService inferenceExecutor;
    private PerformanceDiagnostics performance;
    private final PerformanceWindow performanceWindow = new PerformanceWindow();
    /**
     * A successful start must be matched by exactly one finish: onImageAvailable calls it if the
     * frame never reaches the executor, otherwise processFrame's finally block does.
     */
    private final FrameAdmission frameAdmission = new FrameAdmission(500L);
    /**
     * Each copied bitmap is released back to the buffer instance it came from, which is passed
     * along with the frame, because stopCapture nulls and closes this field while frames may still
     * be queued.
     */
    private CaptureBitmapBuffer captureBitmaps;
    /**
     * Written on the main thread by stopCapture and read on the capture and inference threads,
     * hence volatile.
     */
    private volatile boolean captureActive;
    private volatile boolean detectorReady;
    private int captureWidth;
    private int captureHeight;
    /**
     * Incremented only by a successful restartCaptureSurface; frames are stamped with it at
     * capture time and processFrame drops any frame whose stamp no longer matches.
     */
    private volatile long surfaceGeneration;
    /**
     * Touched only on the inference thread; starting at -1 while surfaceGeneration starts at 0
     * makes the very first processed frame run the per-surface reset.
     */
    private long inferenceGeneration = -1L;
    /**
     * Starts at -1, so the first frame after start is always dropped while the current overlay
     * mask revision is recorded; later revision changes also drop one frame each.
     */
    private long maskRevision = -1L;
    private long receivedFrames;
    private long processedFrames;
    private long captureStartedAt;
    private boolean firstFailureRecorded;
    /**
     * A fresh random id per service instance; it prefixes reward round keys and scopes the
     * allowance gate, so round ids from an earlier service instance cannot collide with this
     * one's.
     */
    private final String quotaSession = UUID.randomUUID().toString();
    private final RoundAllowanceGate allowanceGate = new RoundAllowanceGate(quotaSession);

    static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The "capture" channel must exist before startForeground posts the notification built on
        // it.
        createChannel();
        allowance = new GameAllowanceStore(this);
        overlay = new OverlayController(this);
        mnnDetector = new MnnDetector();
        configuration = new GamePreferences(this).load();
        tracker = new AndroidTrackerSession(configuration);
        MembershipAccess.refresh(this, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there are no projection extras to start from, so the service stops
        // itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start while already capturing is ignored so a second projection and virtual
        // display are never created.
        if (running && projection != null) return START_NOT_STICKY;
        try {
        CaptureDiagnostics.event("foreground_start");
        captureStartedAt = SystemClock.elapsedRealtime();
        // The foreground notification is posted before the projection is requested, since the
        // platform requires a running foreground service for media projection; the early-stop
        // paths below therefore all follow startForeground.
        startForeground(NOTIFICATION_ID, notification());
        if (!configuration.validationError().isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The consent result is expected in the "resultCode" and "resultData" extras; anything but
        // RESULT_OK with data stops the service.
        int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra("resultData");
        if (resultCode != Activity.RESULT_OK || data == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(resultCode, data);
        if (projection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // onCapturedContentResize arrives on the main looper; it only posts the resize to the
        // capture thread, and restartCaptureSurface checks the size again under the service lock.
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onCapturedContentResize(int width, int height) {
                if (width > 0 && height > 0
                        && (width != captureWidth || height != captureHeight)) {
                    Handler handler = captureHandler;
                    if (handler != null)
                        handler.post(() -> resizeCaptureSafely(width, height));
                }
            }

            @Override
            public void onStop() {
                // Called when the user or system ends the projection; capture is torn down from
                // the main thread.
                stopCapture("projection_callback");
            }
        };
        // The callback is registered before startCapture creates the virtual display, which the
        // platform requires on newer Android versions.
        projection.registerCallback(projectionCallback,
                new Handler(Looper.getMainLooper()));
        startCapture();
        } catch (RuntimeException error) {
            captureFailed("projection_start", error);
        }
        return START_NOT_STICKY;
    }

    private void startCapture() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display primary = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        primary.getRealMetrics(metrics);
        // captureWidth and captureHeight are zero on a first start, so the display's real metrics
        // are used; for example a 1080x2400 screen gives a 1080x2400 reader.
        int width = captureWidth > 0 ? captureWidth : metrics.widthPixels;
        int height = captureHeight > 0 ? captureHeight : metrics.heightPixels;
        captureWidth = width;
        captureHeight = height;
        CaptureDiagnostics.event("capture_surface " + width + "x" + height);
        Log.i(TAG, "capture surface=" + width + "x" + height
                + " density=" + metrics.densityDpi);
        captureThread = new HandlerThread("tiantian-capture");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        // Up to three RGBA_8888 images may be held; onImageAvailable uses acquireLatestImage,
        // which skips older pending images.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        captureBitmaps = new CaptureBitmapBuffer();
        captureActive = true;
        detectorReady = false;
        performanceWindow.dualHand(tracker.dualHandDiagnostics());
        try {
            performance = new PerformanceDiagnostics(this, configuration,
                    performanceWindow);
        } catch (RuntimeException error) {
            CaptureDiagnostics.failure("performance_start", error);
        }
        mnnDetector.performance = performanceWindow;
        // A single-thread executor runs detector initialization, every frame and the final
        // detector close strictly in submission order, so no frame runs before initialization
        // finishes.
        inferenceExecutor = Executors.newSingleThreadExecutor(task ->
                new Thread(task, "tiantian-inference"));
        inferenceExecutor.execute(() -> {
            if (!captureActive) return;
            CaptureDiagnostics.event("detector_initializing");
            boolean initialized = mnnDetector.initialize(this);
            // 模型异步加载完成后仍需确认用户没有已经停止识别。
            detectorReady = initialized && captureActive;
            performanceWindow.stage(detectorReady ? "idle" : "inactive",
                    SystemClock.elapsedRealtime());
            CaptureDiagnostics.event("detector_ready=" + detectorReady);
            Log.i(TAG, "MNN detector ready=" + detectorReady);
            // The tracker is paused and the overlay updated only if initialization failed while
            // capture is still active; a stop during loading publishes nothing.
            if (!initialized && captureActive) {
                tracker.pause("识别模型未就绪，请重新开始");
                publish();
            }
        });
        // Kept in a field so restartCaptureSurface can attach the same listener to a replacement
        // reader.
        imageListener = this::onImageAvailable;
        reader.setOnImageAvailableListener(imageListener, captureHandler);
        // The virtual display mirrors the screen into the reader's surface at the same size as the
        // reader and the display density.
        display = projection.createVirtualDisplay("TianTianCapture", width, height,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, null);
        Log.i(TAG, "virtual display created=" + (display != null));
        running = true;
        // Needs captureHandler, so it runs only after the capture thread has been created.
        observeLegacyDisplaySize();
        CaptureDiagnostics.event("overlay_show_begin");
        overlay.show("已连接录屏 · 等待牌面");
        CaptureDiagnostics.event("overlay_attached");
        broadcast(true);
    }

    /**
     * Runs on the capture thread and is synchronized with restartCaptureSurface and stopCapture,
     * so the reader cannot be swapped or closed while a frame is being copied; callbacks from a
     * replaced reader fail the source check.
     */
    private synchronized void onImageAvailable(ImageReader source) {
        if (!captureActive || source == null || source != reader) return;
        CaptureBitmapBuffer buffer = captureBitmaps;
        Image image = null;
        Bitmap source32 = null;
        boolean admitted = false;
        try {
            image = source.acquireLatestImage();
            if (image == null) return;
            receivedFrames++;
            performanceWindow.received();
            if (receivedFrames == 1L) {
                CaptureDiagnostics.event("first_capture_frame " + image.getWidth()
                        + "x" + image.getHeight());
                Log.i(TAG, "frame received=" + receivedFrames
                        + " size=" + image.getWidth() + "x" + image.getHeight());
            }
            long arrivedAt = SystemClock.elapsedRealtime();
            // A null snapshot means no usable mask for this size and time, so the frame is dropped
            // uncopied.
            OverlayCaptureMask.Region mask = overlay.captureMask().snapshot(image.getWidth(),
                    image.getHeight(), arrivedAt);
            if (mask == null) {
                performanceWindow.drop(0);
                return;
            }
            if (maskRevision != mask.revision) {
                maskRevision = mask.revision;
                performanceWindow.drop(0);
                return;
            }
            if (!detectorReady) {
                performanceWindow.drop(1);
                return;
            }
            // Frames refused by admission are dropped before the costly copy; from here on the
            // finally block must call finish unless ownership moves to the inference task.
            if (!frameAdmission.start(arrivedAt)) {
                performanceWindow.drop(2);
                return;
            }
            admitted = true;
            Image.Plane plane = image.getPlanes()[0];
            long copyStartedAt = SystemClock.elapsedRealtime();
            try {
                // 在副本上遮盖悬浮窗区域后再交给识别。
                source32 = buffer.copy(plane.getBuffer(), image.getWidth(),
                        image.getHeight(), plane.getRowStride(), plane.getPixelStride());
                OverlayCaptureMask.apply(source32, mask);
            } finally {
                // The copy duration is recorded even when the copy or masking throws.
                performanceWindow.record(0,
                        SystemClock.elapsedRealtime() - copyStartedAt);
            }
            // The generation is read before queuing, so a resize that happens while the frame
            // waits is detected in processFrame.
            long generation = surfaceGeneration;
            final Bitmap fastFrame = source32;
            final long fastCapturedAt = arrivedAt;
            final long queuedAt = SystemClock.elapsedRealtime();
            // If the executor has been shut down this throws, and the finally block still releases
            // the bitmap and the admission.
            inferenceExecutor.execute(() -> processFrame(fastFrame, fastCapturedAt,
                    queuedAt, generation, mask, buffer));
            // 位图和帧许可已交给推理任务释放。
            admitted = false;
            source32 = null;
        } catch (Throwable error) {
            Log.e(TAG, "capture frame failed", error);
        } finally {
            // Only reached with a non-null bitmap or a held admission when the frame was not
            // handed to the inference task; the image is always closed so the reader can reuse it.
            if (source32 != null) buffer.release(source32);
            if (admitted) frameAdmission.finish();
            if (image != null) image.close();
        }
    }

    /**
     * Returns quietly when not running, when either size is not positive, or when the size is
     * unchanged; for example turning 1080x2400 into 2400x1080 swaps in a new reader, resizes the
     * display and bumps the generation.
     */
    synchronized void restartCaptureSurface(int newWidth, int newHeight) {
        if (!running || projection == null || newWidth <= 0 || newHeight <= 0
                || (newWidth == captureWidth && newHeight == captureHeight)) return;
        Log.i(TAG, "capture resize=" + newWidth + "x" + newHeight);
        CaptureDiagnostics.event("capture_resize " + newWidth + "x" + newHeight);
        VirtualDisplay currentDisplay = display;
        Handler handler = captureHandler;
        ImageReader oldReader = reader;
        ImageReader.OnImageAvailableListener listener = imageListener;
        if (currentDisplay == null || handler == null
                || listener == null) return;
        // The old reader is detached first so it delivers no frames during the switch.
        if (oldReader != null) oldReader.setOnImageAvailableListener(null, null);
        ImageReader replacement =
                ImageReader.newInstance(newWidth, newHeight, PixelFormat.RGBA_8888, 3);
        try {
            replacement.setOnImageAvailableListener(listener, handler);
            // The display's surface is cleared before resizing and then pointed at the new
            // reader's surface.
            currentDisplay.setSurface(null);
            currentDisplay.resize(newWidth, newHeight,
                    getResources().getDisplayMetrics().densityDpi);
            currentDisplay.setSurface(replacement.getSurface());
        } catch (RuntimeException error) {
            releaseResource("failed_reader_close", replacement::close);
            throw error;
        }
        // Fields are updated only after the display accepted the new surface; the generation bump
        // makes frames queued from the old surface stale.
        reader = replacement;
        if (oldReader != null) oldReader.close();
        captureWidth = newWidth;
        captureHeight = newHeight;
        surfaceGeneration++;
    }

    /**
     * Entry point for both resize sources; any runtime error becomes a full capture shutdown
     * instead of escaping to the handler thread.
     */
    void resizeCaptureSafely(int newWidth, int newHeight) {
        try {
            restartCaptureSurface(newWidth, newHeight);
        } catch (RuntimeException error) {
            captureFailed("capture_resize", error);
        }
    }

    /**
     * May be called on any thread; the stop and the toast are posted to the main looper, where
     * Toast and the service lifecycle calls can run.
     */
    void captureFailed(String stage, RuntimeException error) {
        Log.e(TAG, stage + " failed", error);
        CaptureDiagnostics.failure(stage, error);
        new Handler(Looper.getMainLooper()).post(() -> {
            stopCapture("failure_" + stage);
            Toast.makeText(this,
                    "录屏连接中断，请重新开始；如反复发生，可在设置中复制故障诊断",
                    Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Below API 34 the default display is watched instead, and each change resizes capture to its
     * real metrics.
     */
    private void observeLegacyDisplaySize() {
        // Android 14+ 由 MediaProjection.Callback.onCapturedContentResize 通知尺寸变化。
        if (Build.VERSION.SDK_INT >= 34) return;
        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display primary = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Runnable resize = () -> {
            // The listener may still fire after stopCapture cleared running but before it
            // unregistered the listener.
            if (!running) return;
            DisplayMetrics metrics = new DisplayMetrics();
            primary.getRealMetrics(metrics);
            resizeCaptureSafely(metrics.widthPixels, metrics.heightPixels);
        };
        legacyDisplayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                if (displayId == primary.getDisplayId()) resize.run();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        };
        // Callbacks run on the capture thread, and one resize is posted at once to catch a size
        // change that happened before registration; an unchanged size returns early.
        displayManager.registerDisplayListener(legacyDisplayListener, captureHandler);
        captureHandler.post(resize);
    }

    /**
     * Runs on the inference thread and owns the frame bitmap and the admission; the finally block
     * always returns the bitmap to its buffer and finishes the admission, whatever path is taken.
     */
    private void processFrame(Bitmap frame, long capturedAt, long queuedAt,
                              long generation,
                              OverlayCaptureMask.Region mask,
                              CaptureBitmapBuffer buffer) {
        long started = SystemClock.elapsedRealtime();
        performanceWindow.record(1, started - queuedAt);
        performanceWindow.stage("work", started);
        String stage = "idle";
        try {
            // Stale frames, whether after a stop, a resize or a mask change, are dropped without
            // touching the tracker or the overlay.
            if (!captureActive || generation != surfaceGeneration
                    || !overlay.captureMask().current(mask)) {
                performanceWindow.drop(4);
                return;
            }
            // The first frame of a new generation restarts the orientation search in automatic
            // mode, clears interference and recovery state and pauses the tracker until new
            // results arrive.
            if (inferenceGeneration != generation) {
                if (configuration.direction.equals("自动"))
                    orientation.surfaceChanged();
                interference.reset();
                wrappedRecovery.reset();
                shuangkouJokerRecovery.reset();
                tracker.pause(configuration.direction.equals("自动")
                        ? "正在确认画面方向"
                        : "等待游戏画面");
                inferenceGeneration = generation;
            }
            if (mnnDetector == null || !mnnDetector.isInitialized()) {
                tracker.pause("识别模型未就绪，请重新开始");
            } else {
                // In landscape mode a portrait frame, width smaller than height, is skipped and
                // the player is asked to rotate.
                if (configuration.direction.equals("横向")
                        && frame.getWidth() < frame.getHeight()) {
                    performanceWindow.skipped();
                    performanceWindow.drop(3);
                    tracker.pause("请切换横屏游戏");
                } else if (interference.blocked(frame::getPixel, frame.getWidth(), frame.getHeight(),
                        capturedAt)) {
                    performanceWindow.drop(6);
                    tracker.pause("共享画面黑屏，请确认游戏画面可见");
                } else {
                    AndroidInferenceResult result = detectOriented(frame, mask);
                    // Checked again after detection because detection takes time, during which a
                    // stop, resize or mask change can occur.
                    if (!captureActive || generation != surfaceGeneration
                            || !overlay.captureMask().current(mask)) {
                        performanceWindow.drop(4);
                        return;
                    }
                    if (result == null) performanceWindow.drop(5);
                    // The pause message depends on why there is no result: the detector is
                    // uninitialized, the automatic orientation search is still running, or
                    // neither.
                    if (result == null) tracker.pause(!mnnDetector.isInitialized()
                            ? "识别暂不可用，请重新开始"
                            : configuration.direction.equals("自动")
                            && orientation.searching()
                            ? "正在确认画面方向" : "识别暂不可用");
                    else {
                        processedFrames++;
                        performanceWindow.completed();
                        // Counts detections flagged with an unknown suit; it is recorded alongside
                        // the total detection count for this frame.
                        int foreignGameSuitPixels = 0;
                        for (AndroidDetection detection : result.cards) {
                            if (detection.unknownSuit) foreignGameSuitPixels++;
                        }
                        performanceWindow.record(9,
                                result.cards.size());
                        performanceWindow.record(10,
                                foreignGameSuitPixels);
                        if (processedFrames == 1L)
                            CaptureDiagnostics.event("first_inference_complete");
                        long trackingStarted = SystemClock.elapsedRealtime();
                        // Read before consumeFrame so the log below fires only on the frame where
                        // the confirmed size moves from 17 to 20.
                        int beforeInitialSize = tracker.confirmedInitialHandSize();
                        performanceWindow.stage("tracking",
                                trackingStarted);
                        try {
                            tracker.consumeFrame(result, capturedAt);
                        } finally {
                            performanceWindow.record(6,
                                    SystemClock.elapsedRealtime() - trackingStarted);
                        }
                        if (beforeInitialSize == 17
                                && tracker.confirmedInitialHandSize() == 20) {
                            Log.i(TAG, "pickup confirmed round=" + tracker.roundId()
                                    + tracker.observationSummary());
                        }
                        // Pipeline timing is logged for the first and every 30th processed frame;
                        // the debug line below appears only in debuggable builds, on the first and
                        // every 15th frame.
                        if (processedFrames == 1L || processedFrames % 30L == 0L)
                            Log.i(TAG, "pipeline frame=" + processedFrames
                                    + " detectorMs=" + result.detectorMillis
                                    + " trackingMs="
                                    + (SystemClock.elapsedRealtime() - trackingStarted)
                                    + " resultAgeMs=" + (SystemClock.elapsedRealtime() - capturedAt)
                                    + " phase=" + tracker.phase()
                                    + " hand=" + tracker.expectedHandSize()
                                    + tracker.observationSummary());
                        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                                && (processedFrames == 1
                                || processedFrames % 15 == 0)) {
                            Log.d(TAG, "session frame=" + processedFrames
                                    + " raw=" + result.rawDetectionCount
                                    + " phase=" + tracker.phase()
                                    + " round=" + tracker.roundId()
                                    + " hand=" + tracker.expectedHandSize());
                        }
                    }
                }
            }
            // Every non-stale frame updates the overlay, including the pause paths above.
            if (captureActive) publish();
        } catch (Throwable error) {
            Log.e(TAG, "inference frame failed", error);
            // Only the first inference failure of this service instance is sent to diagnostics;
            // the flag is never reset.
            if (!firstFailureRecorded) {
                firstFailureRecorded = true;
                CaptureDiagnostics.failure("inference", error);
            }
            // The pause is published only if the frame still belongs to an active, current
            // surface.
            if (captureActive && generation == surfaceGeneration) {
                tracker.pause("识别暂不可用");
                publish();
            }
        } finally {
            performanceWindow.tracking(tracker.phase().name(), tracker.roundId(),
                    tracker.diagnosticObservedHandCount(), tracker.confirmedInitialHandSize());
            performanceWindow.record(7,
                    SystemClock.elapsedRealtime() - started);
            if (captureActive) {
                performanceWindow.stage(stage, SystemClock.elapsedRealtime());
            } else performanceWindow.stage("inactive", SystemClock.elapsedRealtime());
            buffer.release(frame);
            frameAdmission.finish();
        }
    }

    /**
     * At 0 degrees detection runs on the frame itself; otherwise on a rotated copy, while
     * finishDetection gets the original width, height and angle so the mask can be mapped, for
     * example a 2400x1080 frame at 90 degrees becomes 1080x2400.
     */
    private AndroidInferenceResult detectAtRotation(Bitmap source, int degrees,
                                                    OverlayCaptureMask.Region mask) {
        if (degrees == 0) {
            return finishDetection(source, mnnDetector.detectResult(source), mask,
                    source.getWidth(), source.getHeight(), degrees);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
        try {
            return finishDetection(rotated, mnnDetector.detectResult(rotated),
                    mask, source.getWidth(), source.getHeight(), degrees);
        } finally {
            // Only a bitmap createBitmap newly made is recycled; the source belongs to the capture
            // buffer.
            if (rotated != source) rotated.recycle();
        }
    }

    /**
     * Applies the overlay exclusion, then the badge check when enabled, then exactly one of three
     * paths: lai joker recognition, which wins if both are set, star joker recognition, or the two
     * recoveries chained; a null inference passes through as null.
     */
    private AndroidInferenceResult finishDetection(Bitmap source,
                                                   AndroidInferenceResult inferred,
                                                   OverlayCaptureMask.Region mask,
                                                   int sourceWidth, int sourceHeight,
                                                   int degrees) {
        if (inferred == null) return null;
        AndroidInferenceResult excluded = inferred.withCaptureExclusion(
                mask, sourceWidth, sourceHeight, degrees);
        long started = SystemClock.elapsedRealtime();
        if (WakengBadgeRecognition.enabled(configuration)) {
            excluded = wakengBadgeRecognition.inspect(configuration, excluded,
                    source.getWidth(), source.getHeight(),
                    started, source::getPixel);
        }
        if (configuration.laiJokers()) {
            performanceWindow.stage("star", started);
            try {
                return laiJokerRecognition.inspect(configuration, excluded,
                        source.getWidth(), source.getHeight(),
                        (x, y, width, height, pixels) ->
                                source.getPixels(pixels, 0, width, x, y, width, height));
            } finally {
                performanceWindow.record(4,
                        SystemClock.elapsedRealtime() - started);
            }
        }
        if (configuration.starJokers()) {
            performanceWindow.stage("star", started);
            try {
                return starJokerRecognition.inspect(configuration, excluded,
                        source.getWidth(), source.getHeight(),
                        (x, y, width, height, pixels) ->
                                source.getPixels(pixels, 0, width, x, y, width, height));
            } finally {
                performanceWindow.record(4,
                        SystemClock.elapsedRealtime() - started);
            }
        }
        performanceWindow.stage("recovery", started);
        try {
            // The joker recovery runs first and its output feeds the wrapped recovery; both may
            // call the detector again.
            AndroidInferenceResult joker = shuangkouJokerRecovery.recover(source, excluded, tracker,
                    mnnDetector::detectResult);
            return wrappedRecovery.recover(source, joker, tracker, mnnDetector::detectResult);
        } finally {
            performanceWindow.record(5,
                    SystemClock.elapsedRealtime() - started);
        }
    }

    /**
     * A fixed direction uses its configured rotation; in automatic mode the orientation helper
     * picks the angle to try, and a result is kept only when the tracker sees a strong hand
     * observation, otherwise null signals that the search goes on.
     */
    private AndroidInferenceResult detectOriented(Bitmap frame,
                                                  OverlayCaptureMask.Region mask) {
        String direction = configuration.direction;
        if (!direction.equals("自动"))
            return detectAtRotation(frame, GameConfiguration.rotationDegrees(direction), mask);
        int degrees = orientation.nextRotation();
        AndroidInferenceResult result = detectAtRotation(frame, degrees, mask);
        if (result == null) return null;
        boolean verifiedOrientation = tracker.strongHandObservation(result);
        return orientation.accept(verifiedOrientation, verifiedOrientation)
                ? result : null;
    }

    /**
     * Called on the inference thread; it refreshes access state, decides whether this round may
     * show results, and updates the overlay with a matching caption.
     */
    private void publish() {
        MembershipAccess.refresh(this, false);
        RewardAccess.refresh(this, false);
        boolean unlimited = MembershipAccess.active(this);
        // Credits are the remaining allowance plus the reward balance plus one if this round is
        // already granted or pending; for example 2 remaining, 0 balance and a granted round give
        // 3.
        String rewardRound = quotaSession + "-" + tracker.roundId();
        int availableCredits = allowance.remaining() + RewardAccess.balance()
                + (RewardAccess.granted(rewardRound)
                || RewardAccess.needsResolve(rewardRound) ? 1 : 0);
        // When the gate admits a round, the callback prefers an existing grant, then a pending
        // reward, then the local allowance while any remains, and only then a new reward
        // admission.
        boolean allowed = allowanceGate.allow(tracker.isCalibrated(),
                tracker.roundId(), unlimited, availableCredits, roundKey ->
                        RewardAccess.granted(roundKey)
                        || (RewardAccess.needsResolve(roundKey)
                        ? RewardAccess.admit(this, roundKey)
                        : allowance.remaining() > 0
                        ? allowance.admit(roundKey)
                        : RewardAccess.admit(this, roundKey)));
        if (overlay != null) overlay.updateAccess(tracker.snapshot(), tracker.isCalibrated(), unlimited
                        ? RoundAllowanceGate.caption(true, 0, false)
                        : allowed
                        ? RewardAccess.caption(allowance.remaining())
                        : !RewardAccess.notice().isEmpty()
                        ? RewardAccess.notice()
                        : "可用额度已用完 · 点击回应用购买",
                !allowed, !unlimited);
    }

    /**
     * Synchronized with frame capture and resizing and safe to call repeatedly, since each
     * resource field is nulled as it is released; wasActive only controls the diagnostics events.
     */
    private synchronized void stopCapture(String source) {
        boolean wasActive = captureActive || projection != null;
        if (wasActive) {
            CaptureDiagnostics.event("capture_stopping source=" + source
                    + " elapsedMs=" + (SystemClock.elapsedRealtime() - captureStartedAt)
                    + " frames=" + receivedFrames
                    + " processed=" + processedFrames);
            CaptureDiagnostics.captureEnvironment(this);
        }
        // Flags are cleared first so in-flight capture and inference work bails out before it
        // touches resources released below.
        running = false;
        captureActive = false;
        detectorReady = false;
        if (performance != null) performance.stop();
        CaptureBitmapBuffer buffers = captureBitmaps;
        captureBitmaps = null;
        if (buffers != null)
            releaseResource("capture_buffers_close", buffers::close);
        ExecutorService executor = inferenceExecutor;
        inferenceExecutor = null;
        if (executor != null) {
            // Closing is queued on the inference thread behind frames already submitted; if the
            // executor already refuses work, a separate thread closes it, and shutdown lets queued
            // tasks finish.
            Runnable closeDetector = () -> {
                if (mnnDetector != null) releaseResource("detector_close", mnnDetector::close);
            };
            try {
                // 在推理线程上排在已提交的帧之后关闭检测器。
                executor.execute(closeDetector);
            } catch (RejectedExecutionException executorClosed) {
                new Thread(closeDetector, "detector-close").start();
            } finally {
                executor.shutdown();
            }
        }
        // Each teardown step goes through releaseResource, so one failing step does not skip the
        // rest.
        DisplayManager.DisplayListener displayListener = legacyDisplayListener;
        legacyDisplayListener = null;
        if (displayListener != null)
            releaseResource("display_listener_remove",
                    () -> ((DisplayManager) getSystemService(DISPLAY_SERVICE))
                            .unregisterDisplayListener(displayListener));
        VirtualDisplay currentDisplay = display;
        display = null;
        if (currentDisplay != null)
            releaseResource("display_release", currentDisplay::release);
        ImageReader currentReader = reader;
        reader = null;
        if (currentReader != null)
            releaseResource("reader_close", currentReader::close);
        HandlerThread currentThread = captureThread;
        captureThread = null;
        captureHandler = null;
        if (currentThread != null)
            releaseResource("capture_thread_stop", currentThread::quitSafely);
        MediaProjection currentProjection = projection;
        projection = null;
        MediaProjection.Callback callback = projectionCallback;
        projectionCallback = null;
        if (currentProjection != null) {
            // The callback is removed before stopping the projection so its onStop does not start
            // another stopCapture.
            if (callback != null)
                releaseResource("projection_callback_remove",
                        () -> currentProjection.unregisterCallback(callback));
            releaseResource("projection_stop", currentProjection::stop);
        }
        if (overlay != null) releaseResource("overlay_hide", overlay::hide);
        releaseResource("state_broadcast", () -> broadcast(false));
        // Runs even when nothing was active, so a start that stopped early still removes its
        // notification and tells listeners capture is off.
        releaseResource("foreground_stop", () -> stopForeground(STOP_FOREGROUND_REMOVE));
        stopSelf();
        if (wasActive) CaptureDiagnostics.event("capture_stopped source=" + source);
    }

    /**
     * Runs one teardown step and logs and records any runtime exception instead of propagating it.
     */
    static void releaseResource(String stage, Runnable release) {
        try {
            release.run();
        } catch (RuntimeException error) {
            Log.e(TAG, stage + " failed", error);
            CaptureDiagnostics.failure(stage, error);
        }
    }

    /**
     * Removing the task only logs; capture keeps running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        CaptureDiagnostics.event("service_task_removed");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Releases capture resources even when the service is destroyed without an earlier stop.
     */
    @Override
    public void onDestroy() {
        CaptureDiagnostics.event("service_destroyed active=" + captureActive);
        stopCapture("service_destroyed");
        super.onDestroy();
    }

    /**
     * setPackage limits delivery of the running-state broadcast to this app.
     */
    private void broadcast(boolean active) {
        sendBroadcast(new Intent(ACTION_STATE)
                .setPackage(getPackageName())
                .putExtra("running", active));
    }

    /**
     * The immutable PendingIntent reopens MainActivity; the text shows the configured game and
     * player count.
     */
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "capture")
                .setContentTitle("通用记牌器")
                .setContentText(configuration.game + " · " + configuration.players + "人 · 正在记牌")
                .setContentIntent(open)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
    }

    private void createChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
                "capture", "记牌服务", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
