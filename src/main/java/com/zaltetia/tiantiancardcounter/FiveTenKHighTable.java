/*
 * Recognises a single row of cards high on the right side of the screen for a four-player 510K
 * game with no bottom cards. enabled gates the check on the configuration. candidate is a cheap
 * probe that fires when any detection sits in the target band. valid then tests every detection
 * against fixed bounds and against a scale array whose first two entries are reference width and
 * height. jokerNeighbours tests whether two detections, at least one with class 13 or 14, sit side
 * by side in that same band.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class FiveTenKHighTable {
    static boolean enabled(GameConfiguration configuration) {
        return "510K".equals(configuration.game)
                && configuration.players == 4 && configuration.bottom == 0;
    }

    /**
     * Top edge is the centre minus half the height, e.g. centerY 0.06 with height 0.04 gives 0.04.
     */
    private static float top(AndroidDetection detection) {
        return detection.centerY - detection.height / 2f;
    }

    private static boolean joker(AndroidDetection detection) {
        return detection.classId == 13 || detection.classId == 14;
    }

    /**
     * Returns true at the first detection whose centre is in x 0.50–0.92 and y 0.035–0.130 with
     * its top above 0.10. An empty list gives false.
     */
    static boolean candidate(List<AndroidDetection> detections) {
        for (AndroidDetection detection : detections) {
            if (detection.centerX >= 0.50f && detection.centerX <= 0.92f
                    && detection.centerY >= 0.035f && detection.centerY <= 0.130f
                    && top(detection) < 0.10f) {
                return true;
            }
        }
        return false;
    }

    static boolean jokerNeighbours(AndroidDetection a, AndroidDetection b) {
        // Horizontal distance may be at most three times the wider box, e.g. widths 0.02 and 0.015
        // allow centres up to 0.06 apart.
        return (joker(a) || joker(b))
                && a.centerX >= 0.50f && b.centerX >= 0.50f
                && top(a) >= 0.018f && top(b) >= 0.018f
                && top(a) < 0.10f && top(b) < 0.10f
                && Math.abs(top(a) - top(b)) <= 0.012f
                && Math.abs(a.centerX - b.centerX)
                    <= Math.max(a.width, b.width) * 3f;
    }

    static boolean valid(List<AndroidDetection> detections, float[] scale) {
        if (scale == null || detections.isEmpty() || detections.size() > 28) return false;
        List<AndroidDetection> row = new ArrayList<>(detections);
        // A copy is sorted, so the caller's order is kept, index 0 is the leftmost card and
        // consecutive gaps are non-negative.
        row.sort(Comparator.comparingDouble(value -> value.centerX));
        // The leftmost centre must fall in the narrow 0.525–0.550 band that anchors the row.
        if (row.get(0).centerX < 0.525f || row.get(0).centerX > 0.550f) return false;
        // Any card reaching above 0.035 switches to stricter confidence and looser size bounds.
        boolean overflow = false;
        for (AndroidDetection detection : row) overflow |= top(detection) < 0.035f;
        float minTop = 1f, maxTop = 0f, minGap = Float.MAX_VALUE, maxGap = 0f;
        for (int index = 0; index < row.size(); index++) {
            AndroidDetection detection = row.get(index);
            if (!detection.isCard() || detection.unknownSuit
                    || detection.confidence < (overflow ? 0.90f : 0.78f)
                    || detection.centerX < 0.52f || detection.centerX > 0.90f
                    || top(detection) < 0.018f || top(detection) > 0.085f
                    || detection.centerY > 0.200f
                    || detection.width < 0.007f || detection.width > 0.030f) return false;
            // With scale[0] 0.02, width must be 0.010–0.021 normally, or from 0.0084 in overflow.
            if (detection.width < scale[0] * (overflow ? 0.42f : 0.50f)
                    || detection.width > scale[0] * 1.05f) return false;
            if (detection.height < 0.023f) return false;
            // Cards with class 13 or 14 may be up to three times the reference height; others up
            // to 1.10 times.
            if (detection.height < scale[1] * (overflow ? 0.50f : 0.55f)
                    || detection.height > scale[1] * (joker(detection) ? 3.0f : 1.10f))
                return false;
            minTop = Math.min(minTop, top(detection));
            maxTop = Math.max(maxTop, top(detection));
            if (index > 0) {
                AndroidDetection previous = row.get(index - 1);
                float gap = detection.centerX - previous.centerX;
                if (gap < 0.006f || gap > 0.045f
                        || gap > Math.max(detection.width, previous.width) * 3.0f)
                    return false;
                minGap = Math.min(minGap, gap);
                maxGap = Math.max(maxGap, gap);
            }
        }
        // Row must be level (tops within 0.012) and evenly spaced, e.g. min gap 0.015 allows max
        // 0.027. A one-card row keeps maxGap 0, so the spacing test passes.
        return maxTop - minTop <= 0.012f && maxGap <= minGap * 1.80f;
    }
}
