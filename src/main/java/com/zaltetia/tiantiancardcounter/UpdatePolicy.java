/*
 * Decides, by calendar days shifted eight hours ahead of UTC, when update checks and prompts are
 * due and when a snooze ends.
 */
package com.zaltetia.tiantiancardcounter;

final class UpdatePolicy {
    static final long DAY = 86_400_000L;

    /**
     * Adding eight hours before flooring makes days roll over at 16:00 UTC.
     */
    static long day(long time) { return Math.floorDiv(time + 28_800_000L, DAY); }

    static boolean checkDue(long now, long checkedAt) {
        return checkedAt == 0 || day(now) > day(checkedAt);
    }

    static boolean prompt(long now, long promptedAt, long snoozed, boolean promptedThisRun) {
        // A zero promptedAt counts as never prompted.
        return !promptedThisRun && now >= snoozed && (promptedAt == 0 || day(now) > day(promptedAt));
    }

    static boolean newer(long local, long remote, int localCode, int remoteCode,
                         String targetAbis, String deviceAbis) {
        return remote > local && remoteCode <= localCode && targetAbis.equals(deviceAbis);
    }

    static long snoozeUntil(long now) { return now + 7 * DAY; }
}
