/*
 * Keeps one load's phase against the clock: each start begins a new generation, and stale
 * generations are refused.
 */
package com.zaltetia.tiantiancardcounter;

// Tracks the loading phase of the current load generation: it turns slow
// after 8 seconds and failed after 25 seconds.
final class CheckoutLoadingState {
    static final long SLOW_DELAY_MS = 8_000L;
    static final long FAILURE_DELAY_MS = 25_000L;

    enum Phase { LOADING, SLOW, READY, FAILED }

    private long generation;
    private long startedAt;
    /**
     * Starts READY, so nothing is pending before the first start.
     */
    private Phase phase = Phase.READY;

    long start(long nowMillis) {
        generation++;
        startedAt = nowMillis;
        phase = Phase.LOADING;
        return generation;
    }

    long generation() { return generation; }
    Phase phase() { return phase; }
    boolean pending() { return phase == Phase.LOADING || phase == Phase.SLOW; }

    boolean ready(long loadGeneration) {
        if (loadGeneration != generation || !pending()) return false;
        phase = Phase.READY;
        return true;
    }

    /**
     * Accepts LOADING, SLOW and READY, refusing only a repeat failure.
     */
    boolean fail(long loadGeneration) {
        if (loadGeneration != generation || phase == Phase.FAILED) return false;
        phase = Phase.FAILED;
        return true;
    }

    boolean tick(long nowMillis) {
        if (!pending()) return false;
        // For example, started at 1000: a tick at 9500 gives SLOW, one at 26000 gives FAILED.
        long elapsed = nowMillis - startedAt;
        Phase next = elapsed >= FAILURE_DELAY_MS ? Phase.FAILED
                : elapsed >= SLOW_DELAY_MS ? Phase.SLOW : Phase.LOADING;
        boolean changed = next != phase;
        phase = next;
        return changed;
    }
}
