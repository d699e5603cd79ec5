package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Braintree drop-in's com.braintreepayments.api.PaymentRequest (the old drop-in UI
 * is not served; braintree 2.22.0 ships the models only). Only the members the app calls: it keeps
 * the client token from the server and builds the Intent for the drop-in payment screen
 * (BraintreePaymentActivity, the stand-in beside it), which the app starts for a result.
 */
public class PaymentRequest {

    private String clientToken;

    public PaymentRequest() {
    }

    public PaymentRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, BraintreePaymentActivity.class)
                .putExtra(BraintreePaymentActivity.EXTRA_CLIENT_TOKEN, clientToken);
    }
}
