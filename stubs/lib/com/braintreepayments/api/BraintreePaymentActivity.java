package com.braintreepayments.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Stand-in for the Braintree drop-in payment screen (com.braintreepayments.api.BraintreePaymentActivity,
 * not served). A plain card-entry screen: card number, expiry, CVV, Pay and Cancel. Charging a card
 * needs Braintree's servers, a billing service that can't be had here, so the screen answers
 * unpaid (RESULT_CANCELED) to Pay, Cancel and Back alike.
 *
 * The only way to a paid answer is test code: a test sets {@link #testOnlyPaymentNonce}; Pay then
 * answers RESULT_OK with a card PaymentMethodNonce carrying that nonce (described by the typed
 * card's last digits) under {@link #EXTRA_PAYMENT_METHOD_NONCE}, as the real drop-in does.
 */
public class BraintreePaymentActivity extends Activity {

    public static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN";
    public static final String EXTRA_PAYMENT_METHOD_NONCE = "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE";

    /** TEST HOOK, set only by tests: the nonce a paid answer carries. Null (the default) = always unpaid. */
    public static String testOnlyPaymentNonce = null;

    private EditText cardNumber, expiry, cvv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String clientToken = getIntent().getStringExtra(EXTRA_CLIENT_TOKEN);
        if (TextUtils.isEmpty(clientToken)) {
            // The real drop-in refuses to start without a client token.
            Log.i("Braintree", "no client token: payment screen closed");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int pad = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("Pay with card");
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setPadding(0, 0, 0, pad);
        root.addView(title);

        cardNumber = field(root, "Card number", InputType.TYPE_CLASS_NUMBER);
        expiry = field(root, "Expiration date (MM/YY)", InputType.TYPE_CLASS_DATETIME);
        cvv = field(root, "CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button pay = new Button(this);
        pay.setText("Pay");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        buttons.addView(cancel);
        buttons.addView(pay);
        root.addView(buttons);

        setContentView(root);
    }

    private void pay() {
        String number = cardNumber.getText().toString().replaceAll("\\D", "");
        if (number.length() < 12) {
            cardNumber.setError("Card number is invalid");
            return;
        }
        if (!expiry.getText().toString().trim().matches("(0[1-9]|1[0-2])/?\\d{2}")) {
            expiry.setError("Expiration date is invalid");
            return;
        }
        if (!cvv.getText().toString().trim().matches("\\d{3,4}")) {
            cvv.setError("CVV is invalid");
            return;
        }

        if (testOnlyPaymentNonce == null) {
            // No payment processor here: the card is not charged.
            Toast.makeText(this, "Card payments are not available. No payment was made.", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String lastTwo = number.substring(number.length() - 2);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAYMENT_METHOD_NONCE, new StandInCardNonce(testOnlyPaymentNonce, "ending in " + lastTwo)));
        finish();
    }

    private EditText field(LinearLayout root, String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        editText.setTextColor(Color.BLACK);
        root.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return editText;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The card nonce of a paid answer. (braintree 2.22.0's own CardNonce can only be built from JSON
     * through classes that are not served, so this concrete PaymentMethodNonce carries the nonce.)
     */
    public static class StandInCardNonce extends PaymentMethodNonce {

        StandInCardNonce(String nonce, String description) {
            mNonce = nonce;
            mDescription = description;
        }

        private StandInCardNonce(Parcel in) {
            super(in);
        }

        @Override
        public String getTypeLabel() {
            return "Card";
        }

        public static final Parcelable.Creator<StandInCardNonce> CREATOR = new Parcelable.Creator<StandInCardNonce>() {
            public StandInCardNonce createFromParcel(Parcel in) {
                return new StandInCardNonce(in);
            }

            public StandInCardNonce[] newArray(int size) {
                return new StandInCardNonce[size];
            }
        };
    }
}
