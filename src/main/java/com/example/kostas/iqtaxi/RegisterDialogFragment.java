/*
 * Runs the sign-up dialog hosted by LogInActivity. It collects a mobile number, optional name,
 * email and coupon, a country prefix and an optional referrer, then sends them as one GET query
 * through Volley and reports the server's resultCode in an alert. onCreateView resets the shared
 * state, binds the views and wires every button. The register button copies the form into the
 * user_* members and then calls register_user, which reads those members, so that order matters.
 * Tapping the referrer field calls getReferredBy, which fills referrers and shows referredAlert;
 * that alert's OK handler either records refID and refName or replaces the list with the chosen
 * entry's groups and reopens itself. On the outcomes that end registration, the mobile number is
 * copied into LogInFragment.mobile_text and the dialog closes.
 */
package com.example.kostas.iqtaxi;

import Adapters.ReferrersAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.ServerSettingHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import misc.CheckIfValidText;
import misc.JsonParamsToString;

import objects.Country;
import objects.Referrer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields are static, so they belong to the class rather than to one dialog instance. Each
 * onCreateView overwrites them with the current view's objects, and values such as refID keep
 * their value between openings of the dialog within the same process.
 */
public class RegisterDialogFragment extends DialogFragment {

    /**
     * Refreshed in each onCreateView; getReferredBy reads SERVER_SETTINGS_URL_USED from it to pick
     * the referrer host.
     */
    static SharedPreferences shared_preferences;

    /**
     * List shown inside referredAlert; its item clicks store the tapped position in
     * selected_category_row.
     */
    public static ListView referredListView;
    /**
     * Index into referrers of the row last tapped in referredListView. It is reset to 0 after each
     * choice and each list reload, so pressing OK without tapping a row picks the first entry.
     */
    public static Integer selected_category_row;
    public static View referredView;
    /**
     * Built once per onCreateView and reused: getReferredBy shows it with the top-level list, and
     * its own OK handler reopens it with a group's entries.
     */
    public static AlertDialog referredAlert;
    static Boolean finished_loading;


    CheckBox accepTerms;
    public static TextView number_prefix;
    public static ImageView flag_image;
    LinearLayout how_it_works_but;
    LogInActivity activity;

    /**
     * ISO code of the selected country, reset to the server default on each onCreateView. It is
     * sent as cnty on registration and lowercased for the referrer lookup, and a value of BG turns
     * on the prefix trimming in the register handler.
     */
    public static String country_iso;
    /**
     * Backing list of the referrer adapter. It is cleared and refilled in place both when the
     * top-level list is fetched and when a group is opened, and the adapter is rebuilt after each
     * refill.
     */
    ArrayList<Referrer> referrers;
    ReferrersAdapter referrers_adapter;
    /**
     * Id of the chosen referrer, taken from its id or, when that is -1, from its sid. It stays
     * null until a choice is made, and register_user adds refID to the request only when it is
     * non-null.
     */
    public static Integer refID;
    public static String refName;
    Button register_button;
    Button cancel_button;
    EditText register_mobile;
    EditText register_first_name;
    EditText register_last_name;
    EditText register_email;
    EditText register_coupon;
    /**
     * Shows refName once a referrer is chosen; tapping it starts the referrer lookup.
     */
    public static TextView account_referred;

    /**
     * Snapshot of the form taken when register is clicked. register_user reads these rather than
     * the EditTexts, so they must be set before it runs.
     */
    String user_mobile;
    String user_email;
    String user_firstname;
    String user_lastname;
    String user_coupon;

    TextView register_terms_button;
    TextView terms;

    /**
     * Non-cancelable progress dialog shown just before register_user; every response branch and
     * the error listener dismiss it.
     */
    public static ProgressDialog loader;
    LinearLayout termsOfUse;

    /**
     * True while no referrer lookup is in flight. getReferredBy sets it false before sending, and
     * both its response and error listeners set it back, so taps made during a lookup only show a
     * loading toast.
     */
    Boolean finished_referredby;


    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Builds the view each time the dialog is shown and resets per-dialog state: the referrer
     * guard, the referrer list, the selected row, the progress dialog and the country. All
     * listeners are attached here, including the ones on the referrer alert, so afterward the
     * static view fields point at this instance's views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Starts unlocked so the first tap on the referrer field can fetch the list.
        finished_referredby = Boolean.valueOf(true);
        referrers = new ArrayList<Referrer>();

