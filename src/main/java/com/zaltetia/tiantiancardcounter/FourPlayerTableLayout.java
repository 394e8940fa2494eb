/*
 * Geometry tests that decide whether groups of card detections form rows expected at set places on
 * a four-player table. handScale builds a reference of median width, height and centre y from
 * confident detections with classes 0–12. The opposite, landlord and Haling row checks size each
 * card against that reference, and the Haling checks also place it by its distance above the hand
 * row in card heights. The full row checks call regularRow first for uniform height, level centres
 * and even spacing. The candidate methods are cheap any-detection probes; the full checks require
 * every detection to pass.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class FourPlayerTableLayout {
    /**
     * Takes the element at index size/2 of each sorted list, e.g. the 4th of 7 or the upper middle
     * of 6. The three lists are sorted independently, so the medians may come from different
     * cards, and the third entry is a centre y, not a top edge.
     */
    static float[] handScale(List<AndroidDetection> detections) {
        List<Float> widths = new ArrayList<>();
        List<Float> heights = new ArrayList<>();
        List<Float> tops = new ArrayList<>();
        for (AndroidDetection detection : detections) {
            if (detection.classId < 0 || detection.classId > 12 || detection.confidence < 0.70f) continue;
            widths.add(detection.width);
            heights.add(detection.height);
            tops.add(detection.centerY);
        }
        // Fewer than six qualifying cards gives null, which every scale-taking check here treats
        // as failure.
        if (widths.size() < 6) return null;
        Collections.sort(widths);
        Collections.sort(heights);
        Collections.sort(tops);
        return new float[]{widths.get(widths.size() / 2), heights.get(heights.size() / 2),
                tops.get(tops.size() / 2)};
    }

    static boolean highCandidate(List<AndroidDetection> detections) {
        for (AndroidDetection detection : detections) {
            if (detection.centerX >= 0.32f && detection.centerX <= 0.68f
                    && detection.centerY >= 0.130f && detection.centerY < 0.200f) return true;
        }
        return false;
    }

    static boolean highOpposite(List<AndroidDetection> detections, float[] scale) {
        // Standard opposite row: top edge at least 0.130 and height at most 1.35 times the
        // reference.
        return highOpposite(detections, scale, 0.130f);
    }

    // Uses a higher top limit; a small joker-only row may also be taller than usual.
    static boolean guandanHighOpposite(List<AndroidDetection> detections, float[] scale) {
        // Tries the normal test with top limit 0.100 first. Otherwise the row must be at most four
        // detections, all class 13 or 14 with no more than two of each, which may reach 2.80 times
        // the reference height.
        if (highOpposite(detections, scale, 0.100f)) return true;
        if (detections.isEmpty() || detections.size() > 4) return false;
        int jokers = 0, starJokers = 0;
        for (AndroidDetection detection : detections) {
            if (detection.classId == 13) jokers++;
            else if (detection.classId == 14) starJokers++;
            else return false;
        }
        return jokers <= 2 && starJokers <= 2
                && highOpposite(detections, scale, 0.100f, 2.80f);
    }

    static boolean customHighCandidate(List<AndroidDetection> detections) {
        for (AndroidDetection detection : detections) {
            // Same box as highCandidate but starting lower, from centerY 0.080.
            if (detection.centerX >= 0.32f && detection.centerX <= 0.68f
                    && detection.centerY >= 0.080f && detection.centerY < 0.200f) return true;
        }
        return false;
    }

    static boolean customHighOpposite(List<AndroidDetection> detections, float[] scale) {
        return highOpposite(detections, scale, 0.080f);
    }

    private static boolean highOpposite(List<AndroidDetection> detections,
            float[] scale, float topLimit) {
        return highOpposite(detections, scale, topLimit, 1.35f);
    }

    private static boolean highOpposite(List<AndroidDetection> detections,
            float[] scale, float topLimit, float maxHeightRatio) {
        // Rejects a null scale, an empty list, more than 27 cards or an irregular row before
        // checking each card.
        if (scale == null || detections.isEmpty() || detections.size() > 27 || !regularRow(detections))
            return false;
        for (AndroidDetection detection : detections) {
            // Each card needs confidence 0.70, centre x 0.32–0.68, top edge at least topLimit,
            // centre y at most 0.260, width 0.60–1.35 times scale[0] and height from 0.62 times
            // scale[1] up to maxHeightRatio.
            if (detection.confidence < 0.70f || detection.centerX < 0.32f
                    || detection.centerX > 0.68f
                    || detection.centerY - detection.height / 2f < topLimit
                    || detection.centerY > 0.260f
                    || detection.width < scale[0] * 0.60f || detection.width > scale[0] * 1.35f
                    || detection.height < scale[1] * 0.62f || detection.height > scale[1] * maxHeightRatio)
                return false;
        }
        return true;
    }

    static boolean highLandlordRow(List<AndroidDetection> detections, float[] scale) {
        if (scale == null || detections.isEmpty() || detections.size() > 33
                || !regularRow(detections)) return false;
        float minLeft = 1f;
        for (AndroidDetection detection : detections) {
            // Size is checked twice: against absolute minimums and against a loose 0.28–1.25 width
            // and 0.30–1.15 height band relative to the hand scale.
            if (detection.confidence < 0.78f || detection.centerX < 0.41f
                    || detection.centerX > 0.92f || detection.centerY < 0.050f
                    || detection.centerY > 0.150f
                    || detection.centerY - detection.height / 2f < 0.025f
                    || detection.width < 0.007f || detection.height < 0.023f
                    || detection.width < scale[0] * 0.28f || detection.width > scale[0] * 1.25f
                    || detection.height < scale[1] * 0.30f || detection.height > scale[1] * 1.15f)
                return false;
            minLeft = Math.min(minLeft, detection.centerX);
        }
        // The leftmost centre must reach 0.55 or further left, so a row that starts further right
        // fails.
        return minLeft <= 0.55f;
    }

    // Height relative to the hand scale; joker-only rows may also use the taller band.
    private static boolean halingGlyphHeight(float height, boolean jokerInclusive) {
        // Ratio 0.6 passes in every case; 1.5 passes only for joker-inclusive rows.
        return (height >= 0.43f && height <= 0.76f)
                || (jokerInclusive && height >= 1.15f && height <= 1.85f);
    }

    // Depth is the distance above the hand row, measured in hand card heights.
    static boolean halingLandlordOppositeRow(List<AndroidDetection> detections,
            float[] scale) {
        if (scale == null || scale.length < 3 || detections.isEmpty()
                || detections.size() > 33 || !regularRow(detections)) return false;
        // Joker-inclusive holds only for at most four detections, every one class 13 or 14.
        boolean jokerInclusive = detections.size() <= 4;
        for (AndroidDetection detection : detections)
            jokerInclusive &= detection.classId == 13 || detection.classId == 14;
        float minLeft = 1f;
        int confident = 0;
        for (AndroidDetection d : detections) {
            // Unlike highLandlordRow, this tracks left edges (centre minus half width) rather than
            // centres.
            minLeft = Math.min(minLeft, d.centerX - d.width / 2f);
            // Example: scale[2] 0.90, scale[1] 0.07 and centerY 0.37 give (0.90−0.37)/0.07 ≈ 7.57,
            // inside 6.6–8.6.
            float depth = (scale[2] - d.centerY) / scale[1];
            if (d.confidence >= 0.78f) confident++;
            if (d.confidence < 0.70f || d.centerY < 0.34f || d.centerY > 0.400f
                    || depth < 6.6f || depth > 8.6f || d.centerX > 0.95f
                    || d.width < scale[0] * 0.32f || d.width > scale[0] * 0.80f
                    || !halingGlyphHeight(d.height / scale[1], jokerInclusive)) return false;
        }
        // Strictly more than half must reach 0.78, e.g. 3 of 5 because 5/2 is 2. The leftmost edge
        // must lie in 0.515–0.537.
        return confident > detections.size() / 2
                && minLeft >= 0.515f && minLeft <= 0.537f;
    }

    // Returns 1 for joker-only cards on the left side, 3 for the right side, -1 otherwise.
    static int halingSideJokerCandidate(List<AndroidDetection> detections) {
        if (detections.isEmpty()) return -1;
        boolean left = true, right = true;
        for (AndroidDetection detection : detections) {
            if ((detection.classId != 13 && detection.classId != 14)
                    || detection.centerY < 0.440f || detection.centerY > 0.570f) return -1;
            left &= detection.centerX >= 0.200f && detection.centerX <= 0.340f;
            right &= detection.centerX >= 0.650f && detection.centerX <= 0.800f;
        }
        // Left is tested first; the two x ranges are disjoint, so a non-empty list cannot satisfy
        // both.
        return left ? 1 : right ? 3 : -1;
    }

    static boolean halingSideJokers(List<AndroidDetection> detections, float[] scale,
            int placement) {
        // scale needs all three entries because depth uses scale[2].
        if (scale == null || scale.length < 3 || detections.size() > 4
                || halingSideJokerCandidate(detections) != placement
                || !regularRow(detections)) return false;
        // For the left side this tracks the minimum centre x, and for the right side the maximum,
        // so edge ends as the outermost card centre.
        float edge = placement == 1 ? 1f : 0f;
        int confident = 0;
        for (AndroidDetection d : detections) {
            edge = placement == 1 ? Math.min(edge, d.centerX)
                    : Math.max(edge, d.centerX);
            // Example: scale[2] 0.90, scale[1] 0.09 and centerY 0.50 give depth ≈ 4.44, inside
            // 3.8–5.8.
            float depth = (scale[2] - d.centerY) / scale[1];
            if (d.confidence >= 0.78f) confident++;
            if (d.confidence < 0.70f || d.centerY < 0.470f || d.centerY > 0.530f
                    || depth < 3.8f || depth > 5.8f
                    || d.width < scale[0] * 0.32f || d.width > scale[0] * 0.80f
                    || d.height < scale[1] * 1.15f || d.height > scale[1] * 1.85f)
                return false;
        }
        // Also needs a confident majority, with the outermost centre at 0.245–0.275 on the left or
        // 0.700–0.735 on the right.
        return confident > detections.size() / 2
                && (placement == 1 ? edge >= 0.245f && edge <= 0.275f
                        : edge >= 0.700f && edge <= 0.735f);
    }

    static boolean centralOwnRow(List<AndroidDetection> detections) {
        // Every card centre must lie in x 0.35–0.65 and y 0.34–0.56.
        if (detections.isEmpty() || !regularRow(detections)) return false;
        for (AndroidDetection detection : detections) {
            if (detection.centerX < 0.35f || detection.centerX > 0.65f
                    || detection.centerY < 0.34f || detection.centerY > 0.56f) return false;
        }
        return true;
    }

    static boolean separated(List<AndroidDetection> upper, List<AndroidDetection> lower) {
        // upperBottom is the lowest bottom edge of the upper group, lowerTop the highest top edge
        // of the lower group, and gap the smallest height in either group.
        float upperBottom = 0f, lowerTop = 1f, gap = 1f;
        for (AndroidDetection detection : upper) {
            upperBottom = Math.max(upperBottom, detection.centerY + detection.height / 2f);
            gap = Math.min(gap, detection.height);
        }
        for (AndroidDetection detection : lower) {
            lowerTop = Math.min(lowerTop, detection.centerY - detection.height / 2f);
            gap = Math.min(gap, detection.height);
        }
        // Clearance must be at least 15% of the smallest height, e.g. 0.012 for height 0.08.
        // Either list empty gives false.
        return !upper.isEmpty() && !lower.isEmpty() && lowerTop - upperBottom >= gap * 0.15f;
    }

    static boolean separatedFromCentralStack(List<AndroidDetection> stack,
            List<List<AndroidDetection>> momentumRows) {
        // Needs between two and eight single-card rows, each below a non-empty stack.
        if (stack == null || stack.isEmpty() || momentumRows.size() < 2
                || momentumRows.size() > 8) return false;
        AndroidDetection mover = null;
        for (List<AndroidDetection> row : momentumRows) {
            if (row.size() != 1 || !centralOwnRow(row) || !separated(stack, row)) return false;
            AndroidDetection detection = row.get(0);
            // The first row's card is the reference; later rows are compared against it, not
            // against their predecessor, so drift cannot add up.
            if (mover == null) {
                mover = detection;
                continue;
            }
            // Every row must show the same rank at roughly the same horizontal position.
            if (detection.classId != mover.classId || Math.abs(detection.centerX
                    - mover.centerX) > Math.min(detection.width, mover.width) * 0.45f) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty list passes here because no bound is violated, so callers reject empty input
     * themselves.
     */
    private static boolean regularRow(List<AndroidDetection> detections) {
        List<AndroidDetection> row = new ArrayList<>(detections);
        row.sort(Comparator.comparingDouble(value -> value.centerX));
        float minHeight = 1f, minY = 1f, minGap = 1f;
        float maxHeight = 0f, maxY = 0f;
        float maxWidth = 0f, maxGap = 0f;
        for (int i = 0; i < row.size(); i++) {
            AndroidDetection detection = row.get(i);
            // One non-card or zero-sized detection fails the whole row.
            if (!detection.isCard() || detection.width <= 0f || detection.height <= 0f) return false;
            minHeight = Math.min(minHeight, detection.height);
            maxHeight = Math.max(maxHeight, detection.height);
            maxWidth = Math.max(maxWidth, detection.width);
            minY = Math.min(minY, detection.centerY);
            maxY = Math.max(maxY, detection.centerY);
            if (i > 0) {
                float gap = detection.centerX - row.get(i - 1).centerX;
                minGap = Math.min(minGap, gap);
                maxGap = Math.max(maxGap, gap);
            }
        }
        // Heights within 1.35×, centre y spread within a quarter of the shortest card and, for
        // multi-card rows, gaps of 0.004–0.060, no more than three widest widths, with the max at
        // most 1.8 times the min.
        return maxHeight <= minHeight * 1.35f && maxY - minY <= minHeight * 0.25f
                && (row.size() == 1 || (minGap >= 0.004f && maxGap <= 0.060f
                        && maxGap <= maxWidth * 3.0f && maxGap <= minGap * 1.80f));
    }
}
