/*
 * Records diagnostic events for the capture path in a local journal file and builds a text report
 * from it. install must run first; until then event and failure do nothing, and it also chains an
 * uncaught-exception handler that logs a crash before passing it on. report calls install itself,
 * then adds build and device facts, recent process exit reasons with any stage this code set, and
 * a performance section, trimming the journal to fit a total size. Static state is touched only
 * inside synchronized methods on the class lock.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Keeps a local capture journal. Each event is also recorded as the process
 * state summary so later exit reasons can show the last stage.
 */
final class CaptureDiagnostics {
    private static DiagnosticJournal journal;
    private static Context app;

    static synchronized void install(Context context) {
        // Repeated calls return early, so the handler is chained only once per process.
        if (journal != null) return;
        app = context.getApplicationContext();
        journal = new DiagnosticJournal(new File(app.getFilesDir(), "capture-diagnostic.txt"));
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Logging is wrapped so a failure while recording cannot keep the crash from reaching
            // the previous handler.
            try { failure("uncaught", error); } catch (Throwable ignored) { }
            // With no earlier handler the process is killed directly, exiting with status 10.
            if (previous != null) previous.uncaughtException(thread, error);
            else { Process.killProcess(Process.myPid()); System.exit(10); }
        });
        event("app_open version=" + BuildConfig.VERSION_NAME + '(' + BuildConfig.VERSION_CODE
                + ") channel=" + BuildConfig.UMENG_CHANNEL);
    }

    static synchronized void event(String text) {
        if (journal == null) return;
        // Each journal line starts with wall-clock millis and the pid, so entries from different
        // runs can be told apart.
        try { journal.append(System.currentTimeMillis() + " pid=" + Process.myPid() + ' ' + text); }
        catch (Exception ignored) { }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // With the prefix added, a summary over 128 bytes is not set, leaving the previous
                // stage as the last recorded one.
                byte[] bytes = ("ttcc:" + text).getBytes(StandardCharsets.UTF_8);
                if (bytes.length <= 128) ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .setProcessStateSummary(bytes);
            } catch (RuntimeException ignored) { } // advisory only
        }
    }

    static synchronized void failure(String label, Throwable error) {
        // The label goes through event so it also becomes the process stage summary; the stack
        // trace goes to the journal only.
        event(label + " failed");
        if (journal != null) try { journal.append(DiagnosticJournal.stack(error)); }
        catch (Exception ignored) { }
    }

    static void captureEnvironment(Context context) {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            ActivityManager.RunningAppProcessInfo processState = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the supplied object with this process's state; only
            // importance is logged.
            ActivityManager.getMyMemoryState(processState);
            event("capture_environment interactive=" + power.isInteractive()
                    + " locked=" + keyguard.isKeyguardLocked()
                    + " powerSave=" + power.isPowerSaveMode()
                    + " importance=" + processState.importance);
        } catch (RuntimeException ignored) {
            // A missing service or a throwing call ends in this single fallback event instead of
            // partial values.
            event("capture_environment_unavailable");
        }
    }

    /** Builds a size-bounded local diagnostic report. */
    static synchronized String report(Context context) {
        install(context);
        StringBuilder report = new StringBuilder("通用记牌器本地诊断\n");
        report.append("version=").append(BuildConfig.VERSION_NAME).append('(').append(BuildConfig.VERSION_CODE)
              .append(") channel=").append(BuildConfig.UMENG_CHANNEL).append('\n');
        report.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
              .append(" Android=").append(Build.VERSION.RELEASE).append(" SDK=").append(Build.VERSION.SDK_INT)
              .append('\n');
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ActivityManager activity = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // At most the five most recent exits for this package; pid 0 means any process.
                List<ApplicationExitInfo> exits = activity.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
                for (ApplicationExitInfo exit : exits) {
                    report.append("exit time=").append(exit.getTimestamp()).append(" pid=").append(exit.getPid())
                          .append(" reason=").append(exit.getReason()).append(" status=").append(exit.getStatus())
                          .append(" pssKB=").append(exit.getPss()).append(" rssKB=").append(exit.getRss());
                    byte[] summary = exit.getProcessStateSummary();
                    if (summary != null) {
                        String stage = new String(summary, StandardCharsets.UTF_8);
                        // Only summaries carrying the ttcc: prefix written by event are shown,
                        // prefix included.
                        if (stage.startsWith("ttcc:")) report.append(" stage=").append(stage);
                    }
                    report.append('\n');
                }
                report.append("reason: 3=low memory, 4=Java crash, 5=native crash, 6=ANR, 10=user requested, 16=package updated\n");
            } catch (RuntimeException error) {
                report.append("exit info unavailable: ").append(error.getClass().getSimpleName()).append('\n');
            }
        }
        // Performance data has its own fixed budget and is appended after the journal.
        String performance = PerformanceDiagnostics.recent(context, 1900);
        // The legend is added only when there is performance data to explain.
        if (!performance.isEmpty()) report.append(
                "perf count/avg/max: ms except boxes/unknown; drop=mask/notReady/gate/portrait/stale/null/black; "
                        + "thermal=-1 unavailable,0 none,1-6 severity; batteryDeciC=battery; cpuPct=process\n");
        try {
            // journal is non-null here because install ran at the top.
            String recent = journal.read();
            // Keep the whole report within a fixed size budget.
            report.append(DiagnosticJournal.recent(recent, Math.max(0, 4400 - report.length() - performance.length())));
        } catch (Exception ignored) {
            report.append("local log unavailable\n");
        }
        report.append(performance);
        return report.toString();
    }
}
