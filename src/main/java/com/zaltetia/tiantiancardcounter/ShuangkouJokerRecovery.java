/*
 * Recovers a card row in which one joker-class box (class id 13 or higher) was read with middling
 * confidence. It re-runs the detector on a crop around that row and accepts the new reading only
 * when it agrees box for box. inspect turns detections into a Candidate; recover takes candidates
 * from the tracker, orders them round-robin by seat and first tries a per-seat Cache of earlier
 * successes keyed on an exact pixel snapshot. Only the first candidate that misses its cache is
 * cropped and detected, and only while the shared Budget allows. merge maps that evidence back and
 * swaps in the strong boxes, and reset clears budget, caches and seat rotation together.
 */
package com.zaltetia.tiantiancardcounter;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ShuangkouJokerRecovery {
    /**
     * Shared by all seats, so at most two detector runs happen per three-second window however
     * many rows are waiting.
     */
    private final Budget budget = new Budget();

    /**
     * Keyed by seat; entries for seats that are not among the current candidates are dropped at
     * the start of each recover call.
     */
    private final Map<Integer, Cache> caches = new HashMap<>();

    /**
     * Seat tried first on the next call; set just past the seat that last got a detector run so
     * seats take turns.
     */
    private int nextSeat;

    /**
     * One row awaiting recovery; bounds are frame-normalized and step is the typical horizontal
     * gap between neighbouring cards.
     */
    static final class Candidate {
        /**
         * Accepted boxes sorted left to right, including weak and at most one ordinary card
         * between .55 and .8.
         */
        final List<AndroidDetection> row;

        /**
         * Boxes under .4, or a second weaker joker-class box, each matched to a row card; merge
         * removes them from the result.
         */
        final List<AndroidDetection> discard;

        /**
         * Highest-confidence joker-class box in the .4 to .8 band; it is also in row.
         */
        final AndroidDetection weak;

        final float[] scale;

        /**
         * Compared by Cache.reuse so stored evidence is only reused within the same round.
         */
        final int round;

        /**
         * 0 for the centred row, 1 or 3 for a row in the left or right side band.
         */
        final int seat;

        final float left;

        final float top;

        final float right;

        final float bottom;

        final float step;

        final float height;

        Candidate(List<AndroidDetection> row, List<AndroidDetection> discard,
                  AndroidDetection weak, float[] scale, int round, int seat) {
            this.row = row;
            this.discard = discard;
            this.weak = weak;
            this.scale = scale.clone();
            this.round = round;
            this.seat = seat;
            // Bounds start inverted so the first card sets each of them.
            float left = 1f;
            float right = 0f;
            float top = 1f;
            float bottom = 0f;
            float height = 0f;
            List<Float> deltas = new ArrayList<>();
            for (int i = 0; i < row.size(); i++) {
                AndroidDetection card = row.get(i);
                left = Math.min(left, card.centerX - card.width / 2f);
                right = Math.max(right, card.centerX + card.width / 2f);
                top = Math.min(top, card.centerY - card.height / 2f);
                bottom = Math.max(bottom, card.centerY + card.height / 2f);
                height = Math.max(height, card.height);
                if (i > 0) {
                    deltas.add(card.centerX - row.get(i - 1).centerX);
                }
            }
            // Median gap, the upper middle when the count is even: gaps .02, .03, .05, .02 sort to
            // .02, .02, .03, .05 and index 2 gives .03. At least two cards are needed, which
            // inspect guarantees with weak plus two strong cards.
            Collections.sort(deltas);
            this.step = deltas.get(deltas.size() / 2);
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            this.height = height;
        }

        /**
         * False when the result reports any row card's box through excludes, in which case merge
         * returns the result untouched.
         */
        boolean visible(AndroidInferenceResult result) {
            for (AndroidDetection card : row) {
                if (result.excludes(
                        card.centerX - card.width / 2f,
                        card.centerY - card.height / 2f,
                        card.centerX + card.width / 2f,
                        card.centerY + card.height / 2f
                )) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Row bounds widened by one and a half steps sideways and a quarter card height
         * vertically; merge uses it to find extra cards and pixels samples the same window.
         */
        boolean contains(AndroidDetection card) {
            return card.centerX >= left - step * 1.5f
                    && card.centerX <= right + step * 1.5f
                    && card.centerY >= top - height * .25f
                    && card.centerY <= bottom + height * .25f;
        }

        /**
         * Pixel rectangle for the detector as left, top, right, bottom: seven steps to each side,
         * .85 card heights above, and 1.75 heights below but never past 44% of the frame height
         * for seat 0 or 60% for side seats.
         */
        int[] crop(int w, int h) {
            return new int[] {
                    snap(left - step * 7f, w),
                    snap(top - height * .85f, h),
                    snap(right + step * 7f, w),
                    snap(Math.min(seat == 0 ? .44f : .60f, bottom + height * 1.75f), h)
            };
        }

        /**
         * Normalized value to pixels on a multiple of eight, clamped to 0..limit; .5 on a 1080
         * edge gives round(67.5) = 68, so 544.
         */
        private static int snap(float v, int limit) {
            return Math.max(0, Math.min(
                    limit,
                    Math.round(v * limit / 8f) * 8
            ));
        }
    }

    static final class Budget {
        long start = -1L;

        int attempts;

        /**
         * A new window starts on the first call, when the clock reads earlier than the window
         * start, or once 3000 ms have passed; a refusal does not count as an attempt.
         */
        boolean take(long now) {
            if (start < 0 || now < start || now - start >= 3_000L) {
                start = now;
                attempts = 0;
            }
            if (attempts >= 2) return false;
            attempts++;
            return true;
        }

        void reset() {
            start = -1L;
            attempts = 0;
        }
    }

    /**
     * Two-player form: with players not 4, only a centred row (seat 0) can be accepted.
     */
    static Candidate inspect(List<AndroidDetection> detections, float[] scale, int round) {
        return inspect(detections, scale, round, 2);
    }

    /**
     * Returns null unless the detections form one row of at most ten boxes with exactly one weak
     * joker-class box and at least two ordinary cards of .8 or more.
     */
    static Candidate inspect(
            List<AndroidDetection> detections,
            float[] scale,
            int round,
            int players
    ) {
        List<AndroidDetection> row = new ArrayList<>();
        List<AndroidDetection> discard = new ArrayList<>();
        List<AndroidDetection> ordered = new ArrayList<>(detections);
        // Highest confidence first, so weak becomes the strongest joker-class box in the .4 to .8
        // band and later ones are judged against it.
        ordered.sort(Comparator.comparingDouble((AndroidDetection d) -> d.confidence)
                .reversed());
        AndroidDetection weak = null;
        int strongCards = 0;
        int weakNormal = 0;
        for (AndroidDetection d : ordered) {
            // One box with an unknown suit or that is not a card rejects the whole row.
            if (d.unknownSuit || !d.isCard()) return null;
            // Low boxes are set aside; they must later be shown to duplicate a row card.
            if (d.confidence < .4f) {
                discard.add(d);
                continue;
            }
            if (d.confidence < .8f) {
                // Ordinary cards (class id below 13) may have one between .55 and .8; a second, or
                // one below .55, rejects the row.
                if (d.classId < 13) {
                    if (d.confidence < .55f || ++weakNormal > 1) return null;
                } else if (weak == null) {
                    weak = d;
                } else if (
                        d.classId == weak.classId
                                || d.confidence >= .6f
                                || weak.confidence - d.confidence < .08f
                                || !sameSlot(d, weak)
                ) {
                    // A second weak joker-class box survives only as a duplicate: a different
                    // class, under .6, at least .08 below weak, and in weak's slot. With weak at
                    // .75, another at .58 is discarded while one at .70 rejects the row.
                    return null;
                } else {
                    discard.add(d);
                    continue;
                }
            } else if (d.classId < 13) {
                // Only strong ordinary cards count towards the two required; strong joker-class
                // boxes join row without counting.
                strongCards++;
            }
            row.add(d);
        }
        if (
                weak == null
                        || strongCards < 2
                        || row.size() > 10
        ) {
            return null;
        }
        // A centred row takes seat 0; otherwise only a four-player table may use a side row.
        int seat = ShuangkouCenteredTable.geometry(row, scale)
                ? 0
                : players == 4 ? sideSeat(row, scale) : -1;
        // Side rows are also refused when weak is already .7 or more.
        if (seat < 0 || seat != 0 && weak.confidence >= .7f) return null;
        // every discarded box must sit over a matching card of the row
        for (AndroidDetection small : discard) {
            boolean hidden = false;
            for (AndroidDetection large : row) {
                // Different classes are tolerated only when both boxes are joker-class; width and
                // height must each agree within 35% of the row card.
                if (
                        (small.classId != large.classId
                                && (small.classId < 13 || large.classId < 13))
                                || !sameSlot(small, large)
                                || Math.abs(small.width - large.width)
                                >= large.width * .35f
                                || Math.abs(small.height - large.height)
                                >= large.height * .35f
                ) {
                    continue;
                }
                hidden = true;
            }
            if (!hidden) return null;
        }
        // Sorted by x so Candidate's gaps are positive and Cache.reuse can compare two rows
        // position by position.
        row.sort(Comparator.comparingDouble(d -> d.centerX));
        return new Candidate(row, discard, weak, scale, round, seat);
    }

    /**
     * 1 when every card lies in the left band (centres .04 to .31), 3 when every card lies in the
     * right band (.69 to .97), else -1. Each card must also fit the vertical band and size limits,
     * with joker-class cards allowed up to .15 tall instead of .10.
     */
    private static int sideSeat(List<AndroidDetection> row, float[] scale) {
        if (!ShuangkouTableLayout.rowGeometry(row, scale)) return -1;
        int seat = -1;
        for (AndroidDetection card : row) {
            float top = card.centerY - card.height / 2f;
            if (
                    card.centerY < .23f || card.centerY > .48f
                            || top < .20f || top > .43f
                            || card.width < .007f
                            || card.width > .035f
                            || card.height < .035f
                            || card.height > (
                            card.classId >= 13 ? .15f : .10f
                    )
            ) {
                return -1;
            }
            int side = card.centerX >= .04f
                    && card.centerX <= .31f ? 1
                    : card.centerX >= .69f
                    && card.centerX <= .97f ? 3 : -1;
            // Cards split across both bands reject the row.
            if (side < 0 || seat >= 0 && side != seat) return -1;
            seat = side;
        }
        return seat;
    }

    /**
     * Not symmetric: b is the reference, so offsets are measured against b's size and a must be 60
     * to 160% of b's width and 65 to 150% of its height. With b .02 wide, centres may be .008
     * apart.
     */
    private static boolean sameSlot(AndroidDetection a, AndroidDetection b) {
        return Math.abs(a.centerX - b.centerX) <= b.width * .40f
                && Math.abs(a.centerY - b.centerY) <= b.height * .25f
                && a.width >= b.width * .60f
                && a.width <= b.width * 1.60f
                && a.height >= b.height * .65f
                && a.height <= b.height * 1.50f;
    }

    /**
     * Any failed check returns current itself, which recover and Cache.reuse detect by identity.
     */
    static AndroidInferenceResult merge(
            AndroidInferenceResult current,
            Candidate candidate,
            List<AndroidDetection> evidence,
            long detectorMillis
    ) {
        if (candidate == null || !candidate.visible(current)) return current;
        List<AndroidDetection> boxes = AndroidTrackerSession.distinctBoxes(evidence);
        List<AndroidDetection> replaced = new ArrayList<>();
        for (AndroidDetection old : candidate.row) {
            AndroidDetection replacement = old;
            int matches = 0;
            for (AndroidDetection item : boxes) {
                if (
                        !sameSlot(item, old)
                                || item.confidence < .4f
                ) {
                    continue;
                }
                // A box of .4 or more in a row card's slot with another class or unknown suit
                // contradicts the row.
                if (
                        item.unknownSuit
                                || item.classId != old.classId
                ) {
                    return current;
                }
                if (item.confidence >= .8f) {
                    // Two strong boxes in one slot are ambiguous, and a slot with none confirms
                    // nothing.
                    if (++matches > 1) return current;
                    replacement = item;
                }
            }
            if (matches == 0) return current;
            // Cards already strong keep their own box; weak ones take the new reading.
            replaced.add(
                    old.confidence >= .8f
                            ? old
                            : replacement
            );
        }
        // A card of .4 or more near the row that fits no row slot means the evidence sees a card
        // the row lacks.
        for (AndroidDetection item : boxes) {
            if (item.confidence < .4f || !candidate.contains(item)) {
                continue;
            }
            boolean match = false;
            for (AndroidDetection old : candidate.row) {
                if (sameSlot(item, old)) match = true;
            }
            if (!match) return current;
        }
        // The replaced row must still pass the geometry check for its seat.
        if (candidate.seat == 0
                ? !ShuangkouCenteredTable.valid(replaced, candidate.scale)
                : sideSeat(replaced, candidate.scale)
                != candidate.seat
        ) {
            return current;
        }
        // Discards go first, then each weak row card is swapped for its replacement, which is
        // appended at the end of the list.
        List<AndroidDetection> cards = new ArrayList<>(current.cards);
        cards.removeAll(candidate.discard);
        for (int i = 0; i < candidate.row.size(); i++) {
            if (candidate.row.get(i).confidence >= .8f) continue;
            cards.remove(candidate.row.get(i));
            cards.add(replaced.get(i));
        }
        return current.withCards(cards, detectorMillis);
    }

    /**
     * Detector output is normalized to the crop; this rescales it to the frame. With crop left 200
     * and right 600 on a 1000 px frame, centre x .5 becomes (200 + .5 × 400) / 1000 = .4 and width
     * .1 becomes .04. A null result maps to an empty list.
     */
    static List<AndroidDetection> mapped(
            AndroidInferenceResult crop,
            int[] rect,
            int width,
            int height
    ) {
        List<AndroidDetection> result = new ArrayList<>();
        if (crop == null) return result;
        for (AndroidDetection card : crop.cards) {
            result.add(new AndroidDetection(
                    card.classId,
                    card.label,
                    card.confidence,
                    (
                            rect[0] + card.centerX
                                    * (rect[2] - rect[0])
                    ) / width,
                    (
                            rect[1] + card.centerY
                                    * (rect[3] - rect[1])
                    ) / height,
                    card.width * (rect[2] - rect[0]) / width,
                    card.height * (rect[3] - rect[1]) / height,
                    card.unknownSuit
            ));
        }
        return result;
    }

    void reset() {
        budget.reset();
        caches.clear();
        nextSeat = 0;
    }

    /**
     * Per-seat record of the last successful recovery, so an unchanged row can be merged again
     * from stored evidence without another detector run.
     */
    static final class Cache {
        Candidate previous;

        List<AndroidDetection> evidence;

        /**
         * Snapshot from pixels(), compared whole, header included.
         */
        int[] pixels;

        /**
         * Elapsed-realtime clock value when the record was saved.
         */
        long at;

        void clear() {
            previous = null;
            evidence = null;
            pixels = null;
        }

        void save(
                Candidate candidate,
                List<AndroidDetection> evidence,
                int[] pixels,
                long now
        ) {
            previous = candidate;
            this.evidence = evidence;
            this.pixels = pixels;
            at = now;
        }

        /**
         * Any mismatch in round, seat, row size, age, snapshot or card classes and slots returns
         * current itself; otherwise the stored evidence is merged again with detector time 0.
         */
        AndroidInferenceResult reuse(
                AndroidInferenceResult current,
                Candidate candidate,
                int[] pixels,
                long now
        ) {
            if (
                    previous == null
                            || candidate.round != previous.round
                            || candidate.seat != previous.seat
                            || candidate.row.size()
                            != previous.row.size()
                            || now < at
                            || now - at > 3_000L
                            || !Arrays.equals(this.pixels, pixels)
            ) {
                return current;
            }
            // Both rows are sorted by x, so index i is the same position in each.
            for (int i = 0; i < candidate.row.size(); i++) {
                if (
                        candidate.row.get(i).classId
                                != previous.row.get(i).classId
                                || !sameSlot(
                                candidate.row.get(i),
                                previous.row.get(i)
                        )
                ) {
                    return current;
                }
            }
            return merge(current, candidate, evidence, 0L);
        }
    }

    // Header: frame size, sampled bounds and crop rect, followed by the sampled pixels.
    private static int[] pixels(
            Bitmap source,
            Candidate candidate,
            int[] rect
    ) {
        int w = source.getWidth();
        int h = source.getHeight();
        // The same window as Candidate.contains, floored on the left and top and ceiled on the
        // right and bottom so the sample covers it.
        int left = Math.max(
                0,
                (int) ((candidate.left - candidate.step * 1.5f) * w)
        );
        int right = Math.min(
                w,
                (int) Math.ceil((candidate.right + candidate.step * 1.5f) * w)
        );
        int top = Math.max(
                0,
                (int) ((candidate.top - candidate.height * .25f) * h)
        );
        int bottom = Math.min(
                h,
                (int) Math.ceil((candidate.bottom + candidate.height * .25f) * h)
        );
        // Sampled area plus ten header slots; getPixels writes row by row from offset 10 with
        // stride equal to the region width, so any changed pixel, bound or frame size makes the
        // arrays differ.
        int[] pixels = new int[(right - left) * (bottom - top) + 10];
        pixels[0] = w;
        pixels[1] = h;
        pixels[2] = left;
        pixels[3] = top;
        pixels[4] = right;
        pixels[5] = bottom;
        System.arraycopy(rect, 0, pixels, 6, 4);
        source.getPixels(
                pixels,
                10,
                right - left,
                left,
                top,
                right - left,
                bottom - top
        );
        return pixels;
    }

    AndroidInferenceResult recover(
            Bitmap source,
            AndroidInferenceResult result,
            AndroidTrackerSession tracker,
            ThreePlayerWrappedRecovery.Detector detector
    ) {
        Bitmap crop = null;
        try {
            List<Candidate> candidates = tracker.shuangkouJokerRetries(result);
            // With nothing to recover, every cache is dropped.
            if (candidates.isEmpty()) {
                caches.clear();
                return result;
            }
            Set<Integer> seats = new HashSet<>();
            for (Candidate candidate : candidates) {
                seats.add(candidate.seat);
            }
            caches.keySet().retainAll(seats);
            // Rotation order: with nextSeat 1, seat 1 sorts as 0, seat 3 as 2 and seat 0 as 3; the
            // +4 keeps the remainder non-negative.
            candidates.sort(Comparator.comparingInt(
                    candidate -> (candidate.seat - nextSeat + 4) % 4
            ));
            int w = source.getWidth();
            int h = source.getHeight();
            Candidate selected = null;
            long now = SystemClock.elapsedRealtime();
            int[] selectedCrop = null;
            int[] selectedPixels = null;
            for (Candidate candidate : candidates) {
                int[] rect = candidate.crop(w, h);
                int[] pixels = pixels(source, candidate, rect);
                Cache cache = caches.computeIfAbsent(
                        candidate.seat,
                        seat -> new Cache()
                );
                AndroidInferenceResult cached =
                        cache.reuse(result, candidate, pixels, now);
                // A hit replaces result, and the next candidate's reuse and merge build on it, so
                // several seats can be updated in one call.
                if (cached != result) {
                    result = cached;
                } else {
                    // A miss clears that seat's record; only the first miss in rotation order is
                    // kept for a detector run.
                    cache.clear();
                    if (selected == null) {
                        selected = candidate;
                        selectedCrop = rect;
                        selectedPixels = pixels;
                    }
                }
            }
            // The budget is spent only when a crop will actually be detected.
            if (selected == null || !budget.take(now)) {
                return result;
            }
            nextSeat = (selected.seat + 1) % 4;
            crop = Bitmap.createBitmap(
                    source,
                    selectedCrop[0],
                    selectedCrop[1],
                    selectedCrop[2] - selectedCrop[0],
                    selectedCrop[3] - selectedCrop[1]
            );
            AndroidInferenceResult local = detector.detect(crop);
            if (local == null) return result;
            List<AndroidDetection> evidence =
                    mapped(local, selectedCrop, w, h);
            AndroidInferenceResult merged = merge(
                    result,
                    selected,
                    evidence,
                    local.detectorMillis
            );
            if (merged != result) {
                // The seat's Cache already exists from computeIfAbsent; it is saved only when the
                // merge changed the result.
                caches.get(selected.seat).save(
                        selected,
                        evidence,
                        selectedPixels,
                        SystemClock.elapsedRealtime()
                );
            }
            return merged;
        } catch (RuntimeException | OutOfMemoryError error) {
            caches.clear();
            return result;
        } finally {
            // createBitmap can hand back the source bitmap itself, which belongs to the caller and
            // is not recycled here.
            if (crop != null && crop != source) crop.recycle();
        }
    }
}
