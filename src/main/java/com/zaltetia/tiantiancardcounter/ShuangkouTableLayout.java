/*
 * Geometry checks for four-player, two-deck Shuangkou on frame-normalized boxes. rowGeometry is
 * the core test of one straight, evenly spaced row against an expected card size; validRow adds a
 * confidence floor, and highRow also confines the row to the top-middle band. The smaller helpers
 * flag boxes in that band, pairs with class 13 or 14 beside a neighbour, and class 13 or 14 boxes
 * much taller than the rest.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ShuangkouTableLayout {
    /**
     * True only for that game name with four players, two decks, 27-card hands and no bottom
     * cards.
     */
    static boolean enabled(GameConfiguration s) {
        return "双扣".equals(s.game)
                && s.players == 4
                && s.decks == 2
                && s.hand == 27
                && s.bottom == 0;
    }

    private static boolean joker(AndroidDetection d) {
        return d.classId == 13 || d.classId == 14;
    }

    private static float top(AndroidDetection d) {
        return d.centerY - d.height / 2f;
    }

    /**
     * True as soon as one box has its centre x in .46 to .70, centre y at least .035 and top above
     * .13.
     */
    static boolean highCandidate(
            List<AndroidDetection> detections
    ) {
        for (AndroidDetection d : detections) {
            if (
                    d.centerX >= .46f
                            && d.centerX <= .70f
                            && d.centerY >= .035f
                            && top(d) < .13f
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * At least one of the two must be class 13 or 14, their tops within .012, and centres no
     * further apart than three widths of the wider box.
     */
    static boolean jokerNeighbours(
            AndroidDetection joker,
            AndroidDetection card
    ) {
        return (joker(joker) || joker(card))
                && Math.abs(top(joker) - top(card)) <= .012f
                && Math.abs(
                joker.centerX - card.centerX
        ) <= Math.max(
                joker.width,
                card.width
        ) * 3f;
    }

    /**
     * Compares the tallest class 13 or 14 box with the shortest other box; .14 against .10 exceeds
     * 1.35 times and returns true. With no such box the maximum stays 0 and the result is false.
     */
    static boolean mixedVerticalJokers(
            List<AndroidDetection> detections
    ) {
        float maxJoker = 0f;
        float minOther = 1f;
        for (AndroidDetection d : detections) {
            if (joker(d)) {
                maxJoker = Math.max(maxJoker, d.height);
            } else {
                minOther = Math.min(minOther, d.height);
            }
        }
        return maxJoker > minOther * 1.35f;
    }

    /**
     * Every box must reach .70 confidence before geometry is checked.
     */
    static boolean validRow(
            List<AndroidDetection> detections,
            float[] scale
    ) {
        for (AndroidDetection d : detections) {
            if (d.confidence < .70f) return false;
        }
        return rowGeometry(detections, scale);
    }

    /**
     * scale[0] and scale[1] are the expected card width and height; class 13 and 14 boxes may be
     * up to three times as tall.
     */
    static boolean rowGeometry(
            List<AndroidDetection> detections,
            float[] scale
    ) {
        if (
                scale == null
                        || detections.isEmpty()
                        || detections.size() > 27
        ) {
            return false;
        }
        List<AndroidDetection> row = new ArrayList<>(detections);
        row.sort(Comparator.comparingDouble(d -> d.centerX));
        int lowJokers = 0;
        int highJokers = 0;
        float minTop = 1f;
        float maxTop = 0f;
        float minStep = 1f;
        float maxStep = 0f;
        for (int i = 0; i < row.size(); i++) {
            AndroidDetection d = row.get(i);
            if (
                    !d.isCard()
                            || d.unknownSuit
                            || d.width < scale[0] * .50f
                            || d.width > scale[0] * 1.35f
                            || d.height < scale[1] * .55f
                            || d.height > scale[1] * (joker(d) ? 3f : 1.35f)
            ) {
                return false;
            }
            if (d.classId == 13) lowJokers++;
            if (d.classId == 14) highJokers++;
            minTop = Math.min(minTop, top(d));
            maxTop = Math.max(maxTop, top(d));
            if (i > 0) {
                AndroidDetection previous = row.get(i - 1);
                // Gaps between neighbours in x order must lie in .004 to .060 and within three
                // widths of the wider neighbour.
                float step = d.centerX - previous.centerX;
                if (
                        step < .004f
                                || step > .060f
                                || step > Math.max(
                                d.width,
                                previous.width
                        ) * 3f
                ) {
                    return false;
                }
                minStep = Math.min(minStep, step);
                maxStep = Math.max(maxStep, step);
            }
        }
        // At most two each of class 13 and 14, tops within .012, and regular spacing: gaps .02 and
        // .035 pass since .035 is at most 1.8 × .02 = .036.
        return lowJokers <= 2
                && highJokers <= 2
                && maxTop - minTop <= .012f
                && maxStep <= minStep * 1.8f;
    }

    static boolean highRow(
            List<AndroidDetection> detections,
            float[] scale
    ) {
        if (!validRow(detections, scale)) return false;
        float left = 1f;
        for (AndroidDetection d : detections) {
            left = Math.min(left, d.centerX);
            if (
                    d.centerX < .46f
                            || d.centerX > .70f
                            || top(d) < .045f
                            || top(d) > .130f
                            || d.centerY > .23f
            ) {
                return false;
            }
        }
        // The leftmost centre must also lie at or left of .51.
        return left <= .51f;
    }
}
