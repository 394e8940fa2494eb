/*
 * Stand-in for the device around the app under Robolectric (host side, never called by the app):
 * the system pages that a user answers (overlay permission, screen-recording consent) and the
 * device's orientation. The start command and the tests call it.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Intent;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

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
        // The screen-recording consent page: the user starts recording.
        if (intent.getComponent() != null && intent.getComponent().getClassName().contains("MediaProjectionPermission"))
            return new Intent();
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            return null;
        }
        return null;
    }

    static void frames(File folder, Runnable settle) {
        HostCapture.frames(folder, settle);
    }

    /** The user turns the phone between portrait and landscape. */
    static void turn() {
        boolean landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
    }

}
