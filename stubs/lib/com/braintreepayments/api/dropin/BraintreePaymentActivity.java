/*
 * Stand-in for the Braintree drop-in payment screen, which no registry serves here. Billing is not
 * rebuilt: the screen always answers unpaid, finishing at once with RESULT_CANCELED and no payment
 * method nonce. Only a test may fake a paid result, through Robolectric's activity results.
 */
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

public class BraintreePaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
