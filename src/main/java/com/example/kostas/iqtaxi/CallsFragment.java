/*
 * Shows the user's past calls in a swipeable list loaded from the server, and lets the user delete
 * a call or open its trip details. onCreateView reads the favorite and blocked driver lists from
 * the fragment arguments, builds the swipe menu and listeners, and starts get_calls_history. Each
 * history reply refills the shared calls list, builds a parallel type_rate list that marks each
 * call as blocked, favorite or neither, and installs a new CallsAdapter over them. Deleting goes
 * through a confirmation dialog to remove_call, whose success triggers another history load, while
 * get_distance chains into get_cost, which writes a cost reply into one call's payment.
 */
package com.example.kostas.iqtaxi;

import Adapters.CallsAdapter;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import misc.JsonParamsToString;

import objects.Call;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
*
* This Fragment is responsible for the history of calls of the User
*
 */

public class CallsFragment extends Fragment{

    /**
     * Inflated root layout; when a swipe menu is created, each item is sized from its current
     * width.
     */
    FrameLayout rootView;
    /**
     * Index of the row last tapped, or -1 when none. Every reload resets it to -1 before the new
     * rows arrive. Being public static, it is one value shared across instances and readable from
     * other classes.
     */
    public static int position_selected;
    ProgressBar progress_bar;
    /**
     * Rows the list shows. Every CallsAdapter built here gets this same list object, so clearing
     * or changing it affects what the adapter shows once it is notified. Only entries whose
     * IsRantevou is false are added, so an index here need not match the index in the server's
     * Calls array.
     */
    ArrayList<Call> calls;
    ArrayList<String> history_CallID;
    ArrayList<String> history_date;
    ArrayList<String> history_RoadName;
    ArrayList<String> history_Municipality;
    ArrayList<String> history_Result;
    ArrayList<String> history_rating_driver;
    ArrayList<String> history_rating_taxi;
    ArrayList<String> history_payments;
    ArrayList<Boolean> history_IsRantevou;
    ArrayList<String> history_Destination;
    ArrayList<String> history_lat;
    ArrayList<String> history_lon;
    ArrayList<Integer> history_RoadNo;
    /**
     * Volley queue created once per view. It carries the history, distance and cost requests, and
     * the history request on it is cancelled by tag when the view is destroyed.
     */
    RequestQueue queue_request;
    SwipeMenuListView calls_list;
    SwipeMenuCreator creator;
    SwipeMenuCreator creator2;
    SwipeMenu menu2;
    CallsAdapter calls_adapter;
    /**
     * Public static checkbox; toggling it either way reloads the history, and the checked state
     * itself is not read here.
     */
    public static CheckBox visible_or_not;
    String prev_clicked_tag;

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * The next six lists come from the fragment arguments. Bundle getters return null for an
     * absent key, and of these lists only the two shift lists are null-checked before use. The
     * shift lists hold strings that are matched as substrings against each call's Result.
     */
    ArrayList<Integer> favorite_drivers;
    ArrayList<Integer> blocked_drivers;
    ArrayList<String> favorites_alias;
    ArrayList<String> blocked_alias;
    ArrayList<String> all_block_shift;
    ArrayList<String> all_fav_shift;
    ArrayList<String> swipe_status;
    public static DialogFragment pay_dialogFragment;
    /**
     * Parallel to calls: the entry at index x is 10, 11 or 0 for calls.get(x). It is rebuilt in
     * full after each successful history reply.
     */
    ArrayList<Integer> type_rate;


    /**
     * Queue that both get_favorites and get_blocked add their requests to.
     */
    RequestQueue favorites_request;

    /**
     * Filled by get_favorites: the alias at index i belongs to the driver id at the same index in
     * driver_ids.
     */
    ArrayList<String> favorites_taxis;
    ArrayList<Integer> driver_ids;

    /**
     * Filled by get_blocked, pairing aliases and driver ids by index in the same way.
     */
    ArrayList<String> blocked_taxis;
    ArrayList<Integer> driver_ids_blocked;

    /**
     * Each flag is set to true only after its load returns a non-empty drivers array, and nothing
     * here sets it back to false.
     */
    Boolean completed_get_favorites = false;
    Boolean completed_get_blocked = false;
    boolean left_to_right = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Reset on every view creation so that no row counts as selected until the user taps one.
        position_selected = -1;
        prev_clicked_tag="";

        calls = new ArrayList<>();

