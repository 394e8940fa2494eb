/*
 * Checks that CheckoutActivity, started with a checkout url and id but no signed-in session,
 * finishes during setup.
 */
package com.zaltetia.tiantiancardcounter;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
    @Test
    public void signedOutCheckoutClosesAtOnce() {
        Intent intent = new Intent().putExtra("url", "https://checkout.example/tiantian-cardcounter/pay/")
                .putExtra("checkoutId", "0123456789abcdef0123456789abcdef");
        // A fresh Robolectric application has no session saved, so setup() alone must leave the
        // activity finishing.
        assertTrue(Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get().isFinishing());
    }
}
