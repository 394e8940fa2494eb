/*
 * Recognises one seat's hand in a three-player, single-deck landlord layout as two rows of card
 * detections near the top of the frame, for seat 0 (left band) or seat 2 (right band). It also
 * repairs the hand when the first top-row card is hidden. inspect and inspectWithWeakFirst sort
 * detections into a top and a lower row and build a Candidate. The Candidate derives the median
 * card height and column step and decides whether the rows are complete or only missing their
 * first top card. crop, detailCrop and groupContextCrop give frame regions around the hand, and
 * recover maps a tile's detections back into the frame, adding one card only if the hand then
 * becomes complete and visible. RetrySchedule, DetailCache and Visibility keep state across
 * frames: a bounded retry count, a cached recovered card for unchanged pixels, and per-seat memory
 * of the last hand.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ThreePlayerWrappedTable {
    /**
     * All five settings must match at once; any other player count, deck count, hand size or
     * bottom size disables this table.
     */
    static boolean enabled(GameConfiguration configuration) {
        return configuration.classicLandlord() && configuration.players == 3
                && configuration.decks == 1 && configuration.hand == 17
                && configuration.bottom == 3;
    }

    /**
     * source carries a reference width and height in its first two slots, and each top-row card
     * must measure 0.42–0.95 of source[0] wide and 0.45–0.90 of source[1] high. Only seats 0 and 2
     * are handled; any other seat returns null.
     */
    static Candidate inspect(List<AndroidDetection> input, float[] source,
            int seat) {
        if (source == null || (seat != 0 && seat != 2)) return null;
        List<AndroidDetection> cards = AndroidTrackerSession.distinctBoxes(input);
        List<AndroidDetection> top = new ArrayList<>();
        List<AndroidDetection> lower = new ArrayList<>();
        // Seat 0 keeps centers with x from 0.15 to 0.48 and seat 2 from 0.52 to 0.85. Cards
        // outside both y bands are ignored.
        float left = seat == 0 ? 0.15f : 0.52f;
        float right = seat == 0 ? 0.48f : 0.85f;
        for (AndroidDetection card : cards) {
            if (card.centerX < left || card.centerX > right) continue;
            if (card.centerY >= 0.14f && card.centerY < 0.20f) top.add(card);
            else if (card.centerY >= 0.20f && card.centerY <= 0.31f) {
                lower.add(card);
            }
        }
        // At least five top cards are required; this also keeps the median gap in spacing well
        // defined.
        if (top.size() < 5) return null;
        top.sort(Comparator.comparingDouble(card -> card.centerX));
        lower.sort(Comparator.comparingDouble(card -> card.centerX));
        // The leftmost top card must start at x 0.29 or less for seat 0, or 0.63 or less for seat
        // 2.
        if (top.get(0).centerX > (seat == 0 ? 0.29f : 0.63f)) {
            return null;
        }
        float height = medianHeight(top);
        float total = 0f;
        // One failing top card rejects the whole row: class above 12, confidence below 0.65, a y
        // more than 18% of the median height from the first card, or a size outside the bounds.
        // Lower-row cards are checked only later, inside Candidate.
        for (AndroidDetection card : top) {
            if (card.classId > 12 || card.confidence < 0.65f
                    || Math.abs(card.centerY - top.get(0).centerY) > height
                            * 0.18f
                    || card.width < source[0] * 0.42f
                    || card.width > source[0] * 0.95f
                    || card.height < source[1] * 0.45f
                    || card.height > source[1] * 0.90f) return null;
            total += card.confidence;
        }
        // The mean top-row confidence must reach 0.80. For example, 0.70, 0.75, 0.80, 0.85 and
        // 0.90 average exactly 0.80 and pass.
        if (total / top.size() < 0.80f) return null;
        return new Candidate(seat, top, lower, source);
    }

    /**
     * Retries inspect after dropping a single top-row card with confidence below 0.65, which
     * inspect alone would reject. The returned candidate excludes that card and is accepted only
     * when it is missingFirst and the weak card sits in the hidden first slot.
     */
    static Candidate inspectWithWeakFirst(List<AndroidDetection> input,
            float[] source, int seat) {
        Candidate ordinary = inspect(input, source, seat);
        if (ordinary != null) return ordinary;
        List<AndroidDetection> cards = AndroidTrackerSession.distinctBoxes(input);
        float left = seat == 0 ? 0.15f : 0.52f;
        float right = seat == 0 ? 0.48f : 0.85f;
        AndroidDetection weak = null;
        // A single low-confidence card in the top row may be the hidden first card.
        for (AndroidDetection card : cards) {
            if (!(card.centerX >= left && card.centerX <= right
                    && card.centerY >= 0.14f && card.centerY < 0.20f
                    && card.confidence < 0.65f)) continue;
            // A second weak card, or a weak card with a class above 12, aborts the retry.
            if (weak != null || card.classId > 12) return null;
            weak = card;
        }
        if (weak == null) return null;
        List<AndroidDetection> shifted = new ArrayList<>(cards);
        shifted.remove(weak);
        Candidate candidate = inspect(shifted, source, seat);
        if (candidate == null || !candidate.missingFirst) return null;
        // The hidden top card sits above the first lower card, so the weak card must be within 20%
        // of a step of that card's x. It must also be within 20% of the median height of the first
        // visible top card's y, with a height of 0.78–1.22 times the median. For example, a step
        // of 0.03 gives an xLimit of 0.006.
        float xLimit = candidate.step * 0.20f;
        float yLimit = candidate.height * 0.20f;
        if (Math.abs(weak.centerX - candidate.lower.get(0).centerX) > xLimit
                || Math.abs(weak.centerY - candidate.top.get(0).centerY)
                        > yLimit
                || weak.height < candidate.height * 0.78f
                || weak.height > candidate.height * 1.22f) return null;
        return candidate;
    }

    /**
     * Both lists are split at y 0.20, and each upper and lower pair must pass
     * FourPlayerGroupResolver.sameLayout. A null list never counts as the same layout.
     */
    static boolean sameLayout(List<AndroidDetection> previous,
            List<AndroidDetection> current) {
        if (previous == null || current == null) return false;
        for (boolean upper : new boolean[] {true, false}) {
            List<AndroidDetection> oldHalf = new ArrayList<>();
            List<AndroidDetection> newHalf = new ArrayList<>();
            for (AndroidDetection old : previous) {
                if ((old.centerY < 0.20f) == upper) oldHalf.add(old);
            }
            for (AndroidDetection recent : current) {
                if ((recent.centerY < 0.20f) == upper) newHalf.add(recent);
            }
            if (!FourPlayerGroupResolver.sameLayout(oldHalf, newHalf)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the upper median. For example, heights 0.05, 0.06, 0.07 and 0.08 give index 2, which
     * is 0.07. The callers pass the top row, which holds at least five cards.
     */
    private static float medianHeight(List<AndroidDetection> cards) {
        List<Float> heights = new ArrayList<>();
        for (AndroidDetection card : cards) heights.add(card.height);
        Collections.sort(heights);
        return heights.get(heights.size() / 2);
    }

    /**
     * Takes the median gap between neighbouring centers and expects the list sorted by x. Five
     * cards give four gaps, and index 2 picks the third smallest.
     */
    private static float spacing(List<AndroidDetection> cards) {
        List<Float> gaps = new ArrayList<>();
        for (int i = 1; i < cards.size(); i++) {
            gaps.add(cards.get(i).centerX - cards.get(i - 1).centerX);
        }
        Collections.sort(gaps);
        return gaps.get(gaps.size() / 2);
    }

    /**
     * A row is regular when the step is 0.012–0.045 and each card meets four tests. It must stay
     * level with the first card, have a height of 0.78–1.22 of the median, and fit a step of
     * 1.05–2.20 times its own width. Each gap must also be within 20% of the step. For example, a
     * step of 0.03 allows gaps from 0.024 to 0.036.
     */
    private static boolean regular(List<AndroidDetection> cards, float height,
            float step) {
        if (cards.isEmpty() || step < 0.012f || step > 0.045f) return false;
        float y = cards.get(0).centerY;
        for (int i = 0; i < cards.size(); i++) {
            AndroidDetection card = cards.get(i);
            if (Math.abs(card.centerY - y) > height * 0.18f
                    || card.height < height * 0.78f
                    || card.height > height * 1.22f
                    || step < card.width * 1.05f
                    || step > card.width * 2.20f) return false;
            if (i > 0 && Math.abs(card.centerX
                    - cards.get(i - 1).centerX - step) > step * 0.20f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for a card in a wider band, y 0.20–0.36 and x 0.04–0.41 for seat 0 or 0.68–0.97
     * otherwise, that List.contains does not find among the candidate's cards.
     */
    static boolean independentLegacyRow(Candidate candidate,
            List<AndroidDetection> cards) {
        for (AndroidDetection card : cards) {
            if (card.centerY >= 0.20f && card.centerY <= 0.36f
                    && (candidate.seat == 0
                            ? card.centerX >= 0.04f && card.centerX <= 0.41f
                            : card.centerX >= 0.68f && card.centerX <= 0.97f)
                    && !candidate.all.contains(card)) return true;
        }
        return false;
    }

    /**
     * Here source is the tile rectangle [left, top, right, bottom] in frame fractions, not a size
     * pair; candidate.scale supplies the size pair for the re-check. The result stays unchanged
     * unless the candidate is missing its first card.
     */
    static AndroidInferenceResult recover(AndroidInferenceResult original,
            AndroidInferenceResult tile, Candidate candidate, float[] source) {
        if (tile == null || !candidate.missingFirst) return original;
        float expectedX = candidate.lower.get(0).centerX;
        float expectedY = candidate.top.get(0).centerY;
        AndroidDetection found = null;
        for (AndroidDetection raw : AndroidTrackerSession.distinctBoxes(
                tile.cards)) {
            // Map tile-relative coordinates into the full frame.
            AndroidDetection mapped = new AndroidDetection(raw.classId,
                    raw.label, raw.confidence,
                    source[0] + raw.centerX * (source[2] - source[0]),
                    source[1] + raw.centerY * (source[3] - source[1]),
                    raw.width * (source[2] - source[0]),
                    raw.height * (source[3] - source[1]));
            // For example, the tile [0.25, 0, 0.75, 0.625] maps a raw center of (0.5, 0.4) to
            // (0.5, 0.25). Only mapped cards within 20% of a step and of the height from the
            // expected slot are considered.
            if (Math.abs(mapped.centerX - expectedX)
                    > candidate.step * 0.20f
                    || Math.abs(mapped.centerY - expectedY)
                            > candidate.height * 0.20f) continue;
            // A nearby match with confidence below 0.70, a class above 12, or a second nearby
            // match makes the slot ambiguous, so the original result is kept.
            if (mapped.confidence < 0.70f || mapped.classId > 12
                    || found != null) return original;
            found = mapped;
        }
        if (found == null) return original;
        List<AndroidDetection> repaired = new ArrayList<>(original.cards);
        repaired.add(found);
        // The repaired list must pass inspect again and come out complete. This requires the rows
        // to start at the same x and the groups to be legal.
        Candidate completed = inspect(repaired, candidate.scale,
                candidate.seat);
        if (completed == null || !completed.complete
                || !completed.visible(original)) return original;
        return original.withCards(repaired, tile.detectorMillis);
    }

    /**
     * Only inspect builds a Candidate, so top has at least five cards sorted by x; lower is also
     * sorted but may be empty. scale is cloned, while top and lower are kept as given.
     */
    static final class Candidate {
        final int seat;
        final List<AndroidDetection> top;
        final List<AndroidDetection> lower;
        final float[] scale;
        final List<AndroidDetection> all;
        final float height;
        final float step;
        final boolean missingFirst;
        final boolean complete;

        Candidate(int seat, List<AndroidDetection> top,
                List<AndroidDetection> lower, float[] scale) {
            this.seat = seat;
            this.top = top;
            this.lower = lower;
            this.scale = scale.clone();
            all = new ArrayList<>(top);
            all.addAll(lower);
            height = medianHeight(top);
            step = spacing(top);
            // Both rows are judged against the top row's height and step. lower may not outnumber
            // top, and the hand is capped at 20 cards.
            boolean regular = regular(top, height, step)
                    && !lower.isEmpty() && lower.size() <= top.size()
                    && regular(lower, height, step)
                    && all.size() <= 20;
            float rowGap = lower.isEmpty() ? 0f
                    : lower.get(0).centerY - top.get(0).centerY;
            // The first lower card must sit 0.85–1.65 median heights below the first top card.
            boolean rowsOverlap = rowGap >= height * 0.85f
                    && rowGap <= height * 1.65f;
            // confident is then cleared by any card in either row that fails the per-card checks
            // inspect applied only to the top row.
            boolean confident = regular & rowsOverlap;
            for (AndroidDetection card : all) {
                confident &= card.confidence >= 0.65f && card.classId <= 12
                        && card.width >= scale[0] * 0.42f
                        && card.width <= scale[0] * 0.95f
                        && card.height >= scale[1] * 0.45f
                        && card.height <= scale[1] * 0.90f;
            }
            float sum = 0f;
            for (AndroidDetection card : all) sum += card.confidence;
            // The mean now covers both rows, so weak lower cards can drop it below 0.80 even when
            // the top row passed.
            confident &= sum / all.size() >= 0.80f;
            float offset = lower.isEmpty() ? 99f
                    : top.get(0).centerX - lower.get(0).centerX;
            // The top row starts one step to the right when its first card is hidden.
            missingFirst = confident && Math.abs(offset - step) <= step * 0.20f
                    && all.size() >= 10;
            // complete needs both rows to start within 20% of a step of each other, at least 11
            // cards, and legal groups. Because step is at least 0.012, offset cannot be near both
            // 0 and step, so complete and missingFirst never both hold.
            int[] groups = AndroidTrackerSession.cardsIn(all, 0f, 1f, 0f, 1f);
            complete = confident && Math.abs(offset) <= step * 0.20f
                    && all.size() >= 11 && HandPrediction.legal(groups);
        }

        /**
         * Returns false if result.excludes any card's box, taken as center ± half its width and
         * height. For a missingFirst hand, the hidden slot at the first lower card's x and the top
         * row's y must also not be excluded.
         */
        boolean visible(AndroidInferenceResult result) {
            for (AndroidDetection card : all) {
                if (result.excludes(card.centerX - card.width / 2,
                        card.centerY - card.height / 2,
                        card.centerX + card.width / 2,
                        card.centerY + card.height / 2)) {
                    return false;
                }
            }
            if (missingFirst) {
                AndroidDetection first = top.get(0);
                float centerX = lower.get(0).centerX;
                if (result.excludes(centerX - first.width / 2,
                        first.centerY - height / 2,
                        centerX + first.width / 2,
                        first.centerY + height / 2)) return false;
            }
            return true;
        }

        /**
         * Widens the hand by 3 steps left of the first lower card and right of the last top card,
         * and by 3 median heights above and below the rows. For example, leftGroup 0.30 with step
         * 0.03 at width 1080 gives 226.8 px, which snaps to 224, about 0.2074.
         */
        float[] groupContextCrop(int width, int height) {
            float leftGroup = lower.get(0).centerX;
            float rightGroup = top.get(top.size() - 1).centerX;
            float topGroup = top.get(0).centerY;
            float lowerGroup = lower.get(0).centerY;
            float left = snap((leftGroup - step * 3f) * width, width)
                    / (float) width;
            // this.height is needed because the height parameter, a pixel count, shadows the
            // field.
            float topEdge = snap((topGroup - this.height * 3f) * height,
                    height) / (float) height;
            float right = snap((rightGroup + step * 3f) * width, width)
                    / (float) width;
            float bottom = snap((lowerGroup + this.height * 3f) * height,
                    height) / (float) height;
            return new float[] {left, topEdge, right, bottom};
        }

        // Rounds to a multiple of 8 pixels, clamped to [0, limit].
        private static int snap(float raw, int limit) {
            return Math.max(0, Math.min(limit, Math.round(raw / 8f) * 8));
        }

        /**
         * Narrows crop to a window 0.375 wide around its middle, clipped to crop and to the top
         * half of the frame. For example, [0, 0, 0.5, 0.625] gives [0.0625, 0, 0.4375, 0.5].
         */
        float[] detailCrop() {
            float[] broad = crop();
            float middle = (broad[0] + broad[2]) / 2f;
            return new float[] {
                    Math.max(broad[0], middle - 0.1875f), 0f,
                    Math.min(broad[2], middle + 0.1875f), 0.50f
            };
        }

        /**
         * Places a half-frame-wide window between the first lower card and the last top card,
         * rounding the center to the nearest eighth. For example, centers 0.20 and 0.40 give 0.30,
         * which rounds to 0.25, yielding [0, 0, 0.5, 0.625].
         */
        float[] crop() {
            float center = (lower.get(0).centerX
                    + top.get(top.size() - 1).centerX) / 2f;
            center = Math.round(center * 8f) / 8f;
            return new float[] {Math.max(0f, center - 0.25f), 0f,
                    Math.min(1f, center + 0.25f), 0.625f};
        }
    }

    static final class RetrySchedule {
        private Candidate candidate;
        private int attempts;
        private long started;

        void reset() {
            candidate = null;
            attempts = 0;
        }

        /**
         * Restarts the window on a new seat or layout, after more than 3000 ms, or when now moves
         * backwards. It returns 0, 1 and 2, then -1 until a restart. reset leaves started alone
         * because a null candidate already forces a restart.
         */
        int next(Candidate current, long now) {
            if (candidate == null || candidate.seat != current.seat
                    || !sameLayout(candidate.all, current.all)
                    || now < started || now - started > 3_000L) {
                candidate = current;
                started = now;
                attempts = 0;
            }
            if (attempts >= 3) return -1;
            return attempts++;
        }
    }

    static final class DetailCache {
        private Candidate candidate;
        private AndroidDetection glyph;
        private int[] pixels;
        private long savedAt;

        void reset() {
            candidate = null;
            glyph = null;
            pixels = null;
        }

        AndroidInferenceResult reuse(AndroidInferenceResult broad,
                Candidate current, int[] currentPixels, long now) {
            // Reuse requires the same seat, an age within 3000 ms, an element-wise equal pixel
            // array and the same layout. Any mismatch clears the cache.
            if (candidate == null || current.seat != candidate.seat
                    || now < savedAt || now - savedAt > 3_000L
                    || !Arrays.equals(pixels, currentPixels)
                    || !sameLayout(candidate.all, current.all)) {
                reset();
                return null;
            }
            // The cache is also dropped when the broad result excludes any hand box or the cached
            // card's box.
            if (!current.visible(broad) || broad.excludes(
                    glyph.centerX - glyph.width / 2,
                    glyph.centerY - glyph.height / 2,
                    glyph.centerX + glyph.width / 2,
                    glyph.centerY + glyph.height / 2)) {
                reset();
                return null;
            }
            List<AndroidDetection> cards = new ArrayList<>(broad.cards);
            cards.add(glyph);
            // Reports 0 detector milliseconds because this path runs no detection.
            return broad.withCards(cards, 0L);
        }

        /**
         * Always clears the cache first, then stores only when detail has exactly one card more
         * than broad. It takes detail's last card as the recovered one, matching recover, which
         * appends its card at the end.
         */
        void remember(AndroidInferenceResult broad, AndroidInferenceResult detail,
                Candidate current, int[] currentPixels, long now) {
            reset();
            if (detail.cards.size() != broad.cards.size() + 1) return;
            candidate = current;
            glyph = detail.cards.get(detail.cards.size() - 1);
            // Cloned so that reuse compares against this frame's pixels even if the caller later
            // refills its buffer.
            pixels = currentPixels.clone();
            savedAt = now;
        }
    }

    /**
     * Arrays indexed by seat 0–2 hold the last candidate, the count of consecutive empty frames,
     * and the last accepted card list.
     */
    static final class Visibility {
        private final Candidate[] previous = new Candidate[3];
        private final int[] empty = new int[3];
        private final List<List<AndroidDetection>> accepted =
                new ArrayList<>(Arrays.asList(null, null, null));

        void reset() {
            Arrays.fill(previous, null);
            Arrays.fill(empty, 0);
            Collections.fill(accepted, null);
        }

        void accepted(int seat, List<AndroidDetection> cards) {
            accepted.set(seat, new ArrayList<>(cards));
        }

        boolean alreadyRecorded(Candidate candidate) {
            // Expects one card more than the candidate shows, which is the hidden first card
            // counted in the accepted list.
            return alreadyRecorded(candidate, candidate.all.size() + 1);
        }

        /**
         * Matches when the stored list holds exactly count cards and each candidate card has a
         * stored card of the same class within 20% of the smaller width and height. The check runs
         * one way only, so a single stored card may match several candidate cards.
         */
        boolean alreadyRecorded(Candidate candidate, int count) {
            List<AndroidDetection> old = accepted.get(candidate.seat);
            if (old == null || old.size() != count) return false;
            for (AndroidDetection card : candidate.all) {
                boolean found = false;
                for (AndroidDetection remembered : old) {
                    if (remembered.classId == card.classId
                            && Math.abs(remembered.centerX - card.centerX)
                            < Math.min(remembered.width, card.width) * 0.20f
                            && Math.abs(remembered.centerY - card.centerY)
                            < Math.min(remembered.height, card.height)
                                    * 0.20f) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }

        /**
         * A present candidate is stored and reported as not partial. With no candidate, the seat
         * stays partial while any isCard detection lies inside the previous hand's area, grown by
         * one card size on each side.
         */
        boolean partial(int seat, Candidate current,
                List<AndroidDetection> cards) {
            if (current != null) {
                previous[seat] = current;
                empty[seat] = 0;
                return false;
            }
            Candidate expected = previous[seat];
            if (expected == null) return false;
            float left = 1f;
            float right = 0f;
            float top = 1f;
            float bottom = 0f;
            for (AndroidDetection card : expected.all) {
                left = Math.min(left,
                        card.centerX - card.width * 1.00f);
                right = Math.max(right,
                        card.centerX + card.width * 1.00f);
                top = Math.min(top,
                        card.centerY - card.height * 1.00f);
                bottom = Math.max(bottom,
                        card.centerY + card.height * 1.00f);
            }
            for (AndroidDetection card : cards) {
                if (!(card.isCard() && card.centerX >= left
                        && card.centerX <= right && card.centerY >= top
                        && card.centerY <= bottom)) continue;
                empty[seat] = 0;
                return true;
            }
            // The first frame with no such card still counts as partial, moving the count from 0
            // to 1 and returning true. The second consecutive frame reaches 2, forgets the seat's
            // candidate and accepted list, and returns false.
            empty[seat]++;
            if (empty[seat] < 2) return true;
            previous[seat] = null;
            accepted.set(seat, null);
            return false;
        }
    }
}
