/*
 * Sorts 8 to 14 detections left to right and accepts them only as one evenly spaced row of a
 * single rank plus jokers, sized like the median card, with a card mix the configuration allows.
 * The row's position then picks region 0 near the top, or region 1 or 3 on the left or right of
 * the middle band. Any failed check returns -1.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Fast-rejecting check for a star-joker bomb row; returns its region index or -1. */
final class CustomStarBombRegion {
    static int resolve(GameConfiguration configuration, List<AndroidDetection> detections,
                       float[] rawMedianSize) {
        if (!configuration.starJokers() || rawMedianSize == null ||
                detections.size() < 8 || detections.size() > 14) return -1;
        List<AndroidDetection> sorted = new ArrayList<>(detections);
        sorted.sort(Comparator.comparingDouble(item -> item.centerX));
        int[] families = new int[15];
        int rankClass = -1;
        float minHeight = 1f, maxHeight = 0f;
        float maxWidth = 0f;
        float minRegionY = 1f, maxRegionY = 0f;
        float minTop = 1f;
        float minGap = 1f, maxGap = 0f;
        int left = 0, right = 0;
        for (int index = 0; index < sorted.size(); index++) {
            AndroidDetection item = sorted.get(index);
            if (!item.isCard() || item.unknownSuit || item.confidence < .70f ||
                    item.width <= 0f || item.height <= 0f) return -1;
            if (item.classId <= 12) {
                // All rank classes from 0 to 12 must be the same class. Classes 13 and up count as
                // jokers and may be mixed in.
                if (rankClass >= 0 && rankClass != item.classId) return -1;
                rankClass = item.classId;
            }
            // Jokers go to family 0 and ranks map in reverse, so class 0 becomes family 14 and
            // class 3 becomes family 11.
            int family = item.classId >= 13 ? 0 : 14 - item.classId;
            families[family]++;
            if (item.width < .60f * rawMedianSize[0] || item.width > 1.35f * rawMedianSize[0] ||
                    item.height < .62f * rawMedianSize[1] || item.height > 1.35f * rawMedianSize[1]) {
                return -1;
            }
            minHeight = Math.min(minHeight, item.height);
            maxHeight = Math.max(maxHeight, item.height);
            maxWidth = Math.max(maxWidth, item.width);
            minRegionY = Math.min(minRegionY, item.centerY);
            maxRegionY = Math.max(maxRegionY, item.centerY);
            minTop = Math.min(minTop, item.centerY - item.height / 2f);
            if (item.centerX <= .31f) left++;
            if (item.centerX >= .69f) right++;
            if (index > 0) {
                float gap = item.centerX - sorted.get(index - 1).centerX;
                minGap = Math.min(minGap, gap);
                maxGap = Math.max(maxGap, gap);
            }
        }
        // A row of jokers alone leaves rankClass at -1 and is rejected. Gaps must be 0.004–0.045,
        // with the widest at most 1.8 times the narrowest and at most three card widths.
        if (rankClass < 0 || !configuration.validTrackingCards(families) ||
                maxHeight > 1.35f * minHeight || maxRegionY - minRegionY > .25f * minHeight ||
                minGap < .004f || maxGap > .045f || maxGap > 1.8f * minGap ||
                maxGap > 3f * maxWidth) {
            return -1;
        }
        float first = sorted.get(0).centerX;
        float last = sorted.get(sorted.size() - 1).centerX;
        if (minTop >= .08f && maxRegionY < .23f && first >= .24f && first <= .55f &&
                last >= .45f && last <= .86f) return 0;
        // Regions 1 and 3 need all centers within 0.23–0.40, at least three cards past the
        // matching side line, and none past the opposite line.
        if (!(minRegionY >= .23f && maxRegionY <= .40f)) return -1;
        if (left >= 3 && right == 0 && first >= .04f && first <= .26f && last <= .56f) return 1;
        if (right >= 3 && left == 0 && last >= .74f && last <= .97f && first >= .44f) return 3;
        return -1;
    }
}
