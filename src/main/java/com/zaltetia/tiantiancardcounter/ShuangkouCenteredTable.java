/*
 * Recognises a centred row of cards near the top of the frame for a standard two-deck 双扣 table.
 * enabled gates the feature on the game setup, candidate is a cheap check that any detection lies
 * in the top band, and valid demands confident detections before geometry checks the position,
 * size and spacing of the whole row.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class ShuangkouCenteredTable {
    static boolean enabled(GameConfiguration config) {
        return "双扣".equals(config.game)
            && (config.players == 2 || config.players == 4)
            && config.decks == 2
            && config.hand == 27
            && config.bottom == 0
            && config.customTotalCounts == null
            && Arrays.equals(config.counts, AndroidGameProfile.newDeck());
    }

    static boolean candidate(List<AndroidDetection> candidates) {
        for (AndroidDetection item : candidates) {
            if (item.centerY >= 0.08f && item.centerY < 0.20f) return true;
        }
        return false;
    }

    static boolean valid(
        List<AndroidDetection> cards,
        float[] reference
    ) {
        for (AndroidDetection item : cards) {
            if (item.confidence < 0.80f) return false;
        }
        return geometry(cards, reference);
    }

    static boolean geometry(
        List<AndroidDetection> groupedCards,
        float[] referenceSize
    ) {
        // The row may hold at most 27 cards, matching the 27-card hand that enabled requires;
        // referenceSize gives expected width at index 0 and height at index 1.
        if (
            referenceSize == null
                || groupedCards.isEmpty()
                || groupedCards.size() > 27
        ) {
            return false;
        }
        // Sorting a copy leaves the caller's list order untouched and makes adjacent entries
        // horizontal neighbours for the gap check.
        List<AndroidDetection> cards = new ArrayList<>(groupedCards);
        cards.sort(Comparator.comparingDouble(
            (AndroidDetection item) -> item.centerX
        ));
        int smallJokers = 0;
        int bigJokers = 0;
        float minimumTop = 1f;
        float maximumTop = 0f;
        float minimumGap = 1f;
        float maximumGap = 0f;
        for (int index = 0; index < cards.size(); index++) {
            AndroidDetection item = cards.get(index);
            // Class ids 13 and 14 are treated as jokers and get looser width and height limits
            // than other cards.
            boolean joker = item.classId == 13 || item.classId == 14;
            float top = item.centerY - item.height / 2f;
            if (
                !item.isCard()
                    || item.unknownSuit
                    || item.centerX < 0.20f
                    || item.centerX > 0.80f
                    || top < 0.075f
                    || top > 0.170f
                    || item.centerY > 0.240f
                    || item.width < 0.007f
                    || item.width > 0.035f
                    || item.height < 0.035f
                    || item.height > (joker ? 0.150f : 0.100f)
                    || item.width < referenceSize[0] * (joker ? 0.40f : 0.55f)
                    || item.width > referenceSize[0] * 1.40f
                    || item.height < referenceSize[1] * 0.55f
                    || item.height > referenceSize[1] * (joker ? 2.20f : 1.40f)
            ) {
                return false;
            }
            if (item.classId == 13) smallJokers += 1;
            if (item.classId == 14) bigJokers += 1;
            minimumTop = Math.min(minimumTop, top);
            maximumTop = Math.max(maximumTop, top);
            if (index > 0) {
                AndroidDetection previous = cards.get(index - 1);
                float gap = item.centerX - previous.centerX;
                if (
                    gap < 0.004f
                        || gap > 0.060f
                        || gap > Math.max(item.width, previous.width) * 3.5f
                ) return false;
                minimumGap = Math.min(minimumGap, gap);
                maximumGap = Math.max(maximumGap, gap);
            }
        }
        float center = 0f;
        for (AndroidDetection item : cards) center += item.centerX;
        center /= cards.size();
        // The mean centerX must sit between 0.40 and 0.60 and tops must align within 0.014;
        // spacing must be even, e.g. a smallest gap of 0.020 allows gaps up to 0.036, so 0.040
        // fails.
        return center >= 0.40f
            && center <= 0.60f
            && minimumTop <= 0.150f
            && maximumTop - minimumTop <= 0.014f
            && bigJokers <= 2
            && smallJokers <= 2
            && maximumGap <= minimumGap * 1.8f;
    }
}
