/*
 * Builds a dialog where the user picks a city, enters a pick-up address and an optional note, and
 * hands an SMS for that city's centre to an SMS app. On creation it prefills the address from
 * CallDataHandler, makes the city label open CitiesListDialogFragment, and starts a GET for the
 * centre list, whose parsed result goes to CitiesHandler.save_cities. Sending reads the stored
 * cities back through centre_number, so a city is usable only once a stored entry for it has
 * support_sms true and a non-empty phoneno.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.CallDataHandler;
import definitions.CitiesHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.JsonParamsToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order a taxi by SMS: the user picks the city (prefecture, "nomos") whose centre takes the order,
 * types the pick-up address and an optional note, and the SMS app opens with the request addressed
 * to that centre. The SMS-capable cities are fetched from the centres list and stored through
 * CitiesHandler, where the city picker (CitiesListDialogFragment, list_type 2) reads them.
 */
public class MsgCallDialogFragment extends DialogFragment {

    /** The chosen city; CitiesListDialogFragment writes the picked name here. */
    public TextView nomos_text;

    EditText address_text, note_text;

    /**
     * Read from the "who_called" argument, defaulting to 0 when no arguments were set; in the
     * shown code it is only logged.
     */
    private int who_called;

    public MsgCallDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        who_called = getArguments() != null ? getArguments().getInt("who_called", 0) : 0;
        Log.i("IQTaxi", "MsgCallDialogFragment who_called: " + who_called);

        View rootView = inflater.inflate(R.layout.dialog_fragment_msg_call, container, false);

        ImageView back_button = (ImageView) rootView.findViewById(R.id.msg_call_back);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        nomos_text = (TextView) rootView.findViewById(R.id.nomos_text);
        address_text = (EditText) rootView.findViewById(R.id.msg_call_address);
        note_text = (EditText) rootView.findViewById(R.id.msg_call_note);

        // The address is prefilled only when a non-empty pick-up address is stored; otherwise the
        // field keeps its layout default.
        String pick_up_address = CallDataHandler.pick_up_address(getActivity());
        if (pick_up_address != null && !pick_up_address.isEmpty()) {
            address_text.setText(pick_up_address);
        }

