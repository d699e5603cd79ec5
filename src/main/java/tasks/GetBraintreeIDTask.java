/*
 * Asks the server's payments page for the braintree_getid operation and reports the result to a
 * listener. executeWithToken builds a GET URL from the configured server address and queues a
 * Volley JSON request on a queue that all instances share. An ErrorCode of 0 passes the whole JSON
 * reply to the completion callback. Any other code, a missing ErrorCode or a network failure sends
 * the localized service_unavailable text to the failure callback.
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

import interfaces.GetBraintreeIDIF;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBraintreeIDTask {

    /**
     * The only ErrorCode value treated as success.
     */
    public static final int SUCCESS = 0;

    private GetBraintreeIDIF listener;
    /**
     * Static and built from the application context, so every instance shares one queue that
     * outlives any single activity.
     */
    private static RequestQueue queue_request;

    public GetBraintreeIDTask(GetBraintreeIDIF listener) {
        this.listener = listener;
    }

    /**
     * Returns immediately; exactly one of the listener's callbacks fires later, when Volley
     * delivers the reply.
     */
    public void executeWithToken(final Context context, String token) {

        // One request queue, made on the first call, serves every later one.
        if (queue_request == null)
            queue_request = Volley.newRequestQueue(context.getApplicationContext());

        String web_server_url = String.format("%s%s",
                ServerSettingHandler.web_server_url(context),
                "payments.aspx");
        // The result is the server base URL followed by payments.aspx?tp=braintree_getid, with no
        // other parameters.
        String url = String.format("%s?tp=braintree_getid", web_server_url);

        Log.i("IQTaxi", "GetBraintreeIDTask braintree_getid url: " + url);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.i("IQTaxi", "Response of GetBraintreeIDTask: " + response);

                        try {

                            Integer errorCode = 0;

                            // Throws JSONException when ErrorCode is missing or not readable as an
                            // int, which sends control to the catch block.
                            errorCode = response.getInt("ErrorCode");

                            switch (errorCode) {
                                case SUCCESS:
                                    listener.GetBraintreeIDTaskCompleted(response);
                                    break;
                                default:
                                    // The server's own error content is dropped; the listener only
                                    // gets the generic localized string.
                                    listener.GetBraintreeIDTaskFailedWithError(context.getString(R.string.service_unavailable));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("IQTaxi", "Json parsing error: " + e.toString());
                            listener.GetBraintreeIDTaskFailedWithError(context.getString(R.string.service_unavailable));
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.i("IQTaxi", "Error Response: " + error);

                        // Timeouts, HTTP error statuses and unparsable bodies all end here with
                        // the same message.
                        listener.GetBraintreeIDTaskFailedWithError(context.getString(R.string.service_unavailable));
                    }
                });

        // Volley runs the request on its own worker threads.
        queue_request.add(req);
    }
}
