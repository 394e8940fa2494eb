/*
 * Turns recorded card plays into compact history text and computes sizes for a history panel.
 * history joins formatted turns. turn collapses a run of one ordinary rank into "rank*count" and
 * otherwise hands the ranks to specialText. For the two named games and type 1 or 2, specialText
 * reorders straights and triple blocks; in every other case it returns the ranks joined. The
 * remaining helpers and DualHandHistory give seat orders, row heights, label widths and a width
 * ratio, and no state is kept between calls.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.Arrays;
import java.util.regex.Pattern;

final class HistoryPresentation {
    static final Pattern QUANTITY = Pattern.compile("\\*([0-9]+)");
    /**
     * Index order matters: specialText counts each rank at its position here, caps the first two
     * entries at type copies and the rest at type * 4.
     */
    private static final String[] RANKS = {
            "大", "小", "2", "A", "K", "Q", "J", "10",
            "9", "8", "7", "6", "5", "4", "3"};

    static int[] seats(int players) {
        if (players == 4) return new int[]{1, 0, 3};
        return players == 2 ? new int[]{0, 1} : new int[]{0, 1, 2};
    }

    static float typographyRowHeight(float availableHeight, int players, boolean dualHandHistory) {
        // For example, 600 px with three players or fewer gives 200 per row; the dual-hand layout
        // always uses four rows.
        return availableHeight / (dualHandHistory ? 4 : Math.max(3, players));
    }

    static float labelWidth(float width, int rows, DualHandHistory dualHandHistory) {
        // Without a dual-hand mode this is the row height times 0.82; OWN and BOTH fall through to
        // the last line.
        if (dualHandHistory == null) return typographyRowHeight(width, rows, false) * 0.82f;
        if (dualHandHistory == DualHandHistory.OPPONENT) return width / 3f * 0.82f;
        return width / 4f * 1.65f;
    }

    static String turn(String cards, int type) {
        return turn(cards, type, "");
    }

    static String turn(String cards, int type, String gameName) {
        if (cards == null || cards.trim().isEmpty()) return "";
        String[] ranks = cards.trim().split("\\s+");
        // Example: "K K K K K K" with type 2 becomes "K*6". Only five to eight cards qualify, and
        // jokers or mixed ranks go on to specialText.
        if (type == 2 && ranks.length >= 5 && ranks.length <= 8) {
            // Only ordinary ranks (no jokers) are shown as "rank*count".
            boolean found = Arrays.asList("2", "A", "K", "Q", "J", "10", "9", "8", "7", "6", "5", "4", "3")
                    .contains(ranks[0]);
            boolean same = found;
            for (String card : ranks) same &= card.equals(ranks[0]);
            if (found && same) return ranks[0] + "*" + ranks.length;
        }
        return specialText(ranks, type, gameName);
    }

    static String history(String[] records, int type) {
        return history(records, type, "");
    }

    static String history(String[] records, int type, String gameName) {
        StringBuilder history = new StringBuilder();
        for (String record : records) {
            // The separator is skipped while the output is still empty, so a blank first record
            // adds nothing, but a blank record after others leaves a trailing separator.
            if (history.length() > 0) history.append("   ");
            history.append(turn(record, type, gameName));
        }
        return history.toString();
    }

    static String specialText(String[] ranks, int type, String gameName) {
        String literal = String.join("", ranks);
        if ((!"掼蛋".equals(gameName) && !"跑得快".equals(gameName)) || type < 1 || type > 2) return literal;
        int[] counts = new int[15];
        for (String rank : ranks) {
            int index = Arrays.asList(RANKS).indexOf(rank);
            // An unknown rank, or more copies than the type allows (such as a fifth "K" when type
            // is 1), keeps the literal text.
            if (index < 0 || ++counts[index] > (index < 2 ? type : type * 4)) return literal;
        }
        int cards = ranks.length;
        // A straight needs five or more distinct non-joker ranks. sequence indexes RANKS from A
        // down to 3 and then 2, so 7 8 9 10 J covers positions 3 to 7 and prints "J10987". The run
        // has no gaps exactly when its span equals the card count.
        if (cards >= 5 && counts[0] + counts[1] == 0
                && Arrays.stream(counts).allMatch(count -> count <= 1)) {
            // A, 2, 3, 4 and 5 together print as "5432A", since those ranks are not contiguous in
            // sequence.
            if (cards == 5 && counts[3] + counts[2] + counts[14] + counts[13] + counts[12] == 5) {
                return "5432A";
            }
            int[] sequence = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 2};
            int start = -1;
            int end = -1;
            for (int i = 0; i < sequence.length; i++) {
                if (counts[sequence[i]] > 0) {
                    if (start < 0) start = i;
                    end = i;
                }
            }
            if (start >= 0 && end - start + 1 == cards) {
                StringBuilder straight = new StringBuilder();
                for (int i = start; i <= end; i++) straight.append(RANKS[sequence[i]]);
                return straight.toString();
            }
        }
        // Otherwise look for consecutive ranks holding exactly three copies each, widest block
        // first, with every other rank held at most twice. Triples print first, then leftovers in
        // RANKS order, so "5 5 3 3 3" (width 1, five cards) becomes "33355". Only width 1 may
        // start at "2", and the first two ranks never join a block.
        for (int width = 12; width >= 1; width--) {
            if (cards != width * 3 && cards != width * 4 && cards != width * 5) continue;
            for (int start = width == 1 ? 2 : 3; start <= 15 - width; start++) {
                int[] rest = counts.clone();
                boolean exact = true;
                for (int i = start; i < start + width; i++) {
                    exact &= counts[i] == 3;
                    rest[i] = 0;
                }
                if (!exact || Arrays.stream(rest).anyMatch(count -> count > 2)) continue;
                StringBuilder planes = new StringBuilder();
                for (int i = start; i < start + width; i++) {
                    for (int repeat = 0; repeat < 3; repeat++) planes.append(RANKS[i]);
                }
                for (int i = 0; i < rest.length; i++) {
                    for (int repeat = 0; repeat < rest[i]; repeat++) planes.append(RANKS[i]);
                }
                return planes.toString();
            }
        }
        return literal;
    }

    static float horizontalScale(float available, float required) {
        // Non-finite input gives 0, and a non-positive available width gives 1. Otherwise the
        // result is required / available clamped to 0..1; for example, 150 of 200 gives 0.75.
        if (!Float.isFinite(available) || !Float.isFinite(required)) return 0f;
        if (available <= 0f) return 1f;
        return Math.min(1f, Math.max(0f, required) / available);
    }

    enum DualHandHistory {
        BOTH(true, true, 1, 2, 3, 0),
        OWN(true, false, 2, 0),
        OPPONENT(false, true, 1, 3);

        final boolean showOwn;
        final boolean showOpponent;
        private final int[] order;

        DualHandHistory(boolean showOwn, boolean showOpponent, int... order) {
            this.showOwn = showOwn;
            this.showOpponent = showOpponent;
            this.order = order;
        }

        /**
         * Returns a copy, so callers cannot change the order shared by the enum constant.
         */
        int[] seats() {
            return order.clone();
        }
    }
}
