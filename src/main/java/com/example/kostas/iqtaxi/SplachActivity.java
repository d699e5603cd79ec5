/*
 * Runs the launch screen: it applies the saved app language, checks that Google Maps and Google
 * Play services are present, then fetches the server settings and, once they are stored, registers
 * for push messages and opens LogInActivity. The settings fetch in getMainSetting starts at the EU
 * base URL, retries once at the COM base URL when that fails, and follows any smart taxi URL a
 * response names by fetching again from it, so only a response without such a URL moves on to
 * register_for_push. The preference SERVER_SETTINGS_URL_USED records which address is in use and
 * is reset to the EU base on every create. A failed component check stops the flow behind a
 * dialog, and a failed final fetch stops it on the no-connection views.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import definitions.LanguageHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gcm.GCM;

import java.util.Locale;

import org.json.JSONObject;

public class SplachActivity extends Activity {

    ImageView splash_image;
    LinearLayout linear_alternative_call;
    LinearLayout linear_phone_call;
    RelativeLayout no_connection_relative;

    /**
     * Static, so every instance and the Volley callbacks share one handle; it is assigned in
     * onCreate, so getMainSetting's callbacks depend on onCreate having run first.
     */
    static SharedPreferences shared_preferences;

    /**
     * Both arrays hold eight entries and line up by index; prefixes is non-empty only at index 7,
     * which sits at the same position as "bg".
     */
    static String[] languages = {"us","gb","gr","ro","de","es","tr","bg"};

    static String[] prefixes = {"", "", "", "", "", "", "", "0"};

    static final int CLOSE_APP_REQUEST = 1;

    static final int call_via_phone = 0;
    static final int call_via_sms = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init has to run before sharedInstance, and the language is applied before setContentView
        // so the inflated layout takes its strings from the new locale.
        LanguageHandler.Init(this);

        String language = LanguageHandler.sharedInstance(this).changeAppLanguage(savedInstanceState);

        setLocale(language, savedInstanceState);

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //--- Start with the EU base url saved in SHARED PREFERENCES as the used server settings url ###
        shared_preferences.edit().putString("SERVER_SETTINGS_URL_USED", getString(R.string.base_url_eu)).apply();

        // An intent carrying EXIT=true shuts the app: the activity finishes and the process exits
        // before any layout or network work is done.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            Log.i("IQTaxi","Called to close");
            finish();
            System.exit(0);
        }else {
            setContentView(R.layout.activity_splach);

            linear_alternative_call = (LinearLayout) findViewById(R.id.linear_alternative_call);
            linear_phone_call = (LinearLayout) findViewById(R.id.linear_phone_call);
            no_connection_relative = (RelativeLayout) findViewById(R.id.no_connection_relative);

            splash_image = (ImageView) findViewById(R.id.splash_image);

            linear_phone_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GeneralUtils.askToCallBase(SplachActivity.this);
                }
            });

            // The call row takes clicks only when GeneralUtils.hasBaseNumber returns true, because
            // a disabled view does not deliver clicks.
            linear_phone_call.setEnabled(GeneralUtils.hasBaseNumber(this));

            if (getActionBar() != null)
                getActionBar().hide();

            boolean maps_installed = isGoogleMapsInstalled();

            if (maps_installed) {
                Log.i("IQTaxi", "Maps installed");
            } else {
                    // Not cancellable, so only its button closes it, and the button adds no
                    // further action.
                    AlertDialog alert = new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getString(R.string.google_maps_not_installed))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).setCancelable(false).create();

                    alert.show();
            }

            boolean services_installed = isPlayServicesConfigured();

            if (services_installed) {
                Log.i("IQTaxi", "Services installed");
            } else {

                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getString(R.string.google_play_services_not_installed))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setCancelable(false).create();

                alert.show();

            }

            // Both checks must pass before any network call; if either fails, the app stays on the
            // splash screen after the dialog closes.
            if (maps_installed && services_installed)
                getMainSetting(getResources().getString(R.string.base_url_eu));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_splach, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new RequestQueue on each call and chains the next step from the response: success
     * with a smart taxi URL recurses on that URL, success without one goes to register_for_push,
     * and failure either retries at the COM base or shows the no-connection views.
     */
    public void getMainSetting(String settings_url_folder){

        RequestQueue queue_request = Volley.newRequestQueue(this);
        queue_request.start();

        String url;

        // A group_id of "-1" selects the query without a group. For example, folder F with
        // server_id 7 gives F?calltype=serv_info&sid=7, and with group_id 3 it gives
        // F?calltype=serv_grp_info&sid=7&gid=3.
        if (getResources().getString(R.string.group_id).equals("-1")) {
            url = settings_url_folder + "?calltype=serv_info&sid=" + getResources().getString(R.string.server_id);
        } else {
            url = settings_url_folder + "?calltype=serv_grp_info&sid=" + getResources().getString(R.string.server_id)
                    + "&gid=" + getResources().getString(R.string.group_id);
        }

        Log.i("IQTaxi", "server settings url: " + url);

        JsonObjectRequest settingsRequest = new JsonObjectRequest(Request.Method.GET, url,null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.i("IQTaxi", "server_info_url: " + settings_url_folder);
                        Log.i("IQTaxi", "server_info: " + response);

                        // Every successful response is saved here, including ones that lead on to
                        // a further fetch.
                        ServerSettingHandler.save_server_settings(getApplicationContext(), response);

                        String smart_taxi_url = ServerSettingHandler.smartaxiURL(getApplicationContext());

                        //--- Check if there is a mobile server url, and load this url as the server url  ###
                        if (smart_taxi_url != null && !smart_taxi_url.isEmpty() && !smart_taxi_url.equals("null")) {
                            // The literal text "null" counts the same as a missing URL. When a URL
                            // S is present it becomes the address in use, and the next request
                            // goes to S/client.aspx with the same query.
                            Log.i("IQTaxi", "tried to load null");


                            // GET THE OLD
                            String SERVER_SETTINGS_URL_USED = shared_preferences.getString("SERVER_SETTINGS_URL_USED", "");
                            Log.i("IQTaxi", "SERVER_SETTINGS_URL_USED: " + SERVER_SETTINGS_URL_USED);


                            shared_preferences.edit().putString("SERVER_SETTINGS_URL_USED", smart_taxi_url).apply();

                            String where_to_connect = String.format(Locale.US, "%s/%s", ServerSettingHandler.smartaxiURL(getApplicationContext()), "client.aspx");

                            getMainSetting(where_to_connect);
                        } else {
                            // GET THE OLD
                            String SERVER_SETTINGS_URL_USED = shared_preferences.getString("SERVER_SETTINGS_URL_USED", "");
                            Log.i("IQTaxi", "SERVER_SETTINGS_URL_USED: " + SERVER_SETTINGS_URL_USED);

                            // Only a settings response that names no smart taxi URL reaches push
                            // registration.
                            register_for_push();
                        }//end of else if smart_taxi_url has been got correctly
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("IQTaxi","Error Response: "+error);
                //When the EU base url fails try the COM one, otherwise show the no connection screen
                if (settings_url_folder.equals(getResources().getString(R.string.base_url_eu))) {
                    // GET THE OLD
                    String SERVER_SETTINGS_URL_USED = shared_preferences.getString("SERVER_SETTINGS_URL_USED", "");
                    Log.i("IQTaxi", "SERVER_SETTINGS_URL_USED: " + SERVER_SETTINGS_URL_USED);

                    // Only a failure at the EU base is retried. A failure at any other address,
                    // COM or smart taxi, ends in the error branch, so COM is tried at most once
                    // after an EU failure.
                    shared_preferences.edit().putString("SERVER_SETTINGS_URL_USED", getString(R.string.base_url_com)).apply();
                    getMainSetting(getResources().getString(R.string.base_url_com));
                } else {

                    boolean show_error_screen;

                    if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")){
                        show_error_screen = true;
                    }else{
                        show_error_screen = true;
                    }

                    if (show_error_screen){

                        // The splash image is hidden and the alternative-call and no-connection
                        // views are shown, so the user stays on this screen with the phone call
                        // option.
                        splash_image.setVisibility(View.INVISIBLE);

                        linear_alternative_call.setVisibility(View.VISIBLE);
                        no_connection_relative.setVisibility(View.VISIBLE);

                    }else {

                        AlertDialog alert = new AlertDialog.Builder(SplachActivity.this)
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getString(R.string.server_or_connection_error))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }).setCancelable(false).create();

                        alert.show();
                    }
                }
            }
        });

        queue_request.add(settingsRequest);
    }

    /**
     * Both registration outcomes lead to LogInActivity; a registration id is stored only when it
     * is non-empty.
     */
    public void register_for_push(){

        GCM.Init(getResources().getString(R.string.gcm_app_id), new GCM.GCMDelegate() {

            @Override
            public Context getGCMContext() {
                return SplachActivity.this.getBaseContext();
            }

            @Override
            public void GCMRegistationFailed(String error) {
                Log.i("Splash","Error on push registration: " + error);
                goToLogInScreen(1);
            }

            @Override
            public void CGMRegistrationCompleted(String regid) {
                Log.d("", regid);

                if (!regid.isEmpty()) {
                    UserProfileHandler.save_gcm_id(getBaseContext(), regid);
                }

                goToLogInScreen(1);
            }
        }, this.getBaseContext());
    }


    /**
     * Static, so push handling elsewhere can show the bundle's "message" text; the context must be
     * able to host a dialog window, such as an activity.
     */
    public static void receivedGCMMessage(Context context, Bundle intent){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(intent.getString("message"));

        builder.setPositiveButton("OK", null);
        builder.setCancelable(false).create().show();

    }//end of receivedGCMMessage(Context context, Bundle intent)



    /**
     * Starts LogInActivity without finishing this activity.
     */
    public void goToLogInScreen(int DELAY){
        Intent intent = new Intent(SplachActivity.this, LogInActivity.class);
        startActivity(intent);
    }

    /**
     * Sets both the JVM default locale and this activity's resource configuration to localeCode.
     */
    private void setLocale(String localeCode, Bundle savedInstanceState){

        Log.d("","set location function: " + localeCode);

        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * PackageManager throws NameNotFoundException when the package is absent, and that case maps
     * to false.
     */
    public boolean isGoogleMapsInstalled() {
        boolean installed;
        try {
            getApplicationContext().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Only SUCCESS yields true. An out-of-date version also shows a short toast, and any other
     * status returns false with no message.
     */
    private boolean isPlayServicesConfigured() {
        boolean ret = false;

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext().getApplicationContext());
        if(status == ConnectionResult.SUCCESS) {
            ret = true;
        } else if(status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(getApplicationContext(), "please update your google play service", Toast.LENGTH_SHORT).show();
        }

        return ret;
    }
}
