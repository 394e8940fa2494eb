/*
 * Runnable that holds a MainActivity, a Dialog, two ints and an IntConsumer given at construction.
 * When run, it passes the last four to the activity's
 * _lambda$rankQuantitySheet$40$com_zaltetia_tiantiancardcounter_MainActivity method.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Dialog;

import java.util.function.IntConsumer;

public final class MainActivity$$ExternalSyntheticLambda14 implements Runnable {
    public final MainActivity f$0;
    public final Dialog f$1;
    public final int f$2;
    public final int f$3;
    public final IntConsumer f$4;

    public MainActivity$$ExternalSyntheticLambda14(MainActivity mainActivity, Dialog dialog, int i, int i2, IntConsumer intConsumer) {
        this.f$0 = mainActivity;
        this.f$1 = dialog;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = intConsumer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$rankQuantitySheet$40$com_zaltetia_tiantiancardcounter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
