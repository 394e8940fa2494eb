package com.zaltetia.tiantiancardcounter;

/**
 * The 挖坑 pit owner from the badge mask of each frame (bit value 1 for seat 0, 4 for seat 2). A
 * seat is taken once the same single badge shows on two frames in a row of one round; badges at
 * both seats, or a badge that moves after the seat was taken, are a conflict.
 */
final class WakengIdentity {
    private int round = -1;
    private Integer seat;
    private int pendingMask;
    private int streak;
    private boolean conflict;

    /** Drops the streak in progress; the round's seat stays. */
    void interrupt() {
        pendingMask = 0;
        streak = 0;
    }

    void reset() {
        interrupt();
        round = -1;
        seat = null;
        conflict = false;
    }

    void update(int roundId, int initialHandSize, int badges, long frameTime) {
        if (roundId != round) {
            reset();
            round = roundId;
        }
        if (badges == 0 || initialHandSize <= 0) {
            interrupt();
            return;
        }
        if (badges != 1 && badges != 4) {
            conflict = true;
            interrupt();
            return;
        }
        streak = badges == pendingMask ? streak + 1 : 1;
        pendingMask = badges;
        if (streak < 2) return;
        int found = badges == 1 ? 0 : 2;
        if (seat != null && seat != found) conflict = true;
        seat = found;
    }

    Integer seat() { return conflict ? null : seat; }

    boolean conflict() { return conflict; }
}
