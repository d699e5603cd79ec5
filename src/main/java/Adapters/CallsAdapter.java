/*
 * Binds each past taxi call to a list row and wires the row's buttons to server requests. getView
 * formats price, date, address and rating, then shows or hides the action buttons from the call's
 * result text, the selected position and server feature flags. The block, favorite, rate and
 * contact buttons each send a Volley GET with calltype "rate" that lists the drivers of the call.
 * Block and favorite saves end in update_favorites, whose confirmation reloads the lists through
 * get_blocked_fav and restarts CallsActivity. Payment runs through GetCallDetailsTask,
 * GetCallDetailsTaskCompleted and pay, and the route chain ends in get_cost, all on static request
 * queues.
 */
package Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.CallsActivity;
import com.example.kostas.iqtaxi.CallsFragment;
import com.example.kostas.iqtaxi.MapActivity;
import com.example.kostas.iqtaxi.MapContainerFragment;
import com.example.kostas.iqtaxi.NavigationDrawerFragment;
import com.example.kostas.iqtaxi.PayDialogFragment;
import com.example.kostas.iqtaxi.RateDialogFragment;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.iqtaxi_azure.R;

import interfaces.GetCallDetailsIF;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.Call;
import objects.Driver;
import objects.Favorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import tasks.GetCallDetailsTask;

/**
 * An ArrayAdapter over the calls list that also acts as the GetCallDetailsIF callback for the
 * GetCallDetailsTask started by get_details. Dialog inputs and the block and favorite lists live
 * in instance fields, while the Volley queues are static, so every adapter instance in the process
 * shares them once they are created.
 */
public class CallsAdapter extends ArrayAdapter implements GetCallDetailsIF
{
    /**
     * Holds the convertView handed to the latest getView call, captured before any inflation, so
     * it is null whenever that row had to be freshly inflated.
     */
    View current_view;
    /**
     * Rewritten by every getView call and read again later in the same call to decide whether the
     * pay button is enabled. It holds either bold HTML such as " <b>6.40</b>" followed by the
     * currency, the raw payment text, the no_payment_info string, or "-".
     */
    String final_price_string;
    private Activity custom_context;
    /**
     * The same list object given to the ArrayAdapter super constructor, so getView positions index
     * it directly; type_rate is read with the same position and must be at least as long.
     */
    private ArrayList<Call> calls;
    private GetCallDetailsTask get_call_details_task;

    /**
     * blocked and favorites hold each driver's taxi number with the shift appended, as
     * get_blocked_fav builds them: TaxiNo 42 with shift "B" becomes "42B", and a single-space
     * shift leaves just "42".
     */
    ArrayList<String> blocked;
    ArrayList<String> favorites;
    /**
     * One entry per row position: 10 marks a call whose driver is blocked, 11 one whose driver is
     * a favorite, and any other value neither. getView and the dialogs read it with the row
     * position.
     */
    ArrayList<Integer> type_rate;
    /**
     * ids_fav pairs index for index with alias_fav, and ids_blocked with alias_blocked; the
     * dialogs find a driver id at index i and then read the alias at the same i, so the paired
     * lists must stay the same length and order.
     */
    ArrayList<Integer> ids_fav;
    ArrayList<Integer> ids_blocked;
    SharedPreferences shared_preferences;
    /**
     * Read from the user profile only while the selected row is bound; because it is a field, a
     * failed read leaves whatever value an earlier bind stored.
     */
    Boolean allow_fav_drivers=false;
    /**
     * Static queues, created lazily in getView from the application context so they outlive any
     * single Activity. blocked_request carries the reload in get_blocked_fav, so that method needs
     * at least one row bound first.
     */
    static RequestQueue favorites_request,blocked_request;
    private static RequestQueue queue_request;
    /**
     * The bare taxi-number lists are replaced with new empty lists on each bind; only
     * get_blocked_fav fills them and the driver id lists from server data, and the id lists stay
     * null until its first successful response.
     */
    ArrayList<String> blocked_taxis,favorites_taxis;
    ArrayList<Integer>driver_ids,driver_ids_blocked;
    /**
     * Both flags start true and gate whether the block or favorite dialog may open at all.
     */
    Boolean completed_get_favorites=true,completed_get_blocked=true;
    /**
     * Point at the inputs of the most recently opened block or favorite dialog. Lookup callbacks
     * that arrive later write into these fields, so they affect whichever dialog was opened last.
     */
    EditText ed_comment,ed_name;
    static RequestQueue update_request;
    /**
     * driverIDstring is the taxi token parsed from the call result when a dialog opens; it serves
     * both as the fixed alias prefix and as the key matched against each driver's taxi number.
     */
    String driverIDstring,block_comments;
    ArrayList<String> alias_blocked,alias_fav;
    /**
     * Start at zero; the route methods take the destination as parameters rather than reading
     * these fields.
     */
    double dest_lat=0,dest_lng=0;

    /**
     * Keeps references to the caller's lists rather than copies. type_rate is indexed by row
     * position, and the favorite and blocked id lists must line up with their alias lists for the
     * lookups in the dialogs.
     */
    public CallsAdapter(Activity context, int resource, ArrayList<Call> calls, ArrayList<String> all_block_shift, ArrayList<String> all_fav_shift, ArrayList<Integer> type_rate, ArrayList<String> favorites_alias,ArrayList<String> blocked_alias,ArrayList<Integer> favorite_drivers,ArrayList<Integer> blocked_drivers){
        super(context, resource,calls);
        this.calls = calls;
        this.custom_context = context;
        this.blocked=all_block_shift;
        this.favorites=all_fav_shift;
        this.type_rate=type_rate;
        this.ids_blocked=blocked_drivers;
        this.ids_fav=favorite_drivers;
        this.alias_blocked=blocked_alias;
        this.alias_fav=favorites_alias;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent){

        //Date Choose by user
        String date_format = ServerSettingHandler.dateFormat(getContext());
        // Lowercasing lets the later replacements look only for "dd", "mm" and "yyyy"; a setting
        // of "DD/MM/YYYY" becomes "dd/mm/yyyy". Here "mm" stands for the month, because minutes
        // come from the separate time part.
        String date_with_format = date_format.toLowerCase();

        Call call = calls.get(position);
        Log.i("IQTaxi", String.valueOf(position));

        Boolean calls_loader = true;
        // Reloaded on every bind from the default preferences of the current context.
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // queue_request is one queue for all rows and adapters, made on the first bind and kept.
        // get_distance, get_refreshed_estimated_time and get_cost add to it, so they need at least
        // one bound row first.
        if (queue_request == null) queue_request = Volley.newRequestQueue(getContext().getApplicationContext());

        // Captured before the null check below, so it still reflects whether a recycled view was
        // offered.
        current_view = convertView;

        // A recycled row keeps the previous call's visibility, enabled state, alpha and listeners,
        // which is why every such property below is set again on each bind rather than only when
        // the view is new.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_row_full_screen, parent, false);
        }

        final String result = call.getResult();
        Log.i("RESULT", result);
        // The payment text picks one of three price cases: text containing "amount" is parsed as
        // JSON, other non-empty text is shown as it is, and empty text falls back to the call's
        // estimated cost.
        String payment_result = call.getPayment(); //{"amountTotal":6.4,"tips":"0.6"}

        //Get the price of result
        if (payment_result.contains("amount") && !payment_result.equalsIgnoreCase("")) {
            JSONObject payment_json;
            try {
                payment_json = new JSONObject(payment_result);
                double tip_from_json = payment_json.getDouble("tips");
                double price_from_json = payment_json.getDouble("amountTotal");
                Log.i("IQTaxi", "payment_json22: " + price_from_json + tip_from_json);
                double calculate_tip_percentage = 0;
                // Guards the division: with amountTotal 0 the share stays 0 instead of becoming
                // Infinity or NaN.
                if (price_from_json != 0) {
                    calculate_tip_percentage = (tip_from_json / price_from_json) * 100;
                }
                String send_percentage = String.format(Locale.US, "%.0f", calculate_tip_percentage) + "%";
                // Locale.US forces a dot as the decimal separator, so 6.4 always renders as "6.40"
                // regardless of the device language.
                final_price_string = String.format(Locale.US, " <b>%.2f%s</b>", price_from_json, UserProfileHandler.Currency(getContext()));

            } catch (JSONException e) {
                e.printStackTrace();
                final_price_string = getContext().getString(R.string.no_payment_info);
            }
        }

        else if (!payment_result.contains("amount") && !payment_result.equalsIgnoreCase("")){
            // Non-JSON payment text is passed through Html.fromHtml later, so any markup in it is
            // rendered rather than shown literally.
            final_price_string = payment_result;
        }

        else {
            // A zero estimate yields "-", the only value that leaves the pay button enabled
            // further down, provided the result is not cancelled.
            if(call.getEstimatedCost() == 0) final_price_string="-";
            else final_price_string = String.format(Locale.US, " <b>%.2f%s</b>", call.getEstimatedCost(), UserProfileHandler.Currency(getContext()));
        }

        TextView date = (TextView) convertView.findViewById(R.id.call_date);
        TextView pick_up_address = (TextView) convertView.findViewById(R.id.call_pick_address);
        TextView roadno = (TextView) convertView.findViewById(R.id.call_custom_roadno);
        TextView destination = (TextView) convertView.findViewById(R.id.call_destination);
        TextView taxis_list=(TextView)convertView.findViewById(R.id.call_taxis);
        TextView price=(TextView)convertView.findViewById(R.id.call_price);
        TextView rating=(TextView)convertView.findViewById(R.id.call_rating);
        ImageView swipe_arrow=(ImageView)convertView.findViewById(R.id.swipe_but);
        final LinearLayout buttons_container = (LinearLayout)convertView.findViewById(R.id.call_row_buttons);
        final RelativeLayout button_more = (RelativeLayout)convertView.findViewById(R.id.call_row_more);
        final ImageView more_icon = (ImageView)button_more.findViewById(R.id.call_row_more_icons);

        // A row gets its action buttons only when the result is non-empty, matches none of the
        // cancel markers (Cancelled, CANCEL and the two Greek words) and contains a digit. "5 17"
        // passes; "Cancelled" or text with no digit hides both containers.
        if (call.getResult().length()==0 || call.getResult().contains("Cancelled") || call.getResult().contains("ΑΚΥΡΩΣΗ") || call.getResult().contains("Ακύρωση")|| call.getResult().contains("CANCEL")|| !call.getResult().matches(".*\\d+.*")){
            buttons_container.setVisibility(View.INVISIBLE);
            button_more.setVisibility(View.INVISIBLE);
        }
        else {
            buttons_container.setVisibility(View.VISIBLE);
            button_more.setVisibility(View.VISIBLE);
        }
        final ImageView repeat_call=(ImageView) convertView.findViewById(R.id.call_row_repeat_call);
        final ImageView rate_call=(ImageView)convertView.findViewById(R.id.call_row_rate_call);
        final ImageView pay_call=(ImageView)convertView.findViewById(R.id.call_row_pay_call);
        final ImageView contact_driver=(ImageView)convertView.findViewById(R.id.call_row_contact_driver);
        final ImageView call_row_favorite_call=(ImageView)convertView.findViewById(R.id.call_row_favorite_call);
        final ImageView block=(ImageView)convertView.findViewById(R.id.blocked);
        final ImageView favorite=(ImageView)convertView.findViewById(R.id.favorite);

