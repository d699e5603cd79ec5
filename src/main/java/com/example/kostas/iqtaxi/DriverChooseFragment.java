/*
 * Lists the drivers who offered to take a call and sends the user's pick to the server. The row
 * data comes from the host DriverChooseActivity's parallel lists, which are indexed by the same
 * position as the rows, and the selected flags are shared with the adapter. A separate request
 * loads the user's favourite drivers and refreshes the list when they arrive. Both requests go
 * through one queue, tagged with this fragment so onDestroyView can cancel them. Confirm and
 * cancel both end by finishing the host with a result.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import Adapters.DriverChooseAdapter;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drivers who offered to take the call (DriverChooseActivity's lists), one of which the user
 * picks. Confirm sends the choice to the server; cancel ends the driver-choice step through the
 * host's CancelDriver (tp=select_driver_cancel).
 * <p>
 * Choice request: Volley POST to {web_server_url}{postfix_url}?calltype=call_v2, JSON body
 * <pre>
 * {"tp":"select_driver","callid":&lt;int callID&gt;,"driver_id":&lt;int&gt;,"taxi_no":&lt;int&gt;,
 *  "calltype":"call_v2","token":"&lt;Uri-encoded token&gt;"}
 * </pre>
 * reply {"error_code":0} when the driver got the call (anything else: the driver is no longer
 * available). On success the activity finishes with RESULT_OK and the extras "callID",
 * "driverID", "taxi_no"; after a cancel it finishes with RESULT_CANCELED and "callID".
 */
public class DriverChooseFragment extends Fragment {

    /** cancel_type of select_driver_cancel when the user closes the list without choosing. */
    public static final int CANCEL_BY_USER = 1;

    /**
     * One flag per row, passed to the adapter. Confirm takes the first true entry as the chosen
     * row.
     */
    private ArrayList<Boolean> selected;
    /**
     * Empty when the adapter is built and filled later by get_favorite_drivers, so the list must
     * be refreshed after it changes.
     */
    private ArrayList<Integer> favoriteDriverIds = new ArrayList<>();
    private DriverChooseAdapter adapter;
    private RequestQueue queue_request;
    private ProgressDialog loader;

