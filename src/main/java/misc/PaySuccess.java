/*
 * Reports a finished payment for a call to the server as a GET request. On success it tells the
 * call's taxis who paid and what, then shows a thank-you dialog whose OK closes whichever pay
 * dialog is open. The request goes through one Volley queue kept in a static field. A loader
 * dialog owned by MapContainerFragment is shown before sending and dismissed by both the success
 * and the error listener. Both listeners build dialogs from the passed context, so it must be one
 * that can show dialogs, such as an activity.
 */
package misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.CallsFragment;
import com.example.kostas.iqtaxi.MapContainerFragment;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.iqtaxi_azure.R;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySuccess {

    static RequestQueue queue_request;

    public static void save(final Context context,
                            final String caller_phone,
                             String paypal_json,
                             String call_id) {

        // One queue, made on the first call, serves every later report.
        if (queue_request == null) {
            // Built on the application context, so the queue kept in this static field does not
            // hold on to the calling activity.
            queue_request = Volley.newRequestQueue(context.getApplicationContext());
            queue_request.start();
        }

        // Every value except the fixed tp and calltype is URI-encoded before it goes in, since the
        // parameters end up in the query string.
        JSONObject params = new JSONObject();

        try {
            params.put("tp", "pay");
            params.put("cp", Uri.encode(caller_phone));
            params.put("cid", Uri.encode(call_id));

            // paypal_json is also parsed below, unencoded, to build the drivers' message.
            params.put("json", Uri.encode(paypal_json));

            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(context)));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {

            MapContainerFragment.loader.setTitle(context.getResources().getString(R.string.sending_request));
            MapContainerFragment.loader.setMessage(context.getResources().getString(R.string.wait_while_loading2));
            MapContainerFragment.loader.show();

            // replaceFirst turns the first '&' of the converted parameters into '?' before they
            // are appended to the base address.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
            // The base address is the server URL followed by the postfix from server settings; the
            // log line below prints only this base, not the parameters.
            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(context), ServerSettingHandler.postfix_url(context));

            String url = web_server_url;
            url += stringParams;

            Log.i("IQTaxi", "payment() URL: " + web_server_url);


            // A reply without "OK" (the server's "ERROR: ...") is shown as a failure, like a
            // network error.
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            Log.i("IQTaxi", "payment() response: " + response);
                            MapContainerFragment.loader.dismiss();

                            if (!response.contains("OK")) {
                                new AlertDialog.Builder(context).setTitle(context.getString(R.string.payment))
                                        .setMessage(context.getText(R.string.something_went_wrong))
                                        .setNegativeButton(context.getString(R.string.ok), null)
                                        .setCancelable(false).create().show();
                                return;
                            }

                            //Send message to taxis with the first and last name and the amount
                            String all_taxi_ids = "";
                            // Comma-joined taxi numbers of the current call results, e.g. taxis 12
                            // and 34 give '12,34'; with no results no message is sent.
                            for (int i = 0; i < MapContainerFragment.call_results_array.size(); i++) {
                                if (i > 0)
                                    all_taxi_ids += ",";
                                all_taxi_ids += MapContainerFragment.call_results_array.get(i).getTaxi_no();
                            }

                            if (!all_taxi_ids.equals("")) {
                                String result_message = "";
                                JSONObject final_for_server = null;
                                JSONObject items;
                                try {
                                    // Each key of the payment's items object becomes one line: the
                                    // text before the key's first underscore, the value and the
                                    // user's currency. For example, key 'Tip_55' with 1.50 gives
                                    // 'Tip:1.50 ' plus the currency and a newline. If the JSON
                                    // cannot be parsed or has no items object, the whole text
                                    // becomes 'Completed Payment'.
                                    final_for_server = new JSONObject(paypal_json);
                                    items = final_for_server.getJSONObject("items");
                                    Iterator<String> iter = items.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        try {
                                            Object value = items.get(key);
                                            String before_under = key.split("_")[0];
                                            result_message += String.format(Locale.US, "%s:%s %s\n", before_under, value.toString(), UserProfileHandler.Currency(context));
                                        } catch (JSONException e) {
                                            // Something went wrong!
                                        }
                                    }
                                } catch (JSONException e1) {
                                    result_message = "Completed Payment";
                                    e1.printStackTrace();
                                }

                                // The format string takes the user's first name, surname and the
                                // item lines, in that order.
                                String full_message = String.format(Locale.US, context.getString(R.string.payment_message_to_driver), UserProfileHandler.fname(context), UserProfileHandler.sname(context), result_message);

                                SendMessage.send_message(context, all_taxi_ids, full_message);
                            }

                            // Not cancelable, so only OK closes it. OK dismisses whichever pay
                            // dialog is open and, when the history's is, toggles
                            // CallsFragment.visible_or_not.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.payment))
                                    .setMessage(context.getText(R.string.thank_you))
                                    .setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (MapContainerFragment.pay_dialogFragment != null) {
                                                MapContainerFragment.pay_dialogFragment.dismiss();
                                                MapContainerFragment.complete_call_pay.setVisibility(View.INVISIBLE);
                                            }
                                            if (CallsFragment.pay_dialogFragment != null && CallsFragment.pay_dialogFragment.isAdded()) {
                                                CallsFragment.visible_or_not.setChecked(!CallsFragment.visible_or_not.isChecked());
                                                CallsFragment.pay_dialogFragment.dismiss();
                                            }
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures end here: the loader is dismissed and the same
                    // failure text is shown, with an OK button that only closes the dialog.
                    Log.i("IQTaxi", "payment() error: " + error);


                    MapContainerFragment.loader.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.payment))
                            .setMessage(context.getText(R.string.something_went_wrong))
                            .setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }
            }
            );

            // Sent asynchronously; save returns before either listener runs.
            queue_request.add(myReq);
        }
    }
}
