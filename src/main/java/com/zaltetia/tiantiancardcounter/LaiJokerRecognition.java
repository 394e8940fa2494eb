/*
 * Re-labels card detections by searching the frame's pixels for a badge below a card's rank. When
 * laiJokers is enabled, inspect turns class 13 into 14. For each class 0–12 card in the upper part
 * of the frame, it reads a crop below the card and calls classify: a badge gives class 14, a plain
 * result keeps the class, and an undecided or unchecked card keeps its class with unknownSuit set.
 * The crop, queue, colours and seen arrays are scratch buffers kept on the instance and refilled
 * on each check, so calls on one instance must not overlap.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LaiJokerRecognition {
    /**
     * Upper bound on crop pixels; inspect reads no larger window, so the scratch buffers stay
     * within this size.
     */
    private static final int MAX_BADGE_PIXELS = 24_000;
    private int[] crop;
    private int[] queue;
    private byte[] colors;
    private boolean[] seen;

    private void capacity(int pixelCount) {
        // Buffers only grow: a request below 1024 allocates 1024, and a request of 5000 allocates
        // 5000.
        if (crop != null && crop.length >= pixelCount) return;
        int size = Math.min(MAX_BADGE_PIXELS, Math.max(pixelCount, 1024));
        crop = new int[size];
        queue = new int[size];
        colors = new byte[size];
        seen = new boolean[size];
    }

    AndroidInferenceResult inspect(
            GameConfiguration configuration, AndroidInferenceResult result, int width, int height,
            StarJokerRecognition.Pixels pixels) {
        if (result == null || !configuration.laiJokers()) return result;
        List<AndroidDetection> cards = new ArrayList<>();
        for (AndroidDetection card : result.cards) {
            if (card.classId == 13) {
                cards.add(copy(card, 14, card.unknownSuit));
                continue;
            }
            if (card.classId >= 0 && card.classId <= 12
                    && !(card.centerY < 0.035f) && !(card.centerY > 0.57f)) {
                float centerX = card.centerX * width;
                float centerY = card.centerY * height;
                float cardWidth = card.width * width;
                float cardHeight = card.height * height;
                // The window spans 0.66 card widths on each side and runs from 0.43 to 2.5 card
                // heights below the centre. For example, a 40×60 px card centred at (100, 200)
                // gives left 73, right 127, top 225 and bottom 350, which is 6750 pixels.
                int left = (int) Math.floor(centerX - cardWidth * 0.66f);
                int top = (int) Math.floor(centerY + cardHeight * 0.43f);
                int right = (int) Math.ceil(centerX + cardWidth * 0.66f);
                int bottom = (int) Math.ceil(centerY + cardHeight * 2.50f);
                // Region below the rank where the badge would be drawn.
                int hasBadge = -1;
                // The crop is read only for a confident, known-suit card of usable size whose
                // window lies wholly inside the frame, fits the buffer limit and is not excluded
                // by the result; otherwise hasBadge stays -1.
                if (!card.unknownSuit && card.confidence >= 0.78f
                        && cardWidth >= 10f && cardHeight >= 16f
                        && left >= 0 && top >= 0 && right <= width && bottom <= height
                        && (right - left) * (bottom - top) <= MAX_BADGE_PIXELS
                        && !result.excludes((float) left / width, (float) top / height,
                                (float) right / width, (float) bottom / height)) {
                    capacity((right - left) * (bottom - top));
                    // classify reads the crop row by row with a stride of right - left, and
                    // receives the card centre in crop coordinates.
                    pixels.read(left, top, right - left, bottom - top, crop);
                    hasBadge = classify(right - left, bottom - top, centerX - left, centerY - top,
                            cardWidth, cardHeight);
                }
                int classId = hasBadge == 1 ? 14 : card.classId;
                // Only -1 (undecided, including unchecked cards) sets unknownSuit; both 1 and 0
                // clear it.
                cards.add(copy(card, classId, hasBadge < 0));
                continue;
            }
            cards.add(card);
        }
        return result.withCards(cards, 0L);
    }

    private static AndroidDetection copy(AndroidDetection card, int classId, boolean unknownSuit) {
        return new AndroidDetection(classId, card.label, card.confidence, card.centerX,
                card.centerY, card.width, card.height, unknownSuit);
    }

    /**
     * A light, low-saturation colour: every channel is at least 145 and the channels lie within 40
     * of each other. For example, (200, 190, 180) passes and (200, 150, 100) does not.
     */
    private static boolean neutral(int color) {
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        return Math.min(red, Math.min(green, blue)) >= 145
                && Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) <= 40;
    }

    // Returns 1 when a badge is found, 0 for a plain card, -1 when undecided.
    private int classify(int crop_width, int crop_height, float cardCenterX, float cardCenterY,
            float cardWidth, float cardHeight) {
        int pixels = crop_width * crop_height;
        Arrays.fill(seen, 0, pixels, false);
        int neutralPixels = 0;
        int orangePixels = 0;
        int neutralEvidence = 0;
        int whiteEvidence = 0;
        int whitePixels = 0;
        for (int i = 0; i < pixels; i++) {
            int color = crop[i];
            int red = color >> 16 & 0xff;
            int green = color >> 8 & 0xff;
            int blue = color & 0xff;
            colors[i] = (byte) (orange(color) ? 1 : 0);
            if (colors[i] == 1) orangePixels++;
            if (neutral(color)) neutralPixels++;
            float x = i % crop_width;
            float y = i / crop_width;
            float relativeX = x - cardCenterX;
            // neutralEvidence counts pixels in the expected badge window (0.55 widths left to 0.45
            // right, 1.65 to 2.35 heights below the card centre), and whitePixels counts the
            // neutral ones among them.
            if (relativeX >= -0.55f * cardWidth && relativeX <= 0.45f * cardWidth) {
                float relativeY = y - cardCenterY;
                if (relativeY >= 1.65f * cardHeight && relativeY <= 2.35f * cardHeight) {
                    neutralEvidence++;
                    if (neutral(color)) whitePixels++;
                }
            }
            // whiteEvidence counts pixels in a band 0.55 to 1.10 heights below the centre that the
            // colored test rejects.
            if (Math.abs(relativeX) < 0.45f * cardWidth) {
                float rankY = y - cardCenterY;
                if (rankY > 0.55f * cardHeight && rankY < 1.10f * cardHeight) {
                    boolean colored = Math.max(red, Math.max(green, blue)) >= 125
                            && (red <= 100 || red <= green * 1.45f || red <= blue * 1.35f);
                    if (!colored) whiteEvidence++;
                }
            }
        }
        int orangeBlobs = 0;
        // Breadth-first flood fill over 8-connected orange pixels, tracking each blob's bounding
        // box. A pixel is marked seen before it is queued, so each pixel enters the queue once and
        // size never exceeds the crop.
        for (int start = 0; start < pixels; start++) {
            if (colors[start] != 1 || seen[start]) continue;
            queue[0] = start;
            seen[start] = true;
            int size = 1;
            int minimumX = crop_width;
            int minimumY = crop_height;
            int maximumX = 0;
            int maximumY = 0;
            for (int index = 0; index < size; index++) {
                int pixel = queue[index];
                int x = pixel % crop_width;
                int y = pixel / crop_width;
                minimumX = Math.min(minimumX, x);
                minimumY = Math.min(minimumY, y);
                maximumX = Math.max(maximumX, x);
                maximumY = Math.max(maximumY, y);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nextX = x + dx;
                        int nextY = y + dy;
                        if (nextX < 0 || nextY < 0 || nextX >= crop_width || nextY >= crop_height) continue;
                        int next = nextY * crop_width + nextX;
                        if (seen[next] || colors[next] != 1) continue;
                        seen[next] = true;
                        queue[size++] = next;
                    }
                }
            }
            float blobWidth = maximumX - minimumX + 1f;
            float blobHeight = maximumY - minimumY + 1f;
            float centerX = (minimumX + maximumX) * 0.5f;
            float centerY = (minimumY + maximumY) * 0.5f;
            // A blob touching the crop edge may be cut off, so it is dropped, along with blobs of
            // the wrong size or position relative to the card.
            if (size < 35 || minimumX == 0 || minimumY == 0
                    || maximumX == crop_width - 1 || maximumY == crop_height - 1
                    || blobWidth < 0.65f * cardWidth || blobWidth > 1.18f * cardWidth
                    || blobHeight < 0.42f * cardHeight || blobHeight > 0.85f * cardHeight
                    || Math.abs(centerX - cardCenterX) > 0.28f * cardWidth
                    || centerY - cardCenterY < 1.65f * cardHeight
                    || centerY - cardCenterY > 2.25f * cardHeight) {
                continue;
            }
            boolean matched = false;
            for (String[] mask : LaiBadgeTemplate.MASKS) {
                boolean[] neutral = new boolean[24 * 24];
                int filledCells = 0;
                int colorAgreement = 0;
                for (int row = 0; row < 24; row++) {
                    for (int column = 0; column < 24; column++) {
                        // Samples the bounding box onto a 24×24 grid at floor(row × height / 24),
                        // which keeps samples inside the box; for example, height 30 maps row 23
                        // to offset 28.
                        int source = crop[(minimumY + row * (int) blobHeight / 24) * crop_width
                                + minimumX + column * (int) blobWidth / 24];
                        boolean orange = orange(source);
                        boolean cellFilled = mask[row].charAt(column) == 'o';
                        if (orange && cellFilled) colorAgreement++;
                        if (orange || cellFilled) filledCells++;
                        neutral[row * 24 + column] = neutral(source);
                    }
                }
                int whiteCells = 0;
                int neutralCells = 0;
                int coveredWhite = 0;
                int coveredNeutral = 0;
                // Neutral cells are compared only on the inner 18×18 grid, so the 3×3
                // neighbourhood reads stay inside the grid.
                for (int row = 3; row < 21; row++) {
                    for (int column = 3; column < 21; column++) {
                        boolean source = neutral[row * 24 + column];
                        boolean buildMasterMask = mask[row].charAt(column) == 'w';
                        if (source) whiteCells++;
                        if (buildMasterMask) neutralCells++;
                        boolean nearbySource = false;
                        boolean nearbyMask = false;
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                nearbySource |= neutral[(row + dy) * 24 + column + dx];
                                nearbyMask |= mask[row + dy].charAt(column + dx) == 'w';
                            }
                        }
                        if (source && nearbyMask) coveredWhite++;
                        if (buildMasterMask && nearbySource) coveredNeutral++;
                    }
                }
                // A match needs orange overlap of at least 70% of the union, neutral counts within
                // 0.6 to 1.5 times of each other, and 88% of each side's neutral cells within one
                // cell of the other's.
                if (filledCells > 0 && (float) colorAgreement / filledCells >= 0.70f
                        && whiteCells >= neutralCells * 0.60f && whiteCells <= neutralCells * 1.50f
                        && coveredWhite >= whiteCells * 0.88f && coveredNeutral >= neutralCells * 0.88f) {
                    matched = true;
                }
            }
            if (matched) orangeBlobs++;
        }
        // Exactly one matched blob on a mostly neutral crop means a badge; two or more matched
        // blobs fall through to undecided.
        if (orangeBlobs == 1 && neutralPixels > pixels * 0.35f) return 1;
        // A plain card needs no matched blob, at most two orange pixels, a largely neutral crop, a
        // badge window at least 88% neutral, and enough uncoloured pixels under the rank (more
        // than 84 for a 40×60 card).
        return orangeBlobs == 0 && orangePixels < 3 && neutralPixels > pixels * 0.58f
                && neutralEvidence > 0
                && whitePixels >= neutralEvidence * 0.88f
                && whiteEvidence > cardWidth * cardHeight * 0.035f ? 0 : -1;
    }

    /**
     * A strong warm hue: red at least 145, green clearly below red and blue well below green; for
     * example, (230, 140, 40) passes.
     */
    static boolean orange(int color) {
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        return red >= 145 && green >= 65 && green < red * 0.88f
                && blue < green * 0.65f && red - blue > 65;
    }
}
