/*
 * Exposes a static refresh hook that takes an Android Context.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;

final class PlayPurchaseRecovery {
    static void refresh(Context context) {
    }
}
