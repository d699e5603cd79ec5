/*
 * Runs the login screen. It fills the phone and password fields from the stored profile, loads
 * flag images for the stored language and phone country, and opens dialogs for choosing a country,
 * registering, viewing the presentation and resetting a password. Pressing login reads and checks
 * the fields, drops a leading zero for Bulgarian numbers and calls log_in. log_in builds a GET
 * query with the hashed password and sends it through Volley, and the response's resultCode leads
 * either to the success path or to an alert. onResume refreshes the labels and the language flag,
 * and clicks login by itself when both fields are filled and the stored autologin flag is set.
 * forgot_password sends a separate reset request and reports its result the same way, with the one
 * shared ProgressDialog shown before each request.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.CheckIfValidText;
import misc.ConvertToMd5;

import objects.Country;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built on the platform Fragment and DialogFragment classes, so every dialog here is shown through
 * getFragmentManager() rather than a support fragment manager.
 */
public class LogInFragment extends Fragment{

    /**
     * These view references are static, so every instance shares them. Each onCreateView call
     * overwrites them with the views it has just inflated, so they point at the most recent
     * layout.
     */
    public static Button login_button;
    public static Button register_button;
    public static ImageView language_flag_image;
    public static ImageView telephone_flag;

    public static EditText mobile_text;
    public static EditText pass_text;
    TextView forgot_password_button;

    /**
     * language_iso holds the stored language string, and only its part after the last underscore
     * is used as a country code. telephone_iso holds the stored phone country code, which is read
     * in onCreateView and checked again by the login click.
     */
    public static String language_iso;
    public static String telephone_iso;

    SharedPreferences shared_preferences;

    /**
     * One ProgressDialog serves login, autologin and password reset. It is made non-cancelable, so
     * it stays on screen until a callback or onResume dismisses it.
     */
    ProgressDialog loader;
    View rootView;

    LinearLayout how_it_works_but;

    public static TextView telephone_prefix;

    /**
     * Kept across logins so that a later successful response can check whether a GDPR dialog is
     * already visible before showing another one.
     */
    GdprDialogFragment GDPRDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The loader is built once per view with the standard loading title and message. The login
        // click and onResume put this same text back before reusing the loader.
        loader = new ProgressDialog(getActivity());

        loader.setCancelable(false);

        loader.setTitle(getActivity().getString(R.string.loading));
        loader.setMessage(getActivity().getString(R.string.wait_while_loading2));

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        rootView = inflater.inflate(R.layout.fragment_log_in, container, false);

        Bundle language_args = new Bundle();
        // The two ChooseCountryDialogFragment instances differ only in this who_called argument: 4
        // for this language picker and 5 for the phone-country picker below.
        language_args.putInt("who_called", 4);

        // Created once per inflated view and reused on every flag tap. It is final so the
        // anonymous click listener can capture it.
        final ChooseCountryDialogFragment languageFragment = new ChooseCountryDialogFragment();
        languageFragment.setArguments(language_args);
        languageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        language_flag_image = (ImageView)rootView.findViewById(R.id.language_flag_image);

        language_flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Clicked flag");

