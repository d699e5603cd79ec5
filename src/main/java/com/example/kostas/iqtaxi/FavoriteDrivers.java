/*
 * Fetches the user's driver restrictions from UserDriverFav.aspx with a Volley GET request. It
 * keeps only entries whose restrict_type is 11 and fills the ListView with their aliases through
 * yourAdapter, passing the matching driver ids and the mode "fav". Each onCreateView starts a new
 * fetch on a fresh queue. onStop cancels requests tagged "NOK", and onDestroy cancels them and
 * stops the queue.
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

public class FavoriteDrivers extends Fragment {

    RelativeLayout rootView;
    ListView favoritesList;
    SharedPreferences shared_preferences;
    /**
     * The list of aliases runs in parallel with driver_ids: each matching driver adds one entry to
     * both lists together.
     */
    ArrayList<String> favorites_taxis;

    ArrayList<Integer> driver_ids;
    String toWrite;
    RequestQueue unselect_request;

    RequestQueue favorites_request;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FavoriteDrivers() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_favorite_drivers, container, false);
        favoritesList = (ListView) rootView.findViewById(R.id.favorite_list);
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Requests on this queue are tagged "NOK" so that onStop and onDestroy can cancel them;
        // onDestroy also stops the queue.
        favorites_request =   Volley.newRequestQueue(getActivity());

        favorites_taxis = new ArrayList<String>();
        // Runs on every view creation, for example each time DriversActivity swaps in a new
        // FavoriteDrivers.
        get_favorites();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void get_favorites(){

        JSONObject json = new JSONObject();
        try {

            // Sends the action "get" with the URL-encoded user token as query parameters.
            json.put("tp", "get");
            json.put("token", Uri.encode(UserProfileHandler.token(getContext())));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(json.toString() != null) {
            String postPart = JsonParamsToString.convertToString(json);
            String webservice = "UserDriverFav.aspx";
            // Starts the query string: if the converted parameters read "&tp=get&token=abc", the
            // URL ends in "?tp=get&token=abc".
            postPart = postPart.replaceFirst("&", "?");
            String web_server_url = ServerSettingHandler.web_server_url(getActivity()) + webservice + postPart;

            // The request is a GET with no body; Volley delivers both callbacks on the main
            // thread, so the ListView can be updated directly.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, web_server_url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("IQTaxi", "Response of Call_Results: " + response);
                            try {

                                // A missing error_code throws JSONException, which the catch below
                                // logs, leaving the list unchanged.
                                int errorCode = response.getInt("error_code");

                                if (errorCode == 0) {

                                    if(response.has("drivers")){

                                        // With no "drivers" key or an empty array, no adapter is
                                        // set, so the list keeps its previous adapter or stays
                                        // empty on first load.
                                        if(response.getJSONArray("drivers").length() > 0){
                                            JSONArray drivers_json = response.getJSONArray("drivers");
                                            // Fresh lists per response keep entries from an
                                            // earlier reply out of the new adapter.
                                            favorites_taxis = new ArrayList<String>();
                                            driver_ids = new ArrayList<Integer>();

                                            for(int i=0; i<drivers_json.length(); i++){

                                                // Only entries of restrict type 11 are favorites
                                                if(drivers_json.getJSONObject(i).getInt("restrict_type") == 11) {

                                                    int taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                                    int driver_id = drivers_json.getJSONObject(i).getInt("DriverID");

                                                   String fname = drivers_json.getJSONObject(i).getString("FName");
                                                   String lname = drivers_json.getJSONObject(i).getString("LName");
                                                   String taxi_shift = drivers_json.getJSONObject(i).getString("TaxiShift");
                                                   // A missing TaxiNo, DriverID, FName, LName,
                                                   // TaxiShift or alias key throws. That abandons the
                                                   // whole loop and skips setting the adapter.
                                                   String alias = drivers_json.getJSONObject(i).getString("alias");

                                                    String taxi_driver_description = "";

                                                    if(taxi_shift.length() != 0) {
                                                        if(!(taxi_shift.equalsIgnoreCase(" "))) {
                                                            taxi_driver_description = taxi_shift;
                                                        }else{
                                                            taxi_driver_description = "";
                                                        }
                                                    }
                                                    if(fname.length() != 0) {
                                                        taxi_driver_description = taxi_driver_description + "_" + fname;
                                                    }
                                                    if(lname.length() != 0) {
                                                        taxi_driver_description = taxi_driver_description + "_" + lname;
                                                    }

                                                    // Appended together, so adapter position i
                                                    // corresponds to driver_ids.get(i).
                                                    favorites_taxis.add(alias);
                                                    driver_ids.add(driver_id);
                                                }
                                            }

                                            // When every entry has another restrict_type, nothing
                                            // is shown.
                                            if(favorites_taxis.size() > 0) {
                                                new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, favorites_taxis.toArray(new String[0]));
                                                favoritesList.setAdapter(new yourAdapter(getContext(), favorites_taxis.toArray(new String[0]), driver_ids, "fav"));
                                            }
                                        }

                                    }

                                }
                                else {
                                    // A nonzero error_code is only logged, and the list stays as
                                    // it was.
                                    Log.i("IQTaxi", getResources().getString(R.string.something_went_wrong));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and server errors are only logged; nothing is retried.
                    Log.i("IQTaxi", "Error Response: " + error);
                }
            });
            // The tag lets onStop and onDestroy cancel this request by name.
            jsonObjReq.setTag("NOK");
            favorites_request.add(jsonObjReq);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("AKA3");
        // After stop() the queue dispatches nothing more, which is acceptable because a new view
        // creation builds a new queue.
        favorites_request.cancelAll("NOK");
        favorites_request.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("AKA4");
        // Cancelling here keeps a late response from updating the list after the fragment is no
        // longer visible; onResume does not fetch again.
        favorites_request.cancelAll("NOK");
    }
}