        nomos_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The picker opens full screen through the same FragmentManager, with list_type 2.
                bundle.putInt("list_type", 2);
                CitiesListDialogFragment cities_list_fragment = new CitiesListDialogFragment();
                cities_list_fragment.setArguments(bundle);
                cities_list_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                cities_list_fragment.show(getFragmentManager(), "cities_dialog_fragment");
            }
        });

        Button send_button = (Button) rootView.findViewById(R.id.msg_call_send);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_sms_call();
            }
        });

        // Runs on every view creation, so the city list is fetched again each time the dialog
        // opens; sending does not wait for it and uses whatever is stored when the button is
        // tapped.
        get_sms_cities();

        return rootView;
    }

    /**
     * Fetches the centres (calltype=centers_json) and stores them for the city picker: name, the
     * centre's phone number (the SMS recipient), support_sms, support_internet and contact_us_url.
     */
    private void get_sms_cities() {
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "centers_json");
            params.put("tp", "acct");
            // The token is URI-encoded because the parameters end up in the query string of a GET,
            // not in a body.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the first '&' becomes '?', which starts the query string appended to the server
        // URL; any later '&' still separate the parameters.
        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        // The base URL is web_server_url followed directly by postfix_url, with no separator
        // added.
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
        Log.i("IQTaxi", "sms cities: " + web_server_url);

        RequestQueue queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        // The body is null: every parameter travels in the URL.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, web_server_url + stringParams, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("IQTaxi", "sms cities response: " + response);
                        try {
                            // Any resultCode other than 0 leaves the stored cities untouched.
                            if (response.getInt("resultCode") == 0) {
                                JSONArray centers = response.getJSONArray("Centers");
                                JSONArray cities = new JSONArray();
                                // getString and getBoolean throw when a key is missing, so one
                                // centre lacking any of the five keys ends the loop in the catch
                                // and nothing is saved.
                                for (int i = 0; i < centers.length(); i++) {
                                    JSONObject center = centers.getJSONObject(i);
                                    JSONObject city = new JSONObject();
                                    city.put("name", center.getString("city"));
                                    city.put("phoneno", center.getString("phoneno"));
                                    city.put("support_sms", center.getBoolean("support_sms"));
                                    city.put("support_internet", center.getBoolean("support_internet"));
                                    city.put("contact_us_url", center.getString("contact_us_url"));
                                    cities.put(city);
                                }
                                // The response can arrive after the dialog has been dismissed and
                                // detached, when getActivity is null; the list is then dropped.
                                if (getActivity() != null) {
                                    CitiesHandler.save_cities(getActivity(), cities);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; whatever cities were stored earlier stay in use.
                Log.i("IQTaxi", "Error Response: " + error);
            }
        });
        queue_request.add(req);
    }

    /**
     * The stored phone number of the SMS-capable city with the given name, or null.
     */
    private String centre_number(String city_name) {
        // Returns null when no list has been stored yet.
        JSONArray cities = CitiesHandler.cities_jArray(getActivity());
        if (cities == null) return null;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.optJSONObject(i);
            // Linear search: the first entry whose name matches exactly and whose support_sms is
            // true decides the result; if its phoneno is missing or empty the result is null, and
            // later entries are not checked.
            if (city != null && city_name.equals(city.optString("name")) && city.optBoolean("support_sms")) {
                String phone = city.optString("phoneno", "");
                return phone.isEmpty() ? null : phone;
            }
        }
        return null;
    }

    private void send_sms_call() {
        // The city name is compared untrimmed with the stored name in centre_number; the address
        // and note are trimmed.
        String city_name = nomos_text.getText().toString();
        String address = address_text.getText().toString().trim();
        String note = note_text.getText().toString().trim();

        // The checks run in order (city, address, usable centre number); the first one that fails
        // shows its toast and stops the send.
        if (city_name.isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_call_choose_city, Toast.LENGTH_SHORT).show();
            return;
        }
        if (address.isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_call_enter_address, Toast.LENGTH_SHORT).show();
            return;
        }
        String number = centre_number(city_name);
        if (number == null) {
            Toast.makeText(getActivity(), R.string.msg_call_city_no_sms, Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing first or last name becomes empty, and trim drops the spare space: fname "Jo"
        // with sname null gives "Jo " and then "Jo".
        String name = String.format(Locale.US, "%s %s",
                UserProfileHandler.fname(getActivity()) == null ? "" : UserProfileHandler.fname(getActivity()),
                UserProfileHandler.sname(getActivity()) == null ? "" : UserProfileHandler.sname(getActivity())).trim();
        String country_code = UserProfileHandler.get_countryCode(getActivity());
        String mobile = UserProfileHandler.mobile(getActivity());
        // '+' is added only when a country code exists: code "30" with mobile "123456" gives
        // "+30123456", and no code gives the bare mobile.
        String phone = (country_code == null || country_code.isEmpty() ? "" : "+" + country_code) + (mobile == null ? "" : mobile);

        // The arguments fill the resource's placeholders in the order name, phone, address, city,
        // note; the note may be empty.
        String body = getString(R.string.msg_call_sms_body, name, phone, address, city_name, note);
        Log.i("IQTaxi", "sms call to: " + number);

        // ACTION_SENDTO with an smsto: URI leaves only messaging apps as handlers, and the text
        // goes in the sms_body extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", body);
        // resolveActivity checks that some app handles the intent before it is started; the dialog
        // closes only when an app was offered, so on failure the typed input stays.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.msg_call_choose_sms_app)));
            dismiss();
        } else {
            Toast.makeText(getActivity(), R.string.msg_call_no_sms_app, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Setting windowAnimations on the window's attributes gives the dialog the up/down
        // animation style when it is shown and dismissed.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
