/*
 * Ties short-lived test access to one authorization string: accept records owner and deadline,
 * active checks both, and clear ends the window only for that owner.
 */
package com.zaltetia.tiantiancardcounter;

/** Valid only for the current test response and the account that received it. */
final class PlayTestAccess {
    private static final long MAX_DURATION_MS = 300_000L;
    private String owner;
    private long deadline;

    synchronized void accept(String authorization, boolean test, long expiresMs,
                             long expectedExpiresMs, long nowMs) {
        owner = authorization;
        // The window is the excess of expiresMs over expectedExpiresMs, clamped to 0..300000 ms;
        // for example, 1000000 against 900000 gives now+100000. A negative gap or a non-test
        // response leaves active false.
        deadline = test
                ? nowMs + Math.min(MAX_DURATION_MS, Math.max(0L, expiresMs - expectedExpiresMs))
                : 0L;
    }

    synchronized boolean active(String authorization, long nowMs) {
        return authorization != null && authorization.equals(owner)
                && nowMs >= 0L && nowMs < deadline;
    }

    synchronized void clear(String authorization) {
        if (authorization != null && authorization.equals(owner)) {
            deadline = 0L;
        }
    }
}