    public DriverChooseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_choose, container, false);
        final DriverChooseActivity host = (DriverChooseActivity) getActivity();

        // A queue of this fragment's own, so cancelAll with this tag stops only its requests.
        queue_request = Volley.newRequestQueue(getActivity());
        loader = new ProgressDialog(getActivity());
        // Not cancellable, so the user cannot act again while a choice request is in flight.
        loader.setCancelable(false);

        // One row per offering driver: "first last", the rest read by index by the adapter.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Double> rates = new ArrayList<>();
        ArrayList<ArrayList<Integer>> featureImages = new ArrayList<>();
        selected = new ArrayList<>();
        // The loop follows fnames, so lnames must have at least as many entries. A missing or
        // shorter rates array gives 0.0 for the rows it lacks.
        for (int i = 0; i < host.fnames.size(); i++) {
            names.add(String.format(Locale.US, "%s %s", host.fnames.get(i), host.lnames.get(i)));
            rates.add(host.rates != null && i < host.rates.length ? host.rates[i] : 0.0);
            featureImages.add(new ArrayList<Integer>());
            selected.add(false);
        }

        TextView title = (TextView) view.findViewById(R.id.driverChooseTitle);
        // The title shows the number of offering drivers.
        title.setText(getString(R.string.choose_driver_title, names.size()));

        RecyclerView list = (RecyclerView) view.findViewById(R.id.driverChooseList);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DriverChooseAdapter(names, featureImages, rates, selected, host.driverimages,
                host.all_features, host.carMakes, host.taxiModels, host.driverIDS, favoriteDriverIds,
                host.taxiImages, ServerSettingHandler.web_server_url(getActivity()));
        list.setAdapter(adapter);

        view.findViewById(R.id.driverChooseConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 when nothing is selected, which shows a toast and sends nothing.
                int position = selected.indexOf(true);
                if (position < 0) {
                    Toast.makeText(getActivity(), getString(R.string.select_driver_first), Toast.LENGTH_SHORT).show();
                    return;
                }
                select_driver(position);
            }
        });

        view.findViewById(R.id.driverChooseCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is marked cancelled before the cancel task starts and before it
                // finishes.
                host.is_canceled = true;
                host.new CancelDriver().execute(CANCEL_BY_USER, host.callID);
                Intent result = new Intent();
                result.putExtra("callID", host.callID);
                host.setResult(Activity.RESULT_CANCELED, result);
                host.finish();
            }
        });

        get_favorite_drivers();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelled Volley requests deliver no callback, so no listener runs against a view that
        // is gone.
        queue_request.cancelAll(this);
        if (loader.isShowing())
            loader.dismiss();
        super.onDestroyView();
    }

    /** Sends the chosen driver (see the class comment) and finishes the host when accepted. */
    private void select_driver(int position) {
        final DriverChooseActivity host = (DriverChooseActivity) getActivity();
        // The same position indexes the host's driverIDS and taxiNumbers, which must line up with
        // the rows.
        final int driverId = host.driverIDS.get(position);
        final int taxiNo = host.taxiNumbers.get(position);

        String url = String.format(Locale.US, "%s%s?calltype=call_v2", ServerSettingHandler.web_server_url(host), ServerSettingHandler.postfix_url(host));
        JSONObject body = new JSONObject();
        try {
            body.put("tp", "select_driver");
            body.put("callid", host.callID);
            body.put("driver_id", driverId);
            body.put("taxi_no", taxiNo);
            body.put("calltype", "call_v2");
            // The token is URL-encoded even though it travels inside the JSON body.
            body.put("token", Uri.encode(UserProfileHandler.token(host)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("IQTaxi", "select driver: " + body);

        loader.setTitle(getString(R.string.sending_request));
        loader.setMessage(getString(R.string.wait_while_loading2));
        // The loader stays up until either callback dismisses it.
        loader.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("IQTaxi", "select driver response: " + response);
                        loader.dismiss();
                        // A missing error_code counts as -1, so it is treated as the driver being
                        // unavailable.
                        if (response.optInt("error_code", -1) == 0) {
                            Intent result = new Intent();
                            result.putExtra("callID", host.callID);
                            result.putExtra("driverID", driverId);
                            result.putExtra("taxi_no", taxiNo);
                            host.setResult(Activity.RESULT_OK, result);
                            host.finish();
                        } else {
                            // The screen stays open, so the user can pick another driver from the
                            // same list.
                            Toast.makeText(host, getString(R.string.driver_not_available), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "select driver error: " + error);
                        loader.dismiss();
                        Toast.makeText(host, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
        // The tag lets onDestroyView cancel this request.
        request.setTag(this);
        queue_request.add(request);
    }

    /**
     * The user's favourite drivers (UserDriverFav.aspx?tp=get, restrict_type 11) get a heart in
     * the list. Failures only leave the hearts out.
     */
    private void get_favorite_drivers() {
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "get");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ServerSettingHandler.web_server_url(getActivity()) + "UserDriverFav.aspx"
                + JsonParamsToString.convertToString(params).replaceFirst("&", "?");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray drivers = response.optJSONArray("drivers");
                        // An error code or a missing drivers array leaves the list without hearts
                        // and skips the refresh.
                        if (response.optInt("error_code", -1) != 0 || drivers == null)
                            return;
                        for (int i = 0; i < drivers.length(); i++) {
                            JSONObject driver = drivers.optJSONObject(i);
                            // Only entries with restrict_type 11 count as favourites. Other
                            // restriction types are skipped.
                            if (driver != null && driver.optInt("restrict_type") == 11)
                                favoriteDriverIds.add(driver.optInt("DriverID"));
                        }
                        // Redraws the rows so the adapter shows the hearts from favoriteDriverIds,
                        // which it was given.
                        adapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "favourite drivers error: " + error);
                    }
                });
        request.setTag(this);
        queue_request.add(request);
    }
}
