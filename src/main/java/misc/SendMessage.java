package misc;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.iqtaxi_azure.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a text message from the user to one or more taxis through the server.
 *
 * Request (Volley StringRequest GET, same family as tp=pay):
 *   {WS}{PF}?calltype=call&tp=msg&token=<enc token>&taxis=<taxi nos, comma-joined, e.g. 12,34>&msg=<enc text>
 * Reply: text; "OK" when the server accepted the message for every taxi, otherwise
 *   "ERROR: <reason>" (unknown taxi, bad token, empty text).
 * The server delivers the message to each taxi's driver for the user's current or latest call
 * with that taxi.
 */
public class SendMessage {

    public static void send_message(final Context context, String taxiIds, String message) {

        // A new queue per message, as the other one-off requests do.
        RequestQueue queue_request = Volley.newRequestQueue(context);

        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "call");
            params.put("tp", "msg");
            params.put("token", Uri.encode(UserProfileHandler.token(context)));
            params.put("taxis", Uri.encode(taxiIds));
            params.put("msg", Uri.encode(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(context), ServerSettingHandler.postfix_url(context)) + stringParams;

        Log.i("IQTaxi", "send_message() to taxis: " + taxiIds);

        StringRequest myReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("IQTaxi", "send_message() response: " + response);
                        if (response.contains("OK")) {
                            Toast.makeText(context, context.getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.message_not_sent), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("IQTaxi", "send_message() error: " + error);
                Toast.makeText(context, context.getString(R.string.message_not_sent), Toast.LENGTH_LONG).show();
            }
        });
        myReq.setShouldCache(false);

        queue_request.add(myReq);
    }
}
