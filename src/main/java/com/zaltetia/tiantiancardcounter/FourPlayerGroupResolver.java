/*
 * Decides which of seats 0, 1 or 3 a detected row of hand cards belongs to, or returns -1. It
 * first requires a level row of similar-sized, evenly spaced cards, then combines per-card seat
 * votes with where the row sits in the frame. sameLayout compares two detection lists card by card
 * after sorting both by centerX.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class FourPlayerGroupResolver {
    static int resolve(List<AndroidDetection> hand, int[] ownerByCard) {
        if (hand.size() < 5 || hand.size() > 27) return -1;
        List<AndroidDetection> ordered = ordered(hand);
        int[] counts = new int[4];
        // Minima start at 1 and maxima at 0, so coordinates and sizes are expected as fractions
        // within 0..1.
        float minWidth = 1, minHeight = 1, minY = 1, maxY = 0, maxWidth = 0, maxHeight = 0, minGap = 1, maxGap = 0;
        for (int i = 0; i < ordered.size(); i++) {
            AndroidDetection card = ordered.get(i);
            minWidth = Math.min(minWidth, card.width);
            maxWidth = Math.max(maxWidth, card.width);
            minHeight = Math.min(minHeight, card.height);
            maxHeight = Math.max(maxHeight, card.height);
            minY = Math.min(minY, card.centerY);
            maxY = Math.max(maxY, card.centerY);
            if (i > 0) {
                float gap = card.centerX - ordered.get(i - 1).centerX;
                minGap = Math.min(minGap, gap);
                maxGap = Math.max(maxGap, gap);
            }
        }
        // Negative entries cast no vote.
        for (int seat : ownerByCard) if (seat >= 0) counts[seat]++;
        // Rejects rows whose card sizes vary too much, that are not level, or whose neighbour gaps
        // are too small, too large or too uneven.
        if (minWidth <= 0 || minHeight <= 0 || maxWidth > minWidth * 1.8f ||
                maxHeight > minHeight * 1.35f || maxY - minY > minHeight * .25f ||
                minGap < .004f || maxGap > .045f || maxGap > minGap * 1.8f ||
                maxGap > maxWidth * 3f) return -1;
        float minX = ordered.get(0).centerX, maxX = ordered.get(ordered.size() - 1).centerX;
        // A seat needs at least two thirds of the cards, rounded up: 10 cards need (20+2)/3 = 7
        // votes.
        int minimum = (hand.size() * 2 + 2) / 3;
        if (counts[3] >= minimum && counts[1] == 0 && minX >= .60f && maxX >= .74f && maxY <= .40f) return 3;
        if (counts[1] >= minimum && counts[3] == 0 && maxX <= .40f && minX <= .26f && maxY <= .40f) return 1;
        // Seat 0 also needs votes from both side seats and a row centred within .025 of the
        // middle.
        if (counts[0] >= minimum && counts[1] > 0 && counts[3] > 0 && maxY < .32f &&
                minX >= .22f && maxX <= .78f && Math.abs((minX + maxX) / 2f - .5f) <= .025f) return 0;
        return -1;
    }

    static boolean sameLayout(List<AndroidDetection> first, List<AndroidDetection> second) {
        if (first == null || second == null || first.size() != second.size()) return false;
        List<AndroidDetection> one = ordered(first), two = ordered(second);
        for (int i = 0; i < one.size(); i++) {
            AndroidDetection a = one.get(i), b = two.get(i);
            if (a.classId != b.classId) return false;
            float overlap = Math.max(0f, Math.min(a.centerX + a.width / 2f, b.centerX + b.width / 2f) -
                    Math.max(a.centerX - a.width / 2f, b.centerX - b.width / 2f)) *
                    Math.max(0f, Math.min(a.centerY + a.height / 2f, b.centerY + b.height / 2f) -
                            Math.max(a.centerY - a.height / 2f, b.centerY - b.height / 2f));
            float union = a.width * a.height + b.width * b.height - overlap;
            // A match needs IoU above .80. Boxes .02 by .1 offset by .002 overlap by .0018 over a
            // union of .0022, about .82.
            if (union <= 0 || overlap / union <= .80f) return false;
        }
        return true;
    }

    private static List<AndroidDetection> ordered(List<AndroidDetection> source) {
        // Sorting a copy leaves the caller's list order untouched.
        List<AndroidDetection> copy = new ArrayList<>(source);
        copy.sort(Comparator.comparingDouble(card -> card.centerX));
        return copy;
    }
}
