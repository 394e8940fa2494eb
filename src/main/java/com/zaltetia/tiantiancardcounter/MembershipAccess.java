/*
 * Tracks whether the signed-in account has a membership, caching expiry data from the session
 * stored by AccountClient in static fields guarded by the class lock. formalActive loads those
 * fields once and reloads only after invalidate clears loaded; state turns them into a
 * MembershipPresentation.State. refresh throttles calls and then runs payment recovery on one
 * background thread, where recover and queryPayment ask the server. accept writes each accepted
 * membership back into the stored session and the fields, and bumps verificationRevision so a
 * refresh that fails after a newer accept does not flag failure.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MembershipAccess {
    private static final PlayTestAccess TEST_ACCESS = new PlayTestAccess();
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * loaded means the fields mirror the stored session; refreshing blocks a second concurrent
     * refresh; refreshFailed and loginExpired feed the presented state.
     */
    private static boolean loaded, refreshing, refreshFailed, loginExpired;
    /**
     * Times are milliseconds from System.currentTimeMillis, with 0 meaning absent;
     * verificationRevision rises on each accept.
     */
    private static long verificationRevision,
            expiresAt, serverExpiresAt, checkedAt,
            sessionExpiresAt, lastAttempt;
    private static String loadedSessionToken;

    /**
     * Forces the next formalActive call to reload from the stored session; refreshing,
     * verificationRevision and loadedSessionToken keep their values.
     */
    static synchronized void invalidate() {
        loaded = loginExpired = refreshFailed = false;
        expiresAt = serverExpiresAt = checkedAt =
                sessionExpiresAt = lastAttempt = 0;
    }

    static synchronized void loginExpired() {
        loginExpired = true;
    }

    static synchronized boolean refreshing() {
        return refreshing;
    }

    static synchronized boolean refreshFailed() {
        return refreshFailed;
    }

    static synchronized MembershipPresentation.State state(Context context) {
        boolean active = active(context);
        long now = System.currentTimeMillis();
        boolean sessionActive = sessionExpiresAt > now;
        // Login counts as expired when loginExpired was flagged or a stored session expiry has
        // passed; a zero expiry means no session rather than an expired one.
        return MembershipPresentation.state(active, sessionActive,
                loginExpired || (sessionExpiresAt > 0 && sessionExpiresAt <= now),
                refreshing, refreshFailed, expiresAt, serverExpiresAt, checkedAt, now);
    }

    static synchronized void sessionRenewed(String token, long renewedExpiresAt) {
        // Only extends the session already loaded and never shortens it: with 5,000 cached and
        // 4,000 renewed, 5,000 stays.
        if (loaded && token.equals(loadedSessionToken))
            sessionExpiresAt =
                    Math.max(sessionExpiresAt, renewedExpiresAt);
    }

    static synchronized boolean active(Context context) {
        return formalActive(context) || testActive(context);
    }

    private static synchronized boolean formalActive(Context context) {
        // A missing session or membership leaves each value at 0, which makes the check below
        // fail.
        if (!loaded) {
            JSONObject session = new AccountClient(context).session();
            loadedSessionToken = session == null ? null
                    : session.optString("token");
            JSONObject membership = session == null ? null
                    : session.optJSONObject("membership");
            sessionExpiresAt = session == null ? 0
                    : session.optLong("expiresAt");
            expiresAt = membership == null ? 0
                    : membership.optLong("expiresAt");
            checkedAt = membership == null ? 0
                    : membership.optLong("checkedAt");
            loaded = true;
            // serverExpiresAt falls back to the cached expiresAt when the membership has no
            // serverExpiresAt.
            serverExpiresAt = membership == null ? 0
                    : membership.optLong(
                    "serverExpiresAt", expiresAt);
        }
        long now = System.currentTimeMillis();
        // Requires a live session, an unexpired membership and a check made less than 24 hours
        // ago; a clock up to 60 seconds behind checkedAt is tolerated. For checkedAt T, the check
        // holds until T + 86,399,999.
        return sessionExpiresAt > now && expiresAt > now &&
                checkedAt > 0 && now >= checkedAt - 60_000 &&
                now - checkedAt < 86_400_000L;
    }

    static synchronized String previousDate() {
        // Returns an empty string when no server expiry has been recorded.
        return serverExpiresAt > 0
                ? "上次记录 · " + MembershipPresentation.detail(serverExpiresAt) : "";
    }

    /**
     * Checks run in order: test-only access, then no access, then an active Apple subscription,
     * then an active Google Play subscription, then the server expiry date.
     */
    static String detail(Context context) {
        if (!formalActive(context) && testActive(context))
            return "测试会员（仅本机，不计正式权益）";
        if (!active(context)) return MembershipPresentation.detail(0, false);
        JSONObject session = new AccountClient(context).session();
        JSONObject membership = session == null ? null
                : session.optJSONObject("membership");
        if (membership != null && membership.optBoolean("appleActive")) {
            // Prepaid time is shown in whole days rounded up: 1 ms gives 1 day and 86,400,001 ms
            // gives 2.
            long prepaid = membership.optLong("prepaidRemainingMs");
            return "Apple订阅" + MembershipPresentation.detail(
                    membership.optLong("appleExpiresAt")) + (prepaid > 0 ?
                    "\n另有约" + ((prepaid + 86_399_999L) / 86_400_000L) +
                            "天，订阅结束后接续" : "");
        }
        if (membership != null && membership.optBoolean("googleActive")) {
            long prepaid = membership.optLong("prepaidRemainingMs");
            return "Google Play订阅" + MembershipPresentation.detail(
                    membership.optLong("googleExpiresAt")) + (prepaid > 0 ?
                    "\n另有约" + ((prepaid + 86_399_999L) / 86_400_000L) +
                            "天，订阅结束后接续" : "");
        }
        return MembershipPresentation.detail(serverExpiresAt);
    }

    static void refresh(Context context, boolean force) {
        Context app = context.getApplicationContext();
        // Play purchase recovery starts on every call, before the throttle below and whether or
        // not it passes.
        PlayPurchaseRecovery.refresh(app);
        synchronized (MembershipAccess.class) {
            long now = System.currentTimeMillis();
            // Non-forced calls within 60 seconds of the last attempt are dropped; accept also sets
            // lastAttempt, so a fresh membership result delays the next refresh.
            if (refreshing || (!force && now - lastAttempt < 60_000)) return;
            refreshing = true;
            lastAttempt = now;
        }
        NETWORK.execute(() -> {
            String token = null;
            long observedRevision;
            synchronized (MembershipAccess.class) {
                // Recorded before the network work so that an accept made meanwhile can be
                // detected by comparing revisions.
                observedRevision = verificationRevision;
            }
            try {
                AccountClient client = new AccountClient(app);
                JSONObject session = client.session();
                if (session != null) {
                    token = session.getString("token");
                    recover(app, client,
                            session.getJSONObject("user").getString("uid"),
                            token);
                }
            } catch (Exception ignored) {
                // Failure is flagged only if a token was read, no accept happened since the
                // refresh began, and the stored session still holds that token; errors for a
                // signed-out or replaced session leave the flag unset.
                synchronized (MembershipAccess.class) {
                    if (token != null &&
                            observedRevision == verificationRevision) {
                        JSONObject current =
                                new AccountClient(app).session();
                        if (current != null &&
                                token.equals(current.optString("token")))
                            refreshFailed = true;
                    }
                }
            } finally {
                // Runs after success and failure alike so that refresh can start again.
                synchronized (MembershipAccess.class) {
                    refreshing = false;
                }
            }
        });
    }

    private static SharedPreferences pending(Context context) {
        return context.getSharedPreferences("pending_payment", Context.MODE_PRIVATE);
    }

    static synchronized boolean saveCheckout(Context context, AccountClient client,
            String token, String checkout, String product) {
        // Stores the checkout only for the currently signed-in token and a non-empty uid; commit
        // writes synchronously and reports whether the write succeeded.
        JSONObject session = client.session();
        if (session == null || token.isEmpty() ||
                !token.equals(session.optString("token"))) return false;
        JSONObject user = session.optJSONObject("user");
        if (user == null || user.optString("uid").isEmpty()) return false;
        String activeUid = user.optString("uid");
        // Keys are prefixed by uid so pending checkouts of different accounts do not overwrite
        // each other.
        return pending(context).edit().putString(activeUid + ".checkout", checkout)
                .putString(activeUid + ".product", product).commit();
    }

    private static synchronized void clearPending(Context context, AccountClient client,
            String previousUid, String previousToken, String path) {
        JSONObject session = client.session();
        JSONObject user = session == null ? null : session.optJSONObject("user");
        if (user == null) return;
        SharedPreferences preferences = pending(context);
        // PendingMembershipSync decides which key, if any, is finished; null leaves the
        // preferences unchanged.
        String key = PendingMembershipSync.completedKey(path, previousUid, previousToken,
                user.optString("uid"), session.optString("token"),
                preferences.getString(previousUid + ".checkout", ""),
                preferences.getString(previousUid + ".order", ""));
        if (key != null) preferences.edit().remove(key).apply();
    }

    static JSONObject queryPayment(Context context,
            AccountClient client, String previousUid, String previousToken, String path)
            throws Exception {
        JSONObject result;
        try {
            result = client.request(path, null, previousToken);
        } catch (AccountClient.ApiException error) {
            // API errors are rethrown after clearing the checkout when PendingMembershipSync
            // treats it as expired.
            if (PendingMembershipSync.expiredCheckout(path, error))
                clearPending(context, client, previousUid, previousToken, path);
            throw error;
        }
        // Membership is accepted before the order status is inspected, so the cache updates even
        // while the order is still pending.
        accept(context, previousToken, result.getJSONObject("membership"));
        JSONObject order = result.optJSONObject("order");
        if (order != null && PendingMembershipSync.terminal(order.optString("status")))
            clearPending(context, client, previousUid, previousToken, path);
        return result;
    }

    static String recoveryPath(
            Context context, String observedUid) {
        SharedPreferences state = pending(context);
        return PendingMembershipSync.path(state.getString(observedUid + ".checkout", ""),
                state.getString(observedUid + ".order", ""));
    }

    static JSONObject recover(Context context, AccountClient client,
            String observedUid, String observedToken) throws Exception {
        String path = recoveryPath(context, observedUid);
        try {
            return queryPayment(context, client, observedUid, observedToken, path);
        } catch (Exception exception) {
            // When a checkout or order path fails, a plain membership query still refreshes the
            // cache. Its result is returned only when the failure marks an expired checkout;
            // otherwise the original exception propagates. No retry is made when the path already
            // was /membership.
            if ("/membership".equals(path)) throw exception;
            JSONObject result = client.request("/membership", null, observedToken);
            accept(context, observedToken, result.getJSONObject("membership"));
            if (PendingMembershipSync.expiredCheckout(path, exception)) return result;
            throw exception;
        }
    }

    static synchronized void accept(Context context, String observedToken, JSONObject membership) throws Exception {
        AccountClient client = new AccountClient(context);
        JSONObject session = client.session();
        // Responses for a token that is no longer stored are dropped, so a late answer cannot
        // overwrite another login.
        if (session == null || !session.optString("token").equals(observedToken))
            return;
        long now = System.currentTimeMillis();
        long serverNow = membership.getLong("serverTime");
        // Server expiry is moved to the local clock through the remaining time: serverTime
        // 1,000,000, expiresAt 4,600,000 and local now 2,000,000 give a cached expiresAt of
        // 5,600,000. An inactive membership caches 0, while serverExpiresAt keeps the raw value.
        long remaining = Math.max(0, membership.getLong("expiresAt") - serverNow);
        JSONObject cachedMembership = new JSONObject().put("expiresAt",
                membership.getBoolean("active") ? now + remaining : 0)
                .put("serverExpiresAt", membership.getLong("expiresAt"))
                .put("checkedAt", now);
        cachedMembership.put("appleActive",
                membership.optBoolean("appleActive"))
                .put("appleExpiresAt", membership.optLong("appleExpiresAt"))
                .put("prepaidRemainingMs",
                        membership.optLong("prepaidRemainingMs"));
        cachedMembership.put("googleActive",
                membership.optBoolean("googleActive"))
                .put("googleExpiresAt", membership.optLong("googleExpiresAt"));
        session.put("membership", cachedMembership);
        client.save(session);
        // The revision bump tells a running refresh that its failure is outdated, and setting
        // loaded stops formalActive from reloading what was just written.
        verificationRevision++;
        expiresAt = cachedMembership.getLong("expiresAt");
        serverExpiresAt = cachedMembership.getLong("serverExpiresAt");
        checkedAt = now;
        sessionExpiresAt = session.getLong("expiresAt");
        loadedSessionToken = observedToken;
        loaded = true;
        lastAttempt = now;
    }

    static void acceptPlay(Context context, String token,
            JSONObject response) throws Exception {
        accept(context, token, response.getJSONObject("membership"));
        new AccountClient(context).session();
        response.optJSONObject("testEntitlement");
    }

    static void clearPlayTest(String token) {
        TEST_ACCESS.clear(token);
    }

    private static boolean testActive(Context context) {
        return false;
    }
}
