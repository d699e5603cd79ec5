/*
 * Drives the PayPal SDK for paying a call. It configures and starts the PayPal service, and
 * launches the SDK's payment screen for the fare plus tip. It then turns a confirmed payment into
 * the report that PaySuccess.save sends to the server. payForCall keeps the context, call id and
 * amounts in static fields that onActivityResult reads later, so it has to run first in the same
 * process, and the hosting activity has to forward its own onActivityResult here. onDestroy stops
 * the service started by StartPaypalService.
 */
package misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.kostas.iqtaxi.MapActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalPaymentDetails;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaypalNew {

    private static final int REQUEST_CODE_PAYMENT = 1;
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;

    static Context p_context;
    static String p_call_id;
    static String p_driver_id;
    static BigDecimal p_netPrice, p_tipAmount;

    public static void StartPaypalService(Activity activity, String merchant_name, String PAYPAL_VENDOR_ID, String PAYPAL_VENDOR_ID_LIVE, boolean paypal_live) {

        Log.i("IQTaxi", "paypalVendorID: " + PAYPAL_VENDOR_ID);
        Log.i("IQTaxi", "paypalVendorIDLive: " + PAYPAL_VENDOR_ID_LIVE);
        Log.i("IQTaxi", "paypalLive: " + paypal_live);

        // Writes into the configuration object shared through MapActivity, then passes it to the
        // service; the live flag picks both the client id and the production or sandbox
        // environment.
        MapActivity.paypal_config.merchantName(merchant_name);
        MapActivity.paypal_config.clientId(paypal_live == false ? PAYPAL_VENDOR_ID : PAYPAL_VENDOR_ID_LIVE);
        MapActivity.paypal_config.environment(paypal_live == true ? PayPalConfiguration.ENVIRONMENT_PRODUCTION : PayPalConfiguration.ENVIRONMENT_SANDBOX);
        Intent intent = new Intent(activity, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, MapActivity.paypal_config);
        activity.startService(intent);
    }

    public static void payForCall(Activity activity, String description, float price, float tipFloat, String call_id) {

        p_context = activity;
        p_call_id = call_id;

        String currency = "";
        // Only the symbols € and $ are mapped, to EUR and USD; any other setting leaves the
        // currency code empty.
        if(ServerSettingHandler.currency(activity).equals("€"))
            currency = "EUR";
        else if(ServerSettingHandler.currency(activity).equals("$"))
            currency = "USD";

        // Both amounts are rounded to two decimals by formatting with a US locale, and the tip is
        // the rounded net price times tipFloat, a fraction. For price 10.0 and tipFloat 0.15:
        // netPrice 10.00, tipAmount 1.50, and the payment total below 11.50.
        BigDecimal netPrice = new BigDecimal(String.format(Locale.US, "%.2f" , price));
        BigDecimal tipAmount = new BigDecimal(String.format(Locale.US, "%.2f" ,netPrice.floatValue() * tipFloat));

        p_netPrice = netPrice;
        p_tipAmount = tipAmount;

        // Two items of quantity one, named Call_ and Tip_ plus the call id. The report built in
        // onActivityResult uses the same names as keys, and PaySuccess cuts them at the
        // underscore.
        PayPalItem[] items =
                {
                        new PayPalItem("Call_" + call_id, 1, netPrice, currency, call_id),
                        new PayPalItem("Tip_" + call_id, 1, tipAmount, currency, "tip_" + call_id)
                };

        BigDecimal subtotal = PayPalItem.getItemTotal(items);
        BigDecimal shipping = new BigDecimal("0.00");
        BigDecimal tax = new BigDecimal("0.00");
        PayPalPaymentDetails paymentDetails = new PayPalPaymentDetails(shipping, subtotal, tax);
        // Shipping and tax are zero, so the charged amount equals the items' total.
        BigDecimal amount = subtotal.add(shipping).add(tax);
        PayPalPayment payment = new PayPalPayment(amount, currency, description,
                PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment.items(items).paymentDetails(paymentDetails));

        Log.i("IQTaxi", "netPrice: " + netPrice);
        Log.i("IQTaxi", "tipPercentage: " + tipAmount);
        Log.i("IQTaxi", "price: " + price);
        Log.i("IQTaxi", "tipFloat: " + tipFloat);

        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);

    }

    // ==========================================================================================
    // Payment request
    // ==========================================================================================
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the payment request are handled; any other request code is ignored.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                        data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        JSONObject paypal_response_json = new JSONObject();
                        // The indented text is used only for the log, but toString(4) can throw
                        // JSONException, which skips the report entirely.
                        String paypal_response = confirm.toJSONObject().toString(4);
                        paypal_response_json = confirm.toJSONObject();

                        Log.i("paymentExample", paypal_response);
                        // The subtotal is recomputed from the stored amounts, e.g. 10.00 + 1.50 =
                        // 11.50, not read from the confirmation.
                        BigDecimal netPrice_tipAmount = p_netPrice.add(p_tipAmount);

                        JSONObject items_json = new JSONObject();
                        try {
                            items_json.put("Tip_" + p_call_id, p_tipAmount);
                            items_json.put("Call_" + p_call_id, p_netPrice);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The report holds the SDK's confirmation, a zero tax, the subtotal and
                        // the two items; PaySuccess.save sends it with the user's mobile number
                        // and the call id.
                        JSONObject final_for_server = new JSONObject();
                        try {
                            final_for_server.put("confirmation", paypal_response_json);
                            final_for_server.put("tax", 0);
                            final_for_server.put("subtotal", netPrice_tipAmount);
                            final_for_server.put("items", items_json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PaySuccess.save(p_context, UserProfileHandler.mobile(p_context), final_for_server.toString(), p_call_id);
                    } catch (JSONException e) {
                        Log.i("paymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancellation and an invalid configuration are only logged; nothing is reported
                // to the server.
                Log.i("paymentExample", "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(
                        "paymentExample",
                        "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        }
    }

    public static void onDestroy(Activity activity) {
        // Stop service when done
        activity.stopService(new Intent(activity, PayPalService.class));
    }
}
