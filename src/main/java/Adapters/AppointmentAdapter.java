/*
 * Binds each Appointment in the list to an appointment_row view, rewriting its timestamp with the
 * server's date pattern and wiring edit and cancel icons on the row. Each icon opens a
 * confirmation dialog built from the custom_alert_standard layout. Confirming an edit stores the
 * appointment's fields through AppointmentDataHandler and opens a DateTimePicker. Confirming a
 * cancel calls delete_appointment, which sends a Volley GET request while MapContainerFragment's
 * shared loader is shown. The row's button strip is visible only for the position held in
 * AppointmentsFragment.position_selected, so a new selection shows up when rows are next bound.
 */
package Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.AppointmentsFragment;
import com.example.kostas.iqtaxi.DateTimePicker;
import com.example.kostas.iqtaxi.MapContainerFragment;

import definitions.AppointmentDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;
import java.util.Locale;

import misc.CalendarHandler;
import misc.JsonParamsToString;

import objects.Appointment;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentAdapter extends ArrayAdapter {

    /**
     * Keeps its own reference to the list handed to super, so getView reads the same items by
     * position; the context is typed as Activity because the edit flow needs its fragment manager.
     */
    public AppointmentAdapter(Activity context, int resource, ArrayList<Appointment> appointments) {
        super(context, resource, appointments);
        this.appointments = appointments;
        this.custom_context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The server pattern is lowercased so its day, month and year tokens match the lowercase
        // "dd", "mm" and "yyyy" searched for further down; for example "dd/MM/yyyy" becomes
        // "dd/mm/yyyy".
        final String date_format = ServerSettingHandler.dateFormat(getContext());
        final String date_with_format = date_format.toLowerCase();

        // Read again on every bind, so the row always reflects the current content of the list at
        // this position.
        final Appointment appointment = appointments.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.appointment_row, parent, false);
        }

        TextView date = (TextView) convertView.findViewById(R.id.appointment_date);
        TextView pick_up_address = (TextView) convertView.findViewById(R.id.appointment_pick_address);
        TextView roadno = (TextView) convertView.findViewById(R.id.appointment_custom_roadno);
        TextView destination = (TextView) convertView.findViewById(R.id.appointment_destination);
        TextView taxis_list = (TextView) convertView.findViewById(R.id.appointment_taxis);
        ImageView edit_app = (ImageView) convertView.findViewById(R.id.appointment_row_edit);
        final ImageView cancel_app = (ImageView)convertView.findViewById(R.id.appointment_row_cancel);

        // Visibility is set in both branches because convertView may be a recycled row whose icon
        // was hidden for another appointment.
        if(appointment.getApp_status().equals(PROCESSED))
            edit_app.setVisibility(View.INVISIBLE);
        else
            edit_app.setVisibility(View.VISIBLE);

        // A new listener is attached on every bind so the captured position and appointment belong
        // to the row currently shown, not to an earlier use of a recycled view.
        edit_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Edit appointment clicked "+position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.custom_alert_standard, null);
                builder.setView(dialogView);

                TextView title = (TextView) dialogView.findViewById(R.id.title);
                title.setText(getContext().getString(R.string.edit_appointment));

                TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                msg.setText(getContext().getString(R.string.sure_to_edit_appointment));
                msg.setGravity(Gravity.CENTER);

                final Button cancel = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                final Button pos = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                pos.setText(getContext().getResources().getText(R.string.ok));
                cancel.setText(getContext().getResources().getString(R.string.Cancel));
                final AlertDialog alert = builder.create();

                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Copies the appointment into a JSON object for AppointmentDataHandler;
                        // the passenger count is fixed at "1", pick_up_city takes getAddress_num,
                        // and the road number is sent as text.
                        JSONObject params = new JSONObject();

                        try {
                            params.put("appointment_id", appointment.getId());
                            params.put("pick_up_address", appointment.getPick_address());
                            params.put("pick_up_city", appointment.getAddress_num());
                            params.put("note", appointment.getNote());
                            params.put("pick_up_long", appointment.getLng());
                            params.put("pick_up_lat", appointment.getLat());
                            params.put("taxis_num", appointment.getTaxi_num());
                            params.put("pass_num", "1");
                            params.put("destination", appointment.getDestination());
                            params.put("adjusted_address_num", appointment.getRoadNo().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Saving is skipped when no field could be added, but the picker still
                        // opens below.
                        if (params.length() != 0) {
                            AppointmentDataHandler.save_appointment_data(getContext(), params);
                        }

                        // The picker gets who_called set to 4 and is shown through the Activity's
                        // fragment manager; the confirmation dialog is closed only after that.
                        Bundle bundle = new Bundle();
                        bundle.putInt("who_called", 4);
                        DateTimePicker newFragment = new DateTimePicker();
                        newFragment.setArguments(bundle);
                        newFragment.show(custom_context.getFragmentManager(), "datetimePicker");
                        alert.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        });


        // The cancel icon only opens a confirmation; the server call in delete_appointment runs
        // only after the positive button is pressed.
        cancel_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Cancel appointment clicked " + position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.custom_alert_standard, null);
                builder.setView(dialogView);

                TextView title = (TextView) dialogView.findViewById(R.id.title);
                title.setText(getContext().getString(R.string.delete_appointment));

                TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                msg.setText(getContext().getString(R.string.are_you_sure_delete_appointment));
                msg.setGravity(Gravity.CENTER);

                Button cancel = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                Button pos = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                pos.setText(getContext().getResources().getText(R.string.ok));
                cancel.setText(getContext().getResources().getString(R.string.Cancel));
                final AlertDialog alert = builder.create();

                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delete_appointment(appointment);
                        alert.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        });


        // A value shaped "YYYY-MM-DDThh:mm:ss.fff" becomes "YYYY-MM-DD hh:mm:ss fff" after these
        // two replacements, so splitting on spaces puts the date at index 0 and the time at index
        // 1.
        String date_first = appointment.getDate();
        Log.i("IQTaxi", "appointment date: " + date_first);
        date_first = date_first.replace("T", " ");
        date_first = date_first.replace(".", " ");

        String correct_date_time = String.format(Locale.US, "%s", date_first);

        // If the string is empty, or has no space to split on, correct_date_time keeps the stored
        // text and that is shown unchanged.
        if (!correct_date_time.equals("")) {

            String[] date_array = correct_date_time.split(" ");
            if (date_array.length > 1) {
                String date_chris = date_array[0];
                String time_chris = date_array[1];

                String year_str = "";
                String month_str = "";
                String day_str = "";
                String hour_str = "";
                String minutes_str = "";

                // Parts are read in year-month-day order; each one stays empty unless the split
                // yields more than one piece.
                String[] date_array_new = date_chris.split("-");
                if (date_array_new.length > 1) {
                    year_str = date_array_new[0];
                    month_str = date_array_new[1];
                    day_str = date_array_new[2];
                }

                // Only hours and minutes are kept; seconds are dropped from the shown time.
                String[] time_array_new = time_chris.split(":");
                if (time_array_new.length > 1) {
                    hour_str = time_array_new[0];
                    minutes_str = time_array_new[1];
                }

                // Substitutes the parts into the lowercased pattern: with "dd/mm/yyyy" and parts
                // D, M and Y this gives "D/M/Y", and the final text is "D/M/Y h:m" with the hour
                // and minute parts.
                String date_only_format = date_with_format.replace("dd", day_str);

                date_only_format = date_only_format.replace("mm", month_str);
                date_only_format = date_only_format.replace("yyyy", year_str);

                correct_date_time = String.format(Locale.US, "%s %s:%s", date_only_format, hour_str, minutes_str);
            }
        }

        date.setText(correct_date_time);
        pick_up_address.setText(appointment.getPick_address());
        destination.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getContext().getString(R.string.app_destination), appointment.getDestination())));
        // The road number line is shown only when the value equals neither the empty string nor
        // the integer 0; otherwise its text is still reset with "-" before the view is hidden, so
        // a recycled view carries no number from another appointment.
        if (!appointment.getRoadNo().equals("") && !appointment.getRoadNo().equals(0)) {
            roadno.setVisibility(View.VISIBLE);
            roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), appointment.getRoadNo().toString())));

        }
        else {
            roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), "-")));
            roadno.setVisibility(View.GONE);
        }
        taxis_list.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getContext().getString(R.string.app_taxis), appointment.getTaxi_num())));

        // The tag carries the current position and is rewritten on each bind because recycled
        // views move between positions.
        convertView.setTag("appointment_row_" + position);
        LinearLayout buttons_container = (LinearLayout) convertView.findViewById(R.id.appointment_row_buttons);

        // Only the row matching AppointmentsFragment.position_selected shows its action buttons;
        // every other row hides them, which also clears the strip on recycled views.
        if(position == AppointmentsFragment.position_selected) {
            buttons_container.setVisibility(View.VISIBLE);
            Log.i("IQTaxi", "VISIBLE");
        }
        else {
            buttons_container.setVisibility(View.GONE);
            Log.i("IQTaxi", "GONE");
        }

        return convertView;
    }

    /**
     * Sends the cancel request for one appointment and reports the outcome in a dialog or a toast;
     * a new RequestQueue is created and started on every call and kept in queue_request.
     */
    public void delete_appointment(final Appointment appointment) {

        queue_request = Volley.newRequestQueue(getContext());
        queue_request.start();
        JSONObject params = new JSONObject();

        try {
            params.put("calltype", "call");
            params.put("tp", "ca");
            // The token is URI-encoded before it is placed in the query string.
            params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
            params.put("aid", appointment.getId());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            // Turns the first '&' of the converted parameters into '?', so the first pair opens
            // the query string appended to the base URL from ServerSettingHandler.
            stringParams = stringParams.replaceFirst("&", "?");
            String web_server_url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getContext()),
                    ServerSettingHandler.postfix_url(getContext()));
            String url = web_server_url;
            url += stringParams;
            // The query string carries the user token, so only the base URL is logged
            Log.i("IQTaxi", "Cancel appointment URL: " + web_server_url);

            // The shared loader is shown here and dismissed in each of the three response paths
            // below.
            MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
            MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading2));
            MapContainerFragment.loader.show();

            // Request a string response from the provided URL.
            StringRequest myReq = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                         @Override
                         public void onResponse(String response) {
                             Log.i("IQTaxi", "cancel appointment response: " + response);

                             // Any response containing the substring "OK" counts as success; it
                             // then removes the calendar event keyed by the appointment id before
                             // the loader closes.
                             if (response.contains("OK")) {
                                 CalendarHandler.delete_event(getContext(), appointment.getId());

                                 MapContainerFragment.loader.dismiss();
                                 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                 builder.setTitle(getContext().getString(R.string.appointment_cancelled))
                                         .setMessage(getContext().getString(R.string.thank_you))
                                         .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                                 // Pressing OK flips the checked state of
                                                 // AppointmentsFragment.visible_or_not; the dialog
                                                 // cannot be dismissed any other way.
                                                 AppointmentsFragment.visible_or_not.setChecked(!AppointmentsFragment.visible_or_not.isChecked());
                                             }
                                         })

                                         .setCancelable(false)
                                         .create()
                                         .show();
                             }
                             else {
                                 // Any other response closes the loader and shows a non-cancelable
                                 // alert whose OK button only closes it.
                                 MapContainerFragment.loader.dismiss();
                                 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                 builder.setTitle(getContext().getString(R.string.alert))
                                         .setMessage(getContext().getString(R.string.something_went_wrong))
                                         .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {

                                             }
                                         })

                                         .setCancelable(false)
                                         .create()
                                         .show();
                             }
                         }
                     }, new Response.ErrorListener() {
                         @Override
                         public void onErrorResponse(VolleyError error) {
                             // Network or server errors dismiss the loader and show a short toast
                             // instead of a dialog.
                             Log.i("IQTaxi", "post response error: " + error);
                             MapContainerFragment.loader.dismiss();
                             Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                         }
                     });

            queue_request.add(myReq);
        }
    }

    /**
     * Builds a bold label and value pair as HTML for Html.fromHtml. Layout direction is only read
     * on API 17 and later; older versions always get left-to-right order. Example: label "L" and
     * value "7" give "<b>L:</b> 7" left to right and "7 <b>:L</b>" right to left.
     */
    private String localized_string(Context context, String first_string, String second_string) {
        String s;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = context.getResources().getConfiguration();
            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                s = String.format(Locale.US, "%s <b>:%s</b>", second_string, first_string);
            }
            else
                s = String.format(Locale.US, "<b>%s:</b> %s", first_string, second_string);
        }
        else
            s = String.format(Locale.US, "<b>%s:</b> %s", first_string, second_string);

        return s;
    }

    /**
     * The same list instance that was passed to super in the constructor.
     */
    private ArrayList<Appointment> appointments;
    /**
     * Needed for getFragmentManager when the date-time picker is opened.
     */
    private Activity custom_context;
    /**
     * Replaced by a fresh queue on each delete_appointment call.
     */
    private RequestQueue queue_request;

    /**
     * Appointment status codes; only PROCESSED is compared here, against getApp_status, to hide
     * the edit icon.
     */
    public static final String ANY = "-1";
    public static final String SCHEDULED = "0";
    public static final String PROCESSED = "1";
}
