/*
 * Reads a portrait three-seat table from card detections, using fractional coordinates shared with
 * those detections. matchesDeal accepts a deal laid out in two rows. passSeat maps a pass marker
 * to a seat. plays turns each seat's played row into counts through rowCounts, marking any seat it
 * cannot read as null.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Portrait three-player layout: recognises the two-row deal, pass markers, and the rows played by each seat.
 */
final class PortraitLandlordTable {
    static final float HAND_TOP = 0.7f;
    private static final float FIRST_ROW_TOP = 0.72f, FIRST_ROW_BOTTOM = 0.77f;
    private static final float SECOND_ROW_TOP = 0.78f, SECOND_ROW_BOTTOM = 0.84f;
    private static final float SEGMENT_GAP = 0.09f, MIN_SIDE = 0.41f, MAX_SIDE = 0.49f;
    private static final float MIN_SEAT_ONE = 0.60f, MAX_SEAT_ONE = 0.68f;
    private static final float MIN_SEAT_ONE_X = 0.35f, MAX_SEAT_ONE_X = 0.65f;

    static boolean matchesDeal(GameConfiguration configuration, List<AndroidDetection> detections) {
        // The detection count must equal either the hand size or the hand plus the bottom cards.
        if (!"立屏".equals(configuration.direction) || !ThreePlayerWrappedTable.enabled(configuration)
                || (detections.size() != configuration.hand && detections.size() != configuration.hand + configuration.bottom)) return false;
        int firstRow = 0, secondRow = 0;
        for (AndroidDetection detection : detections) {
            float top = detection.centerY - detection.height / 2f;
            // Each card is placed by its top edge. A card in neither band rejects the whole frame.
            if (top >= FIRST_ROW_TOP && top <= FIRST_ROW_BOTTOM) ++firstRow;
            else if (top >= SECOND_ROW_TOP && top <= SECOND_ROW_BOTTOM) ++secondRow;
            else return false;
        }
        return firstRow >= 3 && secondRow >= 3;
    }

    static int passSeat(AndroidDetection detection) {
        // Side seats pass in a band at mid height; seat one passes in a band below the centre.
        if (detection.centerY >= 0.42f && detection.centerY <= 0.49f) {
            // Returns 0 for the left seat and 2 for the right. A marker at the mid-height band but
            // near the centre, such as centerX 0.5, gives -1.
            return detection.centerX < 0.25f ? 0 : detection.centerX > 0.75f ? 2 : -1;
        }
        return detection.centerY >= 0.61f && detection.centerY <= 0.69f
                && detection.centerX >= 0.35f && detection.centerX <= 0.65f ? 1 : -1;
    }

    static int[][] plays(List<AndroidDetection> detections, AndroidInferenceResult raw, boolean pass) {
        // A pass yields three null rows, so no seat is read.
        if (pass) return new int[3][];
        List<AndroidDetection> seatOne = new ArrayList<>(), side = new ArrayList<>();
        for (AndroidDetection detection : detections) {
            float top = detection.centerY - detection.height / 2f;
            if (top >= MIN_SEAT_ONE && top <= MAX_SEAT_ONE) seatOne.add(detection);
            if (top >= MIN_SIDE && top <= MAX_SIDE) side.add(detection);
        }
        int[][] played = new int[3][15];
        seatOne.sort(Comparator.comparingDouble(card -> card.centerX));
        if (!seatOne.isEmpty()) {
            float center = (seatOne.get(0).centerX + seatOne.get(seatOne.size() - 1).centerX) / 2f;
            // The seat-one row counts only when the midpoint of its span falls between 0.35 and
            // 0.65. When no seat-one card is found, that seat keeps its all-zero counts.
            played[1] = center >= MIN_SEAT_ONE_X && center <= MAX_SEAT_ONE_X ? rowCounts(seatOne) : null;
        }
        side.sort(Comparator.comparingDouble(card -> card.centerX));
        boolean[] seen = new boolean[3]; // A second row for the same seat makes that seat ambiguous.
        for (int start = 0; start < side.size(); ) {
            int end = start + 1;
            while (end < side.size() && side.get(end).centerX - side.get(end - 1).centerX <= SEGMENT_GAP) ++end;
            List<AndroidDetection> row = side.subList(start, end);
            boolean left = row.get(0).centerX < 0.22f, right = row.get(row.size() - 1).centerX > 0.78f;
            // A row touching both edges, or neither, cannot be assigned to a seat, so both side
            // seats become unreadable.
            if (left == right) {
                played[0] = null;
                played[2] = null;
                start = end;
                continue;
            }
            int seat = left ? 0 : 2;
            // A seat that is already null stays null. A second row for the same seat also makes it
            // null.
            if (played[seat] != null) played[seat] = seen[seat] ? null : rowCounts(row);
            seen[seat] = true;
            start = end;
        }
        // Whenever raw reports exclusion over a seat's region, that seat is nulled as well.
        if (raw.excludes(0f, 0.41f, 0.5f, 0.51f)) played[0] = null;
        if (raw.excludes(0.5f, 0.41f, 1f, 0.51f)) played[2] = null;
        if (raw.excludes(0f, 0.6f, 1f, 0.7f)) played[1] = null;
        return played;
    }

    private static int[] rowCounts(List<AndroidDetection> row) {
        float rowTop = row.get(0).centerY - row.get(0).height / 2f;
        for (int i = 0; i < row.size(); ++i) {
            AndroidDetection card = row.get(i);
            // A row is rejected if any card has an unknown suit or confidence below 0.5. It is
            // also rejected if a card's top edge differs by more than 0.012 from the first card's
            // top.
            if (card.unknownSuit || card.confidence < 0.5f
                    || Math.abs(card.centerY - card.height / 2f - rowTop) > 0.012f)
                return null;
            if (i > 0) {
                float horizontalGap = card.centerX - row.get(i - 1).centerX;
                // Neighbouring cards must be at least 0.012 and at most 0.09 apart horizontally.
                // This rejects overlapping duplicates and rows that have been split.
                if (horizontalGap < 0.012f || horizontalGap > SEGMENT_GAP) return null;
            }
        }
        // Counting uses the full 0 to 1 range, because the row is already filtered.
        return AndroidTrackerSession.cardsIn(row, 0f, 1f, 0f, 1f);
    }
}
