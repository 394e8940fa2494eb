/*
 * Lets at most one frame be processed at a time and spaces accepted starts at least intervalMs
 * apart; each successful start must be paired with finish, or every later start is refused.
 */
package com.zaltetia.tiantiancardcounter;

final class FrameAdmission {
    private final long intervalMs;
    private boolean busy;
    private long lastStart = Long.MIN_VALUE;

    FrameAdmission(long intervalMs) { this.intervalMs = intervalMs; }

    synchronized boolean start(long now) {
        if (busy || (lastStart != Long.MIN_VALUE && now - lastStart < intervalMs)) return false;
        busy = true;
        lastStart = now;
        return true;
    }

    synchronized void finish() { busy = false; }
}
