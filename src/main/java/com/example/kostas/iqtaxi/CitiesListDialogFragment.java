/*
 * Lists cities in a dialog in one of two modes chosen by the "list_type" argument. Mode 2 reads
 * cities stored by CitiesHandler, keeps only those with support_sms, and on tap writes the chosen
 * name into an open MsgCallDialogFragment. Mode 1 requests the list from the web server with
 * Volley, fills cities_list from the JSON response, and on tap opens CityDialogFragment for that
 * city full screen. cities_list is rebuilt in each onCreateView and backs both the adapters and
 * the click handlers; any other list_type leaves an empty list with no tap action.
 */
package com.example.kostas.iqtaxi;

import Adapters.CitiesAdapter;
import Adapters.CityPickerAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.CitiesHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.City;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesListDialogFragment extends DialogFragment {

    /**
     * Filled by stored_cities or the network callback; ListView positions index straight into it,
     * so it must not be reordered after the adapter is set.
     */
    ArrayList<City> cities_list;

    /**
     * Static, so it is replaced by a new queue each time this fragment creates its view.
     */
    public static RequestQueue queue_request;
    ListView cities_list_view;

    private Integer list_type;

    TextView empty_label;

    @Override
    public void onStart() {
        super.onStart();
    }

    public CitiesListDialogFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        cities_list = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.fragment_cities_list, container, false);

        cities_list_view = (ListView) rootView.findViewById(R.id.cities_list);

        empty_label = (TextView) rootView.findViewById(R.id.empty_label);

        Button cancel_button = (Button) rootView.findViewById(R.id.cities_list_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        // A missing key gives 0, which matches neither branch below.
        list_type = getArguments().getInt("list_type", 0);
        Log.i("IQTaxi",""+list_type);

        if(list_type==2){ //stored_cities list

        stored_cities();

        cities_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The target dialog is found by tag, so it must have been shown as
                // "msg_call_dialog_fragment"; if it is absent only a log line is written and this
                // dialog stays open.
                Fragment msg_frag = getFragmentManager().findFragmentByTag("msg_call_dialog_fragment");
                if (msg_frag != null) {
                    MsgCallDialogFragment df = (MsgCallDialogFragment) msg_frag;
                    // Only the name is passed on, since stored entries carry empty id, phone and
                    // email.
                    df.nomos_text.setText(cities_list.get(position).getName());

                    getDialog().dismiss();

                } else {
                    Log.i("IQTaxi", "msg_call_dialog_fragment is null");
                }
            }

        });
    }else if(list_type==1){ // "Nomoi"-link
            get_cities_json();

            cities_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                City city = cities_list.get(position);
                // The City travels through the new fragment's arguments rather than a shared
                // field.
                CityDialogFragment cityDialog = CityDialogFragment.newInstance(city);
                cityDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                cityDialog.show(getFragmentManager(), "city_dialog_fragment");

                }
            });
        }


    return rootView;
}

    /**
     * Sends the request asynchronously; cities appear only once onResponse runs, so the list is
     * blank until then.
     */
    public void get_cities_json(){
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "centers_json");
            params.put("tp", "acct");
            // The token is URI-encoded here because it goes into the query string as is.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(params.toString()!=null) {
            // replaceFirst turns only the first '&' into '?', so a converted string such as
            // "&a=1&b=2" becomes "?a=1&b=2", ready to append to the base URL.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&","?");
            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
            String url  = web_server_url+stringParams;

            // the query string carries the user token, so only the base url is logged
            Log.i("IQTaxi","cities list: "+web_server_url);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The reply can arrive after the fragment has left its activity;
                            // without this guard the getActivity and getResources calls below
                            // would fail.
                            if (!isAdded()) return;
                            Log.i("Cities list", "Response of Call_Results: " + response);

                            try {

                                // Any other resultCode adds nothing, so the list gets no adapter
                                // and stays blank.
                                if (response.getInt("resultCode") == 0) { // if the centers were fetched successfully

                                    JSONArray Centers = response.getJSONArray("Centers");

                                    // A missing or mistyped key throws JSONException, which skips
                                    // the adapter step and shows the toast even if earlier centers
                                    // were already added.
                                    for (int i = 0; i < Centers.length(); i++) {
                                        String id = Centers.getJSONObject(i).getString("id");
                                        String name = Centers.getJSONObject(i).getString("city");
                                        String phone = Centers.getJSONObject(i).getString("phoneno");
                                        String email = Centers.getJSONObject(i).getString("email");
                                        Boolean support_sms = Centers.getJSONObject(i).getBoolean("support_sms");
                                        Boolean support_internet = Centers.getJSONObject(i).getBoolean("support_internet");
                                        String contact_us_url = Centers.getJSONObject(i).getString("contact_us_url");

                                        Log.i("IQTaxi","id: "+id+" name: "+name+" phone: "+phone+" email: "+email+
                                        " support_sms: "+support_sms+" support_internet: "+support_internet+" contact_us_url: "+contact_us_url);

                                        City city = new City(id, name, phone, email, support_sms, support_internet,contact_us_url);
                                        cities_list.add(city);

                                    }


                                }

                                // getView() is checked because the view can be gone while the
                                // fragment is still added.
                                if (cities_list.size() > 0 && getView()!=null){
                                    final CitiesAdapter cities_adapter = new CitiesAdapter(getActivity(), R.layout.city_row, cities_list);
                                    cities_list_view.setAdapter(cities_adapter);

                                }



                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) return;
                    Log.i("IQTaxi", "Error Response: " + error);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });

            queue_request.add(req);

        }
    }

    /**
     * Reads synchronously, so either the adapter or empty_label is in place before onCreateView
     * returns.
     */
    public void stored_cities(){

        JSONArray cities_jArray = CitiesHandler.cities_jArray(getActivity());
        Log.i("IQTaxi","cities_jArray: "+cities_jArray);

        if(cities_jArray!=null) {
            for (int i = 0; i < cities_jArray.length(); i++){
                // The try sits inside the loop, so a malformed entry skips only itself.
                try {
                    JSONObject city_json = cities_jArray.getJSONObject(i);
                    Log.i("IQTaxi",city_json.toString());

                    // Entries without support_sms are dropped; kept ones get empty id, phone and
                    // email since this mode only passes on the name.
                    if(city_json.getBoolean("support_sms")){
                        City city = new City("", city_json.getString("name"), "", "", city_json.getBoolean("support_sms"), city_json.getBoolean("support_internet"), city_json.getString("contact_us_url"));
                        cities_list.add(city);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(cities_list.size()>0) {
            CityPickerAdapter cities_adapter = new CityPickerAdapter(getActivity(), R.layout.city_row, cities_list);
            cities_list_view.setAdapter(cities_adapter);

        }else{
            // empty_label is shown only in this mode; the network mode leaves it hidden.
            empty_label.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the dialog window's animation style before it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;

        return dialog;
    }

}
