/*
 * Google sign-in is not supported here: start reports a fixed failure message to the callback
 * straight away, button throws UnsupportedOperationException and clear does nothing.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.os.CancellationSignal;
import android.view.View;

final class GoogleAccountSignIn {
    interface Callback {
        void token(String token);

        void failure(String message);
    }

    static View button(Activity activity, Runnable action) {
        throw new UnsupportedOperationException();
    }

    static void start(Activity activity, String webClientId, String nonce,
                      CancellationSignal cancellation, Callback callback) {
        callback.failure("此版本不支持 Google 登录");
    }

    static void clear(Activity activity) {
    }
}
