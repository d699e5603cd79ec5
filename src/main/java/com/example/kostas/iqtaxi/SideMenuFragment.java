/*
 * Builds the app's side menu: onCreateView inflates the menu layout, wires each entry to a dialog,
 * activity or fragment, and hides entries that server settings, a build check or the user profile
 * turn off. Entries that open a page replace the content of side_bar_menu_container with a slide
 * animation mirrored for right-to-left layouts and push the change on the back stack. They then
 * retitle the drawer's information tab and turn its home entry into a Back arrow. Those header
 * views come from NavigationDrawerFragment's static fields, which must already exist when
 * onCreateView runs. toggleInfo shows or hides that tab and tells an optional listener.
 * get_blocked fetches the user's favorite and blocked drivers over HTTP and opens CallsFragment
 * with them, and change_language reapplies label strings; both use views bound in onCreateView, so
 * they must only be called after it.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * View references are bound once in onCreateView and reused by the click handlers, change_language
 * and get_blocked; the driver lists below are rebuilt by each successful get_blocked response.
 */
public class SideMenuFragment extends Fragment {

    TextView drivers_text;
    LinearLayout drivers_but;

    TextView how_it_works_text;
    LinearLayout how_it_works_but;
    ImageView information_image;
    TextView information_text;
    ImageView home_image;
    TextView home_text;
    LinearLayout msg_call_but;
    TextView msg_call_text;
    LinearLayout phone_call_but;
    LinearLayout calls_but;
    LinearLayout cities_but;
    LinearLayout campaigns_but;
    TextView campaigns_text;
    LinearLayout contact_us_but;
    TextView telephone_call_text;
    TextView cities_text;
    TextView calls_text;
    LinearLayout appointments_but;
    TextView appointments_text;
    LinearLayout share_but;
    TextView side_bar_share_text;
    ImageView side_bar_share_image;
    private LinearLayout favorites_but;
    private TextView favorites_text;
    TextView contact_us_text;
    RequestQueue queue_request;
    RequestQueue favorites_request;
    ProgressDialog loader;
    Boolean server_setting_favorites = true;
    /**
     * Optional; toggleInfo checks it for null, so the menu works when no listener was ever set.
     */
    private OnShowingInfoListener onShowingInfoListener;
    private LinearLayout side_bar_logout_button;

    /**
     * Four parallel lists for drivers with restrict_type 10 (blocked): taxi number, driver id,
     * taxi number with shift, and alias. They are appended together in one block, so index i in
     * each refers to the same driver entry.
     */
    ArrayList<String> blocked_taxis;
    ArrayList<String> blocked_alias;
    ArrayList<Integer> driver_ids_blocked;
    ArrayList<String> full_drivers_blocked;
    /**
     * The same layout for restrict_type 11 (favorite) entries: favorite_taxis, driver_ids,
     * full_drivers and favorites_alias are appended together and stay index-aligned.
     */
    ArrayList<String> favorite_taxis;
    ArrayList<String> favorites_alias;
    ArrayList<Integer> driver_ids;
    ArrayList<String> full_drivers;


    /**
     * Read from the stored profile's info.allow_calls_for_favor_drivers. It stays null when the
     * key is missing or parsing fails, and null or false hides the drivers entry.
     */
    Boolean allow_fav_drivers;

    Boolean allow_select_drivers;

    /**
     * Android re-creates fragments through the public no-argument constructor, so all setup
     * happens in onCreateView rather than here.
     */
    public SideMenuFragment(){}

    /**
     * Replaces any earlier listener; passing null turns notifications off, since toggleInfo skips
     * a null listener.
     */
    public void setOnShowingInfoListener(OnShowingInfoListener listener){
        this.onShowingInfoListener = listener;
    }

