/*
 * Stand-in for the device around the app under Robolectric (host side, never called by the app):
 * the system pages that a user answers (overlay permission, screen-recording consent) and the
 * device clock. The start command and the tests call it.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Intent;
import android.provider.Settings;

import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

final class HostDevice {
    private HostDevice() {}

    static StandInServer server;

    /** Starts the server stand-in with the release held in -Drelease (none by default). */
    static void install() throws Exception {
        java.security.Security.removeProvider("AndroidKeyStore");
        java.security.Security.addProvider(new HostKeyStore());
        server = new StandInServer(new File(System.getProperty("release", "target/no-release")));
        server.start();
    }

    /** Answers a system page as a user who agrees would; null when the page gives no answer. */
    static Intent system(Intent intent) {
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
            return null;
        }
        return null;
    }

    static void frames(File folder, Runnable settle) {
        throw new UnsupportedOperationException("screen recording comes with the capture pipeline");
    }

    static void nextDay() {
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
    }
}