        history_CallID = new ArrayList<>();
        history_date  = new ArrayList<>();
        history_RoadName = new ArrayList<>();
        history_Municipality =  new ArrayList<>();
        history_Result = new ArrayList<>();
        history_Destination = new ArrayList<>();
        history_rating_driver= new ArrayList<>();
        history_rating_taxi = new ArrayList<>();
        history_lat = new ArrayList<String>();
        history_lon = new ArrayList<String>();
        history_payments = new ArrayList<String>();
        history_IsRantevou = new ArrayList<Boolean>();
        history_RoadNo = new ArrayList<Integer>();

        // getArguments returns null when no arguments were set, so the fragment must be created
        // with a bundle or the reads below throw.
        Bundle extras = this.getArguments();


        favorite_drivers = extras.getIntegerArrayList("favorite_drivers");
        blocked_drivers = extras.getIntegerArrayList("blocked_drivers");
        favorites_alias = extras.getStringArrayList("fav_alias");
        blocked_alias = extras.getStringArrayList("block_alias");
        all_block_shift = extras.getStringArrayList("full_block");
        all_fav_shift = extras.getStringArrayList("full_fav");


        // attachToRoot is false: the container only supplies layout parameters, and the framework
        // attaches the returned view itself.
        rootView = (FrameLayout) inflater.inflate(
                R.layout.fragment_calls, container, false);

        progress_bar =  (ProgressBar) rootView.findViewById(R.id.call_progress_bar);
        // A fresh queue is made for each created view. Other requests in this class are added to
        // different queues.
        queue_request = Volley.newRequestQueue(getActivity());


        calls_list = (SwipeMenuListView) rootView.findViewById(R.id.calls_list);

        // The load starts before the listeners below are set. Volley delivers its reply later on
        // the main thread, so the list and its listeners are ready by the time the reply is
        // handled.
        get_calls_history();

