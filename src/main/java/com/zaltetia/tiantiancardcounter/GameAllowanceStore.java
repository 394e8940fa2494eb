/*
 * Persists a DailyGameAllowance as an encoded string in private shared preferences. Each call
 * decodes it, applies the current time and writes it back, all under one lock shared by every
 * instance.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.content.SharedPreferences;

final class GameAllowanceStore {
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    GameAllowanceStore(Context context) {
        prefs = context.getSharedPreferences("daily-game-allowance", Context.MODE_PRIVATE);
    }

    int remaining() {
        synchronized (LOCK) {
            String before = prefs.getString("state", "");
            DailyGameAllowance allowance = new DailyGameAllowance(before);
            int remaining = allowance.remaining(System.currentTimeMillis());
            // Writes only when applying the current time changed the encoded state; commit blocks
            // until the value is stored.
            if (!before.equals(allowance.encode())) prefs.edit().putString("state", allowance.encode()).commit();
            return remaining;
        }
    }

    boolean admit(String gameCode) {
        synchronized (LOCK) {
            DailyGameAllowance allowance = new DailyGameAllowance(prefs.getString("state", ""));
            boolean admitted = allowance.admit(gameCode, System.currentTimeMillis());
            // An admission counts only if the updated state was saved.
            return prefs.edit().putString("state", allowance.encode()).commit() && admitted;
        }
    }
}
