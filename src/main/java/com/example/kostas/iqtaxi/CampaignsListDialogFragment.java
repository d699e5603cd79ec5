/*
 * Loads the user's loyalty rank, points and campaign offers from the web server and shows them in
 * a full-screen list dialog. onCreateView binds the views, creates the Volley queue and calls
 * get_campaigns. Its response handler fills the rank header, keeps only the campaigns whose
 * targeting matches this app and user, and then attaches an adapter. The fragment's fields carry
 * state between these steps: campaigns_list, user_rank and the finished_loading flag, which blocks
 * a second request while one is pending. Tapping a row opens a campaign detail dialog built from
 * the same list and rank.
 */
package com.example.kostas.iqtaxi;

import Adapters.CampaignsAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.CountrySelected;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.Campaign;
import objects.UserRank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment whose views must all be bound before get_campaigns runs, because the network
 * callbacks write to rank_image, rank_title, available_points and campaigns_list_view.
 */
public class CampaignsListDialogFragment extends DialogFragment {

    /**
     * Static, so every instance shares the field; each onCreateView replaces it with a new queue
     * bound to the current activity.
     */
    public static RequestQueue queue_request;

    CountrySelected country_selected;

    ImageView back;
    TextView backText;
    TextView rank_title;
    TextView available_points;
    ListView campaigns_list_view;
    CampaignsAdapter campaigns_adapter;
    ArrayList<Campaign> campaigns_list;
    UserRank user_rank;

