/*
 * Decides per round whether play may continue, remembering the last admitted round number so
 * repeats pass freely. Spending on a new known round goes through an Admission callback keyed by
 * session and round. blocked holds the outcome of the latest allow call.
 */
package com.zaltetia.tiantiancardcounter;

/** Admits each known round at most once against the remaining quota. */
final class RoundAllowanceGate {
    interface Admission {
        boolean admit(String round);
    }

    private final String session;
    private int grantedRound = -1;
    private boolean blocked;

    RoundAllowanceGate(String orientationSession) { session = orientationSession; }

    boolean allow(boolean roundKnown, int round, boolean unlimited, int remainingDaily,
                  Admission admission) {
        // A round already granted passes before any quota check.
        if (roundKnown && round == grantedRound) {
            blocked = false;
            return true;
        }
        if (unlimited) {
            if (roundKnown) grantedRound = round;
            blocked = false;
            return true;
        }
        // Unknown rounds only test the daily count and spend nothing.
        if (!roundKnown) {
            blocked = remainingDaily <= 0;
            return !blocked;
        }
        // The key joins session and round, e.g. "s-7"; a refusal leaves grantedRound unchanged.
        if (remainingDaily > 0 && admission.admit(session + "-" + round)) {
            grantedRound = round;
            blocked = false;
            return true;
        }
        blocked = true;
        return false;
    }

    boolean blocked() { return blocked; }

    static String caption(boolean unlimited, int remainingDaily, boolean freshBlock) {
        if (freshBlock) return "今日额度已用完 · 点击回应用购买";
        if (unlimited) return "会员有效期内不限局数";
        return "今日剩余 " + remainingDaily + "/10 局";
    }
}
