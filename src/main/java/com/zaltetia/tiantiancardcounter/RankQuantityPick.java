/*
 * Runnable that holds a MainActivity, a Dialog, two ints and an IntConsumer given at construction.
 * When run, it passes the last four to the activity's pickRankQuantity method.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Dialog;

import java.util.function.IntConsumer;

public final class RankQuantityPick implements Runnable {
    public final MainActivity activity;
    public final Dialog dialog;
    public final int value;
    public final int current;
    public final IntConsumer picked;

    public RankQuantityPick(MainActivity activity, Dialog dialog, int value, int current, IntConsumer picked) {
        this.activity = activity;
        this.dialog = dialog;
        this.value = value;
        this.current = current;
        this.picked = picked;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.pickRankQuantity(this.dialog, this.value, this.current, this.picked);
    }
}
