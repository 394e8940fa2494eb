package com.zaltetia.tiantiancardcounter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The free quota: ten rounds a day, counted per Asia/Shanghai day. A key already admitted that day
 * passes again without spending. Encoded as "day:key,key".
 */
final class DailyGameAllowance {
    private static final int DAILY = 10;
    private long day = Long.MIN_VALUE;
    private final Set<String> admitted = new LinkedHashSet<>();

    DailyGameAllowance(String encoded) {
        int colon = encoded == null ? -1 : encoded.indexOf(':');
        if (colon <= 0) return;
        try {
            day = Long.parseLong(encoded.substring(0, colon));
        } catch (NumberFormatException e) {
            return;
        }
        for (String key : encoded.substring(colon + 1).split(",")) {
            if (!key.isEmpty() && admitted.size() < DAILY) admitted.add(key);
        }
    }

    int remaining(long now) {
        roll(now);
        return DAILY - admitted.size();
    }

    boolean admit(String key, long now) {
        roll(now);
        if (admitted.contains(key)) return true;
        if (admitted.size() >= DAILY) return false;
        admitted.add(key);
        return true;
    }

    String encode() {
        if (day == Long.MIN_VALUE) return "";
        return day + ":" + String.join(",", admitted);
    }

    /** A new day starts afresh; a clock set back keeps the later day's count. */
    private void roll(long now) {
        long today = UpdatePolicy.day(now);
        if (today > day) {
            day = today;
            admitted.clear();
        }
    }
}
