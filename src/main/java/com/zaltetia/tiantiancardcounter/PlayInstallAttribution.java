/*
 * Install attribution with no effect: resume ignores its argument and login returns the body it is
 * given.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;

import org.json.JSONObject;

/**
 * No-op install attribution: resume does nothing and login returns the body unchanged.
 */
final class PlayInstallAttribution {
    static void resume(Context ignored) {}

    static JSONObject login(Context ignored, JSONObject body) {
        return body;
    }
}