        selected_category_row = 0;
        // A new progress dialog is made per view, so the static loader always belongs to the
        // latest instance.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);
        finished_loading = Boolean.valueOf(true);
        // The host must be a LogInActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (LogInActivity)getActivity();

        Log.i("RideApp","Register Appeared");
        // Reset on every view creation, so a country chosen in an earlier opening of the dialog
        // does not carry over.
        country_iso = ServerSettingHandler.defaultCountry(getActivity());

        final View rootView = inflater.inflate(R.layout.dialog_fragment_register, container, false);
        termsOfUse = (LinearLayout)rootView.findViewById(R.id.termsOfUse);
        accepTerms = (CheckBox)rootView.findViewById(R.id.register_accept_terms);

        register_email = (EditText) rootView.findViewById(R.id.account_email);
        register_mobile = (EditText) rootView.findViewById(R.id.register_mobile);
        register_first_name = (EditText) rootView.findViewById(R.id.account_first_name);
        register_last_name = (EditText) rootView.findViewById(R.id.account_last_name);
        register_coupon = (EditText)rootView.findViewById(R.id.register_coupon);
        flag_image = (ImageView)rootView.findViewById(R.id.country_flag);
        number_prefix = (TextView)rootView.findViewById(R.id.register_country_prefix);
        account_referred = (TextView) rootView.findViewById(R.id.account_referred);
        register_button = (Button) rootView.findViewById(R.id.settings_save_button);
        register_terms_button = (TextView)rootView.findViewById(R.id.register_terms_button);

        // The terms button is only offered for the servers that have a terms page
        if((getResources().getString(R.string.server_id).equals("42")) || (getResources().getString(R.string.server_id).equals("45")) || (getResources().getString(R.string.server_id).equals("57"))){
        }else{
            // INVISIBLE keeps the button's space in the layout, unlike the coupon field below,
            // which uses GONE and collapses.
            register_terms_button.setVisibility(View.INVISIBLE);
        }


        // With campaigns off, the coupon field is hidden and the register handler never reads it,
        // so promoCode is sent as an empty string.
        if(!ServerSettingHandler.campaignsEnabled(getActivity())){
            register_coupon.setVisibility(View.GONE);
        }

        // Opens the terms document for the current language through a browser chooser.
        register_terms_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Maps bare language codes to language_country tags. On Lollipop and later the
                // current locale string is looked up here: a locale of el gives el_GR, while a
                // string that is not a key, such as en_US, makes getString throw JSONException,
                // and the raw locale string is used instead.
                JSONObject lang_dict = new JSONObject();
                try {
                    lang_dict.put("en", "en_US");
                    lang_dict.put("el", "el_GR");
                    lang_dict.put("tr", "tr_TR");
                    lang_dict.put("de", "de_DE");
                    lang_dict.put("es", "es_ES");
                    lang_dict.put("bg", "bg_BG");} catch (JSONException e) {
                    e.printStackTrace();
                }