    /**
     * Each entry is looked up, given its click listener, and then has its visibility rule applied,
     * so hiding an entry never removes its handler. Returns the inflated root without attaching it
     * (attachToRoot false), leaving the fragment manager to add it to container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Non-cancelable, so once shown neither Back nor an outside tap dismisses it.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);

        // A Volley queue bound to the activity's context; requests added to it run in the
        // background and deliver their callbacks on the main thread.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        View rootView = inflater.inflate(R.layout.fragment_side_menu, container, false);

        // These header views belong to the navigation drawer, not to this layout, so they are
        // found through NavigationDrawerFragment's static tab views. Those views must be non-null
        // here, or the lookup throws.
        information_image = (ImageView) NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_image);
        information_text = (TextView) NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_text);
        home_image = (ImageView) NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_image);
        home_text = (TextView) NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_text);

        msg_call_but = (LinearLayout) rootView.findViewById(R.id.side_bar_msg_call);
        msg_call_text = (TextView) rootView.findViewById(R.id.msg_call_text);
        msg_call_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The server SMS setting is checked on every tap rather than once, so a change in
                // the stored settings takes effect without rebuilding the menu. When the setting
                // is off, a non-cancelable alert is shown instead of the dialog.
                if (ServerSettingHandler.sms_call_enabled(getActivity())) {
                    Bundle bundle = new Bundle();
                    // The dialog receives who_called = 2 in its arguments bundle.
                    bundle.putInt("who_called", 2);
                    MsgCallDialogFragment newFragment = new MsgCallDialogFragment();
                    newFragment.setArguments(bundle);
                    newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    newFragment.show(getFragmentManager(), "msg_call_dialog_fragment");
                }else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getString(R.string.temporary_not_available))
                            .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                // Empty handler: AlertDialog buttons dismiss the dialog on their
                                // own, and with setCancelable(false) this OK button is the only
                                // way to close it.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false);
                    adb.create().show();
                }
            }
        });


        if(GeneralUtils.isTaxiWay(getActivity())){

        }

        // With this local flag set to true, the SMS entry is hidden right after its listener is
        // attached. Set to false, the entry shows and each tap depends on the server SMS setting
        // checked above.
        boolean disableSMS = true;

        if (disableSMS)
            msg_call_but.setVisibility(View.GONE);

        phone_call_but = (LinearLayout) rootView.findViewById(R.id.side_bar_phone_call);
        telephone_call_text = (TextView) rootView.findViewById(R.id.telephone_call_text);
        phone_call_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralUtils.askToCallBase(getActivity());
            }
        });
        // The telephone entry stays visible only when GeneralUtils.isTaxiWay returns true for this
        // activity. A tap hands the call prompt to GeneralUtils.askToCallBase.
        if(!(GeneralUtils.isTaxiWay(getActivity()))){
            phone_call_but.setVisibility(View.GONE);
        }

        calls_but = (LinearLayout) rootView.findViewById(R.id.side_bar_calls);
        calls_text = (TextView) rootView.findViewById(R.id.calls_text);
        calls_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens CallsActivity as a separate activity, so unlike the page entries below it
                // neither touches the back stack of side_bar_menu_container nor retitles the
                // header.
                Intent i = new Intent(getActivity(), CallsActivity.class);
                startActivity(i);
            }
        });



        appointments_but = (LinearLayout) rootView.findViewById(R.id.side_bar_appointments);
        appointments_text = (TextView) rootView.findViewById(R.id.appointments_text);
        appointments_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLayoutDirection exists only from API 17 (JELLY_BEAN_MR1), so older devices
                // always take the left-to-right animations. In right-to-left layouts the enter,
                // exit, pop-enter and pop-exit animations are mirrored, so a new page enters from
                // the end side of the reading direction and Back reverses the motion.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        // Activity's been laid out in RTL
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                                .replace(R.id.side_bar_menu_container, new AppointmentsFragment()).addToBackStack(null).commit();
                    else
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                                .replace(R.id.side_bar_menu_container, new AppointmentsFragment()).addToBackStack(null).commit();

                }else{
                    // Pre-API-17 path: same left-to-right animations as the non-RTL branch above.
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.side_bar_menu_container, new AppointmentsFragment()).addToBackStack(null).commit();
                }

                // commit() is scheduled rather than run at once, so the header may change a moment
                // before the new page appears. toggleInfo(true) shows the tab and notifies the
                // listener, then the tab gets this page's icon and title and the home entry
                // becomes a Back arrow.
                toggleInfo(true);
                information_image.setImageResource(R.drawable.side_bar_appointments);
                information_text.setText(R.string.side_bar_appointments);
                home_image.setImageResource(R.drawable.side_bar_arrow);
                home_text.setText(getResources().getString(R.string.back));
            }
        });



        favorites_but = (LinearLayout) rootView.findViewById(R.id.side_bar_favorites);
        favorites_text = (TextView) rootView.findViewById(R.id.favorites_text);
        favorites_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same direction rule and back-stack handling as the appointments entry, with
                // FavoritesFragment as the page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        // Activity's been laid out in RTL
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                                .replace(R.id.side_bar_menu_container, new FavoritesFragment()).addToBackStack(null).commit();
                    else
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                                .replace(R.id.side_bar_menu_container, new FavoritesFragment()).addToBackStack(null).commit();

                }else{
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.side_bar_menu_container, new FavoritesFragment()).addToBackStack(null).commit();
                }


                // Header switches to the favorites icon and title, with home turned into Back.
                toggleInfo(true);
                information_image.setImageResource(R.drawable.favorites_black);
                information_text.setText(R.string.favorites);
                home_image.setImageResource(R.drawable.side_bar_arrow);
                home_text.setText(getResources().getString(R.string.back));
            }
        });


        contact_us_but = (LinearLayout) rootView.findViewById(R.id.side_bar_contact_us);
        contact_us_text = (TextView) rootView.findViewById(R.id.contact_us_text);
        contact_us_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same direction rule and back-stack handling again, here opening
                // ContactUsFragment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        // Activity's been laid out in RTL
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                                .replace(R.id.side_bar_menu_container, new ContactUsFragment()).addToBackStack(null).commit();
                    else
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                                .replace(R.id.side_bar_menu_container, new ContactUsFragment()).addToBackStack(null).commit();

                }else{
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.side_bar_menu_container, new ContactUsFragment()).addToBackStack(null).commit();
                }


                // Header switches to the contact-us icon and title, with home turned into Back.
                toggleInfo(true);
                information_image.setImageResource(R.drawable.side_bar_contact_us);
                information_text.setText(R.string.side_bar_contact_us);
                home_image.setImageResource(R.drawable.side_bar_arrow);
                home_text.setText(getResources().getString(R.string.back));
            }
        });

        side_bar_share_text = (TextView) rootView.findViewById(R.id.side_bar_share_text);
        side_bar_share_image = (ImageView) rootView.findViewById(R.id.side_bar_share_image);
        share_but = (LinearLayout) rootView.findViewById(R.id.side_bar_share);
        share_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With campaigns enabled, sharing goes through the invite dialog. Otherwise a
                // plain-text ACTION_SEND intent is offered through the system chooser.
                if(ServerSettingHandler.campaignsEnabled(getActivity())) {
                    ShareInviteDialogFragment newFragment = new ShareInviteDialogFragment();
                    newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    newFragment.show(getFragmentManager(), "share_invite_dialog_fragment");
                }else {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The link and title come from server settings for index 0 in the default
                    // language. The title fills both EXTRA_TITLE and EXTRA_SUBJECT, so receiving
                    // apps that read either field show it.
                    intent.putExtra(Intent.EXTRA_TEXT, ServerSettingHandler.share_link(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    intent.putExtra(Intent.EXTRA_TITLE, ServerSettingHandler.share_title(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    intent.putExtra(Intent.EXTRA_SUBJECT, ServerSettingHandler.share_title(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    intent.setType("text/plain");
                    Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share_chooser_title));
                    // startActivity throws ActivityNotFoundException when nothing handles the
                    // intent. The chooser is therefore launched only if some app can take a
                    // plain-text ACTION_SEND; otherwise the tap does nothing.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(chooser);
                    }
                }
            }
        });
        // The label follows the same campaigns setting as the click handler: invite text and icon
        // when enabled, otherwise the layout's defaults remain.
        if(ServerSettingHandler.campaignsEnabled(getActivity())){
            side_bar_share_text.setText(getString(R.string.side_bar_share_invite));
            side_bar_share_image.setImageResource(R.drawable.side_bar_share_invite_white);
        }

        how_it_works_but = (LinearLayout) rootView.findViewById(R.id.side_bar_how_it_works);
        how_it_works_text = (TextView) rootView.findViewById(R.id.how_it_works_text);
        how_it_works_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The presentation opens as a full-screen dialog on top of the menu, leaving the
                // menu container and header untouched.
                PresentationDialogFragment presentationDialogFragment = new PresentationDialogFragment();
                presentationDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                presentationDialogFragment.show(getFragmentManager(), "presentation_dialog_fragment");
            }
        });

        drivers_but = (LinearLayout) rootView.findViewById(R.id.drivers);

        // The stored user profile decides whether the drivers entry is shown.
        JSONObject response_result = UserProfileHandler.user_profile(getActivity());

        try {
            // has() guards only the inner key; getJSONObject("info") throws when info itself is
            // missing, and the catch then leaves allow_fav_drivers null.
            if (response_result.getJSONObject("info").has("allow_calls_for_favor_drivers")) {
                allow_fav_drivers = response_result.getJSONObject("info").getBoolean("allow_calls_for_favor_drivers");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("DARK DARK");
        System.out.println(allow_fav_drivers);

        // Only an explicit true shows the entry. Example: info {"allow_calls_for_favor_drivers":
        // true} gives VISIBLE, while info {} leaves the field null and gives GONE, as does false.
        if (allow_fav_drivers != null) {
            if (!allow_fav_drivers) {
                drivers_but.setVisibility(View.GONE);
            } else {
                drivers_but.setVisibility(View.VISIBLE);
            }
        } else {
            drivers_but.setVisibility(View.GONE);
        }

        drivers_text = (TextView) rootView.findViewById(R.id.driver_txt);
        drivers_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drivers open as their own activity, outside the side menu's back stack.
                Intent i = new Intent(getActivity(), DriversActivity.class);
                startActivity(i);
            }
        });

        cities_but = (LinearLayout) rootView.findViewById(R.id.side_bar_cities);
        cities_text = (TextView) rootView.findViewById(R.id.cities_text);
        cities_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                // The cities dialog receives list_type = 1 in its arguments.
                bundle.putInt("list_type", 1);

                CitiesListDialogFragment cities_list_fragmnet = new CitiesListDialogFragment();
                cities_list_fragmnet.setArguments(bundle);
                cities_list_fragmnet.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                cities_list_fragmnet.show(getFragmentManager(),"cities_dialog_fragment");

            }
        });
        // The cities entry is hidden when the server settings disable cities; change_language
        // skips its label in that case too.
        if(!(ServerSettingHandler.citiesEnabled(getActivity()))){
            cities_but.setVisibility(View.GONE);
        }

        campaigns_but = (LinearLayout) rootView.findViewById(R.id.side_bar_campaigns);
        campaigns_text = (TextView) rootView.findViewById(R.id.campaigns_text);
        campaigns_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampaignsListDialogFragment campaigns_list_fragment = new CampaignsListDialogFragment();
                campaigns_list_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                campaigns_list_fragment.show(getFragmentManager(),"campaigns_list_dialog_fragment");
            }
        });
        // Hidden under the same campaigns setting that switches the share entry between invite
        // dialog and plain share.
        if(!(ServerSettingHandler.campaignsEnabled(getActivity()))){
            campaigns_but.setVisibility(View.GONE);
        }

        side_bar_logout_button = (LinearLayout)rootView.findViewById(R.id.side_bar_logout_button);
        side_bar_logout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation uses the custom_alert_standard layout; its two buttons are
                // found by ids from that layout and relabeled Yes and No.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
                builder.setView(dialogView);

                TextView title = (TextView) dialogView.findViewById(R.id.title);
                title.setText(R.string.side_bar_logout);
                TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                msg.setText(R.string.confirm_logout);

                final Button cancel = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                final Button pos = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);

                pos.setText(R.string.yes);
                cancel.setText(R.string.no);

                // Created before the button listeners are set so that both can refer to alert as a
                // final local.
                final AlertDialog alert = builder.create();


                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No just closes the confirmation and leaves the session as it is.
                        alert.dismiss();
                    }
                });


                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // Yes hands logout to the single NavigationDrawerFragment instance
                        // returned by getInstance().
                        NavigationDrawerFragment.getInstance().logout();

                    }
                });


                alert.show();

            }
        });

        return rootView;
    }

    /**
     * Shows or hides the drawer's information tab (GONE, so it takes no space when hidden) and
     * then reports the same flag to the listener, if one is set.
     */
    public void toggleInfo(boolean visible){
        NavigationDrawerFragment.side_bar_information_tab.setVisibility(visible?View.VISIBLE:View.GONE);

        if(onShowingInfoListener!=null) {
            onShowingInfoListener.onShowingInfo(visible);
        }
    }

