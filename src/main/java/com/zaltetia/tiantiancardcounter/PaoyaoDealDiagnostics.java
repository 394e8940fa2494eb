/*
 * Records the latest per-frame values and running counters from dual-hand deal detection. Each
 * method is synchronized, so the detector and whoever calls drain share one lock. Counters such as
 * seeds, accepted and the loss counts accumulate for the object's lifetime, while drain resets
 * only the frame buckets and the gap maximum after formatting everything into one line.
 */
package com.zaltetia.tiantiancardcounter;

/** Counters and last-frame state for dual-hand deal detection, drained into a diagnostic line. */
final class PaoyaoDealDiagnostics {
    /**
     * observedAt stays -1 until the first frame, which makes drain report an age of -1.
     */
    private long observedAt = -1, frames, invalid, partial, fullBlocked;
    private long seeds, accepted, lost, lostGap, lostPause, lostChanged, lostExpired;
    private long maxGap, candidateAge;
    private int upper, lower, expected, round, candidateFrames, acceptedRound,
            lastLostFrames, replacedUpper, replacedLower;
    private int tableUpper, tableLower;
    private boolean complete, valid, opening, next, ownClear, tableClear;
    private boolean maskedUpper, maskedLower;
    private String state = "waiting", lastLoss = "none", pauseReason = "none";

    /**
     * Each frame lands in at most one bucket, checked in order: incompatible, then incomplete,
     * then full but neither armed nor marked as the next deal. Frames passing all three checks are
     * counted only in frames and set the state to confirming.
     */
    synchronized void frame(long at, int u, int l, int rawExpected, int armedRound, boolean full,
                            boolean compatible, boolean armed, boolean dealNext, int firstReplacement,
                            int secondReplacement, boolean firstClear, boolean secondClear,
                            boolean firstMasked, boolean secondMasked, int ownUpper, int ownLower) {
        observedAt = at;
        upper = u;
        lower = l;
        expected = rawExpected;
        round = armedRound;
        complete = full;
        valid = compatible;
        opening = armed;
        next = dealNext;
        replacedUpper = firstReplacement;
        replacedLower = secondReplacement;
        ownClear = firstClear;
        tableClear = secondClear;
        tableUpper = ownUpper;
        tableLower = ownLower;
        maskedUpper = firstMasked;
        maskedLower = secondMasked;
        frames++;
        if (!compatible) invalid++;
        else if (!full) partial++;
        else if (!armed && !dealNext) fullBlocked++;
        state = !compatible ? "invalid_inventory" : !full ? "partial_hands"
                : !armed && !dealNext ? "full_not_new" : "confirming";
    }

    /**
     * Holds the largest gap since the last drain.
     */
    synchronized void gap(long milliseconds) { maxGap = Math.max(maxGap, milliseconds); }

    synchronized void seed() { seeds++; }

    synchronized void candidate(int confirmations, long elapsedMs) {
        candidateFrames = confirmations;
        // A negative elapsed time is clamped to 0.
        candidateAge = Math.max(0, elapsedMs);
    }

    synchronized void accepted(int acceptedDealRound) {
        accepted++;
        acceptedRound = acceptedDealRound;
        state = "accepted";
    }

    /**
     * A loss is counted only when frames were actually lost, and reason must then be non-null
     * because equals is called on it. Unrecognised reasons count as a change, and the candidate is
     * reset in every case.
     */
    synchronized void interrupted(String reason, int lostFrames) {
        if (lostFrames > 0) {
            lost++;
            lastLoss = reason;
            lastLostFrames = lostFrames;
            if (reason.equals("frame_gap")) lostGap++;
            else if (reason.equals("pause") || reason.equals("no_hands")) lostPause++;
            else if (reason.equals("seed_expired")) lostExpired++;
            else lostChanged++;
        }
        candidateFrames = 0;
        candidateAge = 0;
    }

    /**
     * The paused state lasts until the next frame or acceptance overwrites it.
     */
    synchronized void paused(String reason) { state = "paused"; pauseReason = reason; }

    /** Builds the diagnostic line and resets the per-interval frame counters and gap maximum. */
    synchronized String drain(long now) {
        // The age is the time since the last frame, clamped at 0, so now=1500 with observedAt=1200
        // gives 300.
        String paoyao = " dual{age=" + (observedAt < 0 ? -1 : Math.max(0, now - observedAt))
                + " u/l=" + upper + "/" + lower
                + " held=" + expected + " r=" + round
                + " state=" + state
                + " full/valid=" + complete + "/" + valid + " open/next=" + opening + "/" + next
                + " repl=" + replacedUpper + "/" + replacedLower
                + " clear=" + ownClear + "/" + tableClear
                + " ownTable=" + tableUpper + "/" + tableLower
                + " mask=" + maskedUpper + "/" + maskedLower
                + " candidate=" + candidateFrames + "/" + candidateAge
                + " seen/partial/invalid/blocked=" + frames + "/"
                + partial + "/" + invalid + "/" + fullBlocked + " seed/ok/lost=" + seeds + "/"
                + accepted + "/" + lost + " okRound=" + acceptedRound + " lossGap/pause/change/expiry="
                + lostGap + "/" + lostPause + "/" + lostChanged + "/" + lostExpired
                + " pause=" + pauseReason
                + " lastLoss=" + lastLoss + "/" + lastLostFrames + " gapMax=" + maxGap + "}";
        // Only the per-interval buckets are reset; all other counters keep growing across drains.
        maxGap = fullBlocked = invalid = partial = frames = 0;
        return paoyao;
    }
}