                String lang_for_send = "";
                // Below Lollipop the raw locale string is used without mapping.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    lang_for_send = getResources().getConfiguration().locale.toString();
                    Log.i("RideApp", "current language: "+lang_for_send);

                }else{

                    try {
                        lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();lang_for_send = getResources().getConfiguration().locale.toString();
                    }
                    Log.i("RideApp", "current language: "+lang_for_send);
                }

                    // Used here only to tell which of the two hosts serves the terms file.
                    String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

                String url = "";
                // For this server id the terms file name is the language tag plus .docx, so a
                // lang_for_send of el_GR fetches el_GR.docx from whichever host matches the web
                // server url.
                if((getResources().getString(R.string.server_id).equals("42"))) {

                    if (web_server_url.contains("service-one.example")) {
                        url = String.format(Locale.US, "http://service-one.example/Customer/app/terms/%s.docx", lang_for_send);
                    } else {
                        url = String.format(Locale.US, "http://service-two.example/Customer/app/terms/%s.docx", lang_for_send);
                    }
                }else if((getResources().getString(R.string.server_id).equals("45")) || (getResources().getString(R.string.server_id).equals("57"))){
                        url = "http://www.partner-terms.example/terms.html";
                }

                // The chooser is started only when some installed app resolves the plain VIEW
                // intent; otherwise the tap does nothing.
                Intent intent =  new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.register_choose_browser));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivity(chooser);
                }
            }
        });



        // One chooser instance is built per view and reused by every flag tap; its who_called
        // argument is set to 1 here.
        Bundle bundle = new Bundle();
        bundle.putInt("who_called", 1);
        final ChooseCountryDialogFragment choose_country_fragmnet = new ChooseCountryDialogFragment();
        choose_country_fragmnet.setArguments(bundle);
        choose_country_fragmnet.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        // Checks the terms box and the mobile number, copies the form into the user_* fields and
        // sends the registration. Each failed check shows an alert and leaves the dialog open.
        register_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Boolean proceed = Boolean.valueOf(false);
                // The checkbox counts only while the terms container is visible; with the
                // container hidden, registration proceeds without acceptance.
                if(termsOfUse.getVisibility()==View.VISIBLE) {
                    if(accepTerms.isChecked()){
                        proceed = Boolean.valueOf(true);
                    }else{
                        proceed = Boolean.valueOf(false);
                    }
                }else{
                    proceed = Boolean.valueOf(true);
                }

                if(proceed.booleanValue()) {

                    Log.i("RideApp", "Clicked Register");

                    System.out.println("C ISO" +country_iso);

                    user_mobile = register_mobile.getText().toString();
                    // Bulgarian numbers drop the leading digit of the country's phone prefix
                    if (country_iso.equalsIgnoreCase("BG")) {
                        // Finds the phone prefix through the parallel SplachActivity arrays. The
                        // first index whose languages entry matches the country selects the
                        // prefixes entry at the same index, so the two arrays must stay aligned
                        // and prefixes must be at least as long as languages.
                        String selected_country = country_iso.toLowerCase();
                        String prefixes[] = SplachActivity.prefixes;
                        String languages[] = SplachActivity.languages;
                        String phone_prefix = "";
                        for (int i = 0; i < languages.length; i++) {
                            if (selected_country.equalsIgnoreCase(languages[i])) {
                                phone_prefix = prefixes[i];
                                break;
                            }


                        }
                        // An empty mobile skips the check, so charAt(0) is never called on an
                        // empty string. When the first typed character equals the prefix's first
                        // character it is removed, so X123 typed with a prefix beginning with X is
                        // sent as 123.
                        if(user_mobile.length()!=0) {
                            if (user_mobile.charAt(0) == phone_prefix.charAt(0)) {
                                user_mobile = user_mobile.substring(1);
                            }
                        }
                    }
                    // Cleared before each read so a value from an earlier click cannot be sent;
                    // the coupon stays empty unless campaigns are enabled.
                    user_email = "";
                    user_firstname = "";
                    user_lastname = "";
                    user_coupon = "";

                    user_email = register_email.getText().toString();
                    user_firstname = register_first_name.getText().toString();
                    user_lastname = register_last_name.getText().toString();


                    if (ServerSettingHandler.campaignsEnabled(getActivity())) {
                        user_coupon = register_coupon.getText().toString();
                    }

                    CheckIfValidText.isValidEmailAddress(user_email);
                    // Only this result decides whether the request goes out.
                    Boolean valid_mobile = CheckIfValidText.isValidMobile(user_mobile);


                    Boolean valid_firstname = true;
                    Boolean valid_lastname = true;



                    if (!(user_email.length() > 0)) {
                        user_email = "";
                    }

                    if (!(user_firstname.length() > 0)) {
                        user_firstname = "";
                    }
                    if (!(user_lastname.length() > 0)) {
                        user_lastname = "";
                    }
                    if (!(user_coupon.length() > 0)) {
                        user_coupon = "";
                    }

                    // The loader is shown before register_user so it covers the whole request;
                    // register_user dismisses it in every outcome.
                    if (valid_mobile) {
                        if (valid_firstname && valid_lastname) {

                            loader.setTitle(getResources().getString(R.string.sending_request));
                            loader.setMessage(getResources().getString(R.string.wait_while_loading2));
                            loader.setCancelable(false);
                            loader.show();


                            // register_user reads the user_* fields set just above, along with the
                            // static country_iso, number_prefix and refID.
                            register_user();

                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.please_check_firstname_and_lastname))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }

                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                    } else {
                        String prompt_message = "";
                        if(valid_mobile==false){
                            prompt_message = getResources().getString(R.string.please_set_mobile);
                        }else{
                            prompt_message = getResources().getString(R.string.invalid_email_msg);
                        }
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(prompt_message)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }

                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                }else{
                    // Shown when the terms container is visible and the box is unchecked; nothing
                    // is sent.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getResources().getString(R.string.termsAlert))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                }

                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        });

        // Opens the presentation screen full-screen on top of this dialog.
        how_it_works_but = (LinearLayout) rootView.findViewById(R.id.register_how_it_works);
        how_it_works_but.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PresentationDialogFragment presentationDialogFragment = new PresentationDialogFragment();
                presentationDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                presentationDialogFragment.show(getFragmentManager(), "presentation_dialog_fragment");
            }
        });

        cancel_button = (Button) rootView.findViewById(R.id.register_cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("RideApp", "Clicked Cancel");
                // Closes this dialog; the static fields such as refID keep their values.
                getDialog().dismiss();
            }
        });

        // The prefix shown here comes from the server's default country; register_user later sends
        // this text, without its plus sign, as cntyCode.
        Country country = Country.countryFromISO2(getActivity(), ServerSettingHandler.defaultCountry(getActivity()));
        number_prefix.setText(country.getPhone());

        flag_image = (ImageView)rootView.findViewById(R.id.country_flag);
        String country_map_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", ServerSettingHandler.defaultCountry(getActivity()).toLowerCase());
        String country_flag_url = "http://www.geognos.com/api/en/countries/flag/"+country.getIso2()+".png";
        // Picasso loads the flag image for the country's ISO2 code into the view asynchronously.
        Picasso.with(getActivity()).load(country_flag_url).into(flag_image);

        flag_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("RideApp", "Clicked flag");
                // Each tap shows the same chooser instance built above.
                choose_country_fragmnet.show(getFragmentManager(), "choose_country_dialog_fragment");
            }
        });
            // Inflated with a null parent because the view becomes the content of referredAlert,
            // not part of this fragment's layout.
            referredView = inflater.inflate(R.layout.referred_by_alert, null);
            referredListView = (ListView) referredView.findViewById(R.id.referredListView);

            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity()); // Δημιουργείται το παράθυρο διαλόγου
            // OK takes the entry at selected_category_row from referrers, so the list must be
            // non-empty and the index in range. An entry with tp 1, or any entry without
            // sub-entries, becomes the chosen referrer; otherwise its groups replace the list and
            // the alert is reopened.
            referredAlert = dialog_builder.setView(referredView).setTitle(getResources().getString(R.string.how_did_you_find_us)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Referrer referrer = referrers.get(selected_category_row);
                    if(referrer.getTp().intValue()==1) {


                        // -1 is the default the parser gives an entry with no id, so the sid is
                        // used instead; an entry holding only sid 12 yields refID 12.
                        if(referrer.getId().intValue()!=-1){
                            refID = referrer.getId();
                        }else{
                            refID = referrer.getSid();
                        }

                        refName = referrer.getName();
                        account_referred.setText(refName);
                        // Reset so the next opening of the list starts at the first row.
                        selected_category_row =0;
                        Log.i("RideApp", "refID: " + refID);
                    }else{
                        // A referrer with groups opens the list of its sub-referrers
                        if(!referrer.getGroups().isEmpty() && !referrer.getGroups().equals("[]")) {
                            try {
                                // referrer_general keeps the tapped entry for the alert title; its
                                // groups are blanked before the list is cleared.
                                JSONArray groups_json = new JSONArray(referrer.getGroups());
                                final Referrer referrer_general = referrer;
                                referrer_general.setGroups("");
                                // Clearing the shared list removes the top-level entries; getting
                                // them back takes a new lookup through the referrer field.
                                referrers.clear();

                                // Keys that are missing keep their defaults: -1 for the numbers
                                // and an empty string for name and groups.
                                for (int i = 0; i < groups_json.length(); i++) {
                                    Integer tp = Integer.valueOf(-1);
                                    Integer group_id = Integer.valueOf(-1);
                                    Integer sid = Integer.valueOf(-1);
                                    Integer idx = Integer.valueOf(-1);
                                    String name = "";
                                    String groups = "";


                                    if (groups_json.getJSONObject(i).has("tp")){
                                        tp = Integer.valueOf(groups_json.getJSONObject(i).getInt("tp"));
                                    }
                                    if (groups_json.getJSONObject(i).has("id")){
                                        group_id = Integer.valueOf(groups_json.getJSONObject(i).getInt("id"));
                                    }
                                    if (groups_json.getJSONObject(i).has("sid")){
                                        sid = Integer.valueOf(groups_json.getJSONObject(i).getInt("sid"));
                                    }
                                    if (groups_json.getJSONObject(i).has("idx")){
                                        idx = Integer.valueOf(groups_json.getJSONObject(i).getInt("idx"));
                                    }
                                    if (groups_json.getJSONObject(i).has("name")){
                                        name = groups_json.getJSONObject(i).getString("name");
                                    }
                                    if (groups_json.getJSONObject(i).has("groups")){
                                        groups = groups_json.getJSONObject(i).getString("groups");
                                    }
                                    // Flattens one level. An entry whose groups string is a
                                    // non-empty array is replaced by its children, while an entry
                                    // with no groups or with [] is added itself. For entries A
                                    // with groups [A1, A2] and B with none, the list becomes A1,
                                    // A2, B.
                                    if(!groups.equals("")){
                                        // A groups string that is not a JSON array makes this
                                        // constructor throw JSONException, which ends the whole
                                        // rebuild in the catch below.
                                        JSONArray sub_groups_json = new JSONArray(groups);
                                        if(sub_groups_json.length()>0){
                                            for(int k = 0; k < sub_groups_json.length();k++){
                                                Integer sub_tp = Integer.valueOf(-1);
                                                Integer sub_id = Integer.valueOf(-1);
                                                Integer sub_sid = Integer.valueOf(-1);
                                                Integer sub_idx = Integer.valueOf(-1);
                                                String sub_name = "";
                                                String sub_groups = "";

                                                if (sub_groups_json.getJSONObject(k).has("tp")){
                                                    sub_tp = Integer.valueOf(sub_groups_json.getJSONObject(k).getInt("tp"));
                                                }
                                                if (sub_groups_json.getJSONObject(k).has("id")){
                                                    sub_id = Integer.valueOf(sub_groups_json.getJSONObject(k).getInt("id"));
                                                }
                                                if (sub_groups_json.getJSONObject(k).has("sid")){
                                                    sub_sid = Integer.valueOf(sub_groups_json.getJSONObject(k).getInt("sid"));
                                                }
                                                if (sub_groups_json.getJSONObject(k).has("idx")){
                                                    sub_idx = Integer.valueOf(sub_groups_json.getJSONObject(k).getInt("idx"));
                                                }
                                                if (sub_groups_json.getJSONObject(k).has("name")){
                                                    sub_name = sub_groups_json.getJSONObject(k).getString("name");
                                                }
                                                if (sub_groups_json.getJSONObject(k).has("groups")){
                                                    sub_groups = sub_groups_json.getJSONObject(k).getString("groups");
                                                }
                                                // Children keep their own groups as raw JSON, so
                                                // choosing one that is not tp 1 and has groups
                                                // drills down again through this same handler.
                                                Referrer new_referrer = new Referrer(sub_tp, sub_id, sub_sid, sub_idx, sub_name, sub_groups);
                                                referrers.add(new_referrer);
                                            }
                                        }else{
                                            Referrer new_referrer = new Referrer(tp, group_id, sid, idx, name, groups);
                                            referrers.add(new_referrer);
                                        }
                                    }else{
                                        Referrer new_referrer = new Referrer(tp, group_id, sid, idx, name, groups);
                                        referrers.add(new_referrer);
                                    }
                                }
                                // Unlike the top-level list, this list is not sorted by idx;
                                // entries keep the order they arrived in.
                                if (referrers.size() > 0) {

                                    // A fresh adapter over the refilled list. The row is reset so
                                    // that OK without a tap picks the first child.
                                    referrers_adapter = new ReferrersAdapter(getActivity(), R.layout.referrer_row, referrers);
                                    referredListView.setAdapter(referrers_adapter);
                                    selected_category_row = 0;

                                    // The alert closes itself after this click handler returns, so
                                    // showing it again at once would be undone by that dismissal.
                                    // The 500 ms delay reopens it afterward, titled with the
                                    // group's name.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            referredAlert.setTitle(referrer_general.getName());
                                            referredAlert.show();
                                        }
                                    }, 500);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // Fallback for an entry with no sub-entries: it is recorded exactly
                            // like a tp 1 choice.
                            Log.i("RideApp", "empty");


                            if(referrer.getId().intValue()!=-1){
                                refID = referrer.getId();
                            }else{
                                refID = referrer.getSid();
                            }

                            refName = referrer.getName();
                            account_referred.setText(refName);
                            selected_category_row =0;
                            Log.i("RideApp", "refID: " + refID);
                        }
                    }


                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //do nothing
                }
            }).setCancelable(false).create();

            account_referred.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The list is cleared before each fetch because getReferredBy appends to it.
                    if(finished_referredby) {
                        referrers.clear();
                        getReferredBy();
                    }else{
                        Toast.makeText(getActivity(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        referredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // Only records the tapped row; nothing is chosen until OK is pressed.
                    referredListView.setItemChecked(position, true);
                    selected_category_row = position;
                }
            });

        return rootView;
    }



    /**
     * Sends the registration built from the user_* fields and the static country, prefix and
     * referrer state, then turns the reply into an alert. It assumes the loader is showing, and
     * every path through the listeners dismisses it.
     */
    public void register_user()
    {
        Log.i("Register: ", "Called register");

        // Same language mapping as the terms button: the mapped tag on Lollipop and later when the
        // locale is a key, otherwise the raw locale string.
        JSONObject lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
            lang_dict.put("bg", "bg_BG");} catch (JSONException e) {
            e.printStackTrace();
        }




        String lang_for_send = "";
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.i("RideApp", "current language: "+lang_for_send);

        }else{

            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.i("RideApp", "current language: "+lang_for_send);
        }



        JSONObject register_params = new JSONObject();
        try {
            // Email and names are percent-encoded with Uri.encode; the mobile, country and
            // language values are put in as they are.
            register_params.put("email", Uri.encode(user_email, "utf-8"));
            register_params.put("fname", Uri.encode(user_firstname, "utf-8"));
            register_params.put("sname", Uri.encode(user_lastname, "utf-8"));
            register_params.put("add", Uri.encode("", "utf-8"));
            register_params.put("city", Uri.encode("", "utf-8"));
            // cntyCode is the displayed prefix without its plus sign, so a prefix shown as +30 is
            // sent as 30.
            register_params.put("cnty", country_iso);
            register_params.put("cntyCode", number_prefix.getText().toString().replace("+",""));
            register_params.put("mobile", user_mobile);
            register_params.put("dev", "Android");
            register_params.put("sid", getResources().getString(R.string.server_id));
            register_params.put("responsetype", "0");
            register_params.put("lang", lang_for_send);


            // Left out entirely while no referrer has been chosen.
            if (refID != null) {
                register_params.put("refID", refID);
            }

            // Empty unless campaigns are enabled and a coupon was typed.
            register_params.put("promoCode", user_coupon);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (register_params != null)
        {
            Log.i("Register Parameters", register_params.toString());

            // The converted parameters are appended straight after calltype=registerV2, and the
            // gid parameter, when present, after them.
            String stringParams = JsonParamsToString.convertToString(register_params);

            RequestQueue queue_request = Volley.newRequestQueue(getActivity());
            queue_request.start();

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));


            String url = web_server_url+"?calltype=registerV2" + stringParams;

            // A group_id resource of -1 means no gid is sent.
            if (!getResources().getString(R.string.group_id).equals("-1")) {
                url = url+ "&gid="+getResources().getString(R.string.group_id);
            }

            Log.i("Register", "register_url: " + url);

            // GET with a null body: every value travels in the query string built above.
            JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.i("RideApp", "Response of register: " + response);
                    try {

                        // An activation method containing CODE takes precedence over resultCode.
                        // The returned passCode is shown, the mobile is copied to the login
                        // screen, the dialog closes, and the return skips the switch. If passCode
                        // is missing, getString throws before the alert, and control falls through
                        // to the resultCode switch.
                        if(response.has("ClientActivationMethod")){
                            if(response.getString("ClientActivationMethod").contains("CODE")){
                                loader.dismiss();
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(String.format(Locale.US, getResources().getString(R.string.your_password_is), response.getString("passCode")))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }

                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                                LogInFragment.mobile_text.setText(user_mobile);
                                getDialog().dismiss();
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Stays 9999 when resultCode is absent or not an int, which lands in the
                    // default branch.
                    int register_status = 9999;
                    try {
                        register_status = response.getInt("resultCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.i("RideApp", "Register status: " + String.valueOf(register_status));

                    // 3 and -2 report a pending account, 0 success, -1 a mobile already in use, 1
                    // a blocked phone, and 2 or any other code an unavailable service. Only 3, -2
                    // and 0 fill in the login mobile and close this dialog; the others leave it
                    // open so the form can be edited and sent again.
                    switch (register_status) {
                        case 3:
                            loader.dismiss();

                            Log.i("RideApp", "PENDING_REGISTRATION");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.account_under_validation))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }

                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();

                            // LogInFragment.mobile_text is static and must already be set, or this
                            // call throws NullPointerException.
                            LogInFragment.mobile_text.setText(user_mobile);
                            getDialog().dismiss();
                            break;
                        case -2:
                            loader.dismiss();

                            Log.i("RideApp", "PENDING_REGISTRATION");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.account_under_validation))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }

                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();

                            LogInFragment.mobile_text.setText(user_mobile);
                            getDialog().dismiss();
                            break;
                        case -1:
                            loader.dismiss();

                            Log.i("RideApp", "USED_PHONE");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.mobile_already_in_use))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }

                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                            break;
                        // On success the mobile is carried over to the login screen before this
                        // dialog closes.
                        case 0:
                            loader.dismiss();

                            Log.i("RideApp", "SUCCESS");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.password_via_sms_shortly))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }

                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();

                            LogInFragment.mobile_text.setText(user_mobile);
                            getDialog().dismiss();
                            break;
                        case 1:
                            loader.dismiss();

                            Log.i("RideApp", "BLOCKED");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.blocked_phone))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }

                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                            break;
                        case 2:
                            loader.dismiss();

                            Log.i("RideApp", "DB_EXCEPTION");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.service_unavailable))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }

                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                            break;
                        // Also reached when resultCode was missing from the reply.
                        default:
                            loader.dismiss();

                            Log.i("RideApp", "ERROR");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.service_unavailable))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }

                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                            break;
                    }
                }
            }, new Response.ErrorListener() {

                // Called on a network failure, a timeout, an HTTP error or a body that is not a
                // JSON object; the dialog stays open so the user can try again.
                @Override
                public void onErrorResponse(VolleyError error) {
                    loader.dismiss();

                    Log.i("RideApp", "ERROR");
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getResources().getString(R.string.service_unavailable))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                }

                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });

            // No retries, so Volley sends the request once and does not repeat it on failure. The
            // timeout of 0 is handed to the HTTP connection, where 0 means no limit.
            int DEFAULT_TIMEOUT_MS = 0;
            int DEFAULT_MAX_RETRIES = 0;
            float DEFAULT_BACKOFF_MULT = 1f;
            registerRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));

            // Adding the request sends it; the listeners above run on the main thread when the
            // reply or error arrives.
            queue_request.add(registerRequest);
        }
        else
        {
            loader.dismiss();
            Log.i("Register Parameters", "Not Created" );
        }
    }



    /**
     * Fetches the top-level referrer list for the current language, server id and country, sorts
     * it by idx and shows it in referredAlert. It needs a typed mobile number and uses
     * finished_referredby to allow one lookup at a time.
     */
    public void getReferredBy(){

        String user_mobile_temp = register_mobile.getText().toString();

        Log.i("RideApp", "countrySelected: "+country_iso.toLowerCase());
        if(!user_mobile_temp.isEmpty()) {

            if (user_mobile_temp.length() > 0) {

                // Blocks further lookups until one of the listeners below unlocks them.
                finished_referredby = false;
                String sid = "-1";
                sid = getResources().getString(R.string.server_id);

                JSONObject lang_dict = new JSONObject();
                try {
                    lang_dict.put("en", "en_US");
                    lang_dict.put("el", "el_GR");
                    lang_dict.put("tr", "tr_TR");
                    lang_dict.put("de", "de_DE");
                    lang_dict.put("es", "es_ES");
                    lang_dict.put("bg", "bg_BG");} catch (JSONException e) {
                    e.printStackTrace();
                }




                // Same language mapping as in register_user.
                String lang_for_send = "";
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    lang_for_send = getResources().getConfiguration().locale.toString();
                    Log.i("RideApp", "current language: "+lang_for_send);

                }else{

                    try {
                        lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();lang_for_send = getResources().getConfiguration().locale.toString();
                    }
                    Log.i("RideApp", "current language: "+lang_for_send);
                }

                // A new request queue is created for each lookup.
                RequestQueue queue_request = Volley.newRequestQueue(getActivity());
                queue_request.start();
                String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

                String url = "";

                // The stored settings URL decides the host: a value naming the first host picks
                // it, and any other value, including the empty default, picks the second. The
                // query carries lang, sid and the lowercased country.
                String SERVER_SETTINGS_URL_USED = shared_preferences.getString("SERVER_SETTINGS_URL_USED", "");
                Log.i("RideApp", "SERVER_SETTINGS_URL_USED: " + SERVER_SETTINGS_URL_USED);
                if (SERVER_SETTINGS_URL_USED.contains("service-one.example")) {
                    url = String.format(Locale.US, "http://www.service-one.example/portal/process.aspx?action=get_referrers&lang=%s&sid=%s&cnty=%s", lang_for_send, sid, country_iso.toLowerCase());
                } else {
                    url = String.format(Locale.US, "http://www.service-two.example/portal/process.aspx?action=get_referrers&lang=%s&sid=%s&cnty=%s", lang_for_send, sid, country_iso.toLowerCase());
                }

                Log.i("RideApp", "referred_url: " + url);

                JsonObjectRequest referredRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RideApp", "Response of referred: " + response);
                        try {

                            // A missing resultCode or referrers key throws JSONException, which
                            // the catch below only logs; the flag is still reset after it.
                            int referred_status = response.getInt("resultCode");
                            Log.i("RideApp", "referred status: " + String.valueOf(referred_status));
                            if (referred_status == 0) {
                                // An empty array shows nothing: no alert and no message.
                                if (response.getJSONArray("referrers").length() > 0) {

                                    JSONArray referrers_json = response.getJSONArray("referrers");

                                    // Keys that are missing default to -1 or an empty string, as
                                    // in the group handling above.
                                    for (int i = 0; i < referrers_json.length(); i++) {

                                        Integer tp = Integer.valueOf(-1);
                                        Integer id = Integer.valueOf(-1);
                                        Integer sid = Integer.valueOf(-1);
                                        Integer idx = Integer.valueOf(-1);
                                        String name = "";
                                        String groups = "";


                                        if (referrers_json.getJSONObject(i).has("tp")){
                                            tp = Integer.valueOf(referrers_json.getJSONObject(i).getInt("tp"));
                                        }
                                        if (referrers_json.getJSONObject(i).has("id")){
                                            id = Integer.valueOf(referrers_json.getJSONObject(i).getInt("id"));
                                        }
                                        if (referrers_json.getJSONObject(i).has("sid")){
                                            sid = Integer.valueOf(referrers_json.getJSONObject(i).getInt("sid"));
                                        }
                                        if (referrers_json.getJSONObject(i).has("idx")){
                                            idx = Integer.valueOf(referrers_json.getJSONObject(i).getInt("idx"));
                                        }
                                        if (referrers_json.getJSONObject(i).has("name")){
                                            name = referrers_json.getJSONObject(i).getString("name");
                                        }
                                        if (referrers_json.getJSONObject(i).has("groups")){
                                            groups = referrers_json.getJSONObject(i).getString("groups");
                                        }


                                        // groups is kept as a raw JSON string and parsed only when
                                        // this entry is chosen.
                                        Referrer referrer = new Referrer(tp, id, sid, idx, name, groups);
                                        Log.i("RideApp", "referrer: " + referrer);
                                        referrers.add(referrer);

                                    }

                                    if (referrers.size() > 0) {
                                        // Sorted by idx in ascending order; entries without idx
                                        // get -1 and come first, so idx values 2, -1 and 5 show in
                                        // the order -1, 2, 5.
                                        Collections.sort(referrers, new ReferrerComparator());

                                        referrers_adapter = new ReferrersAdapter(getActivity(), R.layout.referrer_row, referrers);
                                        referredListView.setAdapter(referrers_adapter);

                                        // The title is set again because opening a group changes
                                        // it to that group's name.
                                        referredAlert.setTitle(getResources().getString(R.string.how_did_you_find_us));
                                        referredAlert.show();

                                    }
                                }
                            } else {
                                // A non-zero resultCode shows a service alert, and referrers stays
                                // empty.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }

                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after both success and a caught parse error, so the field can be
                        // tapped again either way.
                        finished_referredby = Boolean.valueOf(true);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Unlocked before the alert so a retry is possible after any network
                        // failure.
                        finished_referredby = Boolean.valueOf(true);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.service_unavailable))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }

                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });

                // Sends the lookup; until a listener runs, taps on the referrer field only show
                // the loading toast.
                queue_request.add(referredRequest);
            }
        }else{
            // No request is made, and finished_referredby stays true.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.alert))
                    .setMessage(getResources().getString(R.string.please_enter_mobile_first))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }

                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Sets the window's animation style to dialog_up_down_animation on the dialog the base class
     * creates, before it is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    /**
     * Only logs; static fields such as refID and country_iso keep their values after the dialog
     * closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("RideApp", "Dismissed");

    }

    /**
     * Orders referrers by their idx values in ascending order; getReferredBy uses it for the
     * top-level list only, and group lists are not sorted.
     */
    public class ReferrerComparator implements Comparator<Referrer> {
        @Override
        public int compare(final Referrer left, final Referrer right) {
            return left.getIdx().compareTo(right.getIdx());
        }
    }
}
