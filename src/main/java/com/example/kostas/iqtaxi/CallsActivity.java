/*
 * Loads the user's blocked and favorite drivers from the server and hands them to a CallsFragment
 * shown in fragment_container. onCreate reads driver lists from the intent extras, wires both back
 * controls to finish, creates a Volley queue and calls get_blocked. The response listener splits
 * entries by restrict_type into two sets of four index-aligned lists: taxi numbers,
 * number-plus-shift labels, driver IDs and aliases. Those eight lists become the fragment's
 * arguments, and the slide direction of the transaction follows the layout direction.
 */
package com.example.kostas.iqtaxi;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;

import misc.JsonParamsToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallsActivity extends AppCompatActivity {
    Bundle extras;
    /**
     * Favorite taxi numbers as text; position i matches full_drivers, driver_ids and
     * favorites_alias at i.
     */
    ArrayList<String> favorite_taxis;
    /**
     * Blocked taxi numbers as text; position i matches full_drivers_blocked, driver_ids_blocked
     * and blocked_alias at i.
     */
    ArrayList<String> blocked_taxis;
    ArrayList<String> all_block_shift;
    ArrayList<String> all_fav_shift;
    ArrayList<Integer> favorite_drivers;
    ArrayList<Integer> blocked_drivers;
    ArrayList<String> favorites_alias;
    ArrayList<String> blocked_alias;
    ArrayList<String> favorites_alas;
    TextView back;
    ImageView back_img;
    RequestQueue blocked_request;
    ArrayList<String> full_drivers;
    ArrayList<String> full_drivers_blocked;
    ArrayList<Integer> driver_ids;
    ArrayList<Integer> driver_ids_blocked;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls);
        extras  = this.getIntent().getExtras();
        // Without extras these fields stay null. Later, get_blocked replaces blocked_alias with
        // server data, while favorite_drivers, blocked_drivers, favorites_alas and the two shift
        // lists keep their intent values.
        if(extras!=null) {
            favorite_drivers = extras.getIntegerArrayList("favorite_drivers");
            blocked_drivers =  extras.getIntegerArrayList("blocked_drivers");
            favorites_alas =  extras.getStringArrayList("fav_alias");
            blocked_alias = extras.getStringArrayList("block_alias");
            all_block_shift = extras.getStringArrayList("full_block");
            all_fav_shift = extras.getStringArrayList("full_fav");
        }
        back= (TextView) findViewById(R.id.back_txt);
        back_img  = (ImageView) findViewById(R.id.backBut);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        blocked_request =  Volley.newRequestQueue(this);
        blocked_request.start();
        // The fragment is added only when the reply arrives. Volley posts that reply to the main
        // thread, so it cannot run before onCreate returns and container is assigned.
        get_blocked();
        container = (LinearLayout) findViewById(R.id.fragment_container);
    }
    private LinearLayout container;
    /**
     * Queues a tp=get request with the encoded token; all list building and fragment display
     * happen in the listener.
     */
    public void get_blocked()
    {
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "get");
            // Percent-encoding keeps characters in the token from breaking the query string.
            params.put("token",Uri.encode(UserProfileHandler.token(this)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (params.toString() != null) {
            // Turns the first '&' into '?' so the parameters start the URL's query, as in
            // BlockedDrivers.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&","?");
            String url = ServerSettingHandler.web_server_url(this)+"UserDriverFav.aspx" + stringParams;
            final JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Skips the whole update while the activity is closing, so no fragment
                    // transaction runs on a finishing activity.
                    if (isFinishing()) return;
                    Log.i("IQTaxi", "Response of Call_Results: " + response);
                    try {
                        // A nonzero error_code is only logged, and no fragment is shown. A missing
                        // drivers array or entry field throws JSONException, caught below, and
                        // again no fragment is shown.
                        if(response.getInt("error_code")==0)
                        {
                           if(response.getJSONArray("drivers").length()>0) {
                                JSONArray drivers_json = response.getJSONArray("drivers");
                                // All eight lists are recreated so each response starts from empty
                                // ones, including blocked_alias, which onCreate filled from the
                                // extras.
                                blocked_taxis = new ArrayList<>();
                                driver_ids_blocked = new ArrayList<>();
                                favorite_taxis = new ArrayList<>();
                                driver_ids = new ArrayList<>();
                               full_drivers  = new ArrayList<String>();
                               full_drivers_blocked  = new ArrayList<String>();
                               blocked_alias  = new ArrayList<String>();
                               favorites_alias = new ArrayList<String>();

                                // Entries whose restrict_type is neither 10 nor 11 are skipped.
                                // Each matching entry appends to all four lists of its kind, which
                                // keeps those lists index-aligned.
                                for (int i = 0; i < drivers_json.length(); i++) {
                                    // restrict_type 10 marks a blocked driver, 11 a favorite one
                                    if (drivers_json.getJSONObject(i).getInt("restrict_type") == 10) {
                                        int taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                        int id = drivers_json.getJSONObject(i).getInt("DriverID");
                                        String taxi_shift = drivers_json.getJSONObject(i).getString("TaxiShift");
                                        String full_driver_block="";
                                        // The label is the taxi number followed by the shift:
                                        // TaxiNo 42 with TaxiShift "B" gives "42B", and a shift of
                                        // exactly one space gives "42". An empty shift also yields
                                        // "42", since appending "" adds nothing.
                                        if(!taxi_shift.equalsIgnoreCase(" "))
                                             full_driver_block = String.valueOf(taxi_no) + taxi_shift;
                                        else
                                            full_driver_block = String.valueOf(taxi_no);

                                        full_drivers_blocked.add(full_driver_block);
                                        blocked_taxis.add(String.valueOf(taxi_no));
                                        driver_ids_blocked.add(id);
                                        String alias = drivers_json.getJSONObject(i).getString("alias");
                                        blocked_alias.add(alias);

                                    }
                                    // A separate if rather than else-if; both checks read the same
                                    // value, so at most one of them matches.
                                    if (drivers_json.getJSONObject(i).getInt("restrict_type") == 11) {
                                        int taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                        int id = drivers_json.getJSONObject(i).getInt("DriverID");
                                        String taxi_shift = drivers_json.getJSONObject(i).getString("TaxiShift");
                                        String full_driver = "";
                                        if(!taxi_shift.equalsIgnoreCase(" ")) {
                                            full_driver = String.valueOf(taxi_no) + taxi_shift;
                                        }
                                        else
                                           full_driver = String.valueOf(taxi_no);

                                        full_drivers.add(full_driver);
                                        favorite_taxis.add(String.valueOf(taxi_no));
                                        driver_ids.add(id);
                                        String alias = drivers_json.getJSONObject(i).getString("alias");
                                        favorites_alias.add(alias);


                                    }
                                }
                            }
                            else
                           {
                               // An empty drivers array still reaches the fragment code below,
                               // which then passes eight empty lists.
                               blocked_taxis = new ArrayList<>();
                               driver_ids_blocked = new ArrayList<>();
                               favorite_taxis = new ArrayList<>();
                               driver_ids = new ArrayList<>();
                               full_drivers  = new ArrayList<String>();
                               full_drivers_blocked  = new ArrayList<String>();
                               favorites_alias = new ArrayList<String>();
                               blocked_alias  = new ArrayList<String>();
                           }
                            // getLayoutDirection exists only from API 17, so older devices take
                            // the left-to-right animations in the final else branch.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            {
                                Configuration config = getResources().getConfiguration();
                                //Layout is right to left
                                if(config.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL) {

                                    // In right-to-left layouts the animations are mirrored: the
                                    // new fragment slides in from the left, and popping slides it
                                    // back out to the left.
                                    CallsFragment fragment = new CallsFragment();
                                    // Six of these keys (full_block, full_fav, favorite_drivers,
                                    // blocked_drivers, fav_alias, block_alias) are the same ones
                                    // onCreate reads from the intent extras.
                                    Bundle drivers_data = new Bundle();
                                    drivers_data.putStringArrayList("fav",favorite_taxis);
                                    drivers_data.putStringArrayList("block",blocked_taxis);
                                    drivers_data.putStringArrayList("full_block",full_drivers_blocked);
                                    drivers_data.putStringArrayList("full_fav",full_drivers);
                                    drivers_data.putIntegerArrayList("favorite_drivers",driver_ids);
                                    drivers_data.putIntegerArrayList("blocked_drivers",driver_ids_blocked);
                                    drivers_data.putStringArrayList("fav_alias",favorites_alias);
                                    drivers_data.putStringArrayList("block_alias",blocked_alias);
                                    fragment.setArguments(drivers_data);
                                    // replace drops any fragment already in the container, so only
                                    // the latest lists are shown. commitAllowingStateLoss lets the
                                    // commit go ahead even if the reply arrives after the activity
                                    // saved its state; such a transaction is lost if the activity
                                    // is restored from that state.
                                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right,R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                                            .replace(R.id.fragment_container, fragment)
                                            .addToBackStack(null)
                                            .commitAllowingStateLoss();
                                }
                                else{

                                    CallsFragment fragment = new CallsFragment();
                                    Bundle drivers_data = new Bundle();
                                    drivers_data.putStringArrayList("fav",favorite_taxis);
                                    drivers_data.putStringArrayList("block",blocked_taxis);
                                    drivers_data.putStringArrayList("full_block",full_drivers_blocked);
                                    drivers_data.putStringArrayList("full_fav",full_drivers);
                                    drivers_data.putIntegerArrayList("favorite_drivers",driver_ids);
                                    drivers_data.putIntegerArrayList("blocked_drivers",driver_ids_blocked);
                                    drivers_data.putStringArrayList("fav_alias",favorites_alias);
                                    drivers_data.putStringArrayList("block_alias",blocked_alias);
                                    fragment.setArguments(drivers_data);
                                    // Left-to-right order: the fragment enters from the right, and
                                    // the pop animations bring the previous view back from the
                                    // left.
                                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                                            .replace(R.id.fragment_container, fragment)
                                            .addToBackStack(null)
                                            .commitAllowingStateLoss();
                                }
                            }
                            else{

                                // Same arguments and animations as the left-to-right branch above.
                                CallsFragment fragment = new CallsFragment();
                                Bundle drivers_data = new Bundle();
                                drivers_data.putStringArrayList("fav",favorite_taxis);
                                drivers_data.putStringArrayList("block",blocked_taxis);
                                drivers_data.putStringArrayList("full_block",full_drivers_blocked);
                                drivers_data.putStringArrayList("full_fav",full_drivers);
                                drivers_data.putIntegerArrayList("favorite_drivers",driver_ids);
                                drivers_data.putIntegerArrayList("blocked_drivers",driver_ids_blocked);
                                drivers_data.putStringArrayList("fav_alias",favorites_alias);
                                drivers_data.putStringArrayList("block_alias",blocked_alias);
                                fragment.setArguments(drivers_data);
                                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                                        .replace(R.id.fragment_container, fragment)
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                            }

                        }
                        else {
                            Log.i("IQTaxi", getResources().getString(R.string.something_went_wrong));


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse (VolleyError error){
                            // A network or server error is only logged, and fragment_container
                            // stays empty.
                            Log.i("IQTaxi", "Error Response: " + error);

                        }
                    });
            blocked_request.add(req);

        }
    }
    /**
     * finish is called without super, so Back closes the activity at once instead of first popping
     * the fragment that the transaction added to the back stack.
     */
    @Override
    public void onBackPressed() {
        finish();

    }
}
