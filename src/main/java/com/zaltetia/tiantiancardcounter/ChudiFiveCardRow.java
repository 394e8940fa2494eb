/*
 * Decides whether five detected cards form one tight horizontal row at a left or right counter
 * position in a four-player, one-deck, 52-card game. It checks the configuration, deck contents,
 * per-card bounds, row uniformity and suit mix in turn, and the first failure returns -1.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Recognizes a tightly bounded five-card Chudi counter row on either side of the table. */
final class ChudiFiveCardRow {
    /** Returns the counter index of the matching row, or -1 when any check fails. */
    static int resolve(GameConfiguration configuration, List<AndroidDetection> detections,
                       int[] suits, float[] medianCardSize) {
        if (!"锄大地".equals(configuration.game) || configuration.players != 4 ||
                configuration.decks != 1 || configuration.hand != 13 || configuration.bottom != 0 ||
                configuration.total() != 52 || detections.size() != 5 || suits.length != 5 ||
                medianCardSize == null || medianCardSize.length < 2) return -1;
        int[] deck = configuration.deck();
        // The deck must hold no cards at ranks 0 and 1 and exactly four at each rank from 2 to 14.
        if (deck[0] != 0 || deck[1] != 0) return -1;
        for (int rank = 2; rank < 15; rank++) {
            if (deck[rank] != 4) return -1;
        }
        List<AndroidDetection> sorted = new ArrayList<>(detections);
        sorted.sort(Comparator.comparingDouble(item -> item.centerX));
        int[] suitCounts = new int[4];
        // Only the suit counts matter, so suits need not follow the sorted order. A value outside
        // 0 to 3 is not counted, which makes both side checks below fail.
        for (int suit : suits) {
            if (suit >= 0 && suit < 4) suitCounts[suit]++;
        }
        float minHeight = 1f;
        float maxHeight = 0f;
        float minY = 1f;
        float maxY = 0f;
        float minGap = 1f;
        float maxGap = 0f;
        for (int index = 0; index < sorted.size(); index++) {
            AndroidDetection item = sorted.get(index);
            // Positions and sizes are fractions of the frame. Each card must also fall within
            // 50–115% of the median width and 55–90% of the median height.
            if (!item.isCard() || item.classId >= 13 || item.unknownSuit ||
                    item.confidence < .85f || item.centerY < .30f || item.centerY > .40f ||
                    item.width < .010f || item.width > .035f || item.height < .035f ||
                    item.height > .080f || item.width < 0.5f * medianCardSize[0] ||
                    item.width > 1.15f * medianCardSize[0] || item.height < 0.55f * medianCardSize[1] ||
                    item.height > 0.90f * medianCardSize[1]) return -1;
            minY = Math.min(minY, item.centerY);
            maxY = Math.max(maxY, item.centerY);
            minHeight = Math.min(minHeight, item.height);
            maxHeight = Math.max(maxHeight, item.height);
            if (index > 0) {
                float gap = item.centerX - sorted.get(index - 1).centerX;
                minGap = Math.min(minGap, gap);
                maxGap = Math.max(maxGap, gap);
            }
        }
        // Heights may differ by at most 25% and centers by a fifth of the shortest height.
        // Neighbouring centers must be 0.015 to 0.040 apart, with the widest gap at most 1.35
        // times the narrowest.
        if (maxHeight > 1.25f * minHeight || maxY - minY > .20f * minHeight ||
                minGap < .015f || maxGap > .040f || maxGap > 1.35f * minGap) return -1;
        float firstX = sorted.get(0).centerX;
        float lastX = sorted.get(4).centerX;
        // Suits [3,3,3,0,0] give counts of 2 for suit 0, 3 for suit 3 and 0 for suit 1. If the row
        // starts at 0.60 or later and ends within 0.74–0.90, the result is 3. Any suit 2 card
        // fails both branches.
        if (suitCounts[3] >= 3 && suitCounts[0] == 5 - suitCounts[3] && suitCounts[1] == 0 &&
                firstX >= .60f && lastX >= .74f && lastX <= .90f) return 3;
        if (suitCounts[1] >= 3 && suitCounts[0] == 5 - suitCounts[1] && suitCounts[3] == 0 &&
                lastX <= .40f && firstX <= .26f && firstX >= .10f) return 1;
        return -1;
    }
}
