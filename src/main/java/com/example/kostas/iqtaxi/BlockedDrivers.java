/*
 * Shows the user's blocked drivers in a list and sends driver updates to the same server page.
 * onCreateView inflates the layout, builds a Volley queue and calls get_blocked, which issues a
 * GET with tp=get and the user token. The response listener keeps entries with restrict_type 10
 * and fills blocked_list through yourAdapter, passing aliases and driver IDs in matching order.
 * onStop cancels pending tagged requests, and onDestroy also stops the queue. edit_favorites sends
 * a tp=upd request on a queue the caller supplies.
 */
package com.example.kostas.iqtaxi;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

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

public class BlockedDrivers extends Fragment {

    RelativeLayout  rootView;
    /**
     * Aliases shown in the list; position i belongs to the driver at driver_ids position i. A new
     * list replaces it each time a response containing drivers arrives.
     */
    ArrayList<String> blocked_taxis;
    SharedPreferences shared_preferences;
    /**
     * Driver IDs in the same order as blocked_taxis; null until the first response that contains
     * drivers.
     */
    ArrayList<Integer> driver_ids;
    RequestQueue blocked_request;
    ListView blockedList;
    public BlockedDrivers() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_blocked_drivers, container, false);
        blockedList = (ListView) rootView.findViewById(R.id.blocked_list);
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Each view creation builds its own queue, stopped in onDestroy. Requests on it are tagged
        // "OK" so that onStop and onDestroy can cancel them.
        blocked_request = Volley.newRequestQueue(getActivity());
        // Starts empty, so the list shows nothing until a response arrives; a response with an
        // empty drivers array leaves it empty.
        blocked_taxis = new ArrayList<>();
        // The request is asynchronous, so the view is returned before any driver is in the list.
        get_blocked();
        return rootView;
    }

    /**
     * Builds the query and queues the request; the list is filled later in onResponse, which
     * Volley delivers on the main thread.
     */
    public void get_blocked()
    {
        JSONObject dataBlocked = new JSONObject();
        try {
            dataBlocked.put("tp", "get");
            // Uri.encode percent-encodes the token so that characters such as '&' or '=' in it
            // cannot split the query string.
            dataBlocked.put("token",Uri.encode(UserProfileHandler.token(getContext())));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (dataBlocked.toString() != null) {
            // Replacing only the first '&' with '?' turns the parameters into a query string;
            // converted text "&tp=get&token=abc" would make the URL end in
            // "UserDriverFav.aspx?tp=get&token=abc".
            String blockedParams = JsonParamsToString.convertToString(dataBlocked).replaceFirst("&","?");
            String blocked_url = ServerSettingHandler.web_server_url(getActivity())+"UserDriverFav.aspx" + blockedParams;
            System.out.println("before");
            System.out.println("after");
            System.out.println(ServerSettingHandler.web_server_url(getActivity()));
            final JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, blocked_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("IQTaxi", "Response2 of Call_Results: " + response);
                    try {
                        // A nonzero error_code is only logged. A missing error_code, drivers key
                        // or entry field throws JSONException, which the catch below prints, and
                        // the list keeps what it showed before.
                        if(response.getInt("error_code")==0)
                        {
                            if(response.has("drivers")) {
                                if(response.getJSONArray("drivers").length()>0) {
                                    JSONArray drivers_json = response.getJSONArray("drivers");
                                    // Fresh lists for each response, so a reload does not append
                                    // to the previous entries.
                                    blocked_taxis = new ArrayList<>();
                                    driver_ids = new ArrayList<>();

                                    for (int i = 0; i < drivers_json.length(); i++) {
                                        // restrict_type 10 marks a blocked driver
                                        if (drivers_json.getJSONObject(i).getInt("restrict_type") == 10) {
                                            int taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                            int id = drivers_json.getJSONObject(i).getInt("DriverID");
                                            String fname = drivers_json.getJSONObject(i).getString("FName");
                                            String lname = drivers_json.getJSONObject(i).getString("LName");
                                            String taxi_shift = drivers_json.getJSONObject(i).getString("TaxiShift");
                                            String alias = drivers_json.getJSONObject(i).getString("alias");
                                            String full_driver="";
                                            if(taxi_shift.length()!=0)
                                            if(!taxi_shift.equalsIgnoreCase(" ")) {

                                                full_driver+=taxi_shift;
                                            }
                                            if(fname.length()!=0)
                                            {
                                                full_driver+="_" + fname;
                                            }
                                            if(lname.length()!=0)
                                            {
                                                full_driver +=  "_" + lname;
                                            }
                                            // Alias and ID are added together, so row i of the
                                            // list maps to driver_ids.get(i).
                                            blocked_taxis.add(alias);
                                            driver_ids.add(id);
                                        }
                                    }
                                    // If no entry had restrict_type 10, no adapter is set and the
                                    // list keeps whatever it showed before.
                                    if (blocked_taxis.size() > 0) {
                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, blocked_taxis.toArray(new String[0]));
                                        // The aliases go in as an array and the IDs as the list
                                        // itself, so both must keep the same order.
                                        blockedList.setAdapter(new yourAdapter(getContext(), blocked_taxis.toArray(new String[0]), driver_ids, "blocked"));
                                    }

                                }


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
                Log.i("IQTaxi", "Error Response: " + error);

            }
        });
            req.setTag("OK");
            blocked_request.add(req);

        }
    }
    @Override
    public void onDestroy() {
         super.onDestroy();
          System.out.println("AKA");
         blocked_request.cancelAll("OK");
         blocked_request.stop();
    }
    @Override
    public void onStop() {
         super.onStop();
         System.out.println("AKA1");
         blocked_request.cancelAll("OK");
    }

    /**
     * Sends a tp=upd change for one driver. restrict_type goes as "type" (get_blocked treats 10 as
     * blocked), and the alias is always sent. comments must be non-null and goes as "cmnt" only
     * when non-empty. The request uses the caller's queue without the "OK" tag, so this fragment's
     * onStop and onDestroy do not cancel it.
     */
    public void edit_favorites(int id, RequestQueue update_request, final Integer restrict_type, String comments, String alias)
    {
        JSONObject dataFav = new JSONObject();
        try {
            dataFav.put("tp", "upd");
            dataFav.put("type", restrict_type);
            dataFav.put("DriverID", id);
            dataFav.put("token",Uri.encode(UserProfileHandler.token(getContext())));
            if(comments.length()!=0)
            {
                dataFav.put("cmnt",comments);
            }
            dataFav.put("alias", alias);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (dataFav.toString() != null) {
            String faviq = JsonParamsToString.convertToString(dataFav).replaceFirst("&","?");
            String faviq_url = ServerSettingHandler.web_server_url(getActivity())+"UserDriverFav.aspx" + faviq;
            final JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, faviq_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println("RESPONS");
                    System.out.println(response);
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse (VolleyError error){
                            System.out.println("RESPONS_ERR");

                        }
                    });
            // The reply is only printed; this fragment's list is not refreshed by it.
            update_request.add(req);
        }
    }

}
