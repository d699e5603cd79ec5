/*
 * Fetches details for a set of calls as a JSON array from the server and reports the result to a
 * listener. executeWithToken joins the configured server address with the postfix_url string
 * resource. It adds the token and the call and app ID lists as query parameters and queues a
 * Volley GET request on a queue that all instances share. The reply's "response" field decides the
 * outcome. Only 1 passes the JSON object to the completion callback; 0, any other value, a missing
 * field or a network error sends the localized service_unavailable text to the failure callback.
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

import interfaces.GetCallDetailsIF;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCallDetailsTask {
    /**
     * Unlike the payment tasks, success here is 1 and the status is read from the "response" key
     * rather than "ErrorCode".
     */
    public static final int SUCCESS = 1;
    /**
     * Reported the same way as any unknown status value.
     */
    public static final int FAILED = 0;
    private GetCallDetailsIF listener;
    private static RequestQueue queue_request;


    public GetCallDetailsTask(GetCallDetailsIF listener) {



        this.listener = listener;
    }

    /**
     * Returns at once; the result arrives later through one of the listener's two callbacks.
     */
    public void executeWithToken(final Context context, String token,String callids,String appids) {

        // One request queue, made on the first call, serves every later one.
        if (queue_request == null)
            queue_request = Volley.newRequestQueue(context.getApplicationContext());

        String web_server_url = String.format("%s%s",
                ServerSettingHandler.web_server_url(context),
                context.getString(R.string.postfix_url));
        // callids and appids go in exactly as given, with no URL encoding, so they must already be
        // in the form the server expects.
        String url = String.format(
                "%s?calltype=call&tp=ci_json&asArray=1&token=%s&cids=%s&appids=%s",
                web_server_url, token,callids,appids);

        // the token is masked so it never reaches the log
        String loggedUrl = String.format(
                "%s?calltype=call&tp=ci_json&asArray=1&token=%s&cids=%s&appids=%s",
                web_server_url, "***",callids,appids);
        Log.i("IQTaxi", "GetCallDetailsTask ci_json url: " + loggedUrl);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("IQTaxi",
                        "Response of GetCallDetailsTask: "
                                + response);
                try {
                    Integer errorCode=0;
                    // Throws JSONException when "response" is missing or not readable as an int,
                    // which leads to the catch block.
                    errorCode = response.getInt("response");
                    // Status 0 and any value other than 1 end with the same callback and message.
                    switch (errorCode) {
                        case FAILED:
                            listener.GetCallDetailsTaskFailedWithError(context.getString(R.string.service_unavailable));
                            break;
                        case SUCCESS:
                            listener.GetCallDetailsTaskCompleted(response);
                            break;
                        default:
                            listener.GetCallDetailsTaskFailedWithError(context.getString(R.string.service_unavailable));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("IQTaxi", "Json parsing error: " + e.toString());
                    // A malformed reply is reported to the listener the same way as a failed
                    // status.
                    listener.GetCallDetailsTaskFailedWithError(context.getString(R.string.service_unavailable));

                }
            }
        },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "Error Response: " + error);
                        // Covers timeouts, HTTP error statuses and bodies that are not valid JSON.
                        listener.GetCallDetailsTaskFailedWithError(context.getString(R.string.service_unavailable));
                    }
                });
        // Volley sends the request from its worker threads and delivers the reply to the listeners
        // above.
        queue_request.add(req);
    }




}
