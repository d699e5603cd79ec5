/*
 * Reads one set of driver and taxi details from the launching intent's extras into fields, places
 * a DriverChooseFragment in the container and switches the app locale. The CancelDriver task sends
 * a driver-cancel request off the main thread. It builds the payload with buildJsonDriverCancel,
 * posts it through postJsonObjectCallCancel and reads the reply with convertInputCancel. The call
 * id the task receives is stored in the shared field callid.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import definitions.LanguageHandler;
import definitions.UserProfileHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverChooseActivity extends Activity {

    ArrayList<String> fnames;
    ArrayList<String> lnames;
    ArrayList<String> driverimages;
    ArrayList<String> taxiImages;
    ArrayList<String> taxiModels;
    ArrayList<String> carMakes;
    /**
     * Read from the "rates" double-array extra; null if the extra is absent.
     */
    double[] rates;

    /**
     * Set only when DESTINATION_COORDS holds exactly two floats; otherwise both stay 0.0.
     */
    double des_lat;
    double des_lon;

    /**
     * Extra keys shared with whatever code builds the launching intent; the names must match on
     * both sides.
     */
    public final static String NUMBER_OF_CARS = "carsNum";
    public final static String NUMBER_OF_PASSENGERS = "passNum";
    public final static String DESTINATION_COORDS = "destCoords";
    public final static String PICKUP_COORDS = "pickupCoords";
    public final static String DESTINATION_NAME = "destName";
    public final static String DESTINATION_NAME_WRONG = "destWrong";
    private String call_taxi_destination;
    String call_taxi_wrong_destination;
    ArrayList<Integer> taxiNumbers;
    String car_type;
    private Integer Numbers_passengers;
    private Integer Numbers_taxis;
    public boolean is_canceled = false;


    int features_size;
    /**
     * Taken from the "callID" extra, unlike callid, which CancelDriver overwrites with its second
     * parameter.
     */
    int callID;


    ArrayList<Integer> driverIDS;
    int callid;
    ArrayList<String> features;
    /**
     * Holds one entry per index 0..features_size-1, read from extras "features0", "features1" and
     * so on; an entry is null when its key is missing.
     */
    ArrayList<ArrayList<String>> all_features;
    ArrayList<? extends ArrayList<String>> features_all;

    Bundle savedInstanceState_global;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_choose);

        Bundle data = getIntent().getExtras();

        this.fnames = data.getStringArrayList("fnames");
        this.lnames = data.getStringArrayList("lnames");
        this.driverimages = data.getStringArrayList("driver_images");
        this.taxiImages = data.getStringArrayList("taxi_images");
        this.taxiModels = data.getStringArrayList("taxi_models");
        this.carMakes = data.getStringArrayList("carmakes");
        this.rates = data.getDoubleArray("rates");
        this.taxiNumbers = data.getIntegerArrayList("taxi_no");
        // Defaults to 0 when absent, in which case the loop below adds nothing.
        this.features_size = data.getInt("features_size");

        this.callID = data.getInt("callID");

        this.driverIDS = data.getIntegerArrayList("driverIDS");

        this.all_features = new ArrayList<>();
        this.features = new ArrayList<String>();
        // For example, features_size 3 reads "features0", "features1" and "features2" in that
        // order, so all_features.get(i) matches key "features"+i.
        for (int i = 0; i < features_size; i++) {
            features = data.getStringArrayList("features"+i);
            all_features.add(features);
        }

        this.car_type = data.getString("car_type");

        // Both counts fall back to 1 when the extra is missing; both destination names fall back
        // to the empty string.
        Numbers_taxis = data.getInt(NUMBER_OF_CARS, 1);
        Numbers_passengers = data.getInt(NUMBER_OF_PASSENGERS, 1);
        call_taxi_destination = data.getString(DESTINATION_NAME, "");
        call_taxi_wrong_destination = data.getString(DESTINATION_NAME_WRONG, "");

        if (data.containsKey(DESTINATION_COORDS)) {
            float[] destCoords = data.getFloatArray(DESTINATION_COORDS);

            // Guards the two index reads below against a null or differently sized array.
            if (destCoords != null && destCoords.length == 2) {
                des_lat = destCoords[0];
                des_lon = destCoords[1];

                // Truncate to six decimal places
                des_lat = Math.floor(des_lat * 1e6) / 1e6;
                // Math.floor rounds toward negative infinity: 37.9838096 becomes 37.983809, while
                // -23.1234561 becomes -23.123457.
                des_lon = Math.floor(des_lon * 1e6) / 1e6;

                Log.i("IQTaxi", "des_lat_str: "+des_lat+" des_lon_str: "+des_lon);
            }
        }

        // After a recreation the fragment manager restores the existing fragment itself, so the
        // fragment is added only on first creation to avoid a second instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new DriverChooseFragment())
                    .commit();

        }

        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The language code returned by LanguageHandler becomes the default locale and the
        // resource configuration through setLocale.
        setLocale(LanguageHandler.sharedInstance(this).changeAppLanguage(savedInstanceState),savedInstanceState);

        savedInstanceState_global = savedInstanceState;

    }

    /**
     * Method is responsible for changing locale of the app.
     *
     * @param    b    Bundle object
     * @param    locale    ISO 639-1 (two letter) code of the language
     */
    private void setLocale(String locale, Bundle b) {
        Log.i("IQTaxi", "set location function: " + locale);
        // Sets both the JVM default locale and the activity's resource configuration, so later
        // resource lookups use the new language.
        Locale newLocale = new Locale(locale);
        Locale.setDefault(newLocale);
        Configuration config = new Configuration();

        config.locale = newLocale;
        getResources().updateConfiguration(config,  getResources().getDisplayMetrics());
    }

    /**
     * Expects two Integer parameters, the cancel type and then the call id; fewer than two throws
     * ArrayIndexOutOfBoundsException in doInBackground. The JSON reply is passed to onPostExecute,
     * which does nothing with it.
     */
    class CancelDriver extends AsyncTask<Integer, Void, JSONObject> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            int cancel_id = params[0];
            callid = params[1];
            // The endpoint is the test_url string resource followed by
            // "client.aspx?calltype=call_v2"; the same calltype is also put in the body.
            String web_server_url = getResources().getString(R.string.test_url)+"client.aspx?calltype=call_v2";
            return postJsonObjectCallCancel(web_server_url, buildJsonDriverCancel(cancel_id, callid));
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
        }
    }

    /**
     * This method prepares the arguments to be sent to the server.
     *
     * @return json    JSONObject contains all arguments needed for json object.
     */

    public JSONObject buildJsonDriverCancel(Integer cancel_type, Integer callID){

        JSONObject json = new JSONObject();
        try {
            json.put("tp", "select_driver_cancel");
            json.put("cancel_type", cancel_type);
            json.put("callid", callID);
            json.put("calltype", "call_v2");
            // The token is percent-encoded with Uri.encode even though it travels inside the JSON
            // body.
            json.put("token", Uri.encode(UserProfileHandler.token(this)));

        } catch (JSONException e) {
            // On a JSONException the object is returned with only the fields put before the
            // failure.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Posts a JSON object to the server and parses the reply.
     *
     * @param    url    string of URL
     * @param    cancelJobj    jsonobject that contains the necessary data to be posted to server
     *
     * @return result    JSONObject read from server.
     */
    public JSONObject postJsonObjectCallCancel(String url, JSONObject cancelJobj) {
        InputStream inputStream = null;
        String result = "";
        try {

            // The HTTP call is blocking, so this method must run off the main thread, as it does
            // from CancelDriver.doInBackground.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            Log.i("URL IS ", url);
            String json = cancelJobj.toString();

            // Sends the JSON text as a UTF-8 body with content type application/json.
            StringEntity se = new StringEntity(json, "UTF-8");

            se.setContentType("application/json");
            httpPost.setEntity(se);
            HttpResponse httpResponse = httpclient.execute(httpPost);
            inputStream = httpResponse.getEntity().getContent();

            if(inputStream != null) {
                result = convertInputCancel(inputStream);
                Log.i(" result15 ", result);
            }
            else
            {
                // This text is not JSON, so the parse below fails and the method returns null.
                result = "Did not work!";
                Log.i(" result2 ", result);
            }
        }
        catch(Exception e)
        {
            // Any network or I/O failure leaves result empty; new JSONObject("") then throws, and
            // null is returned.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }

        JSONObject json = null;
        try {
            json = new JSONObject(result);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Joins the reply's lines without their line breaks, using the platform default charset, and
     * closes the stream after the last line.
     */
    private String convertInputCancel(InputStream inputStream) throws IOException {
        String line = "";
        String result = "";
        BufferedReader bufredreader = new BufferedReader(new InputStreamReader(inputStream));
        while ((line = bufredreader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }
}
