/*
 * Lets the customer rate the driver and the car of a call with five stars each, add a note, and
 * mark the driver as favorite or excluded, then sends the rating to the server. The call_id,
 * driver_id, taxino and types arguments are read in onCreateView, where every listener is wired.
 * Star taps store zero-based indexes in driver_rate and car_rate, while the heart and the checkbox
 * set favorite_driver_enabled and the exclusion flag. The rate button may first ask for
 * confirmation when the choice reverses the driver's current types value, then calls send_rate,
 * which shows the MapContainerFragment loader and issues a Volley GET. A response containing "OK"
 * leads to a thank-you dialog whose button closes the rating dialog and calls update_favorites
 * with the chosen restriction type.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import org.json.JSONException;
import org.json.JSONObject;

public class RateDialogFragment extends DialogFragment {

    View rootView;
    Button rate;
    Button cancel;
    CheckBox driverExclusion;
    /**
     * Copied from the exclusion checkbox only when rate is pressed, and read again later by the
     * thank-you handler to pick the restriction type.
     */
    Boolean driver_excluded = false;
    Boolean driver_favorite = false;
    ImageView driver1, driver2, driver3, driver4, driver5;
    ImageView car1, car2, car3, car4, car5;
    Boolean allow_fav_drivers = false;
    TextView textMessage;
    ImageView favorite_driver;
    /**
     * Toggled by the heart image; checking the exclusion box forces it back to false, and both the
     * rate and thank-you handlers read it.
     */
    Boolean favorite_driver_enabled = false;
    TextView favText;
    private RequestQueue queue_request;
    EditText note;
    /**
     * driver_rate and car_rate hold zero-based star indexes from 0 to 4, which send_rate turns
     * into 1 to 5; type_rates holds the types argument, where 10 goes with exclusion and 11 with
     * favorite.
     */
    Integer driver_rate, car_rate, type_rates;

    /**
     * Kept in left-to-right star order, so a star's list index is its rating minus one.
     */
    ArrayList<ImageView> driver_stars, car_stars;

    public RateDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null)
            return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on each resume so the dialog window stays centered.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Missing string keys yield null here, and a missing types key makes getInt return 0,
        // which takes the branch that hides the message.
        final String call_id = getArguments().getString("call_id");
        final String driver_id = getArguments().getString("driver_id");
        final String taxi_no = getArguments().getString("taxino");
        type_rates = getArguments().getInt("types");

        // Default index 4 means a rating of 5 is sent for any row the user never taps.
        car_rate = 4;
        driver_rate = 4;

        // A transparent window background leaves only the inflated layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        driver_stars = new ArrayList<ImageView>();
        car_stars = new ArrayList<ImageView>();

        rootView = inflater.inflate(R.layout.dialog_fragment_rate, container, false);

        rate = (Button) rootView.findViewById(R.id.rate_rate);
        cancel = (Button) rootView.findViewById(R.id.rate_cancel);
        favorite_driver = (ImageView) rootView.findViewById(R.id.favorite_driver);
        textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        driverExclusion = (CheckBox) rootView.findViewById(R.id.driverExclusion);
        driverExclusion.setVisibility(View.INVISIBLE);

        favText = (TextView) rootView.findViewById(R.id.favText);

        textMessage.setVisibility(View.VISIBLE);
        favorite_driver.setVisibility(View.INVISIBLE);
        favText.setVisibility(View.INVISIBLE);
        driverExclusion.setVisibility(View.INVISIBLE);

        // types 10 shows the exclusion message and removes the checkbox with GONE so it takes no
        // space; 11 shows the favorite message and removes the heart and its label; any other
        // value hides the message and leaves the heart and label as set above.
        if(type_rates == 10) {
            textMessage.setText(R.string.driver_is_excluded);
            driverExclusion.setVisibility(View.GONE);
        }
        else if(type_rates == 11) {
            textMessage.setText(R.string.driver_is_favorite);
            favorite_driver.setVisibility(View.GONE);
            favText.setVisibility(View.GONE);
        }
        else
            textMessage.setVisibility(View.GONE);


        favorite_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enabling the heart unchecks the exclusion box, so favorite and exclusion are
                // never both selected from this side.
                if(favorite_driver_enabled) {
                    favorite_driver_enabled = false;
                    favorite_driver.setImageResource(R.drawable.heart_unchecked);
                }
                else {
                    favorite_driver_enabled = true;
                    favorite_driver.setImageResource(R.drawable.heart_checked);

                    driverExclusion.setChecked(false);
                }
            }
        });

        driverExclusion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Checking the box clears the heart, while unchecking it leaves the heart off, so
                // the two choices stay mutually exclusive.
                if (driverExclusion.isChecked()) {
                    favorite_driver_enabled = false;
                    favorite_driver.setImageResource(R.drawable.heart_unchecked);
                }
            }
        }
        );


        textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        JSONObject object = UserProfileHandler.user_profile(getActivity());
        try {
            allow_fav_drivers = object.getJSONObject("info").getBoolean("allow_calls_for_favor_drivers");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A false or missing allow_calls_for_favor_drivers hides the message even when types is 10
        // or 11.
        if(!allow_fav_drivers)
            textMessage.setVisibility(View.GONE);

        driver1 = (ImageView) rootView.findViewById(R.id.driver_star_1);
        driver2 = (ImageView) rootView.findViewById(R.id.driver_star_2);
        driver3 = (ImageView) rootView.findViewById(R.id.driver_star_3);
        driver4 = (ImageView) rootView.findViewById(R.id.driver_star_4);
        driver5 = (ImageView) rootView.findViewById(R.id.driver_star_5);

        car1 = (ImageView) rootView.findViewById(R.id.car_star_1);
        car2 = (ImageView) rootView.findViewById(R.id.car_star_2);
        car3 = (ImageView) rootView.findViewById(R.id.car_star_3);
        car4 = (ImageView) rootView.findViewById(R.id.car_star_4);
        car5 = (ImageView) rootView.findViewById(R.id.car_star_5);

        note = (EditText) rootView.findViewById(R.id.rate_notes);

        // The order of these adds defines each star's index and therefore its rating.
        driver_stars.add(driver1);
        driver_stars.add(driver2);
        driver_stars.add(driver3);
        driver_stars.add(driver4);
        driver_stars.add(driver5);

        car_stars.add(car1);
        car_stars.add(car2);
        car_stars.add(car3);
        car_stars.add(car4);
        car_stars.add(car5);

        for(int i = 0; i < 5; ++i) {
            // The loop variable is not captured; each listener recovers its star's position with
            // indexOf on the tapped view.
            driver_stars.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: tapping the third driver star gives index 2; all five stars are
                    // reset to disabled, stars 0 to 2 are then drawn selected, and send_rate later
                    // sends 3.
                    driver_rate = driver_stars.indexOf(v);

                    int j;
                    for (j = 0; j < 5; j++)
                        driver_stars.get(j).setImageResource(R.drawable.rate_button_disabled);

                    for (j = 0; j <= driver_rate; j++)
                        driver_stars.get(j).setImageResource(R.drawable.rate_button_selected);
                }
            });
        }

        for(int i = 0; i < 5; ++i) {
            car_stars.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same scheme as the driver row, with the index kept in car_rate.
                    car_rate = car_stars.indexOf(v);

                    int j;
                    for (j = 0; j < 5; j++)
                        car_stars.get(j).setImageResource(R.drawable.rate_button_disabled);

                    for (j = 0; j <= car_rate; j++)
                        car_stars.get(j).setImageResource(R.drawable.rate_button_selected);

                }
            });
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending a rating or changing favorites.
                getDialog().dismiss();
            }
        });

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag takes the checkbox state at the moment rate is pressed.
                if (driverExclusion.isChecked()) {
                    driver_excluded = true;
                } else {
                    driver_excluded = false;
                }

                if(favorite_driver_enabled) {

                }

                // note_empty is true when the note field is blank.
                Boolean note_empty = note.getText().toString().isEmpty();
                // type stays -1 when neither choice is made, becomes 10 for exclusion and 11 for
                // favorite; favorite is tested last, so it wins if both were set.
                Integer type = -1;

                if(driver_excluded)
                    type = 10;

                if(favorite_driver_enabled)
                    type = 11;

                // With a note, turning a driver whose types is 10 into a favorite, or one whose
                // types is 11 into an excluded driver, first shows a confirmation alert. Cancel
                // closes only the alert and leaves the rating dialog open, while OK sends. Any
                // other combination sends at once with the note.
                if(!note_empty) {
                    if (type_rates == 10 && type == 11) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.favorite_alert))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        send_rate(call_id, driver_id, taxi_no, car_rate, driver_rate, note.getText().toString());
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false).create().show();
                    } else if (type_rates == 11 && type == 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.block_alert))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This confirmation path sends an empty note, so the typed
                                        // note is not included.
                                        send_rate(call_id, driver_id, taxi_no, car_rate, driver_rate, "");
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false).create().show();
                    } else
                        send_rate(call_id, driver_id, taxi_no, car_rate, driver_rate, note.getText().toString());
                }
                else {
                    // Without a note the same two conflicts are checked, and every path here sends
                    // a blank note.
                    if(type_rates == 11 && type == 10 ) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.block_alert))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        send_rate(call_id, driver_id, taxi_no, car_rate, driver_rate, "");
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false).create().show();

                    }
                    else if(type_rates == 10 && type == 11) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.favorite_alert))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The field is blank on this branch, so this also sends an
                                        // empty note.
                                        send_rate(call_id, driver_id, taxi_no, car_rate, driver_rate, note.getText().toString());
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false).create().show();

                    }
                    else
                        send_rate(call_id, driver_id, taxi_no, car_rate, driver_rate, "");
                }
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window animation is set on the dialog's attributes before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;

        return dialog;
    }

    /**
     * Reports the favorite or exclusion choice as a GET to UserDriverFav.aspx with tp=upd, the
     * restriction type, the driver id and the URL-encoded token. It is called only from the
     * thank-you dialog in send_rate, and the type may be -1 when no choice applies. The response
     * is only printed and errors are ignored, so the outcome of this request never reaches the UI.
     */
    public void update_favorites(int driver_id, RequestQueue queue, Integer restrict_type) {

        JSONObject formDetail = new JSONObject();

        try {
            formDetail.put("tp", "upd");
            formDetail.put("type", restrict_type);
            formDetail.put("DriverID", driver_id);
            formDetail.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (formDetail.toString() != null) {
            // Only the first '&' is turned into '?', the rest stay as separators, and the result
            // is appended directly after the page name.
            String getparams = JsonParamsToString.convertToString(formDetail).replaceFirst("&", "?");
            String url = ServerSettingHandler.web_server_url(RateDialogFragment.this.getActivity());
            url = url + "UserDriverFav.aspx";
            System.out.println("UPDATE 2");
            // Printed without the query so the token stays out of the output
            System.out.println(url);
            url = url + getparams;
            JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("RESPONS");
                            System.out.println(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });


            // Nothing is sent until the request is added to the queue passed in by the caller.
            queue.add(myReq);
        }
    }

    /**
     * Converts both star indexes to 1–5 and builds a GET query with the call, driver and taxi ids,
     * the encoded token and email, and both ratings. It sends the query to web_server_url followed
     * by postfix_url on a new Volley queue. The loader is shown before sending and dismissed on
     * every response or error. Success is judged only by the response text containing "OK"; any
     * other text or a network error shows an error and leaves the rating dialog open for another
     * try.
     */
    public void send_rate(final String call_id, final String driver_id, String taxi_no, Integer car_rate, Integer driver_rate, String note){
        // Example: the default index 4 becomes 5, and a tap on the second star, index 1, becomes
        // 2; only the parameters change, not the fields.
        car_rate = car_rate+1;
        driver_rate=driver_rate+1;

        // A new queue is created for each call of send_rate.
        queue_request = Volley.newRequestQueue(this.getActivity());
        queue_request.start();

        JSONObject formDetail = new JSONObject();

        try {
            formDetail.put("calltype","rate");
            // Token and email are URL-encoded before insertion so characters such as '&' or '='
            // cannot break the query string.
            formDetail.put("token",Uri.encode(UserProfileHandler.token(this.getActivity())));
            formDetail.put("driverId", driver_id);
            formDetail.put("callid", call_id);
            formDetail.put("taxino", taxi_no);
            formDetail.put("email", Uri.encode(UserProfileHandler.email(this.getActivity())));
            formDetail.put("ratingTaxi", car_rate);
            formDetail.put("ratingDriver",driver_rate);
            formDetail.put("action","set");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (formDetail.toString() != null) {
            String getparams = JsonParamsToString.convertToString(formDetail).replaceFirst("&", "?");
            // Formats with Locale.US and plain %s, so the URL is just the two settings
            // concatenated.
            String url = String.format(Locale.US, "%s%s",ServerSettingHandler.web_server_url(RateDialogFragment.this.getActivity()),
                    ServerSettingHandler.postfix_url(RateDialogFragment.this.getActivity()));

            // Logged without the query so the token stays out of the log
            Log.i("IQTaxi", "Rating set URL: " + url);

            url += getparams;

            // MapContainerFragment.loader is a static dialog owned by MapContainerFragment; it
            // must already exist, since it is dereferenced here without a check.
            MapContainerFragment.loader.setTitle(getResources().getString(R.string.loading));
            MapContainerFragment.loader.setMessage(getResources().getString(R.string.wait_while_loading2));

            MapContainerFragment.loader.show();

            StringRequest myReq = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("IQTaxi", "set rate response: "+response);
                            // Any response containing the substring OK counts as success, wherever
                            // the substring appears.
                            if (response.contains("OK")){
                                MapContainerFragment.loader.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getActivity().getString(R.string.thank_you))
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {


                                                // Flips the checked state of the static
                                                // CallsFragment.visible_or_not checkbox on each
                                                // successful rating, before the rating dialog is
                                                // dismissed.
                                                CallsFragment.visible_or_not.setChecked(!CallsFragment.visible_or_not.isChecked());

                                                getDialog().dismiss();

                                                // A separate queue is made for the favorites update.
                                                RequestQueue queue = Volley.newRequestQueue(RateDialogFragment.this.getActivity());
                                                queue.start();

                                                // Example: with types 11 and no exclusion, type
                                                // becomes 11 even if the heart was never tapped,
                                                // which keeps the existing favorite. With types 10
                                                // and the heart on, favorite_driver_enabled gives 11
                                                // and the last rule does not apply, so 11 is sent.
                                                // With any other types and no choice, -1 is sent.
                                                Integer type = -1;

                                                if(driver_excluded)
                                                    type = 10;

                                                if(favorite_driver_enabled)
                                                    type = 11;

                                                if(type_rates == 11 && !driver_excluded)
                                                    type = type_rates;

                                                if(type_rates == 10 && !favorite_driver_enabled)
                                                    type = type_rates;

                                                // driver_id must be a decimal integer string, since
                                                // Integer.parseInt throws NumberFormatException
                                                // otherwise.
                                                update_favorites(Integer.parseInt(driver_id), queue, type);

                                            }
                                        })
                                        .setCancelable(false).create().show();

                            }
                            else{

                                // On a non-OK answer the loader is closed and an alert is shown
                                // whose button only closes the alert, leaving the rating dialog
                                // open.
                                MapContainerFragment.loader.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getString(R.string.alert))
                                        .setMessage(getActivity().getString(R.string.something_went_wrong))
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setCancelable(false).create().show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failures show a short toast instead of an alert, and
                            // the rating dialog stays open.
                            Log.i("IQTaxi", "post response error: " + error);
                            MapContainerFragment.loader.dismiss();

                            Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    });

            // The rating request is sent once it is added to this call's queue.
            queue_request.add(myReq);
        }
    }
}
