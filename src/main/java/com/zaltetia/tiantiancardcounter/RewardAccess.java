/*
 * Tracks the signed-in account's reward-round balance and asks the server, on one background
 * thread, to spend a reward on a round. All state is static and guarded by the class lock.
 * accountChanged resets everything whenever the token differs and bumps a generation counter, so
 * replies to work started under an older generation are dropped. refresh reloads the balance at
 * most once a minute unless forced. admit returns false at once and sends a consume request, so a
 * caller keeps calling admit until the round is recorded as granted.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Reward balance of the signed-in account; a granted reward round is admitted again without a new request. */
final class RewardAccess {
    /**
     * A single worker thread runs refresh and consume requests one after another, so they never
     * overlap on the network.
     */
    private static final ExecutorService NETWORK =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "invitation-rewards"));

    private static String token = "";
    /**
     * Incremented on each account change; background tasks capture it and discard their result if
     * it has moved.
     */
    private static int generation;
    private static int balance;
    /**
     * The one round last admitted by the server; admit returns true for it without another
     * request.
     */
    private static String granted = "";
    private static boolean loading;
    private static boolean spending;
    /**
     * Set when a consume request for requestRound starts and cleared only by a matching server
     * reply.
     */
    private static boolean unresolved;
    private static long refreshAt;
    /**
     * Elapsed-realtime start of the last consume attempt, used to allow one retry of the same
     * round per 10 s.
     */
    private static long attemptAt;
    private static String requestRound = "";
    private static String notice = "";

    static synchronized void accountChanged(String next) {
        // The same token is a no-op, so repeated calls keep the balance and the granted round.
        if (token.equals(next)) return;
        token = next;
        generation++;
        balance = 0;
        granted = "";
        refreshAt = 0;
        attemptAt = 0;
        requestRound = "";
        unresolved = false;
        notice = "";
    }

    static synchronized int balance() { return balance; }
    static synchronized boolean granted(String round) { return granted.equals(round); }
    static synchronized boolean needsResolve(String round) {
        return unresolved && requestRound.equals(round);
    }
    static synchronized String notice() { return notice; }

    static synchronized void accept(String account, JSONObject response) {
        if (!token.equals(account)) return;
        // A negative or missing balance counts as 0.
        balance = Math.max(0, response.optInt("balance"));
        refreshAt = SystemClock.elapsedRealtime();
    }

    static void refresh(Context context, boolean force) {
        Context app = context.getApplicationContext();
        int owner;
        synchronized (RewardAccess.class) {
            // Nothing runs while a request is in flight. Unforced calls within 60 000 ms also stop
            // here: refreshAt 5 000 and now 40 000 gives 35 000 < 60 000.
            if (loading || spending || (!force && refreshAt > 0
                    && SystemClock.elapsedRealtime() - refreshAt < 60_000)) return;
            owner = generation;
            loading = true;
            // Stamping the time now blocks duplicate unforced refreshes before the worker
            // finishes.
            refreshAt = SystemClock.elapsedRealtime();
        }
        NETWORK.execute(() -> {
            int current = owner;
            try {
                AccountClient client = new AccountClient(app);
                JSONObject session = client.session();
                String account = session == null ? "" : session.optString("token");
                synchronized (RewardAccess.class) {
                    if (generation != current) return;
                    // Adopting the session's token clears all state if it differs, so current must
                    // be re-read afterwards.
                    accountChanged(account);
                    current = generation;
                }
                if (account.isEmpty()) return;
                JSONObject response = client.request("/referrals", null, account);
                // The session is read again after the request, so a balance fetched for a token
                // that was replaced meanwhile is not stored.
                JSONObject latest = client.session();
                if (latest != null && account.equals(latest.optString("token"))) {
                    accept(account, response);
                }
            } catch (Exception ignored) {
                // A failed refresh keeps the current balance.
            } finally {
                synchronized (RewardAccess.class) {
                    loading = false;
                    // If the account changed meanwhile, refreshAt is zeroed so the next unforced
                    // refresh runs at once.
                    refreshAt = generation == current ? SystemClock.elapsedRealtime() : 0;
                }
            }
        });
    }

    static boolean admit(Context context, String round) {
        Context app = context.getApplicationContext();
        String account;
        int owner;
        synchronized (RewardAccess.class) {
            if (granted.equals(round)) return true;
            if (token.isEmpty() || spending || loading) return false;
            // The same round retried within 10 000 ms of its last attempt is refused without a
            // request.
            if (requestRound.equals(round)
                    && SystemClock.elapsedRealtime() - attemptAt < 10_000) return false;
            spending = true;
            unresolved = true;
            requestRound = round;
            attemptAt = SystemClock.elapsedRealtime();
            account = token;
            owner = generation;
            notice = "正在核验奖励额度…";
        }
        NETWORK.execute(() -> {
            try {
                AccountClient client = new AccountClient(app);
                JSONObject response = client.request("/referrals/consume",
                        new JSONObject().put("round", round), account);
                JSONObject session = client.session();
                synchronized (RewardAccess.class) {
                    // A reply for a changed account is ignored and leaves unresolved set.
                    if (owner != generation || session == null
                            || !account.equals(session.optString("token"))) return;
                    unresolved = false;
                    balance = Math.max(0, response.optInt("balance"));
                    if (response.optBoolean("admitted")) {
                        granted = round;
                    }
                    notice = response.optBoolean("admitted") ? "" : "可用额度已用完 · 点击回应用购买";
                }
            } catch (Exception ignored) {
                // The round stays unresolved so a later attempt can retry.
                synchronized (RewardAccess.class) {
                    // The notice is only shown if the account has not changed since the attempt
                    // began.
                    if (owner == generation) notice = "奖励额度需联网核验 · 稍后自动重试";
                }
            } finally {
                synchronized (RewardAccess.class) { spending = false; }
            }
        });
        // A grant only becomes visible to a later call through the granted check above.
        return false;
    }

    /**
     * Appends the reward count only when the balance is above 0, e.g. remainingDaily 3 and balance
     * 2 give "今日剩余 3/10 局 · 奖励 2 局".
     */
    static String caption(int remainingDaily) {
        return "今日剩余 " + remainingDaily + "/10 局"
                + (balance() > 0 ? " · 奖励 " + balance() + " 局" : "");
    }
}
