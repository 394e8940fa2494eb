/*
 * Turns each frame of card detections into counts for two own hands (upper and lower), the four
 * table areas and the pass markers, and uses them to drive deal confirmation and play tracking.
 * consume builds an Observation and decides whether the visible hands are a deal candidate. It
 * holds that candidate across several frames and a minimum time before calling calibrateDualHand,
 * then forwards passes, own plays and side-seat plays to the tracker. The pending and dealt hand
 * arrays carry state between frames, and interrupt discards the pending candidate.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class PaoyaoDualHandSession {
    /**
     * Seat indices into plays and passes: the own hands sit at UPPER and LOWER, the side seats at
     * LEFT and RIGHT.
     */
    private static final int UPPER = 0;
    private static final int LEFT = 1;
    private static final int LOWER = 2;
    private static final int RIGHT = 3;
    final PaoyaoDealDiagnostics diagnostics = new PaoyaoDealDiagnostics();
    /**
     * Per-rank counts of the whole deck from config.deck(); a frame whose two hands together
     * exceed any rank is marked not exposureExact.
     */
    private final int[] diagnosticLimits;
    private final GameConfiguration config;
    private final AndroidCardTracker tracker;
    /**
     * pending* hold the deal candidate being confirmed and are null when none is held; dealt* hold
     * the last accepted deal. All are 15-rank count arrays.
     */
    private int[] pendingUpper, pendingLower, dealtUpper, dealtLower;
    /**
     * Frames seen and start time of the current candidate, and whether it needs only the
     * 2-frame/500 ms hold instead of 4 frames/1000 ms.
     */
    private int dealFrames;
    private long dealSince;
    private boolean fastDeal;
    private int upperCount;
    private int lowerCount;

    /**
     * One frame's reading. A play of null means the area is unreadable, while an all-zero array
     * means the area is seen to be empty.
     */
    private static final class Observation {
        final int[] upper, lower;
        final boolean upperMasked, lowerMasked;
        final int[][] plays = new int[4][15];
        final boolean[] passes = new boolean[4];
        boolean ambiguousTable;

        Observation(AndroidInferenceResult u) {
            final List<AndroidDetection> upperCards = new ArrayList<>(), lowerCards = new ArrayList<>();
            final List<AndroidDetection> upperTable = new ArrayList<>(), lowerTable = new ArrayList<>();
            final List<AndroidDetection> sideTable = new ArrayList<>();
            // Regions are chosen by glyph top in normalised coordinates. Table regions accept only
            // cards within x .115–.865 that are at least .039 tall.
            for (final AndroidDetection c : AndroidTrackerSession.distinctBoxes(u.cards)) {
                final float top = glyphTop(c);
                if (top >= 0f && top < .114f) {
                    if (c.centerX >= .09f && c.centerX <= .93f) upperCards.add(c);
                } else if (top >= .562f && top < .830f) lowerCards.add(c);
                else if (c.centerX >= .115f && c.centerX <= .865f && c.height >= .039f) {
                    if (top >= .142f && top < .260f) upperTable.add(c);
                    else if (top >= .270f && top < .407f) sideTable.add(c);
                    else if (top >= .414f && top < .555f) lowerTable.add(c);
                }
            }
            upper = counts(upperCards); lower = counts(lowerCards);
            upperMasked = maskedHand(u, upperCards, 0f, .142f);
            lowerMasked = maskedHand(u, lowerCards, .562f, .830f);
            // An empty region keeps its zero array, so the table is known to be clear. A non-empty
            // region is counted only when its horizontal midpoint is centred; otherwise it becomes
            // null.
            if (!upperTable.isEmpty()) plays[UPPER] = centered(upperTable) ? counts(upperTable) : null;
            if (!lowerTable.isEmpty()) plays[LOWER] = centered(lowerTable) ? counts(lowerTable) : null;
            // Runs after the own plays are set, and receives the lower table so that a two-row
            // side group can be checked against it.
            collectSides(sideTable, lowerTable);
            // A play the result reports as covered becomes unreadable even if it was already
            // counted.
            if (maskedPlay(u, upperTable)) plays[UPPER] = null;
            if (maskedPlay(u, lowerTable)) plays[LOWER] = null;
            // Class 15 counts as a pass only at confidence .75 or more. Its centre picks the seat:
            // the left or right strip at y .27–.43, or the upper or lower strip in the middle x
            // .40–.60.
            for (final AndroidDetection c : u.cards) {
                if (c.classId != 15 || c.confidence < .75f) continue;
                if (c.centerY >= .27f && c.centerY <= .43f) {
                    if (c.centerX >= .11f && c.centerX <= .25f) passes[LEFT] = true;
                    if (c.centerX >= .74f && c.centerX <= .89f) passes[RIGHT] = true;
                }
                if (c.centerX >= .40f && c.centerX <= .60f) {
                    if (c.centerY >= .16f && c.centerY < .26f) passes[UPPER] = true;
                    if (c.centerY >= .43f && c.centerY < .56f) passes[LOWER] = true;
                }
            }
        }

        /**
         * Tests the hand's vertical span across the full width. The span is the detected cards'
         * top-to-bottom extent when there are any, else the default band passed in.
         */
        private static boolean maskedHand(final AndroidInferenceResult u, final List<AndroidDetection> cards,
                                          float requiredTop, float requiredBottom) {
            if (!cards.isEmpty()) {
                float top = 1f, bottom = 0f;
                for (final AndroidDetection card : cards) {
                    top = Math.min(top, glyphTop(card));
                    bottom = Math.max(bottom, card.centerY + card.height / 2f);
                }
                requiredTop = top;
                requiredBottom = bottom;
            }
            return u.excludes(0f, requiredTop, 1f, requiredBottom);
        }

        /**
         * Same test over the play's detected extent, limited to the table width .115–.865; no
         * cards means not masked.
         */
        private static boolean maskedPlay(final AndroidInferenceResult u, final List<AndroidDetection> cards) {
            if (cards.isEmpty()) return false;
            float top = 1f, bottom = 0f;
            for (final AndroidDetection card : cards) {
                top = Math.min(top, glyphTop(card));
                bottom = Math.max(bottom, card.centerY + card.height / 2f);
            }
            return u.excludes(.115f, top, .865f, bottom);
        }

        /**
         * Cards assigned to one side seat, possibly spread over two wrapped rows. last is the
         * newest row and is used to test whether another row continues it.
         */
        private static final class SideGroup {
            final int seat;
            final List<AndroidDetection> cards;
            List<AndroidDetection> last;
            int rows = 1;

            SideGroup(final int seat, final List<AndroidDetection> last) {
                this.seat = seat;
                this.cards = new ArrayList<>(last);
                this.last = last;
            }
        }

        /**
         * First splits cards into bands whose tops lie within .025 of the band's first card (tops
         * .30, .31, .33 give {.30, .31} and {.33}). Then splits each band into rows wherever
         * neighbours are more than .065 apart in x.
         */
        private void collectSides(final List<AndroidDetection> sideTable, final List<AndroidDetection> lowerTable) {
            sideTable.sort(Comparator.comparingDouble(PaoyaoDualHandSession::glyphTop));
            final List<List<AndroidDetection>> rows = new ArrayList<>();
            for (int i = 0; i < sideTable.size(); ) {
                final int start = i++;
                while (i < sideTable.size() &&
                        glyphTop(sideTable.get(i)) - glyphTop(sideTable.get(start)) <= .025f) i++;
                final List<AndroidDetection> band = new ArrayList<>(sideTable.subList(start, i));
                band.sort(Comparator.comparingDouble(c -> c.centerX));
                for (int j = 0; j < band.size(); ) {
                    final int rowStart = j++;
                    while (j < band.size() &&
                            band.get(j).centerX - band.get(j - 1).centerX <= .065f) j++;
                    rows.add(new ArrayList<>(band.subList(rowStart, j)));
                }
            }
            final List<SideGroup> groups = new ArrayList<>();
            for (final List<AndroidDetection> row : rows) {
                // A row touching exactly one side edge belongs to that side seat.
                final boolean leftCue = row.get(0).centerX <= .26f;
                final boolean rightCue = row.get(row.size() - 1).centerX >= .72f;
                // A row reaching both edges or neither has no seat of its own (-1). It can only
                // join a group as a wrapped continuation, otherwise it marks the table ambiguous.
                final int seat = leftCue == rightCue ? -1 : leftCue ? LEFT : RIGHT;
                SideGroup merge = null;
                // A row may continue only a single-row group of a compatible seat that it wraps
                // under. If two groups qualify, the table is ambiguous.
                for (final SideGroup group : groups) {
                    if (group.rows != 1 || (seat >= 0 && seat != group.seat) ||
                            !wraps(group.last, row)) continue;
                    if (merge != null) { ambiguousTable = true; break; }
                    merge = group;
                }
                if (merge != null) { merge.cards.addAll(row); merge.last = row; merge.rows++; }
                else if (seat >= 0) groups.add(new SideGroup(seat, row));
                else ambiguousTable = true;
            }
            for (final SideGroup group : groups) {
                // The first group for a seat replaces the initial all-zero array. A later group
                // for the same seat, after a non-empty count, or a seat that is already null, gets
                // null.
                plays[group.seat] = plays[group.seat] != null && sum(plays[group.seat]) == 0 ? counts(group.cards) : null;
                final List<AndroidDetection> ordered = new ArrayList<>(lowerTable);
                ordered.sort(Comparator.comparingDouble(c -> c.centerX));
                // If the lower table's cards would wrap under a two-row group's second row, the
                // side play is dropped as unreadable.
                if (group.rows == 2 && wraps(group.last, ordered)) plays[group.seat] = null;
            }
            // Any ambiguity voids both side plays, including ones already counted.
            if (ambiguousTable) { plays[LEFT] = null; plays[RIGHT] = null; }
        }

        /**
         * True when second reads as the next line of a run starting at first. first must have 6–10
         * cards with an average spacing of .012–.045 and every gap within 65–135% of it; second
         * must start .045–.095 lower. Each card of second must lie within 35% of a spacing of the
         * card above it, with 75–135% of its height. Example: 8 cards from x .30 to .44 give
         * spacing .02, so gaps must be .013–.027 and each lower card within .007 of its partner.
         */
        private static boolean wraps(final List<AndroidDetection> first, final List<AndroidDetection> second) {
            if (first.size() < 6 || first.size() > 10 || second.isEmpty() || second.size() > first.size()) return false;
            final float cycle = glyphTop(second.get(0)) - glyphTop(first.get(0));
            if (cycle < .045f || cycle > .095f) return false;
            final float spacing = (first.get(first.size() - 1).centerX - first.get(0).centerX) / (first.size() - 1);
            if (spacing < .012f || spacing > .045f) return false;
            for (int i = 1; i < first.size(); i++) {
                final float gap = first.get(i).centerX - first.get(i - 1).centerX;
                if (gap < spacing * .65f || gap > spacing * 1.35f) return false;
            }
            for (int i = 0; i < second.size(); i++) {
                final AndroidDetection a = first.get(i), b = second.get(i);
                if (Math.abs(a.centerX - b.centerX) > spacing * .35f ||
                        b.height < a.height * .75f || b.height > a.height * 1.35f) return false;
            }
            return true;
        }

        /**
         * True only when every seat's play is known and empty.
         */
        boolean clearTable() {
            for (final int[] play : plays) if (play == null || sum(play) > 0) return false;
            return true;
        }

        boolean ownTablesClear() {
            return plays[UPPER] != null && sum(plays[UPPER]) == 0 &&
                    plays[LOWER] != null && sum(plays[LOWER]) == 0;
        }
    }

    PaoyaoDualHandSession(final GameConfiguration config, final AndroidCardTracker tracker) {
        this.config = config; this.tracker = tracker; diagnosticLimits = config.deck();
    }

    /**
     * A frame with no hand cards pauses the session unless it shows an exact own play, which can
     * account for an emptied hand.
     */
    AndroidTrackerSession.Phase consume(final AndroidInferenceResult result, final long now) {
        final Observation o = new Observation(result);
        upperCount = sum(o.upper); lowerCount = sum(o.lower);
        final boolean confirmedOwnPlay = tracker.exactDualOwnPlay(UPPER, o.plays[UPPER], o.upper) ||
                tracker.exactDualOwnPlay(LOWER, o.plays[LOWER], o.lower);
        if (upperCount + lowerCount == 0 && !confirmedOwnPlay) {
            interrupt("no_hands"); diagnostics.paused("no_hands"); return AndroidTrackerSession.Phase.PAUSED;
        }
        final boolean waiting = !tracker.isCalibrated();
        final boolean sameUpper = Arrays.equals(dealtUpper, o.upper);
        final boolean sameLower = Arrays.equals(dealtLower, o.lower);
        // Requires at least four cards gained in each hand relative to the accepted deal.
        // replacements gives 0 before any deal, so this cannot hold then.
        final boolean replacement = replacements(dealtUpper, o.upper) >= 4 &&
                replacements(dealtLower, o.lower) >= 4;
        final boolean emptyHand = tracker.isCalibrated() && tracker.expectedHandSize() == 0;
        // A new deal is suspected when both own tables are clear and either the hands changed a
        // lot or the expected hand is used up. It is also suspected when the whole table is clear
        // after play and the hands differ from the deal; both hands must differ unless an own play
        // was confirmed.
        final boolean restartHint = ((replacement || emptyHand) && o.ownTablesClear()) ||
                (o.clearTable() && tracker.hasPlayed() && !(sameUpper && sameLower) &&
                        (tracker.hasConfirmedOwnPlay() || !(sameUpper || sameLower)));
        // Only frames while uncalibrated or with a restart hint can seed a candidate, and only if
        // both hands are complete and valid together.
        final boolean candidate = (waiting || restartHint) && complete(o);
        boolean exposureExact = true;
        for (int i = 0; i < 15; i++) {
            if (o.upper[i] + o.lower[i] > diagnosticLimits[i]) exposureExact = false;
        }
        // full and exposureExact are passed to diagnostics only and do not affect acceptance.
        final boolean full = upperCount == config.hand && lowerCount == config.hand && exposureExact;
        diagnostics.frame(now, upperCount, lowerCount, tracker.expectedHandSize(), tracker.roundId(),
                full, exposureExact, waiting, restartHint, replacements(dealtUpper, o.upper),
                replacements(dealtLower, o.lower), o.ownTablesClear(), o.clearTable(),
                o.upperMasked, o.lowerMasked, o.plays[UPPER] == null ? -1 : sum(o.plays[UPPER]),
                o.plays[LOWER] == null ? -1 : sum(o.plays[LOWER]));
        // Keeps a seed alive for up to 2500 ms while each hand plus its own play still equals the
        // seeded hand, so cards moved to an own table do not break it. An unreadable play makes
        // combine return null, which breaks continuity.
        final boolean continuity = pendingUpper != null && now - dealSince <= 2500 &&
                Arrays.equals(pendingUpper, combine(o.upper, o.plays[UPPER])) &&
                Arrays.equals(pendingLower, combine(o.lower, o.plays[LOWER]));
        if (!candidate && !continuity) {
            interrupt(pendingUpper != null && now - dealSince > 2500 ?
                    "seed_expired" : "evidence_changed");
        } else {
            // A changed candidate restarts the count from this frame; an unchanged one keeps
            // dealSince, so frames accumulate.
            if (candidate && (!Arrays.equals(pendingUpper, o.upper) || !Arrays.equals(pendingLower, o.lower))) {
                diagnostics.interrupted("candidate_changed", dealFrames); diagnostics.seed();
                pendingUpper = o.upper; pendingLower = o.lower; dealSince = now; dealFrames = 0;
                fastDeal = waiting || replacement || emptyHand;
            }
            // Both the frame count and the elapsed time must be met. With fastDeal, frames at 0,
            // 300 and 600 ms reach 2 frames at 300 ms but are accepted only at 600 ms.
            if (++dealFrames < (fastDeal ? 2 : 4) || now - dealSince < (fastDeal ? 500 : 1000)) {
                diagnostics.candidate(dealFrames, now - dealSince);
                // While holding, the tracker's observations are interrupted and this frame
                // forwards no passes or plays.
                tracker.interruptObservations();
                return waiting ? AndroidTrackerSession.Phase.WAITING_FOR_DEAL :
                        tracker.hasPlayed() ? AndroidTrackerSession.Phase.PLAYING :
                                AndroidTrackerSession.Phase.DEAL_CONFIRMED;
            }
            // The accepted hands become the reference for sameUpper, sameLower and replacements on
            // later frames, and interrupt() then clears the seed.
            dealtUpper = pendingUpper; dealtLower = pendingLower;
            tracker.calibrateDualHand(dealtUpper, dealtLower);
            diagnostics.accepted(tracker.roundId());
            interrupt();
        }
        if (!tracker.isCalibrated()) return AndroidTrackerSession.Phase.WAITING_FOR_DEAL;
        for (int seat = 0; seat < config.seatCount(); seat++) tracker.observePass(seat, o.passes[seat]);
        // A masked hand's play is withheld unless it is an exact own play.
        tracker.consumeDualOwnPlay(UPPER, ownPlay(o, UPPER), o.upper, now);
        tracker.consumeDualOwnPlay(LOWER, ownPlay(o, LOWER), o.lower, now);
        // Side plays are forwarded only while at least one own hand card is visible.
        if (upperCount + lowerCount > 0) {
            tracker.consumePlay(LEFT, o.plays[LEFT], now);
            tracker.consumePlay(RIGHT, o.plays[RIGHT], now);
        }
        return tracker.hasPlayed() ? AndroidTrackerSession.Phase.PLAYING :
                AndroidTrackerSession.Phase.DEAL_CONFIRMED;
    }

    /**
     * Logs the reason together with the frame count reached, then clears the candidate.
     */
    void interrupt(final String reason) {
        diagnostics.interrupted(reason, dealFrames);
        interrupt();
    }

    /**
     * dealSince is left unchanged; while pendingUpper is null it is never read, and the next seed
     * resets it.
     */
    void interrupt() {
        diagnostics.candidate(0, 0);
        pendingUpper = pendingLower = null; dealFrames = 0;
    }

    String summary() {
        return " observedUpper=" + upperCount +
                " observedLower=" + lowerCount + " dealFrames=" + dealFrames;
    }

    /**
     * True for complete hands, for an exact own play, or, once calibrated, for a non-empty partial
     * view that fits the hand size, the expected total and valid card counts.
     */
    boolean strongHandObservation(final AndroidInferenceResult result) {
        final Observation o = new Observation(result);
        final int upper = sum(o.upper), lower = sum(o.lower);
        return complete(o) || tracker.exactDualOwnPlay(UPPER, o.plays[UPPER], o.upper) ||
                tracker.exactDualOwnPlay(LOWER, o.plays[LOWER], o.lower) ||
                tracker.isCalibrated() && upper + lower > 0 &&
                upper <= config.hand && lower <= config.hand &&
                upper + lower <= tracker.expectedHandSize() &&
                config.validCards(combine(o.upper, o.lower));
    }

    private boolean complete(final Observation o) {
        return config.completeHand(o.upper) && config.completeHand(o.lower) &&
                config.validCards(combine(o.upper, o.lower));
    }

    private int[] ownPlay(final Observation o, final int seat) {
        final int[] counts = o.plays[seat];
        final int[] hand = seat == UPPER ? o.upper : o.lower;
        final boolean masked = seat == UPPER ? o.upperMasked : o.lowerMasked;
        return !masked || tracker.exactDualOwnPlay(seat, counts, hand) ? counts : null;
    }

    /**
     * Returns null if either side is unknown, so a missing play makes the combined array compare
     * unequal.
     */
    private static int[] combine(final int[] upper, final int[] lower) {
        if (upper == null || lower == null) return null;
        final int[] result = new int[15];
        for (int i = 0; i < result.length; i++) result[i] = upper[i] + lower[i];
        return result;
    }

    /**
     * Counts cards gained per rank and ignores losses: old [2,0] and current [1,3] give 3.
     */
    private static int replacements(final int[] old, final int[] current) {
        if (old == null) return 0;
        int changed = 0;
        for (int i = 0; i < 15; i++) changed += Math.max(0, current[i] - old[i]);
        return changed;
    }

    private static int sum(final int[] counts) { return Arrays.stream(counts).sum(); }

    private static float glyphTop(final AndroidDetection d) {
        return d.centerY - d.height / 2f;
    }

    private static int[] counts(final List<AndroidDetection> detections) {
        // Tallies raw model classes, then maps them to game rank counts.
        final int[] c = new int[15]; for (final AndroidDetection d : detections) c[d.classId]++;
        return ModelCardRanks.toGameCounts(c);
    }

    /**
     * Uses the midpoint of the horizontal span rather than the mean: cards spanning .30 to .50
     * give .40, which is accepted.
     */
    private static boolean centered(final List<AndroidDetection> detections) {
        float minX = 1f, maxX = 0f;
        for (final AndroidDetection d : detections) {
            minX = Math.min(minX, d.centerX); maxX = Math.max(maxX, d.centerX);
        }
        final float center = (minX + maxX) / 2f;
        return center >= .38f && center <= .62f;
    }
}
