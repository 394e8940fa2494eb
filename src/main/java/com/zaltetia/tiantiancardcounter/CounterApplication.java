/*
 * Tracks whether any activity is started and notifies listeners when that foreground state flips.
 * When a stop empties the set, a check is scheduled 200 ms later, and any start in between cancels
 * it, so moving between activities does not report a brief background.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/** Process-wide foreground state, derived from started activities. */
public final class CounterApplication extends Application implements Application.ActivityLifecycleCallbacks {
    interface VisibilityListener { void changed(boolean visible); }
    private final Set<Activity> started = new HashSet<>();
    private final Set<VisibilityListener> listeners = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean visible;
    private final Runnable background = () -> {
        if (started.isEmpty()) publish(false);
    };

    @Override public void onCreate() {
        super.onCreate();
        CaptureDiagnostics.install(this);
        registerActivityLifecycleCallbacks(this);
    }

    /** Registers the listener and reports the current state to it at once. */
    void observe(VisibilityListener listener) {
        // A listener added twice is held only once, since the set removes duplicates.
        listeners.add(listener);
        listener.changed(visible);
    }

    void remove(VisibilityListener listener) { listeners.remove(listener); }

    private void publish(boolean next) {
        // Repeated values are dropped, so listeners see only real changes.
        if (visible == next) return;
        visible = next;
        // Iterating over a copy lets a listener remove itself or others inside its callback.
        for (VisibilityListener listener : new HashSet<>(listeners)) {
            listener.changed(next);
        }
    }

    @Override public void onActivityStarted(Activity activity) {
        started.add(activity);
        main.removeCallbacks(background);
        publish(true);
    }

    @Override public void onActivityStopped(Activity activity) {
        started.remove(activity);
        if (started.isEmpty()) main.postDelayed(background, 200);
    }

    /**
     * Removing the activity here as well keeps a destroyed activity out of the set.
     */
    @Override public void onActivityDestroyed(Activity activity) { started.remove(activity); }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