                languageFragment.show(getFragmentManager(), "choose_country_dialog_fragment_login");
            }
        });

        language_iso = UserProfileHandler.user_language(getActivity());
        Log.i("Settings", "user_language: " + language_iso);
        if (language_iso != null) {

            // The greedy pattern removes everything up to the last underscore. For example,
            // "el_GR" gives "GR", while a value with no underscore, such as "en", is kept whole.
            String country_iso = language_iso.replaceAll(".*_", "");
            Country country = Country.countryFromISO2(getActivity(), country_iso);

            // The flag is loaded only when the code resolves to a known Country. Otherwise nothing
            // is loaded into the view.
            if (country != null) {

                String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
                // The image address is built from the Country's own ISO2 code rather than the raw
                // string. The image is then fetched asynchronously into the flag view.
                String url_flag = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";
                Log.i("Flag: ", url_flag);

                PicassoTrustAll.getInstance(getActivity()).load(url_flag).into(language_flag_image);

            }


        } else {
            Log.i("Settings", "user_language null");
        }

        login_button = (Button)rootView.findViewById(R.id.log_in_button);

        Bundle telephone_args = new Bundle();
        telephone_args.putInt("who_called", 5);

        final ChooseCountryDialogFragment languageFragmentForTel = new ChooseCountryDialogFragment();
        languageFragmentForTel.setArguments(telephone_args);
        languageFragmentForTel.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        telephone_flag = (ImageView)rootView.findViewById(R.id.telephone_flag);

        telephone_flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Clicked flag");
                languageFragmentForTel.show(getFragmentManager(), "choose_telephone_dialog_fragment_login");
            }
        });







        // telephone_flag is looked up again here and gets the same view found above, so the
        // listener set earlier stays attached.
        mobile_text = (EditText)rootView.findViewById(R.id.login_mobile);
        telephone_prefix = (TextView) rootView.findViewById(R.id.telephone_prefix);
        telephone_flag = (ImageView) rootView.findViewById(R.id.telephone_flag);
        pass_text = (EditText)rootView.findViewById(R.id.log_in_pass);
        forgot_password_button = (TextView)rootView.findViewById(R.id.forgot_password_button);

        // The fields are pre-filled from the stored profile. With the autologin check in onResume,
        // this lets the screen log in without typing.
        mobile_text.setText(UserProfileHandler.mobile(getActivity()));
        pass_text.setText(UserProfileHandler.user_open_pass(getActivity()));

        telephone_iso = UserProfileHandler.country(getActivity());
        Log.i("Settings", "telephone_iso: " + telephone_iso);
        // When the stored phone country resolves, the prefix label takes Country.getPhone(). The
        // login click later reads this label, not telephone_iso, to build the request prefix.
        if (telephone_iso != null) {

            Country country = Country.countryFromISO2(getActivity(), telephone_iso);

            if (country != null) {

                telephone_prefix.setText(country.getPhone());

                String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", telephone_iso.toLowerCase());
                String url_flag = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";
                Log.i("Flag: ", url_flag);

                PicassoTrustAll.getInstance(getActivity()).load(url_flag).into(telephone_flag);
            }
        }
        else
        {
            Log.i("Settings", "telephone_iso null");
        }

        forgot_password_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                builder.setView(dialogView);

                TextView title = (TextView) dialogView.findViewById(R.id.title);
                title.setText(R.string.forgot_my_password);

                TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                msg.setText(R.string.forgot_password_message);

                // These buttons come from the custom layout rather than the builder, so each needs
                // its own listener and has to dismiss the dialog itself.
                final Button cancel = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                final Button pos = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);

                pos.setText(R.string.yes);
                cancel.setText(R.string.no);

                final AlertDialog alert = builder.create();

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        alert.dismiss();
                    }
                });

                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        String username = mobile_text.getText().toString();

                        // A reset request is sent only when the phone field passes
                        // is_filled_field; otherwise a toast asks for the username. The dialog is
                        // dismissed in both cases.
                        if (CheckIfValidText.is_filled_field(getActivity(), username))
                            forgot_password();
                        else
                            Toast.makeText(getActivity(), getResources().getString(R.string.forgot_pass_not_empty_username), Toast.LENGTH_SHORT).show();

                        alert.dismiss();
                    }
                });

                alert.show();

            }
        });

        // Each tap creates a new full-screen PresentationDialogFragment, so no state carries over
        // between showings.
        how_it_works_but = (LinearLayout) rootView.findViewById(R.id.log_in_how_it_works);

        how_it_works_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PresentationDialogFragment presentationDialogFragment = new PresentationDialogFragment();
                presentationDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                presentationDialogFragment.show(getFragmentManager(), "presentation_dialog_fragment");
            }
        });

        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Puts the standard loading text back before log_in shows the loader.
                loader.setTitle(getActivity().getString(R.string.loading));
                loader.setMessage(getActivity().getString(R.string.wait_while_loading2));

                Log.i("IQTaxi", "Clicked Login");

                // user_mobile may be changed below before it is checked and sent, so all later
                // steps use the adjusted value.
                String user_mobile = mobile_text.getText().toString();
                String user_mobile_prefix;

                if(telephone_iso != null)
                {

                    Country country = Country.countryFromISO2(getActivity(), telephone_iso);

                    // The leading-zero rule applies only when the stored phone country resolves to
                    // ISO2 "BG", matched in any letter case.
                    if(country != null && country.getIso2().equalsIgnoreCase("BG")) {


                        String countrycode = country.getIso2().toLowerCase();
                        String prefix = null;

                        String[] languages = SplachActivity.languages;
                        String[] prefixes = SplachActivity.prefixes;
                        int i;
                        // The loop looks up the lowercase country code in SplachActivity.languages
                        // and takes the prefix at the same index, stopping at the first match.
                        for (i=0; i < languages.length; i++) {
                            if (countrycode.equalsIgnoreCase(languages[i])){
                                prefix = prefixes[i];
                                break;
                            }
                        }


                        // Bulgarian numbers are sent without the leading zero
                        System.out.println("MOBILE BEFORE" + user_mobile);
                        // The length check keeps charAt from failing on an empty field, and only
                        // one zero is removed. For example, "0888123456" becomes "888123456",
                        // "00359" becomes "0359", and "0" becomes empty and then fails validation
                        // below.
                        if (user_mobile.length() != 0) {
                            if (user_mobile.charAt(0) == '0') {
                                user_mobile = user_mobile.substring(1);
                            }
                            System.out.println("MOBILE AFTER" + user_mobile);
                        }


                    }



                }

                // The prefix is taken from the label text set in onCreateView, so any country
                // picked through the dialog is used only if that label was updated.
                user_mobile_prefix = telephone_prefix.getText().toString();

                String user_password = pass_text.getText().toString();

                // Both checks run on the adjusted number, so they see exactly what will be sent.
                Boolean valid_mobile = CheckIfValidText.is_filled_field(getActivity(), user_mobile);
                Boolean valid_password = CheckIfValidText.is_filled_field(getActivity(), user_password);

                Boolean valid_input = false;

                // The non-short-circuit & runs both checks. Login is sent only when both fields
                // pass; otherwise a toast asks for input.
                if(valid_mobile & valid_password)
                    valid_input = true;

                if(valid_input)
                {

                    // log in
                    log_in(user_mobile_prefix, user_mobile, user_password);

                }
                else
                {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.log_in_set_input), Toast.LENGTH_SHORT).show();
                }


            }
        });

        // Registration opens as a full-screen dialog on top of this fragment, which stays in place
        // underneath.
        register_button = (Button)rootView.findViewById(R.id.register_button);
        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("IQTaxi", "Clicked Register");

                RegisterDialogFragment newFragment = new RegisterDialogFragment();
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                newFragment.show(getFragmentManager(), "registerDialog");

            }
        });

        return rootView;
    }

    /**
     * Takes values the click handler has already checked, shows the loader and queues one loginV2
     * GET request on a new Volley queue. The response listener branches on resultCode, and the
     * error listener shows a service-unavailable alert. The password is hashed only for sending,
     * and the plain value is stored after a successful login.
     */
    public void log_in(String mobile_prefix, String mobile, String password)
    {

        // The map turns a bare language code into a full locale string. Its puts cannot clash, so
        // the catch only satisfies the checked exception.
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
        // Below Lollipop the raw locale string is sent as is. From Lollipop on it is looked up in
        // lang_dict: a locale of "el" is sent as "el_GR", while "el_GR" has no key, so the
        // JSONException fallback sends "el_GR" unchanged.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.i("IQTaxi", "current language: " + lang_for_send);
        }
        else
        {
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.i("IQTaxi", "current language: " + lang_for_send);
        }

        // The loader is shown before the request is queued, so the screen stays blocked until one
        // of the callbacks dismisses it.
        loader.show();

        // A fresh RequestQueue is made on each call and started before the request is added.
        RequestQueue queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        // The server expects the prefix digits only, so "+359" is sent as "359".
        if(mobile_prefix.contains("+"))
            mobile_prefix = mobile_prefix.replace("+","");


        String md5_pass = ConvertToMd5.md5(password);
        // The endpoint is the stored server URL with the stored postfix joined directly after it,
        // with no separator added.
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
        String app_version =  "";

        try {
           app_version =  getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Dots and the letter v are removed from the version name, so "v1.2.3" becomes "123". If
        // the package lookup failed, the value stays empty and is sent that way.
        app_version = app_version.replace(".","").replace("v","");
        // Parameters are joined into one query string in a fixed order: phone, hashed password,
        // server id, prefix, language and app version.
        String url =  web_server_url + "?calltype=loginV2&phone=" + mobile + "&pass=" + md5_pass + "&sid=" + getResources().getString(R.string.server_id) + "&prefix=" + mobile_prefix + "&lang=" + lang_for_send + "&app_version=" + app_version;

        // The gcm parameter is added only when a push id has been stored; an empty stored id
        // leaves it out.
        if(!UserProfileHandler.gcm_id(getActivity()).equals(""))
        {
            url +=   "&gcm=" + UserProfileHandler.gcm_id(getActivity());
        }

        // A group_id resource of "-1" means no group parameter is sent. Any other value is added
        // as gid.
        if(!getResources().getString(R.string.group_id).equals("-1"))
        {
            url +=   "&gid=" + getResources().getString(R.string.group_id);
        }


        // Only the base endpoint is logged, not the full query.
        Log.i("Login","Login url: " + web_server_url);

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response can arrive after the fragment is detached. Returning early
                        // keeps getActivity() and getResources() from running without an attached
                        // activity.
                        if (!isAdded()) return;

                        Log.i("IQTaxi", "Response of login: " + response);

                        // 9999 matches no case, so a response without an integer resultCode ends
                        // in the default service-unavailable alert.
                        int login_status = 9999;
                        try {
                            login_status = response.getInt("resultCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        switch (login_status){
                            case 0: {
                                Log.i("IQTaxi", "SUCCESS");

                                if (loader != null) loader.dismiss();

                                // Save Users Profile from response
                                UserProfileHandler.save_user_profile(getActivity(), response);


                                // The entered password is stored through UserProfileHandler, and
                                // onCreateView fills the password field from user_open_pass.
                                UserProfileHandler.save_user_open_pass(getActivity(),password);
                                UserProfileHandler.printer(getActivity());

                                try {
                                    // If info has GDPR_Accepted, MapActivity opens only when it is
                                    // true; when it is false, a GDPR dialog gets GDPR_URL instead.
                                    // With no such key, MapActivity opens directly. If info is
                                    // missing or a field fails to parse, only a stack trace is
                                    // printed, leaving the user here with the loader already
                                    // dismissed.
                                    if (response.getJSONObject("info").has("GDPR_Accepted")) {
                                        boolean GDPR_Accepted = false;
                                        String GDPR_URL = null;
                                        try {
                                            GDPR_Accepted = response.getJSONObject("info").getBoolean("GDPR_Accepted");
                                            GDPR_URL = response.getJSONObject("info").getString("GDPR_URL");

                                            if (!GDPR_Accepted) {

                                                // A new dialog replaces the old one when the old one
                                                // exists but is not visible, or when none exists
                                                // yet. While one is visible, nothing more is shown.
                                                if (GDPRDialog != null && !GDPRDialog.isVisible()) {
                                                    Bundle b = new Bundle();
                                                    b.putString("gdpr_url", GDPR_URL);

                                                    GDPRDialog = new GdprDialogFragment();
                                                    GDPRDialog.setArguments(b);
                                                    GDPRDialog.show(getFragmentManager(), "gdprDialog_fragment");
                                                } else if (GDPRDialog == null) {
                                                    Bundle b = new Bundle();
                                                    b.putString("gdpr_url", GDPR_URL);

                                                    GDPRDialog = new GdprDialogFragment();
                                                    GDPRDialog.setArguments(b);
                                                    GDPRDialog.show(getFragmentManager(), "gdprDialog_fragment");
                                                }

                                            } else {
                                                // On success, open MapActivity
                                                Intent i = new Intent(getActivity(), MapActivity.class);

                                                startActivity(i);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // On success, open MapActivity
                                        Intent i = new Intent(getActivity(), MapActivity.class);

                                        startActivity(i);
                                    }
                                }catch(JSONException e) {
                                    e.printStackTrace();
                                }





                                break;
                            }
                            // Each failure code dismisses the loader and shows a non-cancelable
                            // alert whose only button closes it. The code picks the message: -1
                            // in-use mobile, 1 blocked, 2 unavailable, -2 under validation, -3
                            // invalid login.
                            case -1: {
                                loader.dismiss();
                                Log.i("IQTaxi", "USED_PHONE");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.mobile_already_in_use)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            case 1: {
                                loader.dismiss();
                                Log.i("IQTaxi", "BLOCKED");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.blocked_phone)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            case 2: {
                                loader.dismiss();
                                Log.i("IQTaxi", "DB_EXCEPTION");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.service_unavailable)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            case -2: {
                                loader.dismiss();
                                Log.i("IQTaxi", "PENDING_REGISTRATION");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.account_under_validation)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            case -3: {
                                loader.dismiss();
                                Log.i("IQTaxi", "WRONG_CREDENTIALS");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.invalid_login_msg)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            // Any other code, including the 9999 sentinel, gets the same
                            // service-unavailable message as case 2.
                            default: {
                                loader.dismiss();
                                Log.i("IQTaxi", "ERROR");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.service_unavailable)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detach guard as the success listener. Network errors and timeouts end here
                // with the loader dismissed.
                if (!isAdded()) return;

                loader.dismiss();

                Log.i("IQTaxi", "Error Response: " + error);

                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.service_unavailable)).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .setCancelable(false).create().show();

            }
        });
        // Volley's own timeout: a stalled server ends in the error alert, not a loader shown forever.
        int DEFAULT_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // Zero retries means the request is tried only once, so the backoff multiplier never
        // changes the timeout.
        int DEFAULT_MAX_RETRIES = 0;
        float DEFAULT_BACKOFF_MULT = 1f;

        // The policy has to be set before the request is added, because the queue may start
        // sending it straight away.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));

        queue_request.add(loginRequest);

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("IQTaxi", "LoginFragment onResume");

        // Labels are set again from resources on each resume, so a language change made while the
        // fragment was paused shows up in the texts.
        mobile_text.setHint(R.string.PHONE_SECTION_HEADER);
        pass_text.setHint(R.string.password_hint);
        login_button.setText(R.string.login);
        register_button.setText(R.string.register);
        forgot_password_button.setText(R.string.forgot_my_password);

        // The language flag is reloaded on resume using the same underscore stripping as
        // onCreateView, so a language picked in the dialog is reflected once this fragment
        // resumes.
        language_iso = UserProfileHandler.user_language(getActivity());
        Log.i("IQTaxi", "user_language: " + language_iso);
        if (language_iso != null) {

            String country_iso = language_iso.replaceAll(".*_", "");
            Country country = Country.countryFromISO2(getActivity(), country_iso);
            String url_flag = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());

            if (country != null) {

                url_flag = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";

                PicassoTrustAll.getInstance(getActivity()).load(url_flag).into(language_flag_image);
            }

        } else {
            Log.i("IQTaxi", "user_language null");
        }

        /// Auto Login Attempt
        if(!mobile_text.getText().toString().isEmpty() && !pass_text.getText().toString().isEmpty() && UserProfileHandler.autologin(getActivity())) {
            loader.show();
            Log.i("IQTaxi", "Autologin called");
            // performClick runs the login listener, which adjusts, checks and sends the fields
            // just as a manual tap would.
            login_button.performClick();
        }
        else
        {
            // Without autologin, the loader is hidden in case it was left showing, and its title
            // and message are put back to the standard loading text.
            loader.dismiss();
            loader.setTitle(getActivity().getString(R.string.loading));
            loader.setMessage(getResources().getString(R.string.wait_while_loading2));
        }
    }

    /**
     * Sends a forgotV2 request for the number in the phone field and shows the server's answer in
     * an alert. The loader is shown first and dismissed by the branch that handles the response or
     * the error.
     */
    public void forgot_password() {

        // Show Progress Dialog
        loader.show();

        // Prefix and phone are read straight from the views, and unlike the login click, no
        // leading zero is removed here.
        String prefix = telephone_prefix.getText().toString();
        String mobile = mobile_text.getText().toString();
        if(prefix.contains("+"))
            prefix = prefix.replace("+", "");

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
        // Same locale choice as log_in: below Lollipop the raw locale string is used, and from
        // Lollipop on a bare language code is mapped through lang_dict, falling back to the raw
        // string.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.i("IQTaxi", "current language: " + lang_for_send);
        }
        else
        {
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.i("IQTaxi", "current language: " + lang_for_send);
        }

        RequestQueue queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
        // Unlike login, no password, push id or app version is sent: only phone, server id,
        // language, prefix and, below, an optional gid.
        String url =  web_server_url + "?calltype=forgotV2&phone=" + mobile + "&sid=" + getResources().getString(R.string.server_id) + "&lang=" + lang_for_send + "&prefix=" + prefix;
        if(!getResources().getString(R.string.group_id).equals("-1"))
        {
            url +=   "&gid=" + getResources().getString(R.string.group_id);
        }

        Log.i("IQTaxi","Forgot pass url: " + url);


        JsonObjectRequest forgotRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isAdded()) return;

                        Log.i("IQTaxi", "Response of forgot received");

                        try {
                            // When ClientActivationMethod contains "CODE", the response's passCode
                            // is shown in the your_password_is alert, and the return skips the
                            // resultCode switch. If reading either field throws, the code falls
                            // through to the switch below.
                            if (response.has("ClientActivationMethod") && response.getString("ClientActivationMethod").contains("CODE")) {
                                loader.dismiss();
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(String.format(Locale.US, getResources().getString(R.string.your_password_is), response.getString("passCode"))).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();


                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Same 9999 sentinel as in login, so a missing resultCode leads to the
                        // default alert.
                        int forgot_status = 9999;
                        try {
                            forgot_status = response.getInt("resultCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i("IQTaxi", "forgot status: " + String.valueOf(forgot_status));
                        switch (forgot_status){
                            // Code 0 here means the reset was accepted, and the alert says a
                            // password will arrive by SMS.
                            case 0: {
                                loader.dismiss();
                                Log.i("IQTaxi", "SUCCESS");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.password_via_sms_shortly)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            case -1: {
                                loader.dismiss();
                                Log.i("IQTaxi", "USED_PHONE");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.mobile_already_in_use)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            case 1: {
                                loader.dismiss();
                                Log.i("IQTaxi", "BLOCKED");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.blocked_phone)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            case 2: {
                                loader.dismiss();
                                Log.i("IQTaxi", "DB_EXCEPTION");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.service_unavailable)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            case -2: {
                                loader.dismiss();
                                Log.i("IQTaxi", "PENDING_REGISTRATION");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.account_under_validation)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            // This branch shows invalid_mobile_msg, where login's -3 branch shows
                            // invalid_login_msg.
                            case -3: {
                                loader.dismiss();
                                Log.i("IQTaxi", "WRONG_CREDENTIALS");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.invalid_mobile_msg)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }
                            default: {
                                loader.dismiss();
                                Log.i("IQTaxi", "ERROR");
                                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.service_unavailable)).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .setCancelable(false).create().show();

                                break;
                            }

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts on the reset request dismiss the loader and show the
                // service-unavailable alert, unless the fragment has detached.
                if (!isAdded()) return;
                loader.dismiss();
                Log.i("IQTaxi", "ERROR");
                new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.service_unavailable)).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        })
                        .setCancelable(false).create().show();
            }
        });


        // No retry policy is set for this request, so Volley's default policy applies, unlike the
        // zero-retry policy set for login.
        queue_request.add(forgotRequest);



    }

}
