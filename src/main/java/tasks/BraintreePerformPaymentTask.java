/*
 * Sends one payment request to the server's payments page and reports the outcome to a listener.
 * executeWithToken builds a GET URL from the configured server address, the payment nonce, the
 * IDs, the taxi number and the amount. It then queues a Volley JSON request on a queue that all
 * instances share. An ErrorCode of 0 in the reply hands the whole JSON object to the completion
 * callback. Any other code, a missing ErrorCode or a network error sends the localized
 * service_unavailable text to the failure callback instead.
 */
package tasks;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;

import gr.iqs.iqtaxi_azure.R;

import interfaces.BraintreePerformPaymentIF;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BraintreePerformPaymentTask {

    /**
     * The only ErrorCode value treated as success; every other value goes to the failure callback.
     */
    public static final int SUCCESS = 0;

    private BraintreePerformPaymentIF listener;
    /**
     * Static, so every instance shares it; built from the application context so the queue does
     * not hold on to an activity.
     */
    private static RequestQueue queue_request;

    public BraintreePerformPaymentTask(BraintreePerformPaymentIF listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; the outcome arrives later through one of the listener's two callbacks, on
     * the thread where Volley delivers responses (the main thread by default).
     */
    public void executeWithToken(final Context context, String nonce, String drvID, String custID, String callID, String taxiNo, float amount) {

        // One request queue, made on the first call, serves every later one.
        if (queue_request == null)
            queue_request = Volley.newRequestQueue(context.getApplicationContext());

        String web_server_url = String.format("%s%s",
                ServerSettingHandler.web_server_url(context),
                "payments.aspx");
        // Values are inserted as given. %f uses a decimal point and six decimals, so 12.5
        // becomes "12.500000".
        String url = String.format(Locale.US, "%s?tp=braintree_pay&nonce=%s&drvID=%s&custID=%s&callID=%s&taxiNo=%s&amount=%f", web_server_url, nonce, drvID, custID, callID, taxiNo, amount);

        Log.i("IQTaxi", "BraintreePerformPaymentTask braintree_getid url: " + url);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.i("IQTaxi", "Response of BraintreePerformPaymentTask: " + response);

                        try {

                            Integer errorCode = 0;

                            // getInt throws JSONException when the key is absent or its value
                            // cannot be read as an int, which routes to the catch below; a numeric
                            // string such as "0" still counts as 0.
                            errorCode = response.getInt("ErrorCode");

                            switch (errorCode) {
                                case SUCCESS:
                                    listener.BraintreePerformPaymentTaskCompleted(response);
                                    break;
                                default:
                                    // The server's own error details are not passed on; the
                                    // listener only receives the generic localized message.
                                    listener.BraintreePerformPaymentTaskFailedWithError(context.getString(R.string.service_unavailable));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("IQTaxi", "Json parsing error: " + e.toString());
                            listener.BraintreePerformPaymentTaskFailedWithError(context.getString(R.string.service_unavailable));
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.i("IQTaxi", "Error Response: " + error);

                        // Covers timeouts, HTTP error statuses and bodies that are not valid JSON,
                        // all reported with the same message.
                        listener.BraintreePerformPaymentTaskFailedWithError(context.getString(R.string.service_unavailable));
                    }
                });

        // Volley performs the request off the main thread, so this call never blocks.
        queue_request.add(req);
    }
}
