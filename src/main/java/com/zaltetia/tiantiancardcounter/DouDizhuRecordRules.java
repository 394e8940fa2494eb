/*
 * Recognises a consecutive bomb: two to five adjacent slots within 3..14 holding exactly four
 * cards each, with slots 0 to 2 empty and no other cards held.
 */
package com.zaltetia.tiantiancardcounter;

final class DouDizhuRecordRules {
    private DouDizhuRecordRules() {}

    static boolean isConsecutiveBomb(int[] own) {
        if (own == null || own.length != 15 || own[0] != 0 || own[1] != 0 || own[2] != 0) return false;
        int groups = 0, first = -1, last = -1;
        for (int rank = 3; rank < 15; rank++) {
            if (own[rank] == 0) continue;
            if (own[rank] != 4) return false;
            if (first < 0) first = rank;
            last = rank;
            groups++;
        }
        return groups >= 2 && groups <= 5 && last - first + 1 == groups;
    }
}
