/*
 * Collects timing and health counters from several threads under one lock and reports them as a
 * single text line. Each record call adds to a section's count, total and peak, and the other
 * counters tally frames, skips and drops by kind. Stage, phase, round and hand values hold the
 * latest state reported. Drain formats everything, then zeroes the section, frame and drop
 * counters while keeping that latest state.
 */
package com.zaltetia.tiantiancardcounter;

/** Fixed counters keep recording allocation-free; each drain reports the window and resets it.
 * Section indices address count/sum/max, drop indices address the drop counters.
 */
final class PerformanceWindow {
    static final int COPY = 0, QUEUE = 1, PIXELS = 2, NATIVE = 3, STAR = 4, RECOVERY = 5,
            TRACK = 6, WORK = 7, LOCK = 8, BOXES = 9, UNKNOWN = 10;
    static final int MASK = 0, NOT_READY = 1, GATE = 2, PORTRAIT = 3, STALE = 4, NO_RESULT = 5, BLACK = 6;
    private static final String[] NAMES = {"copy", "queue", "pixels", "native", "star", "recovery", "track",
            "work", "lock", "boxes", "unknown"};
    private final long[] count = new long[NAMES.length], sum = new long[NAMES.length],
            max = new long[NAMES.length], drops = new long[7];
    private long received, completed, skipped, stageAt;
    private int round = -1, observedHand, initialHand;
    private String stage = "starting", phase = "waiting";
    private PaoyaoDealDiagnostics dual;

    synchronized void dualHand(PaoyaoDealDiagnostics value) { dual = value; }
    synchronized void tracking(String value, int roundNumber, int hand, int initial) {
        phase = value;
        round = roundNumber;
        observedHand = hand;
        initialHand = initial;
    }

    synchronized void record(int section, long milliseconds) {
        ++count[section];
        // Negative durations add nothing to the sum. Because max restarts at zero, they never
        // raise the peak either.
        sum[section] += Math.max(0, milliseconds);
        max[section] = Math.max(max[section], milliseconds);
    }

    synchronized void received() { ++received; }
    synchronized void completed() { ++completed; }
    synchronized void skipped() { ++skipped; }
    synchronized void drop(int kind) { ++drops[kind]; }
    synchronized void stage(String value, long milliseconds) { stage = value; stageAt = milliseconds; }

    synchronized String drain(long nowMilliseconds) {
        StringBuilder text = new StringBuilder().append("rx=").append(received)
                .append(" done=").append(completed).append(" skip=").append(skipped)
                .append(" stage=").append(stage).append('/').append(Math.max(0, nowMilliseconds - stageAt));
        for (int i = 0; i < NAMES.length; ++i) {
            if (count[i] > 0) {
                // Writes name=count/average/peak with integer division. For example, four copy
                // records totalling 100 with a peak of 40 print copy=4/25/40.
                text.append(' ').append(NAMES[i]).append('=').append(count[i]).append('/')
                        .append(sum[i] / count[i]).append('/').append(max[i]);
                count[i] = sum[i] = max[i] = 0;
            }
        }
        text.append(" phase=").append(phase).append(" round=").append(round)
                .append(" hand=").append(observedHand).append('/').append(initialHand);
        // The drop field appears only when some counter is nonzero. It then lists all seven in
        // index order, such as drop=0/2/0/0/0/0/1.
        boolean dropped = false;
        for (long value : drops) dropped |= value != 0;
        if (dropped) {
            text.append(" drop=");
            for (int i = 0; i < drops.length; ++i) {
                if (i > 0) text.append('/');
                text.append(drops[i]);
                drops[i] = 0;
            }
        }
        PaoyaoDealDiagnostics diagnostic = dual;
        // The dual diagnostics text is appended directly, with no separator added here.
        if (diagnostic != null) text.append(diagnostic.drain(nowMilliseconds));
        // Stage, phase, round and hand are not reset, so they carry over into the next window.
        received = completed = skipped = 0;
        return text.toString();
    }
}