    /**
     * True when no campaigns request is in flight. It is cleared just before a request is queued
     * and set again by both the success and error callbacks. If the fragment is detached first,
     * the callbacks return early and it stays false.
     */
    Boolean finished_loading;
    ImageView rank_image;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Starts out true so the first get_campaigns call is allowed to queue its request.
        finished_loading=true;
        campaigns_list = new ArrayList<>();
        View rootView = inflater.inflate(R.layout.fragment_campaigns_list, container, false);
        rank_image = (ImageView)rootView.findViewById(R.id.rank_image);
        rank_title = (TextView)rootView.findViewById(R.id.rank_title);
        available_points = (TextView)rootView.findViewById(R.id.available_points);
        campaigns_list_view = (ListView)rootView.findViewById(R.id.campaigns_list);
        // Placeholder listener that only logs the tapped campaign. It is replaced after a
        // non-empty list loads, and with an empty list there are no rows to tap.
        campaigns_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Campaign campaign = campaigns_list.get(position);
                Log.i("IQTaxi","name: "+campaign.getCampaignName());

            }

        });
        back = (ImageView) rootView.findViewById(R.id.backBut);
        backText = (TextView)rootView.findViewById(R.id.back_txt);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Unlike the back arrow and back text, which dismiss at any time, the cancel button does
        // nothing while a request is pending.
        Button cancel_button = (Button)rootView.findViewById(R.id.campaigns_list_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finished_loading) {
                    getDialog().dismiss();
                }
            }
        });

        // Volley.newRequestQueue already starts the queue it returns, so the following start()
        // call has no further effect.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        // Runs last so that every view the response handler touches is already bound.
        get_campaigns();

        return rootView;
    }



    /**
     * Builds a GET URL with the action, language and encoded user token, then queues one request.
     * The response handler fills the rank header and rebuilds campaigns_list from scratch; the
     * list is emptied here first so that repeat calls never duplicate rows.
     */
    public void get_campaigns(){
        campaigns_list.clear();


        // Maps bare two-letter locale strings to full language_COUNTRY tags; for example, a device
        // locale of "el" is sent as "el_GR".
        JSONObject lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
            lang_dict.put("bg", "bg_BG");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String lang_for_send;
        // Below Lollipop the device locale string is sent unchanged, without the map lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.i("IQTaxi","current language: "+lang_for_send);
        }
        else{
            // A locale that already has a country, such as "el_GR", is not a key in lang_dict.
            // getString then throws, and the catch sends that same "el_GR" string as it is.
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.i("IQTaxi","current language: "+lang_for_send);
        }

        JSONObject params=new JSONObject();
        try {
            params.put("tp","get");
            params.put("lang",lang_for_send);
            // The token is URI-encoded before it is placed in the parameter object.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {
            String enc_params = JsonParamsToString.convertToString(params);
            // The first '&' of the encoded parameters is swapped for '?', which makes the string a
            // query that is appended directly to the endpoint URL.
            String stringParams = enc_params.replaceFirst("&", "?");
            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
            String url = web_server_url + stringParams;
            // The full URL carries the user token, so only the endpoint is logged
            Log.i("IQTaxi", "Campaigns list URL: " + web_server_url);

            JsonObjectRequest campaignsRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        public void onResponse(JSONObject response) {
                            // Skips all view work when the fragment is no longer attached, since
                            // getResources and getActivity would have no host.
                            if (!isAdded()) return;

                            Log.i("IQTaxi", "Response of campaigns list: " + response);

                            // Keeps a non-zero default, so a response without resultCode falls
                            // into the default branch and is treated as an error.
                            int campaigns_status = 9999;

                            try {
                                campaigns_status = response.getInt("resultCode");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.i("IQTaxi","campaigns list status: "+String.valueOf(campaigns_status));

                            // Only resultCode 0 is parsed; every other code is just logged, and
                            // the dialog keeps its current contents.
                            switch (campaigns_status) {
                                case 0:
                                    Log.i("IQTaxi", "SUCCESS");
                                    try {
                                        // The rank object is optional. When present, its fields
                                        // fill both user_rank and the header views; when absent,
                                        // an empty rank is used.
                                        JSONObject rank = response.optJSONObject("rank");
                                        Log.i("IQTaxi", "rank: " + rank);
                                        if (rank != null) {
                                            Integer rank_id = rank.getInt("id");
                                            String RankName = rank.getString("RankName");
                                            String RankImageUrl = rank.getString("image_url");
                                            Integer pointsMin = rank.getInt("pointsMin");
                                            Integer pointsMax = rank.getInt("pointsMax");

                                            String RankName_EN = rank.getString("RankName_EN");
                                            String RankName_EL = rank.getString("RankName_EL");

                                            Integer points_total = response.getInt("points_total");
                                            Integer points_used = response.getInt("points_used");
                                            // Points available to spend are total minus used; for
                                            // example, points_total 120 and points_used 45 show
                                            // 75.
                                            Integer points_for_cash = points_total - points_used;

                                            user_rank = new UserRank(rank_id, RankName, RankName_EN, RankName_EL, RankImageUrl, pointsMin, pointsMax, points_total, points_for_cash, points_used);

                                            Picasso.with(getActivity()).load(RankImageUrl).into(rank_image);
                                            rank_title.setText(RankName);
                                            available_points.setText(String.format(Locale.US, getResources().getString(R.string.number_points), points_for_cash.toString()));

                                        }
                                        else{

                                            // With no rank, names are empty, ids and limits are
                                            // null, and available points are 0. The rank image and
                                            // title views keep whatever they showed before.
                                            user_rank = new UserRank(null, "", "", "", "", null, null, null, 0, null);
                                            available_points.setText(String.format(Locale.US, getResources().getString(R.string.number_points), String.format(Locale.US, "%d", 0)));
                                        }



                                        // Any JSONException from a missing required key in any
                                        // campaign jumps to the catch below. That skips the
                                        // adapter step, so none of the campaigns from this
                                        // response are shown.
                                        JSONArray campaigns = response.getJSONArray("campaigns");
                                        for (int index = 0; index < campaigns.length(); index++) {

                                            String ShareText = "";
                                            String ShareLink = "";

                                            Integer CampaignID = campaigns.getJSONObject(index).getInt("id");
                                            Boolean ShowOnFirstScreen = campaigns.getJSONObject(index).getBoolean("ShowOnFirstScreen");
                                            String CampaignName = campaigns.getJSONObject(index).getString("CampaignName");
                                            String date_start = campaigns.getJSONObject(index).getString("date_start");
                                            String date_end = campaigns.getJSONObject(index).getString("date_end");
                                            Boolean active = campaigns.getJSONObject(index).getBoolean("active");
                                            String CampaignURL = campaigns.getJSONObject(index).getString("CampaignURL");
                                            String CampaignImg = campaigns.getJSONObject(index).getString("CampaignImg");
                                            String CampaignTerms = campaigns.getJSONObject(index).getString("CampaignTerms");

                                            Integer CampaignType = campaigns.getJSONObject(index).getInt("CampaignType");

                                            // Each optional targeting field becomes a marker value
                                            // when it is JSON null. TargetGroupID uses -999 and
                                            // the other numeric fields use -1. Later checks
                                            // compare against these markers, so a changed marker
                                            // must be matched in those checks.
                                            Integer TargetGroupID;
                                            if (!campaigns.getJSONObject(index).isNull("TargetGroupID")){
                                                TargetGroupID = campaigns.getJSONObject(index).getInt("TargetGroupID");
                                            }
                                            else{
                                                TargetGroupID=-999;
                                            }

                                            Integer TargetSex;
                                            if (!campaigns.getJSONObject(index).isNull("TargetSex")){
                                                TargetSex = campaigns.getJSONObject(index).getInt("TargetSex");
                                            }
                                            else{
                                                TargetSex=-1;
                                            }

                                            Integer TargetAgeGroup;
                                            if (!campaigns.getJSONObject(index).isNull("TargetAgeGroup")){
                                                TargetAgeGroup = campaigns.getJSONObject(index).getInt("TargetAgeGroup");
                                            }
                                            else{
                                                TargetAgeGroup=-1;
                                            }

                                            Double TargetLocationLng;
                                            if (!campaigns.getJSONObject(index).isNull("TargetLocationLng")){
                                                TargetLocationLng = campaigns.getJSONObject(index).getDouble("TargetLocationLng");
                                            }
                                            else{
                                                TargetLocationLng=-1.0;
                                            }

                                            Double TargetLocationLat;
                                            if (!campaigns.getJSONObject(index).isNull("TargetLocationLat")){
                                                TargetLocationLat = campaigns.getJSONObject(index).getDouble("TargetLocationLat");
                                            }
                                            else{
                                                TargetLocationLat=-1.0;
                                            }

                                            Integer TargetLocationDistMeters;
                                            if (!campaigns.getJSONObject(index).isNull("TargetLocationDistMeters")){
                                                TargetLocationDistMeters = campaigns.getJSONObject(index).getInt("TargetLocationDistMeters");
                                            }
                                            else{
                                                TargetLocationDistMeters=-1;
                                            }

                                            Integer TargetUsserGroup;
                                            if (!campaigns.getJSONObject(index).isNull("TargetUsserGroup")){
                                                TargetUsserGroup = campaigns.getJSONObject(index).getInt("TargetUsserGroup");
                                            }
                                            else{
                                                TargetUsserGroup=-1;
                                            }

                                            Integer TargetUserRank;
                                            if (!campaigns.getJSONObject(index).isNull("TargetUserRank")){
                                                TargetUserRank = campaigns.getJSONObject(index).getInt("TargetUserRank");
                                            }
                                            else{
                                                TargetUserRank=-1;
                                            }

                                            Integer pointsToActivate;
                                            if (!campaigns.getJSONObject(index).isNull("pointsToActivate")){
                                                pointsToActivate = campaigns.getJSONObject(index).getInt("pointsToActivate");
                                            }
                                            else{
                                                pointsToActivate=-1;
                                            }

                                            Integer pointsCost;
                                            if (!campaigns.getJSONObject(index).isNull("pointsCost")){
                                                pointsCost = campaigns.getJSONObject(index).getInt("pointsCost");
                                            }
                                            else{
                                                pointsCost=-1;
                                            }

                                            Integer MultiClaimMaxCount;
                                            if (!campaigns.getJSONObject(index).isNull("MultiClaimMaxCount")){
                                                MultiClaimMaxCount = campaigns.getJSONObject(index).getInt("MultiClaimMaxCount");
                                            }
                                            else{
                                                MultiClaimMaxCount=-1;
                                            }

                                            // The claims array is required. It is passed to
                                            // Campaign unchanged as a JSONArray.
                                            JSONArray claims = campaigns.getJSONObject(index).getJSONArray("claims");

                                            // Localised fields, when not null, replace the base
                                            // name, URL, image and terms that were read above.
                                            if (!campaigns.getJSONObject(index).isNull("locName")) {
                                                CampaignName = campaigns.getJSONObject(index).getString("locName");
                                            }
                                            if (!campaigns.getJSONObject(index).isNull("locURL")) {
                                                CampaignURL = campaigns.getJSONObject(index).getString("locURL");
                                            }
                                            if (!campaigns.getJSONObject(index).isNull("locImg")) {
                                                CampaignImg = campaigns.getJSONObject(index).getString("locImg");
                                            }
                                            if (!campaigns.getJSONObject(index).isNull("locTerms")) {
                                                CampaignTerms = campaigns.getJSONObject(index).getString("locTerms");
                                            }

                                            Boolean ParticipateEnabled = campaigns.getJSONObject(index).getBoolean("ParticipateEnabled");
                                            Boolean InfoEnabled = campaigns.getJSONObject(index).getBoolean("InfoEnabled");
                                            Boolean TermsEnabled = campaigns.getJSONObject(index).getBoolean("TermsEnabled");
                                            Boolean ShareEnabled = campaigns.getJSONObject(index).getBoolean("ShareEnabled");
                                            Boolean InviteEnabled = campaigns.getJSONObject(index).getBoolean("InviteEnabled");
                                            // Share text and link are resolved in order: empty by
                                            // default, then the base value, then the localised
                                            // value, with the last non-null one kept.
                                            if (!campaigns.getJSONObject(index).isNull("ShareText")) {
                                                ShareText = campaigns.getJSONObject(index).getString("ShareText");
                                            }
                                            if (!campaigns.getJSONObject(index).isNull("ShareLink")) {
                                                ShareLink = campaigns.getJSONObject(index).getString("ShareLink");
                                            }
                                            if (!campaigns.getJSONObject(index).isNull("locShareText")) {
                                                ShareText = campaigns.getJSONObject(index).getString("locShareText");
                                            }
                                            if (!campaigns.getJSONObject(index).isNull("locShareLink")) {
                                                ShareLink = campaigns.getJSONObject(index).getString("locShareLink");
                                            }


                                            // A group-targeted campaign passes only when its id,
                                            // formatted as a decimal string, equals the group_id
                                            // string resource. For example, a TargetGroupID of 3
                                            // matches only a resource of "3". Untargeted campaigns
                                            // pass.
                                            Boolean valid_group_id;
                                            if (TargetGroupID != -999) {
                                                if (String.format(Locale.US, "%d", TargetGroupID).equals(getResources().getString(R.string.group_id))) {
                                                    valid_group_id = true;
                                                } else {
                                                    valid_group_id = false;
                                                }
                                            } else {
                                                valid_group_id = true;
                                            }


                                            Boolean valid_sex;
                                            if (TargetSex != -1) {
                                                valid_sex = true;
                                            } else {
                                                valid_sex = true;
                                            }


                                            Boolean valid_age;
                                            if (TargetAgeGroup != -1) {
                                                valid_age = true;
                                            } else {
                                                valid_age = true;
                                            }

                                            Boolean valid_loc;
                                            Log.i("IQTaxi", "TargetLocationLng: " + String.valueOf(TargetLocationLng) + " TargetLocationLat: " + String.valueOf(TargetLocationLat) + " TargetLocationDistMeters: " + String.valueOf(TargetLocationDistMeters));
                                            // The location check applies only when latitude,
                                            // longitude and radius are all present. If any is the
                                            // -1 marker, the campaign passes this check.
                                            if (TargetLocationLng != -1.0 && TargetLocationLat != -1.0 && TargetLocationDistMeters != -1) {
                                                Log.i("IQTaxi", "entered1");

                                                // Reads the user's last geocoded address from the
                                                // fragment tagged "map_container_fragment". Without
                                                // address results the campaign fails the location
                                                // check.
                                                MapContainerFragment mapContainerFragment = (MapContainerFragment) getFragmentManager().findFragmentByTag("map_container_fragment");
                                                if (mapContainerFragment.current_address_results != null) {
                                                    Log.i("IQTaxi", "entered2");
                                                    if (mapContainerFragment.current_address_results.size() > 0) {
                                                        Log.i("IQTaxi", "entered3");


                                                        Address adr = mapContainerFragment.current_address_results.get(0);
                                                        double lon = adr.getLongitude();
                                                        double lat = adr.getLatitude();
                                                        Log.i("IQTaxi", "lon: " + lon + " lat: " + lat+ " called from side bar");

                                                        double dx;
                                                        double dy;
                                                        // Converts the radius in metres to degrees of
                                                        // latitude. 1000 m gives dy = 1000 / 111120 ≈
                                                        // 0.0090.
                                                        dy = TargetLocationDistMeters / 111120.0;
                                                        // Degrees of longitude shrink with the cosine of the
                                                        // latitude. At 37.98° the denominator d is about
                                                        // 87720, so 1000 m gives dx ≈ 0.0114. When d is
                                                        // exactly 0, a tiny dx is used instead, which avoids
                                                        // division by zero and collapses the box to its
                                                        // centre longitude.
                                                        double d = 111319.9 * Math.cos(Math.toRadians(TargetLocationLat));
                                                        if (d != 0) {
                                                            dx = TargetLocationDistMeters / d;
                                                        } else {
                                                            dx = 0.0000000000000000000001;
                                                        }

                                                        Log.i("IQTaxi", "dx: " + dx + " dy: " + dy);

                                                        // Builds a rectangle of ±dy latitude and ±dx
                                                        // longitude around the target, not a circle. Points
                                                        // near the corners can be further away than the
                                                        // radius and still pass.
                                                        double lat_min = TargetLocationLat - dy;
                                                        double lat_max = TargetLocationLat + dy;
                                                        double lon_min = TargetLocationLng - dx;
                                                        double lon_max = TargetLocationLng + dx;

                                                        Log.i("IQTaxi", " lat_min: " + lat_min + " lon_min: " + lon_min);
                                                        Log.i("IQTaxi", " lat_max: " + lat_max + " lon_max: " + lon_max);

                                                        // Inclusive bounds test on the first address result
                                                        // only.
                                                        if (lat >= lat_min && lat <= lat_max && lon >= lon_min && lon <= lon_max) {
                                                            valid_loc = true;
                                                        } else {
                                                            valid_loc = false;
                                                        }


                                                    } else {
                                                        valid_loc = false;
                                                    }
                                                } else {
                                                    valid_loc = false;
                                                }
                                            } else {
                                                valid_loc = true;
                                            }


                                            Boolean valid_usergroup;
                                            if (TargetUsserGroup != -1) {
                                                valid_usergroup = true;
                                            } else {
                                                valid_usergroup = true;
                                            }

                                            Boolean valid_userrank;
                                            // A targeted rank passes only if it equals the id of
                                            // the rank parsed above; with no rank it never passes.
                                            // This reads user_rank, so the rank block must run
                                            // before the campaign loop.
                                            if (TargetUserRank != -1) {
                                                if (String.format(Locale.US, "%d", TargetUserRank).equals(String.valueOf(user_rank.getRank_id()))) {
                                                    valid_userrank = true;
                                                } else {
                                                    valid_userrank = false;
                                                }
                                            } else {
                                                valid_userrank = true;
                                            }

                                            // A campaign is kept only when it is active and passes
                                            // every check. It is then built with its raw targeting
                                            // values, including the marker values.
                                            if (active && valid_group_id && valid_sex && valid_age && valid_loc && valid_usergroup && valid_userrank) {
                                                Campaign campaign = new Campaign(CampaignID, ShowOnFirstScreen, CampaignName, date_start,
                                                        date_end, active, CampaignURL, CampaignImg, CampaignTerms, CampaignType,
                                                        TargetGroupID, TargetSex, TargetAgeGroup, TargetLocationLng, TargetLocationLat,
                                                        TargetLocationDistMeters, TargetUsserGroup, TargetUserRank, pointsToActivate,
                                                        pointsCost, MultiClaimMaxCount, claims, ParticipateEnabled, InfoEnabled,
                                                        TermsEnabled, ShareEnabled, InviteEnabled, ShareText, ShareLink);

                                                campaigns_list.add(campaign);
                                            }
                                        }

                                        // The adapter is attached only when at least one campaign
                                        // passed, and it receives the same list and rank the click
                                        // handler reads. With zero matches the list view keeps
                                        // whatever adapter it had before.
                                        if (campaigns_list.size() > 0) {
                                            campaigns_adapter = new CampaignsAdapter(getActivity(),
                                                    R.layout.campaign_row, campaigns_list, user_rank);

                                            campaigns_list_view.setAdapter(campaigns_adapter);
                                            // Replaces the logging listener. The position is used
                                            // directly as an index into campaigns_list, which
                                            // matches the adapter's backing list.
                                            campaigns_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                public void onItemClick(AdapterView<?> parent, final View view,
                                                                        int position, long id) {
                                                    Log.i("IQTaxi", String.format(Locale.US, "Clicked campaign with id: %d name: %s", campaigns_list.get(position).getCampaignID(), campaigns_list.get(position).getCampaignName()));
                                                    Campaign campaign = campaigns_list.get(position);
                                                    // Opens the detail dialog for the tapped campaign
                                                    // with the current user_rank. The third argument, 2,
                                                    // is passed through as it is.
                                                    CampaignDialogFragment campaignDialog = CampaignDialogFragment.newInstance(campaign, user_rank, 2);
                                                    campaignDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                                                    campaignDialog.show(getFragmentManager(), "campaign_dialog_fragment");
                                                }
                                            });
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:

                                    Log.i("IQTaxi", "ERROR");
                                    break;

                            }
                            // Set after any resultCode, including errors and parse failures, so
                            // both a new request and the cancel button are allowed again.
                            finished_loading = true;
                        }
                    }, new Response.ErrorListener() {

                public void onErrorResponse(VolleyError error) {
                    // The same detachment guard as on success; when detached, finished_loading is
                    // not reset.
                    if (!isAdded()) return;
                    Log.i("IQTaxi", "ERROR");
                    // A network or HTTP failure shows a modal alert that must be acknowledged with
                    // its button; the button's handler only closes the alert.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getResources().getString(R.string.service_unavailable))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).setCancelable(false)
                            .create()
                            .show();

                    finished_loading = true;
                }
            });
            // Queues the request only when none is pending. A call made while loading builds the
            // request but drops it.
            if (finished_loading) {
                finished_loading = false;

                queue_request.add(campaignsRequest);
            }

        }

    }

    /**
     * Keeps the default dialog and only sets the window animation style used when it opens and
     * closes.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
