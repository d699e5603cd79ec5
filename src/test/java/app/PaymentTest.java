package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.braintreepayments.api.BraintreePaymentActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

import gr.iqs.iqtaxi_azure.R;

import phone.Phone;
import standin.Calls;
import standin.Fleet;
import standin.StandInServer;

/** Step 7: paying a trip, by PayPal on the map after the call (J14) and by card from the history (J15). */
public class PaymentTest extends AppTest {

    /** Calls a taxi from the map to the address it points at; returns the call's id. */
    private static String callATaxi() throws Exception {
        Phone.waitForText("Aiolou 100 105 64 Athens,Greece", 5000);
        Phone.tapId("map_call_taxi_button");
        Phone.tapId("callTaxiConfirmButton");
        Phone.waitForText(Phone.string("call_taxis_coming"), 3000);
        return Calls.calls.get(Calls.calls.size() - 1).getString("CallID");
    }

    /** PayPal's answer when the user has paid: a confirmation built as the SDK builds it. */
    private static Intent payPalPaid(String paymentId, String state) throws Exception {
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        PayPalPayment payment = new PayPalPayment(new BigDecimal("22.00"), "EUR", "IQTaxi", PayPalPayment.PAYMENT_INTENT_SALE);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation.newInstance(PayPalConfiguration.ENVIRONMENT_SANDBOX, payment,
                proof.newInstance(state, paymentId, "2024-06-01T10:00:00Z", "sale", "TX-1")));
    }

    /** Taps OK on the alert that shows the message. */
    private static void alert(String message, long ms) {
        Phone.waitForText(message, ms);
        Phone.tap(Phone.string("ok"));
    }

    /** J14: once the taxi has finished the trip the map asks for the amount and pays it by PayPal. */
    @Test
    public void afterTheTripTheMapPaysItByPayPal() throws Exception {
        loginToMap();
        String callId = callATaxi();
        Phone.waitForText(Phone.string("pay_paypal_title"), 20000);
        Phone.tapId("pay_pay");
        alert(Phone.string("enter_cost"), 2000);
        Phone.type("pay_amount", "0");
        Phone.tapId("pay_pay");
        alert(Phone.string("enter_valid_cost"), 2000);
        Phone.type("pay_amount", ".");
        Phone.tapId("pay_pay");
        alert(Phone.string("enter_valid_cost"), 2000);

        // closed, the pay button on the map opens it again
        Phone.tapId("pay_cancel");
        assertNull(Phone.find(Phone.string("pay_paypal_title")));
        Phone.tapId("map_complete_call_pay");
        Phone.type("pay_amount", "20");
        Phone.tap("10%");
        Phone.tapId("pay_pay");                               // PayPal's screen: the user doesn't pay
        Phone.run(1000);
        assertEquals("", Calls.byId(callId).getString("payment"));
        assertFalse(StandInServer.log.toString().contains("tp=pay"));

        // a report the server refuses is shown as a failure: no thanks, nothing to the taxi
        Phone.payPalResultCode = Activity.RESULT_OK;
        Phone.payPalResultData = payPalPaid("PAY-7K1", "created");
        Phone.tapId("pay_pay");
        alert(Phone.string("something_went_wrong"), 5000);
        assertEquals("", Calls.byId(callId).getString("payment"));
        assertFalse(StandInServer.log.toString().contains("tp=msg&token="));
        assertNotNull(Phone.find(Phone.string("pay_paypal_title")));

        Phone.payPalResultData = payPalPaid("PAY-7K2", "approved");
        Phone.tapId("pay_pay");
        alert(Phone.string("thank_you"), 5000);
        JSONObject paid = Calls.byId(callId).getJSONArray("paid").getJSONObject(0);
        assertEquals("paypal PAY-7K2 22.0 2.0", paid.get("method") + " " + paid.get("ref") + " " + paid.get("amount") + " " + paid.get("tips"));
        assertTrue(StandInServer.log.toString(), StandInServer.log.toString().contains("tp=msg&token="));
        assertTrue(StandInServer.log.toString().contains("&taxis=125&msg=Maria%20Papadopoulou%20paid"));
        assertNull(Phone.find(Phone.string("pay_paypal_title")));
        assertNull(Phone.view("map_complete_call_pay"));
        // the history shows what was paid, and the call can't be paid again
        View row = HistoryTest.row(HistoryTest.openHistory(), callId);
        assertTrue(HistoryTest.text(row, R.id.call_price), HistoryTest.text(row, R.id.call_price).endsWith("22.00\u20ac"));
        assertFalse(row.findViewById(R.id.call_row_pay_call).isEnabled());
    }

    /** The card number, expiry and CVV fields of the drop-in, in that order. */
    private static void typeCard() {
        List<EditText> fields = new ArrayList<>();
        collect(Phone.top().getWindow().getDecorView(), fields);
        fields.get(0).setText("4111111111111111");
        fields.get(1).setText("12/30");
        fields.get(2).setText("123");
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps the dialog's Pay and pays on the drop-in with a card. */
    private static void payByCard() {
        Phone.tapId("pay_button");
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.top() instanceof BraintreePaymentActivity, 3000));
        typeCard();
        Phone.tap("Pay");
    }

    private static String summary() {
        return shown("detailed_payment_webview");
    }

    /** J15: a past trip's fare is paid by card from the history, once. */
    @Test
    public void aPastTripIsPaidByCardFromTheHistoryOnce() throws Exception {
        loginToMap();
        ListView list = HistoryTest.openHistory();
        HistoryTest.select(list, "1003", "call_row_pay_call");
        assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.view("pay_button") != null, 5000));
        assertTrue(summary(), summary().contains("11.40 \u20ac"));

        payByCard();                                          // the drop-in: no payment made
        assertTrue(Phone.waitFor(() -> Phone.view("pay_button") != null, 3000));
        assertFalse(StandInServer.log.toString().contains("braintree_pay"));

        BraintreePaymentActivity.testOnlyPaymentNonce = "fake-valid-nonce";
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);                    // a phone that writes 11,40: the amount still goes as 11.40
        try {
            payByCard();
            alert(Phone.string("payment_thanks"), 5000);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(StandInServer.log.toString().contains("&amount=11.400000"));
        JSONObject paid = Calls.byId("1003").getJSONArray("paid").getJSONObject(0);
        assertEquals("card fake-valid-nonce 61 11.4", paid.get("method") + " " + paid.get("ref") + " " + paid.get("DriverID") + " " + paid.get("amount"));

        HistoryTest.select((ListView) Phone.view("calls_list"), "1003", "call_row_pay_call");
        alert(Phone.string("already_paid_call"), 5000);
    }

    /** J15's amount typed by hand: it is asked for, and the chosen tip is added. */
    @Test
    public void aTypedAmountIsAskedForAndPaidWithItsTip() throws Exception {
        loginToMap();
        HistoryTest.select(HistoryTest.openHistory(), "1003", "call_row_pay_call");
        Phone.waitFor(() -> Phone.view("edit_payment_button") != null, 5000);
        Phone.tapId("edit_payment_button");
        Phone.tapId("manual_ok_button");
        alert(Phone.string("enter_cost_of_call"), 2000);
        Phone.type("pay_amount", ".");
        Phone.tapId("manual_ok_button");
        alert(Phone.string("enter_cost_of_call"), 2000);
        Phone.type("pay_amount", "20");
        Phone.tap("10%");
        Phone.tapId("manual_ok_button");
        assertTrue(summary(), summary().contains("22.00 \u20ac"));

        BraintreePaymentActivity.testOnlyPaymentNonce = "fake-valid-nonce";
        payByCard();
        alert(Phone.string("payment_thanks"), 5000);
        assertEquals(22.0, Calls.byId("1003").getJSONArray("paid").getJSONObject(0).getDouble("amount"), 1e-6);
    }

    /** J15: a call whose taxi is still on its way can't be paid yet. */
    @Test
    public void aCallWhoseTaxiIsStillComingCannotBePaid() throws Exception {
        loginToMap();
        for (JSONObject taxi : Fleet.taxis()) {               // the taxis are all 5 km further north
            Fleet.moveTo(taxi.getInt("TaxiNo"), taxi.getDouble("lat") + 0.045, taxi.getDouble("lng"));
        }
        String callId = callATaxi();
        HistoryTest.select(HistoryTest.openHistory(), callId, "call_row_pay_call");
        alert(Phone.string("taxi_not_picked_up"), 5000);
    }
}
