/*
 * Appends a line of process performance metrics to a capped journal file from a dedicated
 * background thread, and reads recent lines back. The first sample runs 5 s after construction and
 * then every 30 s until stop, which posts a final stop sample and quits the thread. Each line
 * covers the window since the previous successful sample.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;

final class PerformanceDiagnostics {
    /**
     * Static, so writes from every instance and recent() serialise their access to the same file.
     */
    private static final Object FILE_LOCK = new Object();
    private final Context context;
    private final DiagnosticJournal journal;
    private final PerformanceWindow window;
    private final String config;
    private final HandlerThread thread = new HandlerThread("tiantian-perf");
    private final Handler handler;
    private final long started = SystemClock.elapsedRealtime();
    /**
     * These are changed only by write, which runs only on the handler thread.
     */
    private long lastAt = started, lastCpu = android.os.Process.getElapsedCpuTime(), baselinePss = -1;
    private volatile boolean stopped;
    private final Runnable sampleTask = new Runnable() {
        @Override public void run() {
            // stopped is checked again after writing, so a sample that is running during stop()
            // does not repost itself.
            if (stopped) return;
            write("sample");
            if (!stopped) handler.postDelayed(this, 30_000);
        }
    };
    PerformanceDiagnostics(final Context context, final GameConfiguration config,
                           final PerformanceWindow window) {
        this.window = window;
        this.context = context.getApplicationContext();
        this.config = " v=127" +
                " game=" + config.game + " players=" + config.players + " dir=" + config.direction +
                " star=" + config.starJokers() + " lai=" + config.laiJokers();
        journal = new DiagnosticJournal(new File(this.context.getFilesDir(), "performance-diagnostic.txt"), 10_000);
        window.stage("starting", started);
        thread.start();
        // If the Handler cannot be created, the already started thread is quit before the error is
        // rethrown.
        try { handler = new Handler(thread.getLooper()); } catch (RuntimeException error) {
            thread.quitSafely(); throw error;
        }
        handler.postDelayed(sampleTask, 5_000);
    }

    void stop() {
        if (stopped) return; stopped = true; handler.removeCallbacks(sampleTask);
        // The final sample runs after any work already queued, and the thread quits even if that
        // sample throws.
        handler.post(() -> { try { write("stop"); } finally { thread.quitSafely(); } });
    }

    private void write(final String event) {
        try {
            final long now = SystemClock.elapsedRealtime(), cpu = android.os.Process.getElapsedCpuTime(), pss = Debug.getPss();
            // The first successful sample sets the baseline that deltaKB is measured from.
            if (baselinePss < 0) baselinePss = pss;
            final Runtime rt = Runtime.getRuntime();
            final PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Passing a null receiver returns the sticky battery broadcast without registering
            // anything.
            final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // -1 when the intent or extra is missing; otherwise the value is in tenths of a degree
            // Celsius.
            final int temperature = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            final int thermal = Build.VERSION.SDK_INT >= 29 ? power.getCurrentThermalStatus() : -1;
            // cpuPct is CPU ms over wall ms: 6000 ms of CPU in a 30000 ms window gives 20, and it
            // can exceed 100 when several threads are busy.
            final String line = System.currentTimeMillis() + " perf sid=" + started + " " + event +
                    " age=" + (now - started) + " win=" + (now - lastAt) + config + " " +
                    window.drain(now) + " pssKB=" + pss + " deltaKB=" + (pss - baselinePss) +
                    " javaKB=" + (rt.totalMemory() - rt.freeMemory()) / 1024 +
                    " nativeKB=" + Debug.getNativeHeapAllocatedSize() / 1024 +
                    " cpuPct=" + (Math.max(0, cpu - lastCpu) * 100) / Math.max(1, now - lastAt) +
                    " thermal=" + thermal + " batteryDeciC=" + temperature +
                    " save=" + power.isPowerSaveMode();
            synchronized (FILE_LOCK) { journal.append(line); }
            // A failed sample never reaches this line, so the next window spans both intervals.
            lastAt = now; lastCpu = cpu;
        } catch (Exception error) { /* sampling failures are ignored */ }
    }

    /**
     * Reads the same file under the shared lock and returns up to maximum recent entries, or an
     * empty string on any error.
     */
    static String recent(final Context context, final int maximum) {
        try {
            synchronized (FILE_LOCK) {
                return DiagnosticJournal.recent(new DiagnosticJournal(new File(context.getFilesDir(),
                        "performance-diagnostic.txt"), 10_000).read(), maximum);
            }
        } catch (Exception error) { return ""; }
    }
}