    /**
     * Reapplies label strings after a locale change, using the views bound in onCreateView;
     * calling it before onCreateView would hit null fields.
     */
    public void change_language () {
        home_text.setText(R.string.side_bar_home);
        msg_call_text.setText(R.string.call_via_sms);
        telephone_call_text.setText(R.string.call_via_telephone);
        // The cities and campaigns labels are refreshed only when enabled, matching onCreateView,
        // where those entries are hidden otherwise.
        if(ServerSettingHandler.citiesEnabled(getActivity())){
            cities_text.setText(R.string.side_bar_cities);
        }
        calls_text.setText(R.string.side_bar_calls);
        appointments_text.setText(R.string.side_bar_appointments);
        contact_us_text.setText(R.string.side_bar_contact_us);
        how_it_works_text.setText(R.string.side_bar_how_it_works);
        // The share label is picked by the same campaigns setting used in onCreateView: the invite
        // wording when enabled, the plain share wording otherwise.
        if(ServerSettingHandler.campaignsEnabled(getActivity())){
            campaigns_text.setText(R.string.side_bar_campaigns);
            side_bar_share_text.setText(getString(R.string.side_bar_share_invite));
        }else{
            side_bar_share_text.setText(getString(R.string.side_bar_share));
        }

    }

    /**
     * Created on the first get_blocked call and reused for later ones.
     */
    RequestQueue blocked_request;
    /**
     * Requests the user's driver restrictions from UserDriverFav.aspx with tp=get and the stored
     * token. On success it splits them into blocked and favorite lists and opens CallsFragment
     * with them. Must run while the fragment is attached, since it needs getActivity().
     */
    public void  get_blocked(){
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "get");
            // The token is percent-encoded with Uri.encode because it ends up in the URL's query
            // string.
            params.put("token", android.net.Uri.encode(UserProfileHandler.token(getActivity())));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if ( params.toString() != null ) {

            // replaceFirst turns only the first '&' into '?'. If the converter yields
            // "&tp=get&token=abc", the URL ends in UserDriverFav.aspx?tp=get&token=abc.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            String url = ServerSettingHandler.web_server_url(getActivity()) + "UserDriverFav.aspx" + stringParams;

            // A GET with a null body; Volley parses the reply as a JSONObject and calls one of the
            // two listeners below on the main thread.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The response can arrive after the fragment is detached, when
                            // getResources and getFragmentManager would fail, so late responses
                            // are dropped.
                            if (!isAdded()) return;
                            Log.i("IQTaxi", "Response of Call_Results: " + response);
                            try {
                                // error_code 0 marks success. Any other value shows the
                                // something_went_wrong toast and opens nothing; a missing field
                                // throws JSONException and shows the same toast.
                                if (response.getInt("error_code") == 0) {
                                    if (response.getJSONArray("drivers").length() > 0) {
                                        String fulldriver;

                                        JSONArray drivers_json = response.getJSONArray("drivers");

                                        // All eight lists are replaced with new ones instead of
                                        // cleared, so entries from an earlier response never mix
                                        // with this one.
                                        blocked_taxis = new ArrayList<String>();
                                        driver_ids_blocked = new ArrayList<Integer>();
                                        favorite_taxis = new ArrayList<String>();
                                        driver_ids = new ArrayList<Integer>();
                                        full_drivers = new ArrayList<String>();
                                        full_drivers_blocked = new ArrayList<String>();
                                        blocked_alias = new ArrayList<String>();
                                        favorites_alias = new ArrayList<String>();
                                        // Entries whose restrict_type is neither 10 nor 11 match
                                        // neither block and are skipped.
                                        for (int i = 0; i < drivers_json.length(); i++) {

                                            // restrict_type 10: blocked driver
                                            if(drivers_json.getJSONObject(i).getInt("restrict_type")==10){

                                                // Example: TaxiNo 45 with TaxiShift "B" gives
                                                // fulldriver "45B", while a TaxiShift of a single
                                                // space gives "45". Any other shift, including an
                                                // empty string, is appended as it is.
                                                int taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                                int id = drivers_json.getJSONObject(i).getInt("DriverID");
                                                String shift = drivers_json.getJSONObject(i).getString("TaxiShift");
                                                if(!shift.equalsIgnoreCase(" ")){
                                                    fulldriver=(String.valueOf(taxi_no)+shift);
                                                }else{
                                                    fulldriver=(String.valueOf(taxi_no));
                                                }

                                                full_drivers_blocked.add(fulldriver);
                                                blocked_taxis.add(String.valueOf(taxi_no));
                                                driver_ids_blocked.add(id);
                                                String alias = drivers_json.getJSONObject(i).getString("alias");
                                                blocked_alias.add(alias);
                                            }

                                            // restrict_type 11: favorite driver
                                            if(drivers_json.getJSONObject(i).getInt("restrict_type")==11){
                                                // Same extraction as for blocked entries, filling
                                                // the favorite lists instead.
                                                int taxi_no = drivers_json.getJSONObject(i).getInt("TaxiNo");
                                                int id = drivers_json.getJSONObject(i).getInt("DriverID");
                                                String shift = drivers_json.getJSONObject(i).getString("TaxiShift");
                                                if(!shift.equalsIgnoreCase(" ")){
                                                    fulldriver=(String.valueOf(taxi_no)+shift);
                                                }else{
                                                    fulldriver=(String.valueOf(taxi_no));
                                                }
                                                full_drivers.add(fulldriver);
                                                favorite_taxis.add(String.valueOf(taxi_no));
                                                driver_ids.add(id);
                                                String alias = drivers_json.getJSONObject(i).getString("alias");
                                                favorites_alias.add(alias);
                                            }
                                        }
                                    }
                                    else{
                                        // An empty drivers array still yields eight empty lists,
                                        // so on success CallsFragment gets non-null lists and the
                                        // page opens even with no entries.
                                        blocked_taxis = new ArrayList<String>();
                                        driver_ids_blocked = new ArrayList<Integer>();
                                        favorite_taxis = new ArrayList<String>();
                                        driver_ids = new ArrayList<Integer>();
                                        full_drivers = new ArrayList<String>();
                                        full_drivers_blocked = new ArrayList<String>();
                                        favorites_alias = new ArrayList<String>();
                                        blocked_alias = new ArrayList<String>();
                                    }

                                    // Same direction rule as the menu entries. All three branches
                                    // build an identical argument bundle and differ only in the
                                    // slide animations.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        Configuration config = getResources().getConfiguration();
                                        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                            // Activity's been laid out in RTL
                                            CallsFragment fragment = new CallsFragment();
                                            // The eight lists are passed under these keys: taxi
                                            // numbers, taxi numbers with shift, driver ids and
                                            // aliases, each for favorites and for blocked.
                                            Bundle arguments = new Bundle();
                                            arguments.putStringArrayList("fav", favorite_taxis);
                                            arguments.putStringArrayList("block", blocked_taxis);
                                            arguments.putStringArrayList("full_block", full_drivers_blocked);
                                            arguments.putStringArrayList("full_fav", full_drivers);
                                            arguments.putIntegerArrayList("favorite_drivers", driver_ids);
                                            arguments.putIntegerArrayList("blocked_drivers", driver_ids_blocked);
                                            arguments.putStringArrayList("fav_alias", favorites_alias);
                                            arguments.putStringArrayList("block_alias", blocked_alias);


                                            fragment.setArguments(arguments);
                                            getFragmentManager().beginTransaction()
                                                    .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                                                    .replace(R.id.side_bar_menu_container, fragment).addToBackStack(null).commit();
                                        } else {
                                            CallsFragment fragment = new CallsFragment();
                                            Bundle arguments = new Bundle();
                                            arguments.putStringArrayList("fav", favorite_taxis);
                                            arguments.putStringArrayList("block", blocked_taxis);
                                            arguments.putStringArrayList("full_block", full_drivers_blocked);
                                            arguments.putStringArrayList("full_fav", full_drivers);
                                            arguments.putIntegerArrayList("favorite_drivers", driver_ids);
                                            arguments.putIntegerArrayList("blocked_drivers", driver_ids_blocked);
                                            arguments.putStringArrayList("fav_alias", favorites_alias);
                                            arguments.putStringArrayList("block_alias", blocked_alias);


                                            fragment.setArguments(arguments);
                                            getFragmentManager().beginTransaction()
                                                    .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                                                    .replace(R.id.side_bar_menu_container, fragment).addToBackStack(null).commit();
                                        }

                                    } else {
                                        CallsFragment fragment = new CallsFragment();
                                        Bundle arguments = new Bundle();
                                        arguments.putStringArrayList("fav", favorite_taxis);
                                        arguments.putStringArrayList("block", blocked_taxis);
                                        arguments.putStringArrayList("full_block", full_drivers_blocked);
                                        arguments.putStringArrayList("full_fav", full_drivers);
                                        arguments.putIntegerArrayList("favorite_drivers", driver_ids);
                                        arguments.putIntegerArrayList("blocked_drivers", driver_ids_blocked);
                                        arguments.putStringArrayList("fav_alias", favorites_alias);
                                        arguments.putStringArrayList("block_alias", blocked_alias);

                                        fragment.setArguments(arguments);
                                        getFragmentManager().beginTransaction()
                                                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                                                .replace(R.id.side_bar_menu_container, fragment).addToBackStack(null).commit();
                                    }


                                    // The header switches to the calls title only after a
                                    // successful response, so a failed fetch leaves the menu as it
                                    // was.
                                    toggleInfo(true);
                                    information_image.setImageResource(R.drawable.side_bar_calls);
                                    information_text.setText(R.string.side_bar_calls);
                                    home_image.setImageResource(R.drawable.side_bar_arrow);
                                    home_text.setText(getResources().getString(R.string.back));
                                } else {
                                    Log.i("IQTaxi", getResources().getString(R.string.something_went_wrong));
                                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Same detach check as in the success listener. Volley sends network failures,
                    // timeouts and HTTP error statuses here; the user sees a short toast and no
                    // page opens.
                    if (!isAdded()) return;
                    Log.i("IQTaxi", "Error Response: " + error);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });
                    // Lazily creates the queue so that repeated calls add to one queue instead of
                    // starting a new one each time.
                    if (blocked_request == null) {
                        blocked_request = Volley.newRequestQueue(getActivity());
                    }
                    blocked_request.add(req);
                }
        }

    /**
     * Callback that toggleInfo calls with the same visibility it applied to the drawer's
     * information tab.
     */
    public interface OnShowingInfoListener{
        public void onShowingInfo(boolean visible);
    }

}
