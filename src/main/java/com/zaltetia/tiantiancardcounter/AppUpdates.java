/*
 * Checks a remote endpoint for a newer release, validates the offer, caches it, and prompts the
 * user from an activity. AutoCheck ties this to the activity lifecycle: resume starts a background
 * fetch when UpdatePolicy says a check is due, and the UI-thread callback shows a dialog only if
 * the activity is still resumed, alive and not busy. One private preferences file, shared by every
 * method here, holds the last check time, the last prompt time, per-version snooze times and the
 * last fetched offer. Choosing to view the update opens UpdateActivity.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppUpdates {
    static final String BASE = "https://updates.example/tiantian-cardcounter/api/updates/android";

    static final class AutoCheck {
        private final Activity activity;
        private final BooleanSupplier busy;
        private boolean resumed;
        /**
         * Stops a second fetch from starting while one is in flight; it is cleared only in the
         * UI-thread callback.
         */
        private boolean checking;
        private AlertDialog dialog;

        AutoCheck(Activity activity, BooleanSupplier busy) {
            this.activity = activity;
            this.busy = busy;
        }

        void resume() {
            resumed = true;
            long now = System.currentTimeMillis();
            if (busy.getAsBoolean() || checking || !UpdatePolicy.checkDue(now, prefs(activity).getLong("lastCheck", 0))) {
                return;
            }
            checking = true;
            // The check time is stored before the fetch starts, so a failed or empty fetch still
            // counts as a check and the next one waits for the policy.
            prefs(activity).edit().putLong("lastCheck", now).apply();
            new Thread(() -> {
                JSONObject update = null;
                try {
                    // Any failure, including a rejected offer, ends as a null result, which show
                    // ignores.
                    update = fetch(activity.getApplicationContext());
                } catch (Exception ignored) {
                }
                JSONObject result = update;
                activity.runOnUiThread(() -> {
                    checking = false;
                    // pause may have run while the request was out; the result is then dropped,
                    // but checking is still cleared so a later resume can try again once a check
                    // is due.
                    if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
                    show(result);
                });
            }, "update-check").start();
        }

        void pause() {
            resumed = false;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        private void show(JSONObject update) {
            if (update == null || busy.getAsBoolean()) return;
            long now = System.currentTimeMillis();
            // Snoozes are kept per version, e.g. versionCode 130 is stored under snooze-130, so a
            // snooze for one release does not hide a later one.
            String snoozeKey = "snooze-" + update.optLong("versionCode");
            if (!UpdatePolicy.prompt(now, prefs(activity).getLong("lastPrompt", 0),
                    prefs(activity).getLong(snoozeKey, 0), false)) return;
            // The prompt time is recorded before the dialog shows, so the policy counts this
            // prompt even if the user never answers.
            prefs(activity).edit().putLong("lastPrompt", now).apply();
            Runnable rememberSnooze = () -> prefs(activity).edit()
                    .putLong(snoozeKey, UpdatePolicy.snoozeUntil(System.currentTimeMillis())).apply();
            // Viewing, choosing later, or cancelling the dialog each write the snooze; a dismiss
            // from pause fires none of these listeners, so no snooze is written then.
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + update.optString("versionName"))
                    .setMessage(update.optString("notes") + "\n\n更新保留账号和设置，安装后需重新开始记牌。")
                    .setPositiveButton("查看更新", (d, w) -> {
                        rememberSnooze.run();
                        // busy is checked again because it may have changed while the dialog was
                        // open.
                        if (!busy.getAsBoolean()) open(activity);
                    })
                    .setNegativeButton("稍后", (d, w) -> rememberSnooze.run())
                    .setOnCancelListener(d -> rememberSnooze.run()).create();
            dialog.show();
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }


    static JSONObject cached(Context context) {
        // A missing offer falls back to an empty object and a stored empty string fails to parse;
        // both end in null, as does any stored offer that valid now rejects.
        try { return valid(new JSONObject(prefs(context).getString("offer", "{}"))); }
        catch (Exception ignored) { return null; }
    }


    static JSONObject valid(JSONObject release) throws Exception {
        // Returns null when UpdatePolicy.newer rejects the release for this build's version code,
        // SDK level and channel; a release that passes must then meet the format limits or an
        // IOException is thrown, and a missing field throws from the getter.
        if (!UpdatePolicy.newer(BuildConfig.VERSION_CODE, release.getLong("versionCode"), Build.VERSION.SDK_INT,
                release.getInt("minSdk"), BuildConfig.UMENG_CHANNEL, release.getString("channel"))) return null;
        String sha = release.getString("sha256");
        long size = release.getLong("size");
        // Limits: a 64-digit lowercase hex digest, a size from 1 KiB to 300 MiB, a three-part
        // numeric versionName, and notes of at most 1000 characters.
        if (!sha.matches("[a-f0-9]{64}") || size < 1024 || size > 300L * 1024 * 1024
                || !release.getString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || release.getString("notes").length() > 1000) throw new IOException("更新资料校验失败");
        // Its return value is not used here; an exception from it propagates and rejects the
        // release.
        UpdateDownloadPolicy.sources(release.getString("url"), release.optString("cdnUrl", ""), sha,
                release.getString("versionName"), release.getString("channel"));
        return release;
    }


    static JSONObject fetch(Context context) throws Exception {
        String url = BASE + "?channel=" + URLEncoder.encode(BuildConfig.UMENG_CHANNEL, "UTF-8")
                + "&versionCode=" + BuildConfig.VERSION_CODE + "&sdk=" + Build.VERSION.SDK_INT;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx response fails the status check below.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("暂时无法检查更新，请稍后重试");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The 16 KiB limit is checked before each write, so an oversized body fails
                    // without being buffered past the limit.
                    if (output.size() + read > 16 * 1024) throw new IOException("更新资料异常");
                    output.write(buffer, 0, read);
                }
            }
            JSONObject envelope = new JSONObject(output.toString("UTF-8"));
            // A missing update key is an error, while an explicit null means no update and clears
            // the cached offer below.
            if (!envelope.has("update")) throw new IOException("更新资料异常");
            JSONObject update = envelope.isNull("update") ? null : valid(envelope.getJSONObject("update"));
            prefs(context).edit().putString("offer", update == null ? "" : update.toString()).apply();
            return update;
        } finally {
            connection.disconnect();
        }
    }


    static void open(Activity activity) {
        activity.startActivity(new Intent(activity, UpdateActivity.class));
    }
}
