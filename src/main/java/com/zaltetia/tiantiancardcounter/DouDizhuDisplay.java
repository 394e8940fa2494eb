/*
 * Renders a 15-slot card count as text, with a recognised core first and its kickers after it. The
 * core is a run of two or more consecutive triples, a lone triple with four or five cards in all,
 * or a four with six or eight cards in all. Anything else is listed slot by slot.
 */
package com.zaltetia.tiantiancardcounter;

final class DouDizhuDisplay {
    private DouDizhuDisplay() {}

    static String text(int[] display) {
        if (display == null || display.length != 15 || !valid(display)) return fallback(display);
        int total = sum(display), body = 0, start = -1, length = 0;
        // Tries every run of at least two slots within 3..14 that hold exactly three cards each. A
        // run is taken when the total is 3, 4 or 5 cards per slot of the run, preferring the
        // longest run and then the lowest start. For example, triples in slots 5 and 6 plus
        // singles in 9 and 10 give a total of 8, which is 2*4, so start is 5 and length is 2.
        for (int s = 3; s < 15; s++) for (int e = s; e < 15; e++) {
            int len = e - s + 1; if (len < 2 || !all(display, s, e, 3)) continue;
            if ((total == len * 3 || total == len * 4 || total == len * 5) && (len > length || len == length && s < start)) {
                int[] rest = subtractCore(display, s, e, 3);
                if (total == len * 3 || validSingleWings(rest, s, e, len, total == len * 5)) { body = 3; start = s; length = len; }
            }
        }
        // A total of four or five cannot fit a run of two triples, so a lone triple found here
        // never displaces a run.
        for (int r = 2; r < 15; r++) if (display[r] == 3 && (total == 4 || total == 5)) { body = 3; start = r; length = 1; break; }
        if (body == 0) for (int r = 2; r < 15; r++) if (display[r] == 4 && (total == 6 || total == 8)) { body = 4; start = r; length = 1; break; }
        if (start < 0) return fallback(display);
        int[] main = new int[15], kickers = display.clone();
        for (int r = start; r < start + length; r++) { main[r] = body; kickers[r] -= body; }
        // trim drops the trailing space when no kickers remain.
        return (fallback(main) + " " + fallback(kickers)).trim();
    }

    private static boolean validSingleWings(int[] kickers, int start, int end, int length, boolean duplicate) {
        // Wings are rejected when slots 0 and 1 are both left over.
        if (kickers[0] == 1 && kickers[1] == 1) return false;
        if (duplicate) {
            int pairs = 0;
            for (int r = 0; r < kickers.length; r++) if (r < start || r > end) {
                if (kickers[r] == 2) pairs++; else if (kickers[r] != 0) return false;
            }
            return pairs == length;
        }
        // With singles, no slot outside the run may hold more than two, and the leftover count
        // must equal the run length.
        for (int r = 0; r < kickers.length; r++) if ((r < start || r > end) && kickers[r] > 2) return false;
        return sum(kickers) == length;
    }

    private static int[] subtractCore(int[] display, int start, int end, int count) {
        int[] rest = display.clone();
        for (int r = start; r <= end; r++) rest[r] -= count;
        return rest;
    }

    private static boolean all(int[] values, int start, int end, int expected) {
        for (int r = start; r <= end; r++) if (values[r] != expected) return false;
        return true;
    }

    private static boolean valid(int[] values) {
        // Slots 0 and 1 allow at most one card each, and the other slots at most four.
        for (int r = 0; r < values.length; r++) if (values[r] < 0 || values[r] > (r < 2 ? 1 : 4)) return false;
        return true;
    }
    private static int sum(int[] values) { int total = 0; for (int value : values) total += value; return total; }

    private static String fallback(int[] display) {
        if (display == null || display.length != 15) return "";
        StringBuilder text = new StringBuilder();
        // Negative counts print nothing. Names come from CardCounterEngine.RANKS, with 大王 and 小王
        // shortened to 大 and 小.
        for (int r = 0; r < display.length; r++) for (int c = 0; c < Math.max(0, display[r]); c++) {
            if (text.length() > 0) text.append(' ');
            String name = CardCounterEngine.RANKS[r];
            text.append(name.equals("大王") ? "大" : name.equals("小王") ? "小" : name);
        }
        return text.toString();
    }
}
