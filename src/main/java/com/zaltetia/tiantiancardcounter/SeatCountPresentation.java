/*
 * Works out the number shown beside each seat, either cards already played or cards still held,
 * and sizes the columns for it. values counts rank tokens in each seat's history buckets and, in
 * remaining mode, subtracts that from the seat's starting hand size; -1 means no number is shown.
 * layout splits the right-hand area between the card column and the count column.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.Arrays;

final class SeatCountPresentation {
    enum Mode {
        HIDDEN("不显示"),
        PLAYED("已出"),
        REMAINING("剩余");

        final String title;

        Mode(String title) {
            this.title = title;
        }

        /**
         * Unknown or null saved names fall back to HIDDEN instead of throwing as valueOf would.
         */
        static Mode fromSaved(String value) {
            for (Mode mode : values()) if (mode.name().equals(value)) return mode;
            return HIDDEN;
        }
    }

    private static final String[] RANKS = {
        "大", "小", "大王", "小王", "王", "2", "A", "K", "Q", "J", "10", "9", "8", "7", "6", "5", "4", "3"
    };

    static int[] values(
        AndroidGameSnapshot snapshot,
        Mode mode,
        boolean historyAvailable
    ) {
        int[] values = new int[
            snapshot == null ? 0 : snapshot.seatLabels.length
        ];
        // Every seat starts at -1, so any early return or skipped seat leaves its count blank.
        Arrays.fill(values, -1);
        if (
            mode == Mode.HIDDEN
                || snapshot == null
                || !historyAvailable
                || !snapshot.calibrated
        ) return values;
        for (int seat = 0; seat < values.length; seat++) {
            if (seat >= snapshot.histories.length) continue;
            int played = played(snapshot.histories[seat]);
            if (played < 0) continue;
            if (mode == Mode.PLAYED) {
                values[seat] = played;
                continue;
            }
            int total = initialSize(snapshot, seat);
            // A starting size of -1, or one smaller than what was played, leaves the seat blank
            // instead of showing a negative count.
            if (total >= played) values[seat] = total - played;
        }
        return values;
    }

    /**
     * Counts whitespace-separated tokens over all buckets, each of which must exactly equal an
     * entry of RANKS; for example "K K 3" counts 3. A null bucket, an unknown token or a bucket
     * with no tokens makes the whole seat -1.
     */
    private static int played(String[] buckets) {
        if (buckets == null) return -1;
        int total = 0;
        for (String bucket : buckets) {
            if (bucket == null) return -1;
            int index = 0;
            int count = 0;
            while (index < bucket.length()) {
                if (Character.isWhitespace(bucket.charAt(index))) {
                    index++;
                    continue;
                }
                int end = index + 1;
                while (
                    end < bucket.length()
                        && !Character.isWhitespace(bucket.charAt(end))
                ) end++;
                boolean matched = false;
                for (String rank : RANKS) {
                    if (
                        rank.length() == end - index
                            && bucket.regionMatches(index, rank, 0, rank.length())
                    ) {
                        count++;
                        matched = true;
                        break;
                    }
                }
                if (!matched) return -1;
                index = end;
            }
            if (count == 0) return -1;
            total += count;
        }
        return total;
    }

    /**
     * Returns the starting hand size for a seat, or -1 when it cannot be known. With base 17 and
     * bottom 3, an own hand totalling 20 marks the own seat as landlord, so the other seats get
     * 17.
     */
    private static int initialSize(AndroidGameSnapshot snapshot, int seat) {
        if (snapshot.dualHand) return snapshot.baseHandSize;
        int ownTotal = 0;
        if (snapshot.initialHand != null) {
            for (int count : snapshot.initialHand) ownTotal += count;
        }
        if (seat == snapshot.ownSeat) return ownTotal > 0 ? ownTotal : -1;
        if (snapshot.bottomCount == 0) return snapshot.baseHandSize;
        if (snapshot.landlordConflict) return -1;
        Integer landlord = snapshot.landlordSeat;
        if (ownTotal == snapshot.baseHandSize + snapshot.bottomCount) {
            // A recorded landlord elsewhere contradicts a landlord-sized own hand, so the count is
            // dropped.
            if (landlord != null && landlord != snapshot.ownSeat) return -1;
            landlord = snapshot.ownSeat;
        }
        if (
            landlord == null
                || landlord < 0
                || landlord >= snapshot.seatLabels.length
        ) return -1;
        return snapshot.baseHandSize
            + (landlord == seat ? snapshot.bottomCount : 0);
    }


    static final class Layout {
        final float cardWidth;
        final float countWidth;
        final float historyX;

        Layout(float cardWidth, float countWidth, float historyX) {
            this.cardWidth = cardWidth;
            this.countWidth = countWidth;
            this.historyX = historyX;
        }
    }

    static Layout layout(
        float rightWidth,
        float rowHeight,
        float gap,
        Mode mode
    ) {
        float actionWidth = rightWidth * 0.52f;
        // The count column takes part of the action width, capped by the row height.
        float countWidth = mode == Mode.HIDDEN
            ? 0f
            : Math.min(actionWidth * 0.18f, rowHeight * 1.12f);
        float sourceWidth = actionWidth - countWidth;
        // With rightWidth 400, rowHeight 40 and gap 8: action width 208, count min(37.44, 44.8) =
        // 37.44, card width 170.56, history starts at 222.
        return new Layout(sourceWidth, countWidth, actionWidth + gap + 6f);
    }

}
