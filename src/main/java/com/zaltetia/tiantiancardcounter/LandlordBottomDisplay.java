/*
 * Picks out a row of three card detections in the upper middle of the frame and keeps showing it
 * across frames. observe filters each frame's detections to a band and sorts them by x. It accepts
 * the row when spreadRow passes and either active is set or the row matches the previous one
 * through sameDisplay. Otherwise it briefly holds detections that resemble the last accepted row.
 * previous and fullAt carry that row and its timestamp between calls, and reset clears both.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class LandlordBottomDisplay {
    private List<AndroidDetection> previous = Collections.emptyList();
    /**
     * Long.MIN_VALUE marks that no full row has been accepted since the last reset.
     */
    private long fullAt = Long.MIN_VALUE;

    void reset() {
        previous = Collections.emptyList();
        fullAt = Long.MIN_VALUE;
    }

    List<AndroidDetection> observe(List<AndroidDetection> raw, long timestamp, boolean active) {
        // With no previous row and active unset, no row could be accepted or held, so the
        // filtering is skipped.
        if (!active && previous.isEmpty()) return Collections.emptyList();
        List<AndroidDetection> row = new ArrayList<>();
        for (AndroidDetection item : raw) {
            float top = item.centerY - item.height / 2f;
            // Keeps items centred between .3 and .7 in x whose top edge lies between .10 and .27
            // and whose centre y is at most .36.
            if (item.centerX >= .3f && item.centerX <= .7f &&
                    top >= .10f && top <= .27f && item.centerY <= .36f) row.add(item);
        }
        row.sort(Comparator.comparingDouble(item -> item.centerX));
        // An accepted row replaces previous and restarts the hold window from this timestamp.
        if (spreadRow(row) && (active || sameDisplay(row))) {
            previous = new ArrayList<>(row);
            fullAt = timestamp;
            return row;
        }
        // Keep showing cards that still match the last full row for a short while.
        if (fullAt != Long.MIN_VALUE && timestamp >= fullAt &&
                timestamp - fullAt <= 1500L) {
            List<AndroidDetection> held = new ArrayList<>();
            for (AndroidDetection item : raw) {
                for (AndroidDetection hint : previous) {
                    // A raw item is held when it has the same classId as some previous item, its x
                    // is within 0.6 of that item's width, its top edge is within .012, and its
                    // width and height stay within 0.7 to 1.4 times that item's; break adds each
                    // item at most once.
                    if (item.classId == hint.classId &&
                            Math.abs(item.centerX - hint.centerX) <= hint.width * .6f &&
                            Math.abs(item.centerY - item.height / 2f
                                    - (hint.centerY - hint.height / 2f)) <= .012f &&
                            item.width / hint.width >= .7f && item.width / hint.width <= 1.4f &&
                            item.height / hint.height >= .7f && item.height / hint.height <= 1.4f) {
                        held.add(item);
                        break;
                    }
                }
            }
            // An empty hold ends the window, so later frames need a new full row.
            if (held.isEmpty()) reset();
            return held;
        }
        reset();
        return Collections.emptyList();
    }

    private boolean sameDisplay(List<AndroidDetection> row) {
        // row always has three items here because spreadRow ran first in the && chain.
        if (previous.size() != 3) return false;
        for (int index = 0; index < 3; index++) {
            AndroidDetection hint = previous.get(index), item = row.get(index);
            if (hint.classId != item.classId ||
                    Math.abs(hint.centerX - item.centerX) > hint.width * .6f ||
                    Math.abs(hint.centerY - item.centerY) > .012f ||
                    item.height / hint.height < .7f || item.height / hint.height > 1.4f) return false;
        }
        return true;
    }

    /**
     * A passing example: widths .03 at x .40, .50 and .61 give gaps .10 and .11. Then .10 >= .081,
     * .11 <= .225 and .11 <= .13, and the mean x .503 lies within .42 to .58.
     */
    private static boolean spreadRow(List<AndroidDetection> row) {
        if (row.size() != 3) return false;
        float minY = 1, maxY = 0, minWidth = 1, maxWidth = 0, minHeight = 1, averageX = 0;
        int twos = 0, jokers = 0;
        for (AndroidDetection item : row) {
            if (!item.isCard()) return false;
            if (item.classId == 13) twos++;
            if (item.classId == 14) jokers++;
            float top = item.centerY - item.height / 2f;
            minY = Math.min(minY, top);
            maxY = Math.max(maxY, top);
            minWidth = Math.min(minWidth, item.width);
            maxWidth = Math.max(maxWidth, item.width);
            minHeight = Math.min(minHeight, item.height);
            averageX += item.centerX;
        }
        // Rejects more than one item with classId 13 or 14, a mean x outside .42 to .58, widths
        // differing by more than 1.65 times, or top edges spread by more than .018 or 35% of the
        // shortest height, whichever is smaller.
        if (jokers > 1 || twos > 1 || averageX / 3 < .42f || averageX / 3 > .58f ||
                maxWidth > minWidth * 1.65f || maxY - minY > Math.min(.018f, minHeight * .35f))
            return false;
        float firstGap = row.get(1).centerX - row.get(0).centerX;
        float secondGap = row.get(2).centerX - row.get(1).centerX;
        float smallestGap = Math.min(firstGap, secondGap);
        float widestGap = Math.max(firstGap, secondGap);
        return smallestGap >= maxWidth * 2.7f && widestGap <= minWidth * 7.5f &&
                widestGap <= smallestGap * 1.3f;
    }
}