        visible_or_not = (CheckBox) rootView.findViewById(R.id.visible_or_not_calls);
        // A reload here clears calls right away. Any row position captured earlier, for example by
        // an open delete dialog, may then point past the end of the list.
        visible_or_not.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.i("IQTaxi", "refresh");
                position_selected = -1;
                get_calls_history();

            }

        });


        // step 1. create a MenuCreator
         creator = new SwipeMenuCreator() {

            // Builds two items per row: index 0 is the red delete item and index 1 is the black
            // route item. onMenuItemClick switches on these indexes, so reordering the items swaps
            // the actions.
            @Override
            public void create(SwipeMenu menu) {


                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 0, 0)));
                // Each item takes a quarter of the root width, so on a 1080 px root each is 270 px
                // and the two together take 540 px. getWidth returns 0 if the root has not been
                // laid out yet.
                deleteItem.setWidth(rootView.getWidth() / 4);
                deleteItem.setIcon(R.drawable.recyclebin);
                menu.addMenuItem(deleteItem);

                // create "route" item
                SwipeMenuItem viewItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                viewItem.setBackground(new ColorDrawable(Color.rgb(0, 0, 0)));
                viewItem.setWidth(rootView.getWidth() / 4);
                // set a icon
                viewItem.setIcon(R.drawable.routewh);
                // add to menu
                menu.addMenuItem(viewItem);
            }
        };

         // Single-item menu with a route icon on a red background, also sized to a quarter of the
         // root width.
         creator2 = new SwipeMenuCreator() {


            @Override
            public void create(SwipeMenu menu2) {

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(android.graphics.Color.rgb(255, 0, 0)));
                deleteItem.setWidth(rootView.getWidth() / 4);

                // set a icon
                deleteItem.setIcon(R.drawable.routewh);
                // add to menu
                menu2.addMenuItem(deleteItem);
            }
        };



        // The list is given creator, so every row gets the two-item delete and route menu.
        calls_list.setMenuCreator(creator);

        calls_list.setSwipeDirection(SwipeMenuListView.DIRECTION_RIGHT);

        // The same bounce easing is used both when a row's menu opens and when it closes.
        calls_list.setOpenInterpolator(new BounceInterpolator());

        calls_list.setCloseInterpolator(new BounceInterpolator());

        calls_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Marks the row as checked and notifies the adapter so it can redraw the
                // selection. The tapped index is then kept in the static position_selected.
                calls_list.setItemChecked(position, true);
                calls_adapter.notifyDataSetChanged();
                position_selected = position;
            }

        });



        // set MenuListener
       calls_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {


           /*
            * We use onMenuItemClick when we click the two buttons (delete, route)
            * for the item
            */

            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {

                // index is the item's position inside the menu as added by creator: 0 is delete
                // and 1 is route.
                switch (index) {
                    case 0:
                    {
                        // The dialog uses a custom layout with its own buttons instead of the
                        // builder's buttons, so each button listener has to dismiss the dialog
                        // itself.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater_call = LayoutInflater.from(getActivity());
                        final View dialogView = inflater_call.inflate(R.layout.custom_alert_standard, null);
                        alertBuilder.setView(dialogView);


                        TextView title = (TextView)dialogView.findViewById(R.id.title);
                        title.setText(getActivity().getResources().getString(R.string.trip_remove_title));

                        TextView msg = (TextView)dialogView.findViewById(R.id.msg);
                        msg.setText(getActivity().getResources().getString(R.string.trip_remove));

                        Button NegativeBtn = (Button)dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                        Button PositiveBtn = (Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);

                        PositiveBtn.setText(getActivity().getResources().getText(R.string.yes));
                        NegativeBtn.setText(getActivity().getResources().getString(R.string.no));

                        // The dialog is created before the button listeners are set so that they
                        // can capture it as a final local.
                        final AlertDialog alert = alertBuilder.create();

                        NegativeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();

                            }
                        });

                        PositiveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();

                                // calls is read when Yes is tapped, not when the row was swiped,
                                // so position must still index the same call at that moment.
                                remove_call(calls.get(position).getCallID());

                            }
                        });

                        alert.show();

                        break;
                    }
                    case 1: {

                        // These keys are what CallTripInfo receives. pick_lat takes getGeoY and
                        // pick_lon takes getGeoX, matching how the history reply maps GeoY to
                        // latitude and GeoX to longitude.
                        Bundle bundle = new Bundle();
                        bundle.putString("destination", calls.get(position).getDestination());
                        bundle.putString("date", calls.get(position).getDate());
                        bundle.putString("pickup", calls.get(position).getRoadName());
                        bundle.putString("pick_lat", calls.get(position).getGeoY());
                        bundle.putString("pick_lon", calls.get(position).getGeoX());
                        bundle.putString("callID", calls.get(position).getCallID());

                        CallTripInfo tripInfoDialog = new CallTripInfo();
                        tripInfoDialog.setArguments(bundle);
                        // Full-screen dialog style; it must be set before show for the style to
                        // take effect.
                        tripInfoDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog); // For fullscreen DialogFragment
                        tripInfoDialog.show(getFragmentManager(), "call_taxi_dialog_fragment");

                        break;
                    }

                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });


        return rootView;
    }




    /*
    * get the full history of the user from server
     */

    public void get_calls_history() {

        // The spinner is hidden again on the success path after its try/catch and on the error
        // path.
        progress_bar.setVisibility(View.VISIBLE);


        // Cleared before the request is sent, so the backing list stays empty until the reply
        // arrives; the list shown is told, so it shows no rows meanwhile.
        calls.clear();
        // The adapter is null until the first reply that yields at least one row.
        if (calls_adapter != null) calls_adapter.notifyDataSetChanged();


        String encoded_token = Uri.encode(UserProfileHandler.token(getActivity()));
        String decoded_token = "";
        try {
            decoded_token = URLDecoder.decode(encoded_token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int decoded_token_length = decoded_token.length();

        // The token is percent-encoded because these parameters end up in a URL query string. A
        // JSONException here only prints, and the request is still sent with whatever was put.
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "call");
            params.put("tp","lc");
            params.put("callid", -1);
            params.put("token",Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("top", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(params.toString()!=null) {
            // The first '&' of the converted string becomes '?', so a string such as "&a=1&b=2"
            // turns into "?a=1&b=2", which is appended directly to the base URL.
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");

            // The base URL is web_server_url followed by postfix_url. Locale.US keeps the
            // formatting independent of the device locale.
            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

            String url = web_server_url + stringParams;

            Log.i("IQTaxi", "lc: " + url);

            // GET with a null body. The listener runs on the main thread, so it can touch views
            // directly.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("IQTaxi", "Response2 of Call_Results: " + response);

                    try {
                        // The status check is a substring test, not an equality test.
                        if (response.getString("status").contains("OK")) {
                            // An empty Calls array goes to the no-previous-calls alert, and calls
                            // stays empty.
                            if (response.getJSONArray("Calls").length() > 0) {

                                JSONArray calls_json = response.getJSONArray("Calls");

                                for (int i = 0; i < calls_json.length(); i++) {

                                    // These getters throw JSONException for a missing key. That
                                    // ends the whole loop: the catch shows a toast, no new adapter
                                    // is built, and calls keeps only the entries added before the
                                    // failure.
                                    String CallID = calls_json.getJSONObject(i).getString("CallID");
                                    String date = calls_json.getJSONObject(i).getString("date");
                                    String RoadName = calls_json.getJSONObject(i).getString("RoadName");
                                    String Municipality = calls_json.getJSONObject(i).getString("Municipality");
                                    Boolean IsRantevou = calls_json.getJSONObject(i).getBoolean("IsRantevou");
                                    String Result = calls_json.getJSONObject(i).getString("Result");
                                    String Destination = calls_json.getJSONObject(i).getString("Destination");
                                    String rating_driver = calls_json.getJSONObject(i).getString("rating_driver");
                                    String rating_taxi = calls_json.getJSONObject(i).getString("rating_taxi");
                                    String payment =  calls_json.getJSONObject(i).getString("payment");
                                    // Defaults to 0.0 when amount_calculated is absent or not
                                    // numeric, because that exception is swallowed locally.
                                    Double amount_calculated = 0.0;
                                    try {
                                        amount_calculated = calls_json.getJSONObject(i).getDouble("amount_calculated");
                                    } catch (JSONException ex) {

                                    }


                                    // GeoX is read as longitude and GeoY as latitude. The Call
                                    // constructor takes lon before lat.
                                    String lon = calls_json.getJSONObject(i).getString("GeoX");
                                    String lat = calls_json.getJSONObject(i).getString("GeoY");

                                    // RoadNo is 0 when the key is absent. getInt still throws if
                                    // the key is present but not numeric.
                                    Integer RoadNo = 0;
                                    if (calls_json.getJSONObject(i).has("RoadNo")) {
                                        RoadNo = calls_json.getJSONObject(i).getInt("RoadNo");
                                    }

                                    Log.i("IQTaxi", "lc RoadNo: " + RoadNo);

                                    // Takes the text before "amountCalculated", then the part
                                    // after the first ':', up to the first ','. For example,
                                    // {"cost":12.5,"amountCalculated":... yields {"cost":12.5,"
                                    // then 12.5," then 12.5. A non-empty payment with no ':'
                                    // before that marker has no index 1, and split throws
                                    // ArrayIndexOutOfBoundsException, which the JSONException
                                    // catch does not handle.
                                    String payAmount = null;
                                    if (payment.length()!=0) {
                                        payAmount = payment.split("amountCalculated")[0].split(":")[1].split(",")[0];
                                    }

                                    Call call = new Call(CallID, date, RoadName, Municipality, IsRantevou, Result, Destination, rating_driver, rating_taxi, payment, lon, lat, RoadNo,amount_calculated);

                                    // Entries with IsRantevou true are skipped entirely. Kept
                                    // calls store amount_calculated as their estimated cost.
                                    if(!IsRantevou) {
                                        call.setEstimatedCost(amount_calculated);
                                        calls.add(call);
                                    }


                                }

                                type_rate = new ArrayList<Integer>();

                                // 10: blocked driver, 11: favorite driver, 0: neither
                                for (int x = 0; x < calls.size(); x++) {

                                    // Blocked shifts are checked before favorites, so a call
                                    // matching both is marked 10. For example, Result "ABC 12"
                                    // with block list ["12"] and favorite list ["ABC"] gives 10.
                                    // Matching is a substring test.
                                    boolean found = false;

                                    if (all_block_shift != null) {
                                        for (int c = 0; c < all_block_shift.size(); c++) {

                                            if (calls.get(x).getResult().contains(all_block_shift.get(c))) {
                                                type_rate.add(10);
                                                found = true;
                                                break;
                                            }

                                        }

                                    }
                                    if (all_fav_shift != null && !found) {
                                        for (int c = 0; c < all_fav_shift.size(); c++) {
                                            if (calls.get(x).getResult().contains(all_fav_shift.get(c))) {
                                                type_rate.add(11);
                                                found = true;
                                                break;
                                            }
                                        }

                                    }

                                    // Exactly one value is added for each call, which keeps
                                    // type_rate the same length as calls for the adapter.
                                    if (!found) {
                                        type_rate.add(0);
                                    }


                                }

                                // The adapter is only built when at least one call survived the
                                // IsRantevou filter and the view still exists, since getView is
                                // null after onDestroyView. If every entry was filtered out, the
                                // list stays empty and no alert is shown.
                                if (calls.size() > 0) {
                                    if(getView()!=null) {
                                        calls_adapter = new CallsAdapter(getActivity(), R.layout.call_row_full_screen, calls, all_fav_shift, all_block_shift, type_rate, favorites_alias, blocked_alias, favorite_drivers, blocked_drivers);
                                        calls_list.setAdapter(calls_adapter);
                                    }

                                }

                            } else {


                                // This alert only appears when the server sent an empty array, not
                                // when every entry was filtered out.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.no_previous_calls))
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).setCancelable(false).create().show();

                            }
                        } else {
                            // A non-OK status is only logged and toasted. calls stays empty
                            // because it was cleared before the request.
                            Log.i("IQTaxi", getResources().getString(R.string.something_went_wrong));
                            Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();

                        Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                    }

                    // Reached after both the normal path and the JSONException catch, so the
                    // spinner hides in either case.
                    progress_bar.setVisibility(View.GONE);


                }




            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                    // On a network or HTTP error the list stays empty, since calls was cleared
                    // before the request.
                    progress_bar.setVisibility(View.GONE);

                    Log.i("IQTaxi", "Error Response: " + error);

                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();


                }
            });


            // onDestroyView cancels by this tag. Caching is off so that each load reaches the
            // server.
            req.setTag("GET_COST");
            req.setShouldCache(false);
            queue_request.add(req);


        }
    }


    /*
    This function is used in order to build the json that is used to remove a call from
    the history
     */

    public JSONObject buildJsonRemoveCall(int call_id) {

        System.out.println("CALL_ID IS");
        System.out.println(call_id);
        // Uses the same tp and calltype values and the same token encoding as the map in
        // remove_call. Errors while putting only print, so a partial object can be returned.
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "remove_call");
            params.put("callID", call_id);
            params.put("calltype", "call_v2");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params;
    }

    /**
     * Blocking HTTP POST that returns the reply parsed as a JSONObject, so it must run off the
     * main thread, as removeCall.doInBackground does. It returns null when the reply is not a JSON
     * object. For example, any exception leaves result as "", and a missing stream sets "Did not
     * work!"; both then fail to parse.
     */
    public JSONObject postJsonObjectCall(String url, JSONObject jsonBody) {
        InputStream inputStream = null;
        String result = "";
        try {

            // 1. create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // 2. make POST request to the given URL
            HttpPost httpPost = new HttpPost(url);

            Log.i("URL IS ", url);


            String json = "";

            json = jsonBody.toString();

            System.out.println(json);

            // 5. set json to StringEntity
            StringEntity se = new StringEntity(json, "UTF-8");

            // 6. set httpPost Entity
            se.setContentType("application/json");
            // The body is sent as UTF-8 text with an application/json content type.
            httpPost.setEntity(se);

            // 8. Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // 9. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // 10. convert inputstream to string
            if (inputStream != null) {
                result = convertInputCall(inputStream);
                Log.i(" result14 ", result);

            } else {
                result = "Did not work!";
                Log.i(" result2 ", result);
            }

        } catch (Exception e) {
            // Any failure in the block above leaves result at its earlier value, and that value
            // then fails to parse, producing a null return.
            Log.d("InputStream", e.getLocalizedMessage());
        }

        // 11. return result
        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // 10. convert inputstream to string
    private String convertInputCall(InputStream inputStream) throws IOException
    {
        // readLine drops line breaks, so a reply split over several lines is joined into one
        // string; for JSON this only removes whitespace between tokens. Bytes are decoded with the
        // platform default charset.
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        // Closes the caller's stream, so the stream must not be read again afterwards.
        inputStream.close();
        return result;

    }


    /*
    * HTTP post that removes a call from the history; on success the history is reloaded
     */

    public void remove_call(String call_id) {

        // Same base URL as the history load, with calltype sent both in the query string and in
        // the body.
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

        String calltype_query = "?calltype=call_v2";

        web_server_url = web_server_url + calltype_query;
        RequestQueue queue_req = Volley.newRequestQueue(getActivity());
        Map<String, String> params = new HashMap<String, String>();
        params.put("tp", "remove_call");
        params.put("callID", call_id);
        params.put("calltype", "call_v2");
        params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

        // Every value in this body is a string, including callID. buildJsonRemoveCall sends
        // callID as a number instead.
        JSONObject parameters = new JSONObject(params);

        // POST with the map turned into a JSON body. Volley's JsonObjectRequest parses the reply
        // into a JSONObject before the listener runs.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, web_server_url, parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {

                        System.out.println("RESULT IS");
                        System.out.println(result);
                        if(result!=null) {
                            try {
                                // error_code 0 clears the selection and reloads the history. A
                                // missing error_code throws, is caught, and nothing is reloaded.
                                if (result.getInt("error_code") == 0) {

                                    position_selected = -1;
                                    get_calls_history();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are only printed, and the list keeps showing the removed call.
                error.printStackTrace();

            }
        });

        // The request goes on a newly created queue, so the tag cancel in onDestroyView does not
        // reach it.
        Volley.newRequestQueue(getActivity()).add(jsonRequest);
    }




    @Override
    public void onDestroyView() {
        // Only requests tagged GET_COST are cancelled. The untagged distance and cost requests on
        // queue_request keep running.
        super.onDestroyView();

        // Cancels the pending history load, the request tagged "GET_COST".
        queue_request.cancelAll("GET_COST");

        Log.i("IQTaxi","On destroy");



    }




    /**
     * Fetches the user's driver restrictions and keeps only entries whose restrict_type is 11.
     * Aliases go into favorites_taxis and ids into driver_ids at matching indexes.
     */
    public void get_favorites() {


        JSONObject params = new JSONObject();
        try {
            params.put("tp", "get");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");

            // This URL uses UserDriverFav.aspx on web_server_url directly, without postfix_url.
            String url = ServerSettingHandler.web_server_url(getActivity()) + "UserDriverFav.aspx";
            url = url + stringParams;
            System.out.println(url);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("IQTaxi", "Response of Call_Results: " + response);

                    try {
                        if (response.getInt("error_code") == 0) {
                            // An empty drivers array leaves both lists and the completion flag
                            // unchanged.
                            if (response.getJSONArray("drivers").length() > 0) {

                                JSONArray drivers_json = response.getJSONArray("drivers");

                                // Both lists are replaced rather than appended to, so each reply
                                // fully defines them.
                                favorites_taxis = new ArrayList<String>();
                                driver_ids = new ArrayList<Integer>();

                                for (int i = 0; i < drivers_json.length(); i++) {
                                    if (drivers_json.getJSONObject(i).getInt("restrict_type") == 11) {

                                        int taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                        int id = drivers_json.getJSONObject(i).getInt("DriverID");
                                        String fname = drivers_json.getJSONObject(i).getString("FName");
                                        String lname = drivers_json.getJSONObject(i).getString("LName");
                                        String TaxiShift = drivers_json.getJSONObject(i).getString("TaxiShift");
                                        String alias = drivers_json.getJSONObject(i).getString("alias");

                                        // Builds TaxiShift (skipped when empty or a single space),
                                        // then "_" plus fname, then "_" plus lname. TaxiShift "A",
                                        // fname "F", lname "L" gives "A_F_L", while a single-space
                                        // TaxiShift gives "_F_L".
                                        String name_new = "";

                                        if (TaxiShift.length() == 0) {

                                        } else {
                                            if (!TaxiShift.equalsIgnoreCase(" ")) {
                                                name_new = TaxiShift;
                                            }

                                        }

                                        if (fname.length() == 0) {

                                        } else {
                                            name_new = name_new + "_" + fname;
                                        }

                                        if (lname.length() == 0) {

                                        } else {
                                            name_new = name_new + "_" + lname;
                                        }


                                        // The alias and the DriverID are stored, keeping both
                                        // lists aligned by index.
                                        favorites_taxis.add(alias);
                                        driver_ids.add(id);

                                    }

                                }

                                System.out.println("FAV NAMES");
                                System.out.println(favorites_taxis);

                                System.out.println(driver_ids);


                                completed_get_favorites = true;


                            }
                        } else {
                            // A non-zero error_code is only logged. getActivity returns null if
                            // the fragment is already detached.
                            Log.i("IQTaxi", getActivity().getResources().getString(R.string.something_went_wrong));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();

                    }


                }


            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("IQTaxi", "Error Response: " + error);

                }
            });


            // Tagged NOK rather than GET_COST, so onDestroyView does not cancel it.
            req.setTag("NOK");
            req.setShouldCache(false);
            favorites_request.add(req);


        }

    }




    /**
     * Same request and endpoint as get_favorites, but it keeps entries whose restrict_type is 10,
     * the same code that marks blocked calls in type_rate.
     */
    public void get_blocked() {

        JSONObject params = new JSONObject();
        try {
            params.put("tp", "get");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");

            String url = ServerSettingHandler.web_server_url(getActivity()) + "UserDriverFav.aspx";
            url = url + stringParams;
            System.out.println(url);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("IQTaxi", "Response of Call_Results: " + response);

                    try {
                        if (response.getInt("error_code") == 0) {
                            if (response.getJSONArray("drivers").length() > 0) {

                                JSONArray drivers_json = response.getJSONArray("drivers");

                                // Replaced on each reply that has drivers, with aliases and ids
                                // paired by index.
                                blocked_taxis = new ArrayList<String>();
                                driver_ids_blocked = new ArrayList<Integer>();

                                for (int i = 0; i < drivers_json.length(); i++) {
                                    if (drivers_json.getJSONObject(i).getInt("restrict_type") == 10) {

                                        int taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                        int id = drivers_json.getJSONObject(i).getInt("DriverID");
                                        String fname = drivers_json.getJSONObject(i).getString("FName");
                                        String lname = drivers_json.getJSONObject(i).getString("LName");
                                        String TaxiShift = drivers_json.getJSONObject(i).getString("TaxiShift");
                                        String alias = drivers_json.getJSONObject(i).getString("alias");

                                        String name_new = "";

                                        if (TaxiShift.length() == 0) {

                                        } else {
                                            if (!TaxiShift.equalsIgnoreCase(" ")) {


                                                name_new = TaxiShift;
                                            }

                                        }

                                        if (fname.length() == 0) {

                                        } else {
                                            name_new = name_new + "_" + fname;
                                        }

                                        if (lname.length() == 0) {

                                        } else {
                                            name_new = name_new + "_" + lname;
                                        }


                                        // As in get_favorites, the alias is stored, not the
                                        // assembled name.
                                        blocked_taxis.add(alias);
                                        driver_ids_blocked.add(id);

                                    }

                                }


                                System.out.println("FAV NAMES");
                                System.out.println(blocked_taxis);

                                System.out.println(driver_ids_blocked);


                                // Set only when the drivers array is non-empty, even if no entry
                                // had restrict_type 10.
                                completed_get_blocked = true;

                            }
                        } else {
                            Log.i("IQTaxi", getActivity().getResources().getString(R.string.something_went_wrong));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();

                    }


                }


            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("IQTaxi", "Error Response: " + error);

                }
            });


            req.setTag("NOK");
            req.setShouldCache(false);
            // Shares the favorites queue and the NOK tag with get_favorites.
            favorites_request.add(req);


        }

    }







    /**
     * Parses the four coordinate strings, asks the distance matrix service for the route, then
     * passes the distance and duration to get_cost for the row at position. Double.parseDouble
     * throws NumberFormatException for text that is not numeric, and nothing here catches it.
     */
    public void get_distance(String des_lat_str, String des_lon_str, String lat, String lon, final int position) {

        // Maps a bare language code to the locale string sent as the language parameter.
        JSONObject lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
            lang_dict.put("bg", "bg_BG");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String lang_for_send = "";
        // Before Lollipop the locale string is sent as is. Later versions look it up in lang_dict
        // and fall back to the raw string, so locale "el" sends "el_GR", while "en_US", not being
        // a key, throws, is caught, and sends "en_US".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.d("IQTAXI", "current language: " + lang_for_send);

        } else {


            try

            {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch(JSONException e1)

            {
                e1.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }

            Log.d("IQTAXI", "current language: " + lang_for_send);
        }


        final double des_lat = Double.parseDouble(des_lat_str);
        final double des_lng = Double.parseDouble(des_lon_str);
        final double my_lat_d = Double.parseDouble(lat);
        final double my_lng_d = Double.parseDouble(lon);

        Log.i("IQTaxi", "my_lat_d: " + my_lat_d + " my_lng_d: " + my_lng_d + " des_lat: " + des_lat + " des_lng: " + des_lng);

        // The final array lets the listener store results. Slots 0 to 2 hold the distance value,
        // the distance text and the duration text.
        final String[] distance = new String[5];


        JSONObject paramsDistance = new JSONObject();
        try {
            paramsDistance.put("sensor", "false");
            paramsDistance.put("language", lang_for_send);

            // origins gets the des pair and destinations gets the lat/lon pair, each written as
            // "latitude,longitude".
            paramsDistance.put("destinations", my_lat_d + "," + my_lng_d);
            paramsDistance.put("origins", des_lat + "," + des_lng);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        if (paramsDistance.toString() != null) {
            String stringParamsDistance = JsonParamsToString.convertToString(paramsDistance);
            stringParamsDistance = stringParamsDistance.replaceFirst("&", "?");

            String urlDistance = "http://maps.googleapis.com/maps/api/distancematrix/json";
            urlDistance = urlDistance + stringParamsDistance;

            Log.i("IQTaxi", "Distance URL: " + urlDistance);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlDistance, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Reads only the first row and its first element. A missing distance or
                        // duration throws JSONException, and get_cost is then not called.
                        JSONObject distanceInfo = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance");
                        JSONObject estTime = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration");

                        // value is the numeric distance that get_cost sends as dist. text holds
                        // the service's display strings for distance and time.
                        distance[0] = distanceInfo.get("value").toString();
                        distance[1] = distanceInfo.get("text").toString();
                        distance[2] = estTime.get("text").toString();



                    String finalDistance = distance[0];
                    String finalKilometers = distance[1];
                    String finalTime = distance[2];


                    Log.d("RouteCostTask", "Value: " + finalDistance +
                            ", Kilometers: " + finalKilometers +
                            ", Estimated timie: " + finalTime);


                    get_cost(my_lat_d, my_lng_d,des_lat,des_lng,finalDistance,finalKilometers,finalTime, position);

                    } catch(JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {
                // Errors are ignored: no cost request is made and the row's payment is left as it
                // was.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }
            );

            jsObjRequest.setShouldCache(false);
            // Untagged, so this request outlives onDestroyView's tag cancel.
            queue_request.add(jsObjRequest);
        }


    }


    /**
     * Builds a cost query where X is longitude and Y is latitude, matching GeoX and GeoY:
     * startX/startY come from the my pair, endX/endY from the des pair, and dist is the distance
     * value string.
     */
    public void get_cost(double my_lat_d, double my_lng_d,
                         double des_lat, double des_lng, String finalDistance, String finalKilometers,String finalTime, final int position) {
        Log.d("IQTAXI", "Kilometers: " + finalKilometers + ", Time: " + finalTime);

        JSONObject params = new JSONObject();
        try {
            params.put("tp", "cost");
            params.put("startX", my_lng_d);
            params.put("startY", my_lat_d);
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("endX", des_lng);
            params.put("endY", des_lat);
            params.put("dist", finalDistance);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        if(params.toString()!=null) {
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

            String url = web_server_url;
            url = url + stringParams;

            Log.i("IQTaxi", "Cost URL: " + url);


            // StringRequest hands the raw reply text to the listener without parsing it.
            StringRequest myReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("IQTaxi", "Cost response: " + response);

                    // The whole reply text becomes the payment of the row at position, so position
                    // must still index calls when the reply arrives.
                    calls.get(position).setPayment(response);

                    // A new adapter is built over the same lists so that the changed payment is
                    // drawn.
                    calls_adapter = new CallsAdapter(getActivity(), R.layout.call_row_full_screen, calls, all_fav_shift, all_block_shift, type_rate, favorites_alias, blocked_alias,favorite_drivers,blocked_drivers);
                    calls_list.setAdapter(calls_adapter);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });


            myReq.setShouldCache(false);
            queue_request.add(myReq);
        }
    }




    /**
     * Returns false for every position; pos is not read.
     */
    private boolean showDeleteButton(int pos)
    {
        return false;
    }






    /*
     * Remove the entry from the list of the calls
     */

    class removeCall extends AsyncTask<String, Void, JSONObject> {




        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread, which the blocking post needs. The URL is web_server_url plus
         * "client.aspx?calltype=call_v2", without postfix_url.
         */
        protected JSONObject doInBackground(String... call_ids) {

            // call_ids[0] must be a decimal integer string. parseInt throws otherwise, and the task
            // fails in the background.
            int call_id = Integer.parseInt(call_ids[0]);
            String web_server_url = ServerSettingHandler.web_server_url(getActivity()) + "client.aspx?calltype=call_v2";
            return postJsonObjectCall(web_server_url, buildJsonRemoveCall(call_id));
        }

        /**
         * Runs on the main thread with the same success handling as remove_call. A null result,
         * from a failed request or an unparsable reply, changes nothing.
         */
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            System.out.println("RESULT IS");
            System.out.println(result);
            if(result!=null) {
                try {
                    if (result.getInt("error_code") == 0) {

                        position_selected = -1;
                        get_calls_history();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }





}
