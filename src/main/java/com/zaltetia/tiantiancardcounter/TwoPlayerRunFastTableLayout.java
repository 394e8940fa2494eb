/*
 * Tests whether detected cards near the top of the screen form one tidy row, using coordinates
 * normalized to the screen. highCandidate is a quick check for any center in an upper band.
 * highOpposite requires every card to pass bounds, confidence and size limits relative to a
 * reference width and height. It then checks the group's horizontal centering, matching heights,
 * shared vertical line and even spacing.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Geometry checks for cards near the top of a two-player 跑得快 table. */
final class TwoPlayerRunFastTableLayout {
    static boolean highCandidate(List<AndroidDetection> cards) {
        for (AndroidDetection card : cards) {
            // The band runs from 0.08 inclusive to 0.20 exclusive, narrower than the 0.26 limit in
            // highOpposite.
            if (card.centerY >= 0.08f && card.centerY < 0.20f) return true;
        }
        return false;
    }

    static boolean highOpposite(List<AndroidDetection> cards, float[] widthHeight, int maximum) {
        // No reference size, no cards, or more than maximum cards all fail.
        if (widthHeight == null || cards.isEmpty() || cards.size() > maximum) return false;
        List<AndroidDetection> sorted = new ArrayList<>(cards);
        // Sorting by x makes consecutive differences the gaps between neighbouring cards.
        sorted.sort(Comparator.comparingDouble(d -> d.centerX));
        float minSpacing = 1f, maxSpacing = 0f;
        float minHeight = 1f, maxHeight = 0f;
        float minTop = 1f, maxTop = 0f;
        float sumX = 0f, maxWidth = 0f;
        for (int i = 0; i < sorted.size(); i++) {
            AndroidDetection card = sorted.get(i);
            // One card outside the limits rejects the whole set; width must be 0.45–1.5 times
            // widthHeight[0] and height 0.5–1.4 times widthHeight[1].
            if (!card.isCard() || card.confidence < 0.70f
                    || card.centerX < 0.12f || card.centerX > 0.88f
                    || card.centerY < 0.08f || card.centerY > 0.26f
                    || card.centerY - card.height / 2f < 0.05f
                    || card.width < 0.008f || card.height < 0.025f
                    || card.width < widthHeight[0] * 0.45f
                    || card.width > widthHeight[0] * 1.50f
                    || card.height < widthHeight[1] * 0.50f
                    || card.height > widthHeight[1] * 1.40f) {
                return false;
            }
            sumX += card.centerX;
            minHeight = Math.min(minHeight, card.height);
            maxHeight = Math.max(maxHeight, card.height);
            // minTop and maxTop hold center y values, so their difference bounds vertical scatter.
            minTop = Math.min(minTop, card.centerY);
            maxTop = Math.max(maxTop, card.centerY);
            maxWidth = Math.max(maxWidth, card.width);
            if (i > 0) {
                float spacing = card.centerX - sorted.get(i - 1).centerX;
                minSpacing = Math.min(minSpacing, spacing);
                maxSpacing = Math.max(maxSpacing, spacing);
            }
        }
        float averageX = sumX / sorted.size();
        // A single card skips the spacing test. Otherwise gaps must lie between 0.004 and 0.08 and
        // within 3.5 card widths, and the widest must be at most twice the narrowest: gaps 0.02
        // and 0.03 pass, 0.02 and 0.05 fail.
        return averageX >= 0.30f && averageX <= 0.70f
                && maxHeight <= minHeight * 1.4f
                && maxTop - minTop <= minHeight * 0.30f
                && (sorted.size() == 1 || minSpacing >= 0.004f
                && maxSpacing <= 0.08f
                && maxSpacing <= maxWidth * 3.5f
                && maxSpacing <= minSpacing * 2f);
    }
}