        // Created once from the application context; favorites_taxis is reset on every bind so it
        // only holds data after get_blocked_fav refills it.
        if (favorites_request == null) favorites_request = Volley.newRequestQueue(getContext().getApplicationContext());
        favorites_taxis = new ArrayList<>();

        // blocked_request is created and started once, then reused by every later get_blocked_fav
        // call from any adapter instance.
        if (blocked_request == null) {
            blocked_request = Volley.newRequestQueue(getContext().getApplicationContext());
            blocked_request.start();
        }
        blocked_taxis = new ArrayList<>();

        // The block button opens the alias and comment dialog, fires a driver lookup to prefill a
        // stored alias, and on save looks the drivers up again before calling update_favorites
        // with type 10.
        block.setOnClickListener(new ImageView.OnClickListener() {
            @SuppressLint("WrongViewCast")
            @Override
            public void onClick(View view) {
                // The dialog opens only while completed_get_blocked is true.
                if (completed_get_blocked)
                {
                    //creating the dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext(), R.style.DialogeTheme);
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View dialogView = inflater.inflate(R.layout.custom_favblock, null);
                    alertDialogBuilder.setView(dialogView);

                    // Assigning the shared fields here is what later lookup callbacks and the save
                    // handler read, so opening another dialog redirects them.
                    ed_comment = (EditText) dialogView.findViewById(R.id.com3);//comment
                    ed_name = (EditText) dialogView.findViewById(R.id.com);//alias

                    TextView comment_label = (TextView) dialogView.findViewById(R.id.edit3);
                    TextView text_info = (TextView) dialogView.findViewById(R.id.text1);
                    Button cancel=(Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                    Button pos=(Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                    pos.setText(R.string.save);
                    cancel.setText(R.string.exit);

                    // The taxi token is the second space-separated word when there is one, else
                    // the first: result "5 17" gives "17" and result "17" gives "17". Splitting on
                    // a single space means a double space would make the second token empty.
                    Log.i("res1", result.split(" ")[0]);
                    driverIDstring = result.split(" ")[0];

                    if (result.split(" ").length > 1) {
                        Log.i("res2", result.split(" ")[1]);
                        driverIDstring = result.split(" ")[1];
                    }
                    // Captured by the response callback below and filled only when the response
                    // arrives, after the rest of this click handler has already run.
                    ArrayList<Driver> drivers = new ArrayList<Driver>();
                    JSONObject params = new JSONObject();

                    try {
                        // The same five parameters as the rate and contact lookups: calltype
                        // "rate", the encoded token and email, the call id and action "get". The
                        // server answers with the drivers that took part in this call.
                        params.put("calltype", "rate");
                        params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                        params.put("callid", call.getCallID());
                        params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                        params.put("action", "get");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //the driver name is by default the taxino + _ if we have already blocked it to send us back the alias
                    if (params.toString() != null) {
                        String stringParams = JsonParamsToString.convertToString(params);
                        // The converted parameter string starts its pairs with "&"; turning the
                        // first "&" into "?" lets it be appended straight onto the endpoint as a
                        // query string.
                        stringParams = stringParams.replaceFirst("&", "?");
                        // The endpoint is the server base URL followed by the postfix from
                        // ServerSettingHandler, with the query string appended after it.
                        String web_server_url = String.format(Locale.US, "%s%s",
                                ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));

                        String url = web_server_url;
                        url = url + stringParams;

                        Log.i("IQTaxi", "Rating get URL: " + web_server_url);

                        StringRequest myReq = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.i("IQTaxi", "post response: " + response);

                                        if (response.contains("OK")) {
                                            String[] confirmed_data = response.split("\\r\\n");
                                            Log.i("IQTaxi", "confirmed data is size: " + confirmed_data.length);

                                            for (int i = 1; i < (confirmed_data.length); i++) {
                                                Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));

                                                if (confirmed_data[i].isEmpty()) {
                                                } else {
                                                    String[] driver_details = confirmed_data[i].split("~");

                                                    if (driver_details.length > 0) {
                                                        Driver driver = new Driver(driver_details[0], driver_details[1], driver_details[2], driver_details[3], driver_details[4]);
                                                        drivers.add(driver);
                                                    }
                                                }
                                            }
                                        }

                                        // Reads the text of the row's taxis view, which getView
                                        // fills from the call result, so a result containing
                                        // "Cancelled" shows the not-available alert instead of
                                        // prefilling an alias.
                                        if (taxis_list.getText().toString().contains("Cancelled")){
                                            final AlertDialog.Builder alertDialog_block = new AlertDialog.Builder(getContext());
                                            LayoutInflater dialog_inflater = ((Activity)getContext()).getLayoutInflater();
                                            View dialogView = dialog_inflater.inflate(R.layout.custom_alert_standard, null);
                                            alertDialog_block.setView(dialogView);
                                            TextView title=(TextView) dialogView.findViewById(R.id.title);
                                            title.setText(R.string.alert);
                                            TextView msg=(TextView) dialogView.findViewById(R.id.msg);
                                            msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                            msg.setGravity(Gravity.CENTER);
                                            Button cancel=(Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                            Button pos=(Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                            pos.setText(getContext().getResources().getText(R.string.ok));
                                            cancel.setVisibility(View.GONE);
                                            final AlertDialog alert = alertDialog_block.create();
                                            pos.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    alert.dismiss();
                                                }
                                            });
                                            alert.show();
                                        }

                                        else if (!(drivers.size() > 0)) {

                                        }
                                        else {
                                            // Only the first driver's id is checked. The favorite
                                            // list is searched first and the blocked list second,
                                            // so a driver present in both ends up with the blocked
                                            // alias, since that setText runs last.
                                            int id_driver = Integer.parseInt(drivers.get(0).getId());

                                            //check if it is is in favorites
                                            if (ids_fav !=null){
                                                for( int i=0; i< (ids_fav.size()); i++){
                                                    if(id_driver == ids_fav.get(i)){
                                                        // Relies on alias_fav running parallel to ids_fav;
                                                        // the alias at index i belongs to the id at index i.
                                                        ed_name.setText(alias_fav.get(i));
                                                        break;
                                                    }
                                                }
                                            }

                                            //check if it is is in blocked
                                            if (ids_blocked !=null){
                                                for( int i=0; i<(ids_blocked.size()); i++){
                                                    if(id_driver == ids_blocked.get(i)){
                                                        ed_name.setText(alias_blocked.get(i));
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.i("IQTaxi", "post response error: " + error);
                                        // Dismisses the shared static loader and shows the generic
                                        // error toast, the same handling as the rate and contact
                                        // lookups.
                                        MapContainerFragment.loader.dismiss();
                                        Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                        // Disabling the cache makes every lookup reach the server instead of
                        // reusing an earlier response for the same URL.
                        myReq.setShouldCache(false);
                        queue_request.add(myReq);
                    }

                    // Runs right after the request is queued, before any response, so the prefix
                    // below is written first and a stored alias can replace it later.
                    if (!taxis_list.getText().toString().contains("Cancelled")) {
                        //used to make sure driver id-is is never deleted so that we always have a prefix to the name
                        if(ed_name.getText().length()==0) ed_name.setText(driverIDstring + "_");

                        // Puts the cursor after the prefix so typing appends to it.
                        Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                        // Each dialog inflates a new EditText, so exactly one watcher is attached
                        // to each one.
                        ed_name.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Deleting into the prefix, for example editing "17_Bob" to
                                // "17Bob", resets the field to "17_". The setText inside triggers
                                // this watcher again, but the new text starts with the prefix, so
                                // the recursion stops. A stored alias set by the lookup that lacks
                                // the prefix is also reset this way.
                                if (!s.toString().startsWith(driverIDstring + "_")) {
                                    ed_name.setText(driverIDstring + "_");
                                    Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                                }
                            }
                        });

                        // Type 11 means the driver is currently a favorite, so the dialog shows
                        // the message about moving a favorite to blocked.
                        if (type_rate.get(position) == 11) {
                            text_info.setText(R.string.block_alert_fav);
                        } else {
                            text_info.setText(R.string.block_alert);
                        }
                        // The dialog is shown before its button listeners are attached below; no
                        // click can arrive before this handler returns.
                        AlertDialog dialog = alertDialogBuilder.create();
                        dialog.show();

                        pos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String comment = ed_comment.getText().toString();
                                // A comment is required for blocking: an empty field keeps the
                                // dialog open, focuses it, asks for the soft keyboard and shows an
                                // inline error.
                                if (comment.length() == 0) {
                                    ed_comment.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(ed_comment, InputMethodManager.SHOW_IMPLICIT);
                                    ed_comment.setError("Fill this field");
                                } else {
                                    // The save's queue, made once, is passed on to
                                    // update_favorites, while the driver lookup itself goes
                                    // through queue_request.
                                    if (update_request == null) {
                                        update_request = Volley.newRequestQueue(getContext().getApplicationContext());
                                        update_request.start();
                                    }

                                    // A second lookup at save time fetches the drivers again
                                    // instead of reusing the list captured when the dialog opened.
                                    ArrayList<Driver> drivers = new ArrayList<Driver>();
                                    JSONObject params = new JSONObject();

                                    try {
                                        params.put("calltype", "rate");
                                        params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                                        params.put("callid", call.getCallID());
                                        params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                                        params.put("action", "get");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (params.toString() != null) {
                                        String stringParams = JsonParamsToString.convertToString(params);
                                        stringParams = stringParams.replaceFirst("&", "?");
                                        String web_server_url = String.format(Locale.US, "%s%s",
                                                ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));

                                        String url = web_server_url;
                                        url = url + stringParams;

                                        Log.i("IQTaxi", "Rating get URL: " + web_server_url);

                                        StringRequest myReq = new StringRequest(Request.Method.GET, url,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        Log.i("IQTaxi", "post response: " + response);

                                                        // A response without "OK" falls through silently,
                                                        // with no alert and no save.
                                                        if (response.contains("OK")) {
                                                            String[] confirmed_data = response.split("\\r\\n");
                                                            Log.i("IQTaxi", "confirmed data is size: " + confirmed_data.length);

                                                            for (int i = 1; i < (confirmed_data.length); i++) {
                                                                Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));

                                                                if (confirmed_data[i].isEmpty()) {
                                                                } else {
                                                                    String[] driver_details = confirmed_data[i].split("~");

                                                                    if (driver_details.length > 0) {
                                                                        Driver driver = new Driver(driver_details[0], driver_details[1], driver_details[2], driver_details[3], driver_details[4]);
                                                                        drivers.add(driver);
                                                                    }
                                                                }
                                                            }

                                                            if (drivers.size() > 0) {

                                                                // Both branches below set 10, so a save from this
                                                                // dialog always records a block, whether or not the
                                                                // driver was a favorite.
                                                                int type=10;
                                                                String alias="";
                                                                if(ed_name.getText()!=null){
                                                                    alias=ed_name.getText().toString();
                                                                }

                                                                if (type_rate.get(position) == 11) { //if we move from fav to blocked
                                                                    type=10;
                                                                }
                                                                else {
                                                                    type=10;

                                                                }

                                                                // The watcher keeps at least the prefix in the
                                                                // field, so the empty-alias alert is reached only if
                                                                // the field could be emptied some other way.
                                                                if(alias.length()!=0){
                                                                    // Matches the parsed taxi token against each
                                                                    // driver's taxi number, ignoring case. With drivers
                                                                    // "12" and "17" and token "17", found becomes 1;
                                                                    // with no match it stays 0 and the first driver is
                                                                    // saved.
                                                                    int found=0;
                                                                    for(int i=0;i<drivers.size();i++){
                                                                        if(driverIDstring.equalsIgnoreCase(drivers.get(i).getTaxi_num())){
                                                                            found=i;
                                                                            break;
                                                                        }
                                                                    }
                                                                    // Passes the shared update_request queue, so
                                                                    // update_favorites sends the save on that queue
                                                                    // rather than on queue_request.
                                                                    update_favorites((Integer.parseInt(drivers.get(found).getId())),(update_request),type,ed_comment.getText().toString(),alias);
                                                                }
                                                                else {
                                                                    new AlertDialog.Builder(getContext())
                                                                            .setTitle("")
                                                                            .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                            .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.dismiss();
                                                                                }
                                                                            })
                                                                            .setCancelable(false)
                                                                            .create()
                                                                            .show();
                                                                }

                                                            } else {
                                                                new AlertDialog.Builder(getContext())
                                                                        .setTitle("")
                                                                        .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {

                                                                            }

                                                                        })
                                                                        .setCancelable(false)
                                                                        .create()
                                                                        .show();
                                                            }

                                                        } else {
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Log.i("IQTaxi", "post response error: " + error);
                                                        MapContainerFragment.loader.dismiss();
                                                        Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                        );
                                        myReq.setShouldCache(false);
                                        queue_request.add(myReq);
                                    }
                                    // The dialog closes right after the lookup is queued, so the
                                    // confirmation or failure alert appears later on its own.
                                    dialog.dismiss();
                                }
                            }
                        });

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });

        // The favorite button mirrors the block flow, but saves with type 11 and hides the comment
        // input, so no comment is required.
        favorite.setOnClickListener(new ImageView.OnClickListener() {
            @SuppressLint("WrongViewCast")
            @Override
            public void onClick(View view) {
                if (completed_get_favorites)
                {
                    //creating the dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext(), R.style.DialogeTheme);
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View dialogView = inflater.inflate(R.layout.custom_favblock, null);
                    alertDialogBuilder.setView(dialogView);

                    TextView comment_label = (TextView) dialogView.findViewById(R.id.edit3);
                    TextView text_info = (TextView) dialogView.findViewById(R.id.text1);
                    Button cancel=(Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                    Button pos=(Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                    pos.setText(R.string.save);
                    cancel.setText(R.string.exit);

                    // Reassigns the shared input fields for this dialog, exactly as the block
                    // dialog does.
                    ed_name = (EditText) dialogView.findViewById(R.id.com);
                    ed_comment = (EditText) dialogView.findViewById(R.id.com3);

                    Log.i("RESA",result);
                    Log.i("res1",result.split(" ")[0]);
                    // Same token rule as the block dialog: the second space-separated word when
                    // present, else the first.
                    driverIDstring=result.split(" ")[0];

                    if (result.split(" ").length > 1) {
                        Log.i("res2", result.split(" ")[1]);
                        driverIDstring=result.split(" ")[1];
                    }

                    ArrayList<Driver> drivers = new ArrayList<Driver>();
                    JSONObject params = new JSONObject();

                    try {
                        params.put("calltype", "rate");
                        params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                        params.put("callid", call.getCallID());
                        params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                        params.put("action", "get");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (params.toString() != null) {
                        String stringParams = JsonParamsToString.convertToString(params);
                        stringParams = stringParams.replaceFirst("&", "?");
                        String web_server_url = String.format(Locale.US, "%s%s",
                                ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));

                        String url = web_server_url;
                        url = url + stringParams;

                        Log.i("IQTaxi", "Rating get URL: " + web_server_url);

                        StringRequest myReq = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.i("IQTaxi", "post response: " + response);

                                        if (response.contains("OK")) {
                                            String[] confirmed_data = response.split("\\r\\n");
                                            Log.i("IQTaxi", "confirmed data is size: " + confirmed_data.length);

                                            for (int i = 1; i < (confirmed_data.length); i++) {
                                                Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));

                                                if (confirmed_data[i].isEmpty()) {
                                                } else {
                                                    String[] driver_details = confirmed_data[i].split("~");

                                                    if (driver_details.length > 0) {
                                                        Driver driver = new Driver(driver_details[0], driver_details[1], driver_details[2], driver_details[3], driver_details[4]);
                                                        drivers.add(driver);
                                                    }
                                                }
                                            }
                                        }

                                        if (taxis_list.getText().toString().contains("Cancelled")){
                                            final AlertDialog.Builder alertDialog_block = new AlertDialog.Builder(getContext());
                                            LayoutInflater dialog_inflater = ((Activity)getContext()).getLayoutInflater();
                                            View dialogView = dialog_inflater.inflate(R.layout.custom_alert_standard, null);
                                            alertDialog_block.setView(dialogView);
                                            TextView title=(TextView) dialogView.findViewById(R.id.title);
                                            title.setText(R.string.alert);
                                            TextView msg=(TextView) dialogView.findViewById(R.id.msg);
                                            msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                            msg.setGravity(Gravity.CENTER);
                                            Button cancel=(Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                            Button pos=(Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                            pos.setText(getContext().getResources().getText(R.string.ok));
                                            cancel.setVisibility(View.GONE);
                                            final AlertDialog alert = alertDialog_block.create();
                                            pos.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    alert.dismiss();
                                                }
                                            });
                                            alert.show();
                                        }

                                        else if (!(drivers.size() > 0)) {

                                        }
                                        else {
                                            // Same lookup as the block dialog: the first driver's
                                            // id is searched in favorites and then blocked, so the
                                            // blocked alias wins when both match.
                                            int id_driver = Integer.parseInt(drivers.get(0).getId());

                                            //check if it is is in favorites
                                            if (ids_fav !=null){
                                                for( int i=0; i< (ids_fav.size()); i++){
                                                    if(id_driver == ids_fav.get(i)){
                                                        ed_name.setText(alias_fav.get(i));
                                                        break;
                                                    }
                                                }
                                            }

                                            //check if it is is in blocked
                                            if (ids_blocked !=null){
                                                for( int i=0; i<(ids_blocked.size()); i++){
                                                    if(id_driver == ids_blocked.get(i)){
                                                        ed_name.setText(alias_blocked.get(i));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.i("IQTaxi", "post response error: " + error);
                                        MapContainerFragment.loader.dismiss();
                                        Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                        myReq.setShouldCache(false);
                        queue_request.add(myReq);
                    }

                    if (!taxis_list.getText().toString().contains("Cancelled")) {

                        //used to make sure driver id-is is never deleted so that we always have a prefix to the name
                        if(ed_name.getText().length()==0) ed_name.setText(driverIDstring + "_");

                        Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                        ed_name.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (!s.toString().startsWith(driverIDstring + "_")) {
                                    ed_name.setText(driverIDstring + "_");
                                    Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                                }
                            }
                        });

                        // Type 10 means the driver is currently blocked, so the message speaks of
                        // moving a blocked driver to favorites.
                        if (type_rate.get(position) == 10) {
                            text_info.setText(R.string.favorite_alert_block);
                        } else {
                            text_info.setText(R.string.favorite_alert);
                        }

                        // With the comment hidden, update_favorites receives an empty string and
                        // leaves the cmnt parameter out of the request.
                        ed_comment.setVisibility(View.GONE);
                        comment_label.setVisibility(View.GONE);

                        AlertDialog alert;

                            alert = alertDialogBuilder.create();
                            // The final copy lets the anonymous button listeners refer to the
                            // dialog.
                            final AlertDialog finalAlert = alert;
                            pos.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The save queue is created once and then shared with the
                                    // block dialog's save.
                                    if (update_request == null) {
                                        update_request = Volley.newRequestQueue(getContext().getApplicationContext());
                                        update_request.start();
                                    }

                                    ArrayList<Driver> drivers = new ArrayList<Driver>();
                                    JSONObject params = new JSONObject();

                                    try {
                                        params.put("calltype", "rate");
                                        params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                                        params.put("callid", call.getCallID());
                                        params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                                        params.put("action", "get");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (params.toString() != null) {
                                        String stringParams = JsonParamsToString.convertToString(params);
                                        stringParams = stringParams.replaceFirst("&", "?");
                                        String web_server_url = String.format(Locale.US, "%s%s",
                                                ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));

                                        String url = web_server_url;
                                        url = url + stringParams;

                                        Log.i("IQTaxi", "Rating get URL: " + web_server_url);

                                        StringRequest myReq = new StringRequest(Request.Method.GET, url,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        Log.i("IQTaxi", "post response: " + response);

                                                        if (response.contains("OK")) {
                                                            String[] confirmed_data = response.split("\\r\\n");
                                                            Log.i("IQTaxi", "confirmed data is size: " + confirmed_data.length);

                                                            for (int i = 1; i < (confirmed_data.length); i++) {
                                                                Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));

                                                                if (confirmed_data[i].isEmpty()) {
                                                                } else {
                                                                    String[] driver_details = confirmed_data[i].split("~");

                                                                    if (driver_details.length > 0) {
                                                                        Driver driver = new Driver(driver_details[0], driver_details[1], driver_details[2], driver_details[3], driver_details[4]);
                                                                        drivers.add(driver);
                                                                    }
                                                                }
                                                            }

                                                            if (drivers.size() > 0) {

                                                                // Favorite saves always use type 11.
                                                                int type=11;
                                                                String alias="";
                                                                if(ed_name.getText()!=null){
                                                                    alias=ed_name.getText().toString();
                                                                }

                                                                if(alias.length()!=0){
                                                                    int found=0;
                                                                    for(int i=0;i<drivers.size();i++){
                                                                        // As in the block save, an unmatched taxi token
                                                                        // falls back to index 0, the first driver returned.
                                                                        if(driverIDstring.equalsIgnoreCase(drivers.get(i).getTaxi_num())){
                                                                            found=i;
                                                                            break;
                                                                        }
                                                                    }
                                                                    update_favorites((Integer.parseInt(drivers.get(found).getId())),(update_request),type,ed_comment.getText().toString(),alias);
                                                                }
                                                                else {
                                                                    new AlertDialog.Builder(getContext())
                                                                            .setTitle("")
                                                                            .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                            .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.dismiss();
                                                                                }
                                                                            })
                                                                            .setCancelable(false)
                                                                            .create()
                                                                            .show();
                                                                }

                                                            } else {
                                                                new AlertDialog.Builder(getContext())
                                                                        .setTitle("")
                                                                        .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {}
                                                                        })
                                                                        .setCancelable(false)
                                                                        .create()
                                                                        .show();
                                                            }
                                                        } else {
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Log.i("IQTaxi", "post response error: " + error);
                                                        MapContainerFragment.loader.dismiss();
                                                        Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                        );
                                        // The lookup goes on the shared queue_request.

                                        myReq.setShouldCache(false);
                                        queue_request.add(myReq);
                                        // Closes the dialog once the lookup is queued; the outcome
                                        // arrives as a separate alert.
                                        finalAlert.dismiss();
                                    }
                                }
                            });

                            // Exit only closes the dialog; no request is sent.
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finalAlert.dismiss();
                                }
                            });

                        // Shown after both listeners are attached.
                        alert.show();
                    }
                }
            }
        });

        // Only the row whose position equals the static CallsFragment.position_selected gets the
        // highlight and the block and favorite buttons; every other row shows only the more icon.
        if (position==CallsFragment.position_selected) {
            convertView.setBackgroundResource(R.color.yellow);
            swipe_arrow.setImageResource(R.drawable.est_time_arrow_black);
            // The stored user profile must contain an "info" object with the boolean flag; a
            // missing key throws and is caught below.
            JSONObject response_result = UserProfileHandler.user_profile(getContext());
            try {

                // The server profile decides whether favorite and blocked drivers may be used at
                // all; a profile without the flag leaves it false.
                allow_fav_drivers = response_result.getJSONObject("info").getBoolean("allow_calls_for_favor_drivers");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When the server forbids favorite drivers, the selected row loses both block and
            // favorite icons and the more icon, while buttons_container keeps whatever visibility
            // the earlier result test gave it.
            if (!allow_fav_drivers){//check if favorite driver taxis are permitted from the server
                block.setVisibility(View.GONE);
                favorite.setVisibility(View.GONE);
                button_more.setVisibility(View.INVISIBLE);
            }

            else if (call.getResult().length()==0 || call.getResult().contains("Cancelled") || call.getResult().contains("ΑΚΥΡΩΣΗ") || call.getResult().contains("Ακύρωση") || call.getResult().contains("CANCEL")|| !call.getResult().matches(".*\\d+.*")) {
                buttons_container.setVisibility(View.INVISIBLE);
                button_more.setVisibility(View.INVISIBLE);
            }

            else{
                // Type 10 shows a red block icon that is disabled and dimmed to 0.7, leaving
                // favorite active; type 11 does the opposite with a green favorite icon; any other
                // value leaves both white and active.
                if (type_rate.get(position) == 10) {//it is a blocked taxi
                    block.setImageResource(R.drawable.block_driver_red);
                    favorite.setImageResource(R.drawable.favorite_driver_white);
                    block.setEnabled(false);
                    block.setAlpha(0.7f);
                    favorite.setEnabled(true);
                    favorite.setAlpha(1f);
                }
                else if (type_rate.get(position) == 11){
                    favorite.setImageResource(R.drawable.favorite_driver_green);
                    block.setImageResource(R.drawable.block_driver_white);
                    favorite.setEnabled(false);
                    favorite.setAlpha(0.7f);
                    block.setEnabled(true);
                    block.setAlpha(1f);
                }
                else {
                    favorite.setImageResource(R.drawable.favorite_driver_white);
                    block.setImageResource(R.drawable.block_driver_white);
                    block.setEnabled(true);
                    favorite.setEnabled(true);
                    block.setAlpha(1f);
                    favorite.setAlpha(1f);
                }
                // The selected row swaps the more icon for the full button bar.
                buttons_container.setVisibility(View.VISIBLE);
                button_more.setVisibility(View.INVISIBLE);
                Log.i("IQTaxi","VISIBLE");
            }
        }
        else {
            //we have to set this whenever we use its XML file
            convertView.setBackgroundResource(R.drawable.call_row_color);
            swipe_arrow.setImageResource(R.drawable.est_time_arrow);
            buttons_container.setVisibility(View.INVISIBLE);
            if(!(call.getResult().length()==0 || call.getResult().contains("Cancelled") || call.getResult().contains("ΑΚΥΡΩΣΗ") || call.getResult().contains("Ακύρωση") || call.getResult().contains("CANCEL")|| !call.getResult().matches(".*\\d+.*")))
                button_more.setVisibility(View.VISIBLE);
        }

        // Road name and municipality joined with a single space, for example "Main St Town".
        String full_address = String.format(Locale.US, "%s %s",call.getRoadName(), call.getMunicipality());
        String date_first=call.getDate();
        Log.i("IQTaxi","call date: "+date_first);
        //yyyy-MM-ddTHH:mm:ss.SSS
        date_first=date_first.replace("T"," ");
        date_first=date_first.replace("."," ");
        String correct_date_time=String.format(Locale.US, "%s",date_first);

        if (!correct_date_time.equals("")) {
            String[] date_array = correct_date_time.split(" ");
            if(date_array.length>1){
                String year_str="",month_str="",day_str="",hour_str="",minutes_str="";
                String date_chris = date_array[0]; //yyyy-MM-dd
                String time_chris = date_array[1]; //HH:mm:ss
                String[] date_array_new = date_chris.split("-");
                // The date part is expected as three dash-separated fields and the time part as
                // hour and minute first; when a part does not split, its placeholders are replaced
                // with empty strings.
                if (date_array_new.length > 1) {
                    year_str = date_array_new[0];
                    month_str = date_array_new[1];
                    day_str = date_array_new[2];
                }
                String[] time_array_new = time_chris.split(":");
                if (time_array_new.length > 1) {
                    hour_str = time_array_new[0];
                    minutes_str = time_array_new[1];
                }
                // With the setting dd/mm/yyyy and parts year Y, month M, day D, hour h, minute m,
                // the text becomes "D/M/Y h:m". The replaced values are digits, so a later
                // replacement can never hit text inserted by an earlier one.
                date_with_format=date_with_format.replace("dd", day_str);
                date_with_format=date_with_format.replace("mm", month_str);
                date_with_format=date_with_format.replace("yyyy", year_str);
                // Only hour and minute are appended; seconds are dropped.
                date_with_format=String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str); //Put date and time in one
                correct_date_time=date_with_format;
            }
        }
        date.setText(correct_date_time);
        pick_up_address.setText(full_address); //call_pick_address
        // An empty destination is shown as "-" so the label never stands alone.
        if(!call.getDestination().equals(""))destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), call.getDestination())));
        else destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), "-")));

        // A road number of 0 hides the road-number line completely; the "-" text set first is
        // never visible.
        if(call.getRoadNo().equals("") || call.getRoadNo().equals(0)) {
            roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), "-")));
            roadno.setVisibility(View.GONE);
        }
        else {
            roadno.setVisibility(View.VISIBLE);
            roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), call.getRoadNo().toString())));
        }
        // The raw result appears in the taxis view, and the block and favorite dialogs later test
        // this same view text for "Cancelled".
        taxis_list.setText(Html.fromHtml(localized_string(getContext(),getContext().getString(R.string.calls_taxis),call.getResult())));

        // An empty payment means the price shown is the estimate, so it takes the
        // confirm_taxi_cost2 label; any payment text takes the calls_price label.
        if (payment_result.equalsIgnoreCase("")) {
            price.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.confirm_taxi_cost2), final_price_string)));
        } else {
            price.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_price), final_price_string)));
        }
        final String full_rate;
        String d_rate="",t_rate="";
        // A taxi rating of "4.0" becomes "Car 4☆". Empty text and the literal string "null" count
        // as missing; any other non-numeric text would make parseFloat throw.
        if (!call.getRating_taxi().isEmpty() && !call.getRating_taxi().equals("null")) {
            Float rate = Float.parseFloat(call.getRating_taxi());
            t_rate = String.format(Locale.US, "Car %.0f", rate);
            t_rate=t_rate+"\u2606";
        }
        if (!call.getRating_driver().isEmpty() && !call.getRating_driver().equals("null")) {
            Float rate = Float.parseFloat(call.getRating_driver());
            d_rate = String.format(Locale.US, "Driver %.0f", rate);
            d_rate=d_rate+"\u2606";
        }
        // Both ratings must be present; with either one missing the whole field reads "-", for
        // example a car rating with no driver rating.
        if(d_rate.equals("") || t_rate.equals("")) full_rate="-";
        else {
            full_rate = String.format(Locale.US, "%s %s", t_rate, d_rate);
        }
        // The rate button is enabled only while the call is unrated, that is while full_rate is
        // "-"; a rated call dims it to 0.7.
        if(full_rate.equals("-")) {
            rate_call.setEnabled(true);
            rate_call.setAlpha(1f);
        }
        else {
            rate_call.setEnabled(false);
            rate_call.setAlpha(0.7f);
        }

        rating.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_rating), full_rate)));

        // Repeating a call first asks for confirmation with pick-up, road number and destination;
        // only OK runs repeat_call_function.
        repeat_call.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Repeat call clicked "+position);

                final AlertDialog.Builder alertDialog_repeat = new AlertDialog.Builder(getContext());
                LayoutInflater dialog_inflater = LayoutInflater.from(getContext());
                View dialogView = dialog_inflater.inflate(R.layout.custom_alert_standard, null);
                alertDialog_repeat.setView(dialogView);
                TextView title=(TextView) dialogView.findViewById(R.id.title);
                title.setText(getContext().getString(R.string.repeat_call));
                TextView msg=(TextView) dialogView.findViewById(R.id.msg);
                // Passes the road number as an Integer, and get_repeat_alert_message leaves its
                // line out when it is 0.
                msg.setText(Html.fromHtml(get_repeat_alert_message(getContext(),full_address,call.getRoadNo(),call.getDestination())));
                msg.setGravity(Gravity.CENTER);
                Button cancel=(Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                Button pos=(Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                pos.setText(getContext().getResources().getText(R.string.ok));
                cancel.setText(getContext().getResources().getString(R.string.Cancel));
                final AlertDialog alert = alertDialog_repeat.create();
                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        repeat_call_function(call);
                        alert.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        });

        // Rating lists the call's drivers through the same lookup and opens RateDialogFragment for
        // the first one.
        rate_call.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Rate call clicked "+position);

                //do the get taxis request and get the taxis in the alert

                final ArrayList<Driver> drivers = new ArrayList<Driver>();

                // getView already created queue_request before binding any row, so this branch
                // only matters if the field were cleared.
                if (queue_request == null) {
                    queue_request = Volley.newRequestQueue(getContext().getApplicationContext());
                    queue_request.start();
                }
                JSONObject params = new JSONObject();

                try {
                    params.put("calltype", "rate");
                    params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                    params.put("callid", call.getCallID());
                    params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                    params.put("action", "get");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (params.toString() != null) {
                    String stringParams = JsonParamsToString.convertToString(params);
                    stringParams = stringParams.replaceFirst("&", "?");
                    String web_server_url = String.format(Locale.US, "%s%s",
                            ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));

                    String url = web_server_url;
                    url = url + stringParams;

                    Log.i("IQTaxi", "Rating get URL: " + web_server_url);

                    // The loader is a static dialog on MapContainerFragment; every outcome below,
                    // success, empty list, non-OK answer or error, dismisses it.
                    MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                    MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading2));
                    MapContainerFragment.loader.show();
                    StringRequest myReq = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.i("IQTaxi", "post response: "+response);

                                    if(response.contains("OK")){
                                        String[] confirmed_data = response.split("\\r\\n");
                                        Log.i("IQTaxi", "confirmed data is size: "+confirmed_data.length);

                                        for(int i=1; i<(confirmed_data.length); i++){
                                            Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));

                                            if(confirmed_data[i].isEmpty()){}
                                            else {
                                                String[] driver_details = confirmed_data[i].split("~");

                                                if(driver_details.length > 0){
                                                    Driver driver = new Driver(driver_details[0],driver_details[1],driver_details[2],driver_details[3],driver_details[4]);
                                                    drivers.add(driver);
                                                }
                                            }
                                        }
                                        // Dismissed before the list is checked, so both the driver
                                        // dialog and the empty alert appear without the loader.
                                        MapContainerFragment.loader.dismiss();

                                        // Labels are built for every driver as taxi number and
                                        // name, but the message shows only the first label and the
                                        // hidden OK button leaves tapping the message or
                                        // cancelling as the only actions.
                                        if(drivers.size() > 0) {
                                            //ask by which taxi to rate
                                            final String[] for_alert=new String[drivers.size()];
                                            for(int i=0;i<drivers.size();i++) {
                                                for_alert[i] = String.format(Locale.US, "%s %s",drivers.get(i).getTaxi_num(),drivers.get(i).getName());
                                            }

                                            AlertDialog.Builder alertDialog_rate = new AlertDialog.Builder(getContext());
                                            LayoutInflater dialog_inflater = LayoutInflater.from(getContext());
                                            View dialogView = dialog_inflater.inflate(R.layout.custom_alert_standard, null);
                                            alertDialog_rate.setView(dialogView);
                                            TextView title=(TextView) dialogView.findViewById(R.id.title);
                                            title.setText(getContext().getString(R.string.select_driver_to_rate));
                                            TextView msg=(TextView) dialogView.findViewById(R.id.msg);
                                            msg.setText(for_alert[0]);
                                            msg.setGravity(Gravity.CENTER);
                                            Button cancel=(Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                            Button pos=(Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                            pos.setText(getContext().getResources().getText(R.string.ok));
                                            cancel.setText(getContext().getResources().getString(R.string.Cancel));
                                            final AlertDialog alert = alertDialog_rate.create();
                                            pos.setVisibility(View.GONE);
                                            cancel.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    alert.dismiss();
                                                }
                                            });
                                            msg.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Rating targets drivers.get(0); with several
                                                    // drivers returned, only the first can be rated from
                                                    // here.
                                                    Log.i("IQTaxi", String.format("callid: %s id: %s taxino: %s", call.getCallID(), drivers.get(0).getId(), drivers.get(0).getTaxi_num()));

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("call_id", call.getCallID());
                                                    bundle.putString("driver_id", drivers.get(0).getId());
                                                    bundle.putString("taxino",drivers.get(0).getTaxi_num());
                                                    // types hands the row's block or favorite status
                                                    // (10, 11 or other) to the rating dialog.
                                                    bundle.putInt("types",type_rate.get(position));

                                                    RateDialogFragment newFragment = new RateDialogFragment();
                                                    newFragment.setArguments(bundle);
                                                    // Uses the platform FragmentManager of the activity
                                                    // passed to the constructor.
                                                    newFragment.show(custom_context.getFragmentManager(), "rate_dialog");
                                                    alert.dismiss();
                                                }
                                            });
                                            alert.show();
                                        }
                                        else {
                                            // An OK answer with no usable driver lines gets the
                                            // same rating_not_available alert as a non-OK answer.
                                            MapContainerFragment.loader.dismiss();
                                            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                            alert.setTitle(getContext().getString(R.string.rating_not_available))
                                                    .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {}
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        }
                                    }
                                    else {
                                        MapContainerFragment.loader.dismiss();
                                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                        alert.setTitle(getContext().getString(R.string.rating_not_available))
                                                .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.i("IQTaxi", "post response error: "+error);
                                    MapContainerFragment.loader.dismiss();
                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    myReq.setShouldCache(false);
                    queue_request.add(myReq);
                }
            }
        });

        // Saves the call's pick-up as a favorite place. geoY is read as latitude and geoX as
        // longitude, and Double.valueOf throws on text that is not a number.
        call_row_favorite_call.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View v) {
                Favorite favorite = new Favorite(new LatLng(Double.valueOf(call.getGeoY()), Double.valueOf(call.getGeoX())), Favorite.FavoriteType.GENERAL);
                // The action string must match the one the receiving code registers with the
                // LocalBroadcastManager.
                Intent localIntent = new Intent("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
                localIntent.putExtra("moveToLoc", true);
                localIntent.putExtra("favoriteKey", favorite);
                // sendBroadcastSync runs the matching receivers before returning, so they handle
                // the favorite before the activity is finished on the next lines.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(localIntent);
                NavigationDrawerFragment.change_visibility_side_bar();
                ((Activity) getContext()).finish();
            }
        });

        // Pay stays enabled only when the result does not contain "cancelled" in any case and
        // final_price_string is "-", which happens only for empty payment text with a zero
        // estimate. Any recorded payment or non-zero estimate disables it.
        if (result.toLowerCase().contains("cancelled") || !final_price_string.equals("-")) {
            Log.i("IQTaxi", "result: "+result+" final_price_string: "+final_price_string);
            pay_call.setAlpha(0.7f);
            pay_call.setEnabled(false);
        }
        else {
            pay_call.setAlpha(1f);
            pay_call.setEnabled(true);
        }

        pay_call.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Pay call clicked "+position);
                // Fetches the call details first; GetCallDetailsTaskCompleted then decides what
                // pay shows.
                get_details(call.getCallID());
            }
        });

        // Contacting a driver lists the call's drivers with the same lookup and messages the first
        // one.
        contact_driver.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View v) {

                Log.i("IQTaxi", "Contact driver call clicked "+position);
                Log.i("IQTaxi", "Call ID for the selected contact: "+call.getCallID());

                //do the get taxis request and get the taxis in the alert

                final ArrayList<Driver> drivers = new ArrayList<Driver>();

                if (queue_request == null) {
                    queue_request = Volley.newRequestQueue(getContext().getApplicationContext());
                    queue_request.start();
                }
                JSONObject params = new JSONObject();

                try {
                    params.put("calltype", "rate");
                    params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                    params.put("callid", call.getCallID());
                    params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                    params.put("action", "get");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (params.toString() != null) {
                    String stringParams = JsonParamsToString.convertToString(params);
                    stringParams = stringParams.replaceFirst("&", "?");
                    String web_server_url = String.format(Locale.US, "%s%s",
                            ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));

                    String url = web_server_url;
                    url = url + stringParams;

                    Log.i("IQTaxi", "Rating get URL (for getting drivers participated on call): " + web_server_url);

                    MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                    MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading2));
                    MapContainerFragment.loader.show();
                    StringRequest myReq = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.i("IQTaxi", "post response: "+response);

                                    if(response.contains("OK")){
                                        String[] confirmed_data = response.split("\\r\\n");
                                        Log.i("IQTaxi", "confirmed data is size: "+confirmed_data.length);

                                        for(int i=1; i<(confirmed_data.length); i++){
                                            Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));

                                            if(confirmed_data[i].isEmpty()){}
                                            else {
                                                String[] driver_details = confirmed_data[i].split("~");

                                                if(driver_details.length > 0){
                                                    Driver driver = new Driver(driver_details[0],driver_details[1],driver_details[2],driver_details[3],driver_details[4]);
                                                    drivers.add(driver);
                                                }
                                            }
                                        }
                                        MapContainerFragment.loader.dismiss();

                                        if(drivers.size() > 0) {
                                        // Labels are built for every driver, but the dialog shows
                                        // only the first and tapping it contacts drivers.get(0).
                                        String[] for_alert=new String[drivers.size()];
                                        for(int i=0;i<drivers.size();i++) {
                                            for_alert[i] = String.format(Locale.US, "%s %s",drivers.get(i).getTaxi_num(),drivers.get(i).getName());
                                        }

                                            AlertDialog.Builder alertDialog_rate = new AlertDialog.Builder(getContext());
                                            LayoutInflater dialog_inflater = LayoutInflater.from(getContext());
                                            View dialogView = dialog_inflater.inflate(R.layout.custom_alert_standard, null);
                                            alertDialog_rate.setView(dialogView);
                                            TextView title=(TextView) dialogView.findViewById(R.id.title);
                                            title.setText(getContext().getString(R.string.select_driver_to_contact));
                                            TextView msg=(TextView) dialogView.findViewById(R.id.msg);
                                            msg.setText(for_alert[0]);
                                            msg.setGravity(Gravity.CENTER);

                                            msg.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Log.i("IQTaxi", String.format(Locale.US,"callid: %s id: %s taxino: %s", call.getCallID(), drivers.get(0).getId(), drivers.get(0).getTaxi_num()));
                                                    // Sends to the first driver's taxi number with the
                                                    // call id and "1", then finishes the hosting
                                                    // activity so the map screen is shown again.
                                                    MapContainerFragment.send_message_to_driver(drivers.get(0).getTaxi_num(), call.getCallID(),"1");
                                                    ((Activity)getContext()).finish();
                                                }
                                            });

                                            Button cancel=(Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                            Button pos=(Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                            pos.setText(getContext().getResources().getText(R.string.ok));
                                            cancel.setText(getContext().getResources().getString(R.string.Cancel));
                                            final AlertDialog alert = alertDialog_rate.create();
                                            pos.setVisibility(View.GONE);
                                            cancel.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    alert.dismiss();
                                                }
                                            });

                                            alert.show();
                                        }
                                        else {
                                            // An OK answer without driver lines shows the
                                            // contact_not_available alert, the same as a non-OK
                                            // answer.
                                            MapContainerFragment.loader.dismiss();
                                            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                            alert.setTitle(getContext().getString(R.string.contact_not_available))
                                                    .setMessage(getContext().getString(R.string.call_not_available_for_contact))
                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        }
                                    }
                                    else {
                                        MapContainerFragment.loader.dismiss();
                                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                        alert.setTitle(getContext().getString(R.string.contact_not_available))
                                                .setMessage(getContext().getString(R.string.call_not_available_for_contact))
                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.i("IQTaxi", "post response error: "+error);
                                    MapContainerFragment.loader.dismiss();
                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    myReq.setShouldCache(false);
                    queue_request.add(myReq);
                }
            }
        });

        // The server feature flags run last, so they override any visibility set earlier for the
        // contact, pay and rate controls.
        if(!ServerSettingHandler.contactDriverEnabled(getContext())) {
            contact_driver.setVisibility(View.INVISIBLE);
        }
        else{
            contact_driver.setVisibility(View.VISIBLE);
        }
        // With payments disabled the pay icon is removed from the layout, while the price view
        // keeps whatever visibility it already had.
        if(!ServerSettingHandler.paymentEnabled(getContext())) {
            pay_call.setVisibility(View.GONE);
        }
        else{
            pay_call.setVisibility(View.VISIBLE);
            price.setVisibility(View.VISIBLE);
        }
        // With ratings disabled both the rate icon and the rating text are removed.
        if(!ServerSettingHandler.ratingEnabled(getContext())) {
            rate_call.setVisibility(View.GONE);
            rating.setVisibility(View.GONE);
        }
        else{
            rate_call.setVisibility(View.VISIBLE);
            rating.setVisibility(View.VISIBLE);
        }
        // Tags each row with its position, for example "call_row_3", so the row can be found again
        // by that tag.
        convertView.setTag("call_row_"+position);
        return convertView;
    }

    /**
     * Rebuilds the pick-up data of a past call, stores it through CallDataHandler, clears the
     * get_taxis and appointment flags and opens MapActivity in waiting mode.
     */
    public void repeat_call_function(Call call){

        // Removes every dot and comma so the digits become one integer string: "23.7275" becomes
        // "237275". Integer.valueOf below throws NumberFormatException for an empty string or a
        // value above 2147483647.
        String lon=call.getGeoX().replace(",","").replace(".","");
        String lat=call.getGeoY().replace(",","").replace(".","");

        JSONObject params = new JSONObject();

        try {
            params.put("pick_up_address",call.getRoadName());
            params.put("pick_up_city", call.getMunicipality());
            // A repeated call always asks for one taxi and one passenger, with no note and no
            // destination.
            params.put("note","");
            params.put("pick_up_long", lon);
            params.put("pick_up_lat", lat);
            params.put("taxis_num", "1");
            params.put("pass_num", "1");
            params.put("destination", "");
            params.put("adjusted_address_num",call.getRoadNo().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // params.length() counts the stored keys, so the data is saved whenever at least one put
        // succeeded.
        if (params.length() != 0) {
            CallDataHandler.save_call_taxi_data(getContext(), params);
            CallDataHandler.save_pick_up_address(getContext(), call.getRoadName());
            CallDataHandler.save_pick_up_city(getContext(), call.getMunicipality());
            CallDataHandler.save_pick_up_long_int(getContext(), Integer.valueOf(lon));
            CallDataHandler.save_pick_up_lat_int(getContext(), Integer.valueOf(lat));
        }

        Log.i("IQTaxi", "Place call clicked");
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // apply updates the in-memory preferences at once, so MapActivity already reads both flags
        // as false when it starts.
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        shared_preferences.edit().putBoolean("is_appointment", false).apply();

        final Intent map=new Intent(getContext(),MapActivity.class);
        // The "change_to_wait" extra with value "yes" is what the map activity receives to know it
        // was opened from a repeat.
        map.putExtra("change_to_wait","yes");
        getContext().startActivity(map);

        NavigationDrawerFragment.change_visibility_side_bar();

        Log.i("IQTaxi", "repeat call: "+ "get_taxis_flag");
    }

    /**
     * A new task is created on each click with this adapter as callback; the field keeps only the
     * most recent one.
     */
    private void get_details(String call_id){
        get_call_details_task = new GetCallDetailsTask(this);
        get_call_details_task.executeWithToken(getContext(), UserProfileHandler.token(getContext()), call_id, "");
    }

    @Override
    public void GetCallDetailsTaskCompleted(JSONObject json) {
        Log.i("IQTaxi", "GetCallDetailsTaskCompleted: " + json.toString());
        JSONArray callInfo=null;

        try {
            callInfo = json.getJSONArray("callInfo");

            // Several entries give a picker labelled "Call: 0", "Call: 1" and so on; the chosen
            // index feeds straight into pay.
            if(callInfo.length() > 1){
                Log.i("IQTaxi", String.format("GetCallDetailsTaskCompleted (multiple calls): %s", json.toString()));

                String[] for_alert=new String[callInfo.length()];
                for(int i=0;i<callInfo.length();i++){
                    for_alert[i] = String.format("Call: %d", i);
                }
                final JSONArray finalCallInfo = callInfo;
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(getContext().getString(R.string.select_call_to_pay))
                        .setItems(for_alert, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("IQTaxi", String.format("Call: %d Clicked", which));

                                try {
                                    // which is the index of the tapped label, and the labels were
                                    // built in the same order as callInfo.
                                    pay(finalCallInfo.getJSONObject(which));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            }
            else {
                Log.i("IQTaxi", String.format("GetCallDetailsTaskCompleted (one call): %s",json.toString()));
                // One entry pays directly; an empty array makes getJSONObject(0) throw, the catch
                // below logs it, and nothing is shown.
                pay(callInfo.getJSONObject(0));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void GetCallDetailsTaskFailedWithError(String error) {
        // A failure is only logged; the user sees no message.
        Log.i("IQTaxi", "GetCallDetailsTaskFailedWithError: " + error);
    }

    public void pay(JSONObject call_details){

        try {
            // Both keys must be present; a missing one throws and the catch below skips every
            // dialog.
            Integer payment_status = call_details.getInt("payment_status");
            Integer taxiStatus = call_details.getInt("taxiStatus");

            switch (payment_status) {
                case 0: //not confirmed
                    // Status 0 with taxiStatus 3 or 254 opens PayDialogFragment with the full
                    // details JSON; status 0 with any other taxiStatus shows the
                    // taxi_not_picked_up alert.
                    if (taxiStatus == 3 || taxiStatus == 254) {
                        Bundle bundle = new Bundle();
                        bundle.putString("call_details", call_details.toString());
                        // The dialog is kept in CallsFragment's static pay_dialogFragment field so
                        // other code can reach it.
                        CallsFragment.pay_dialogFragment = new PayDialogFragment();
                        CallsFragment.pay_dialogFragment.setArguments(bundle);
                        CallsFragment.pay_dialogFragment.show(custom_context.getFragmentManager(), "pay_dialog");

                    } else {
                        (new AlertDialog.Builder(getContext()))
                                .setTitle(getContext().getString(R.string.alert))
                                .setMessage(getContext().getString(R.string.taxi_not_picked_up))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {//do nothing
                                    }
                                }).setCancelable(false)
                                .create()
                                .show();
                    }
                    break;
                // Status 1 only tells the user the call is already paid.
                case 1: // already paid
                    (new AlertDialog.Builder(getContext()))
                            .setTitle(getContext().getString(R.string.alert))
                            .setMessage(getContext().getString(R.string.already_paid_call))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    //do nothing
                                }
                            }).setCancelable(false)
                            .create()
                            .show();
                    break;
                // Any other payment status does nothing.
                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one "label: value" line in HTML. With label "Price" and value "5.00", LTR gives
     * "<b>Price:</b> 5.00" and RTL gives "5.00 <b>:Price</b>".
     */
    private String localized_string(Context context, String first_string, String second_string) {
        //localized alert message string
        String text;
        // Layout direction exists only from API 17, so older devices always use the LTR order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = context.getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                //For RTL layout
                text = String.format(Locale.US, "%s <b>:%s</b>", second_string, first_string);
            } else {
                //For LTR layout
                text = String.format(Locale.US, "<b>%s:</b> %s", first_string, second_string);
            }
        } else {
            text = String.format(Locale.US, "<b>%s:</b> %s", first_string, second_string);
        }
        return text;
    }

    /**
     * roadNo 0 leaves out the road-number line. The same RTL/LTR ordering as localized_string
     * applies. A null roadNo would throw on unboxing in the == 0 test.
     */
    private String get_repeat_alert_message(Context context, String full_address,Integer roadNo,String destination){
        //localized alert message string
        String text;
        // In LTR with road number 0 the text is "<b>pickup:</b> address <br/> <b>destination:</b>
        // dest", and a non-zero number inserts a road-number line between them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = context.getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                //For RTL layout
                if(roadNo==0)  text=String.format(Locale.US, "%s <b>:%s</b> <br/> %s <b>:%s</b>", full_address,context.getString(R.string.pickup_word), destination,context.getString(R.string.app_destination));
                else text=String.format(Locale.US, "%s <b>:%s</b> <br/> %s <b>:%s</b> <br/> %s <b>:%s</b>", full_address,context.getString(R.string.pickup_word), roadNo.toString(), context.getString(R.string.calls_roadno), destination,context.getString(R.string.app_destination));
            } else {
                //For LTR layout
                if(roadNo==0)  text=String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s", context.getString(R.string.pickup_word),full_address, context.getString(R.string.app_destination),destination);
                else text=String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s <br/>  <b>%s:</b> %s", context.getString(R.string.pickup_word),full_address, context.getString(R.string.calls_roadno), roadNo.toString(),context.getString(R.string.app_destination), destination);
            }
        } else {
            if(roadNo==0)  text=String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s", context.getString(R.string.pickup_word),full_address, context.getString(R.string.app_destination),destination);
            else text=String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s <br/>  <b>%s:</b> %s", context.getString(R.string.pickup_word),full_address, context.getString(R.string.calls_roadno), roadNo.toString(),context.getString(R.string.app_destination), destination);
        }
        return text;
    }

    //10 BLOCKED, 11 FAVORITE
    public void update_favorites(int id,RequestQueue queue,Integer restrict_type, String comments, String alias){

        // Sends tp=upd to UserDriverFav.aspx with restrict_type 10 for block or 11 for favorite. The
        // request goes on the queue passed in, not on queue_request. "cmnt" is added only when
        // comments is non-empty; the favorite dialog hides its comment field, so that path
        // normally omits it.
        JSONObject params=new JSONObject();

        try {
            // Sends tp "upd", the restrict type, the DriverID, the encoded token, the optional
            // comment and the encoded alias.
            params.put("tp","upd");
            params.put("type",restrict_type);
            params.put("DriverID",id);
            params.put("token",Uri.encode(UserProfileHandler.token(getContext())));
            if(comments.length()!=0){
                params.put("cmnt",Uri.encode(comments));
            }
            params.put("alias",Uri.encode(alias));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString()!=null){
            // Alias and comments are Uri.encode'd when they are put in params, as is the token, so
            // the space replacement below finds none of theirs.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&","?").replace(" ","%20");
            // Unlike the driver lookups, this URL adds "UserDriverFav.aspx" to the base URL
            // instead of the postfix from ServerSettingHandler.
            String url = ServerSettingHandler.web_server_url(getContext())+"UserDriverFav.aspx"+stringParams;

            JsonObjectRequest req=new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        // Any JSON response is treated as success and shows the saved
                        // confirmation; its content is not checked.
                        @Override
                        public void onResponse(JSONObject response) {

                            final AlertDialog.Builder alertDialog_block = new AlertDialog.Builder(getContext());
                            LayoutInflater dialog_inflater = ((Activity)getContext()).getLayoutInflater();
                            View dialogView = dialog_inflater.inflate(R.layout.custom_alert_standard, null);
                            alertDialog_block.setView(dialogView);
                            TextView title=(TextView) dialogView.findViewById(R.id.title);
                            title.setText(R.string.alert);
                            TextView msg=(TextView) dialogView.findViewById(R.id.msg);
                            msg.setText(getContext().getResources().getString(R.string.saved_fav_block_confirm));
                            msg.setGravity(Gravity.CENTER);
                            Button cancel=(Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                            Button pos=(Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                            pos.setText(getContext().getResources().getText(R.string.ok));
                            cancel.setVisibility(View.GONE);
                            final AlertDialog alert = alertDialog_block.create();
                            pos.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Pressing OK bundles the adapter's current lists and then
                                    // calls get_blocked_fav, which loads fresh lists and restarts
                                    // CallsActivity with them.
                                    CallsFragment f = new CallsFragment();

                                    Bundle args = new Bundle();
                                    args.putStringArrayList("fav",favorites_taxis);
                                    args.putStringArrayList("block",blocked_taxis);
                                    args.putStringArrayList("full_block",blocked);
                                    args.putStringArrayList("full_fav",favorites);
                                    args.putIntegerArrayList("favorite_drivers",driver_ids);
                                    args.putIntegerArrayList("blocked_drivers",driver_ids_blocked);
                                    args.putStringArrayList("fav_alias",alias_fav);
                                    args.putStringArrayList("block_alias",alias_blocked);
                                    f.setArguments(args);
                                    get_blocked_fav();

                                    alert.dismiss();
                                }
                            });
                            alert.show();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed save is only printed; no dialog or toast is shown.
                            System.out.println("RESPONS_ERR");
                        }
                    }
            );
            req.setShouldCache(false);
            // Queued on the queue passed in, which the dialogs supply as update_request.
            queue.add(req);
        }
    }


    /**
     * Loads the user's blocked and favorite drivers, rebuilds every list from them and restarts
     * CallsActivity with the results as extras.
     */
    public void get_blocked_fav ()
    {
        JSONObject params = new JSONObject();

        try {
            params.put("tp","get");
            params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null){
            // Only the token is sent, already encoded, so no space replacement is needed here.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
            String url = ServerSettingHandler.web_server_url(getContext()) + "UserDriverFav.aspx" + stringParams;

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("IQTaxi", "Response of Call_Results: " + response);

                            try {
                                // error_code must be present and 0; a missing key lands in the
                                // catch with a toast, and a non-zero code shows the same toast.
                                int error_code = response.getInt("error_code");

                                if (error_code == 0) {
                                     // A non-empty drivers array replaces all eight lists before
                                     // filling them; an empty array replaces them with empty
                                     // lists, so a stale entry never survives a reload.
                                     if (response.getJSONArray("drivers").length() > 0) {
                                        JSONArray drivers_json = response.getJSONArray("drivers");
                                        blocked_taxis = new ArrayList<>();
                                        driver_ids_blocked = new ArrayList<>();
                                        favorites_taxis = new ArrayList<>();
                                        driver_ids = new ArrayList<>();
                                        favorites = new ArrayList<>();
                                        blocked = new ArrayList<>();
                                        alias_blocked=new ArrayList<>();
                                        alias_fav =new ArrayList<>();

                                        int taxi_no, id;
                                        String shift, alias,fulldriver;

                                        for (int i = 0; i < (drivers_json.length()); i++) {
                                            // Two independent checks: 10 fills the blocked lists
                                            // and 11 the favorite lists, and any other
                                            // restrict_type is skipped.
                                            if (drivers_json.getJSONObject(i).getInt("restrict_type") == 10) {
                                                taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                                id = drivers_json.getJSONObject(i).getInt("DriverID");
                                                shift = drivers_json.getJSONObject(i).getString("TaxiShift");

                                                // TaxiNo 42 with TaxiShift "B" gives "42B"; the
                                                // single-space shift gives "42". An empty shift also
                                                // gives "42", since appending "" changes nothing.
                                                if(!shift.equalsIgnoreCase(" ")){
                                                    fulldriver=String.valueOf(taxi_no)+shift;
                                                }
                                                else{
                                                    fulldriver=String.valueOf(taxi_no);
                                                }

                                                blocked.add(fulldriver);
                                                blocked_taxis.add(String.valueOf(taxi_no));
                                                driver_ids_blocked.add(id);

                                                // The alias is appended right after the id, keeping
                                                // alias_blocked parallel to driver_ids_blocked.
                                                alias = drivers_json.getJSONObject(i).getString("alias");
                                                alias_blocked.add(alias);
                                            }

                                            if (drivers_json.getJSONObject(i).getInt("restrict_type") == 11) {
                                                taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                                id = drivers_json.getJSONObject(i).getInt("DriverID");
                                                    shift = drivers_json.getJSONObject(i).getString("TaxiShift");

                                                if(!shift.equalsIgnoreCase(" ")){
                                                    fulldriver=String.valueOf(taxi_no)+shift;
                                                }
                                                else{
                                                    fulldriver=String.valueOf(taxi_no);
                                                }

                                                favorites.add(fulldriver);
                                                favorites_taxis.add(String.valueOf(taxi_no));
                                                driver_ids.add(id);

                                                // Same pairing for favorites: alias_fav index i
                                                // belongs to driver_ids index i.
                                                alias = drivers_json.getJSONObject(i).getString("alias");
                                                alias_fav.add(alias);
                                            }
                                        }
                                    } else {
                                        blocked_taxis = new ArrayList<>();
                                        driver_ids_blocked = new ArrayList<>();
                                        favorites_taxis = new ArrayList<>();
                                        driver_ids = new ArrayList<>();
                                        favorites = new ArrayList<>();
                                        blocked=new ArrayList<>();
                                        alias_fav =new ArrayList<>();
                                        alias_blocked=new ArrayList<>();
                                    }
                                    CallsFragment f = new CallsFragment();

                                    // Uses the same keys as the Bundle built in update_favorites;
                                    // the lists go on as extras to the new CallsActivity.
                                    Bundle args = new Bundle();
                                    args.putStringArrayList("fav",favorites_taxis);
                                    args.putStringArrayList("block",blocked_taxis);
                                    args.putStringArrayList("full_block",blocked);
                                    args.putStringArrayList("full_fav",favorites);
                                    args.putIntegerArrayList("favorite_drivers",driver_ids);
                                    args.putIntegerArrayList("blocked_drivers",driver_ids_blocked);
                                    args.putStringArrayList("fav_alias",alias_fav);
                                    args.putStringArrayList("block_alias",alias_blocked);
                                    f.setArguments(args);

                                    ((Activity)getContext()).finish();
                                    // The current activity is finished and a new CallsActivity
                                    // started, so a new adapter is built from the fresh lists.
                                    Intent intent = new Intent(getContext(),CallsActivity.class);
                                    intent.putExtras(args);
                                    getContext().startActivity(intent);

                                }
                                else {
                                    Log.i("IQTaxi", getContext().getResources().getString(R.string.something_went_wrong));
                                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("IQTaxi", "Error Response: " +error);
                            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
            req.setShouldCache(false);
            // Needs blocked_request to exist, which only getView creates.
            blocked_request.add(req);
        }
    }

    /**
     * A fallback route estimate through the public Distance Matrix service that passes its
     * distance, text and time on to get_cost.
     */
    public void get_distance(){

        // Maps a bare language code to a full locale tag for the request.
        JSONObject lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
            lang_dict.put("bg", "bg_BG");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String lang_for_send;

        // Before Lollipop the raw locale string is sent unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getContext().getResources().getConfiguration().locale.toString();
            Log.d("IQTAXI", "current language: " + lang_for_send);
        }
        else{
            try {
                // Locale "el" maps to "el_GR"; a locale such as "en_GB" is not a key, so getString
                // throws and the raw "en_GB" is sent instead.
                lang_for_send = lang_dict.getString(getContext().getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getContext().getResources().getConfiguration().locale.toString();
            }
            Log.d("IQTAXI", "current language: " + lang_for_send);
        }
        double des_lat = 0.000000;
        double des_lng = 0.000000;


        // Pick-up coordinates are stored as integers scaled by a million: 38000000 becomes 38.0.
        double my_lat_d = CallDataHandler.pick_up_lat_int(getContext()) / Math.pow(10, 6);
        double my_lng_d = CallDataHandler.pick_up_long_int(getContext()) / Math.pow(10, 6);


        Log.i("IQTaxi", "my_lat_d: "+my_lat_d+" my_lng_d: "+my_lng_d+" des_lat: "+des_lat+" des_lng: "+des_lng);

        // Slots 0 to 2 receive the distance value, the distance text and the duration text from
        // the response.
        final String[] distance = new String[5];

        JSONObject paramsDistance = new JSONObject();

        try {
            paramsDistance.put("sensor", "false");
            paramsDistance.put("language", lang_for_send);
            // destinations carries the pick-up, while origins carries des_lat and des_lng, which
            // are fixed at zero in this method.
            paramsDistance.put("destinations", (my_lat_d + "," + my_lng_d));
            paramsDistance.put("origins", (des_lat + "," + des_lng));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (paramsDistance.toString() != null) {
            String stringParamsDistance = JsonParamsToString.convertToString(paramsDistance);
            stringParamsDistance = stringParamsDistance.replaceFirst("&", "?");

            // The key comes from the profile's "google_key" entry; without it the string stays
            // empty.
            String api_key = "";
            JSONObject profile=UserProfileHandler.user_profile(getContext());
            try {
                if (profile.has("google_key")) api_key = profile.getString("google_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String urlDistance;
            // An empty key sends the request over plain http with no key parameter; a non-empty
            // key switches to https and appends "&key=".
            if (api_key == null )
            {
                urlDistance = "http://maps.googleapis.com/maps/api/distancematrix/json";
                Log.i("IQTaxi","with no api key");
                urlDistance = urlDistance + stringParamsDistance;
            }
            else if (api_key.equalsIgnoreCase("")){
                urlDistance = "http://maps.googleapis.com/maps/api/distancematrix/json";
                Log.i("IQTaxi","with no api key");
                urlDistance = urlDistance + stringParamsDistance;
            }
            else {
                urlDistance = "https://maps.googleapis.com/maps/api/distancematrix/json";
                urlDistance = urlDistance + stringParamsDistance+"&key="+api_key;
                Log.i("IQTaxi","with api key");
            }

            Log.i("IQTaxi","Distance URL params: "+stringParamsDistance);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, urlDistance, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Reads rows[0].elements[0]; an answer without those entries
                                // throws, the catch logs it and get_cost is never called.
                                JSONObject distanceTemp = response.getJSONArray("rows")
                                        .getJSONObject(0)
                                        .getJSONArray("elements")
                                        .getJSONObject(0)
                                        .getJSONObject("distance");
                                JSONObject estTime = response.getJSONArray("rows")
                                        .getJSONObject(0)
                                        .getJSONArray("elements")
                                        .getJSONObject(0)
                                        .getJSONObject("duration");

                                // The distance value is taken as text, in meters as the service
                                // returns it, and passed on unchanged as finalDistance.
                                distance[0] = distanceTemp.get("value").toString();
                                distance[1] = distanceTemp.get("text").toString();
                                distance[2] = estTime.get("text").toString();

                                String finalDistance = distance[0];
                                String finalKilometers = distance[1];
                                String finalTime = distance[2];

                                Log.d("RouteCostTask",
                                        "Value: " + finalDistance + ", Kilometers: " + finalKilometers + ", Estimated timie: " + finalTime);

                                // Hands the scaled pick-up, the zero destination and the three
                                // strings to get_cost.
                                get_cost( my_lat_d, my_lng_d,  des_lat, des_lng ,finalDistance,finalKilometers,finalTime);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
            // Needs queue_request, created on the first getView.
            queue_request.add(jsObjRequest);

        }
    }

    /**
     * Entry point for a route estimate. It converts the scaled pick-up to degrees and asks the
     * directions service through get_route.
     */
    public void get_distance_MAP(double my_lat, double my_lng, double dest_lat, double dest_lng){

        double des_lat = dest_lat;
        double des_lng = dest_lng;

        Log.i("OK1", String.valueOf(CallDataHandler.pick_up_lat_int(getContext())));
        Log.i("OK2", String.valueOf(CallDataHandler.pick_up_long_int(getContext())));
        // Scales the integer pick-up back to degrees: 38000000 becomes 38.0. The destination
        // arrives in degrees already.
        double my_lat_d = my_lat / Math.pow(10, 6);
        double my_lng_d = my_lng / Math.pow(10, 6);


        Log.i("IQTaxi", "my_lat_d: "+my_lat_d+" my_lng_d: "+my_lng_d+" des_lat: "+des_lat+" des_lng: "+des_lng);

        // The directions request lists longitude before latitude for both points, asks for a
        // single route without steps and carries the token from ServerSettingHandler.
        String url="https://api.mapbox.com/directions/v5/mapbox/driving/"+String.valueOf(my_lng_d)+","+String.valueOf(my_lat_d)+";"+String.valueOf(des_lng)+","+String.valueOf(des_lat)+".json?access_token="+ServerSettingHandler.mapBoxToken(getContext())+"&alternatives=false&steps=false";
        // Logs only the part before "access_token=", so the token itself stays out of the log.
        Log.i("UR UR",url.split("access_token=")[0]);

        // Sends on the shared queue_request.
        get_route(url,queue_request,my_lat_d, my_lng_d, des_lat, des_lng);

    }

    //route request (Mapbox directions), falls back to get_distance on failure
    public void get_route (String url,RequestQueue route_request,Double my_lat_d, Double my_lng_d, Double des_lat, Double des_lng)
    {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A code other than "Ok", or no code at all, falls back to
                            // get_distance; only an "Ok" answer is parsed here.
                            if (response.has("code")) {
                                if (!response.getString("code").equals("Ok")) {
                                    get_distance();
                                } else {
                                    JSONArray routes = response.getJSONArray("routes");
                                    JSONObject routes_obj = routes.getJSONObject(0);
                                    double distance = routes_obj.getDouble("distance");
                                    DecimalFormat distanceToKiloms = new DecimalFormat("#.#");
                                    double time = routes_obj.getDouble("duration");
                                    // A duration of 3725 seconds gives hours 1, remainder 125,
                                    // mins 2 and secs 5. finalTime then holds each non-zero count
                                    // followed by a fixed numeric text, and a trip under a minute
                                    // leaves it empty.
                                    int hours = (int) time / 3600;
                                    int remainder = (int) time - hours * 3600;
                                    int mins = remainder / 60;
                                    remainder = remainder - mins * 60;
                                    int secs = remainder;
                                    String finalTime = "";
                                    if (hours != 0) {
                                        finalTime = String.valueOf(hours) + " 2131230894";
                                    }
                                    if (mins != 0) {
                                        finalTime += " " + String.valueOf(mins) + " 2131230938";
                                    }

                                    // The distance of 12345.67 meters formats as "12345.7", and
                                    // divided by 1000 as "12.3" for the kilometer text.
                                    String finalDistance = distanceToKiloms.format(distance); //rest for mil nice
                                    String finalKilometers = distanceToKiloms.format(distance / 1000) + " 2131230911"; //kilometers

                                    // A metric setting without "k" switches the text to miles:
                                    // 12.34567 km times 0.62137 is about 7.671, formatted as
                                    // "7.7".
                                    if (!UserProfileHandler.user_distance_metric(getContext()).toLowerCase().contains("k")) {
                                        double distanceInMiles = (distance / 1000) * 0.6213709712028503;
                                        DecimalFormat distanceToM = new DecimalFormat("#.#");
                                        String finalDistanceM = distanceToM.format(distanceInMiles); //rest for mil nice
                                        finalKilometers = finalDistanceM + " 2131230935"; //miles
                                    }

                                    Log.d("RouteCostTask2", "Value: " + finalDistance + ", Kilometers: " + finalKilometers + ", Estimated timie: " + finalTime);
                                    // The route results pass on to the nearby-taxi request, which
                                    // calls get_cost once it succeeds.
                                    get_refreshed_estimated_time(my_lat_d, my_lng_d, des_lat, des_lng, finalDistance, finalKilometers, finalTime);
                                }
                            }
                            else {
                                get_distance();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed directions request also falls back to get_distance.
                        get_distance();
                    }
                }
        );
        route_request.add(req);
    }
    /**
     * Asks the server for up to 15 nearby taxis at the pick-up, then calls get_cost with the route
     * values it received.
     */
    public void get_refreshed_estimated_time(double my_lat_d, double my_lng_d, double des_lat, double des_lng ,String finalDistance,String finalKilometers,String finalTime) {

        JSONObject lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
            lang_dict.put("bg", "bg_BG");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String lang_for_send;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getContext().getResources().getConfiguration().locale.toString();
        }
        else{
            try {
                lang_for_send = lang_dict.getString(getContext().getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getContext().getResources().getConfiguration().locale.toString();
            }

        }
        String web_server_url = String.format(Locale.US, "%s%s",
                ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));

        System.out.println(my_lat_d);
        System.out.println(my_lng_d);

        // Dropping the dot makes an integer string: 23.7275 becomes "237275". Shorter than eight
        // characters gets one "0" appended, giving "2372750"; only one zero is ever added.
        String pos_x=String.valueOf(my_lng_d).replace(".","");
        String pos_y=String.valueOf(my_lat_d).replace(".","");
        if(pos_x.length()<8)
            pos_x = pos_x+"0";
        if(pos_y.length()<8)
            pos_y = pos_y+"0";
        int posx = Integer.parseInt(pos_x);
        int posy = Integer.parseInt(pos_y);
        // The token is appended without encoding, followed by the position, vehicle type, language
        // and a topCount of 15.
        String url = web_server_url + "?calltype=call&tp=near_json" + "&token=" + UserProfileHandler.token(getContext()) + "&posX=" + posx + "&posY=" + posy + "&vehType=taxi&get_vehtypes=true&lang="+lang_for_send+"&topCount=15";
        System.out.println("REFRESH taxis url: " + web_server_url);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.has("Result")) {
                            try {
                                if (response.getString("Result").contains("OK")) //Its OK and we got taxis
                                {
                                    // Reads the first taxi's estTime in seconds and converts it
                                    // with integer division: "150" becomes 2 minutes, and "30"
                                    // becomes 0, which is raised to 1.
                                    String est_time_i = response.getJSONArray("taxis").getJSONObject(0).getString("estTime");

                                    Integer taxi_est_time = Integer.parseInt(est_time_i);
                                    taxi_est_time = taxi_est_time / 60;
                                    if (taxi_est_time == 0) taxi_est_time = 1;

                                    // GET THE PRICE
                                    get_cost( my_lat_d, my_lng_d,  des_lat, des_lng, finalDistance, finalKilometers, finalTime);

                                } else if (response.getString("Result").contains("ERROR")) {
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        // The tag lets every request still waiting on queue_request with this tag be cancelled at
        // once.
        req.setTag("get_near_by_taxis");
        queue_request.add(req);

    }
    /**
     * Requests a cost estimate from the server; the answer is only logged.
     */
    public void get_cost( double my_lat_d, double my_lng_d, double des_lat, double des_lng ,String finalDistance,String finalKilometers,String finalTime)
    {
        Log.d("IQTAXI", "Kilometers: " + finalKilometers + ", Time: " + finalTime);

        JSONObject params = new JSONObject();

        try {

            params.put("tp", "cost");
            // The start uses the stored integers scaled by a million, while the end uses the
            // degree values passed in.
            params.put("startX", CallDataHandler.pick_up_long_int(getContext()));
            params.put("startY", CallDataHandler.pick_up_lat_int(getContext()));
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
            params.put("endX", des_lng);
            params.put("endY", des_lat);
            // dist is the distance string from the route step, in meters.
            params.put("dist", finalDistance);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");
            String web_server_url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));

            String url = web_server_url;
            url = url + stringParams;

            Log.i("IQTaxi", "Cost URL: " + web_server_url);

            StringRequest myReq = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {


                            // The cost answer is only written to the log.
                            Log.i("IQTaxi", "Cost response: " + response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );
            // Needs queue_request, created on the first getView.
            queue_request.add(myReq);


        }

    }

    // used for get place at for destination point(end point)
    private GeoPoint getLatLongFromAddress(String address) {
        // Stays null unless the geocoder returns at least one address.
        GeoPoint p = null;

        Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
        try {
            // Asks for at most one match for the address text.
            List<Address> addresses = geoCoder.getFromLocationName(address, 1);
            if (addresses.size() > 0) {
                // Degrees are scaled by a million and truncated to int: 38.5 becomes 38500000, and
                // dividing by 1000000 gives 38.5 again.
                p = new GeoPoint((int) (addresses.get(0).getLatitude() * 1E6),
                        (int) (addresses.get(0).getLongitude() * 1E6));
                double lat = (double) p.getLatitudeE6() / 1000000;
                double lng = (double) p.getLongitudeE6() / 1000000;
                Log.d("Latitude", "" + lat);
                Log.d("Longitude", "" + lng);

            }
        } catch (Exception e) {
            // Any failure, such as the geocoder service being unavailable, is printed and the
            // method returns null.
            e.printStackTrace();
        }

        return p;
    }

}
