/*
 * Shows the user's taxi appointments in a list filtered by a date range and a status, and sends a
 * changed date for a single stored appointment back to the server. onCreateView wires the date
 * fields, checkboxes and list, fills a default range of one year either side of now, and makes the
 * first get_appointments call. get_appointments builds a GET query from the user profile and the
 * shared range strings, parses the returned List into Appointment rows and installs a fresh
 * adapter. The static edit_appointment sends the stored appointment data with a new date, edits
 * the matching calendar event and, once the user confirms, flips visible_or_not, whose listener
 * reloads the list. The static fields are shared between the instance and edit_appointment, so
 * onCreateView must have run before edit_appointment is called.
 */
package com.example.kostas.iqtaxi;

import Adapters.AppointmentAdapter;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.AppointmentDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import misc.CalendarHandler;
import misc.JsonParamsToString;

import objects.Appointment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the appointment list screen; queue_request and visible_or_not are static so the
 * static edit_appointment can use them without an instance.
 */
public class AppointmentsFragment extends Fragment {
    private static final String TAG = AppointmentsFragment.class.getSimpleName();

    /**
     * Broadcast action that triggers a reload of the list; the receiver built in onCreateView
     * matches it.
     */
    public static final String APPOINTMENTS_UPDATED_ACTION = "APPOINTMENTS_UPDATED_ACTION";

    ListView appointments_list;
    ArrayList<Appointment> appointments_array_list;
    /**
     * Index of the row the user last tapped, or -1 when none. It is reset to -1 when the view is
     * rebuilt and when a filter changes, because a reload replaces the rows and an old index would
     * point at a different appointment.
     */
    public static int position_selected;
    AppointmentAdapter appointment_adapter;
    ProgressBar progress_bar;
    public static TextView appointment_date_from;
    public static TextView appointment_date_to;
    /**
     * Range bounds sent to the server as sd and ed. They are kept in yyyy/MM/dd HH:mm:ss form
     * whatever pattern the two TextViews display.
     */
    public static String appointment_date_from_variable;
    public static String appointment_date_to_variable;
    CheckBox call_taxi_schedule_button;
    /**
     * Static so the OK button in edit_appointment can toggle it; toggling fires its change
     * listener, which reloads the list.
     */
    public static CheckBox visible_or_not;
    /**
     * Created on the first onCreateView and kept for the app's life. The static edit_appointment
     * also queues its request here.
     */
    public static RequestQueue queue_request; //it is used to perform the urls etc

    /**
     * A new receiver is created for each view and unregistered in onDestroyView, so each
     * registration is paired with one removal.
     */
    private BroadcastReceiver updateAppointmentsReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reloads using whatever scheduled-only state the checkbox shows at that moment, so a
        // broadcast keeps the user's current filter.
        updateAppointmentsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(APPOINTMENTS_UPDATED_ACTION)) {
                    get_appointments(call_taxi_schedule_button.isChecked());
                }
            }
        };
        NavigationDrawerFragment.getInstance().registerReceiver(updateAppointmentsReceiver,
                new IntentFilter(APPOINTMENTS_UPDATED_ACTION));

        //each time fragment gets viewed, position_selected is -1, in order in each new receiving of message -> job edit
        position_selected = -1;
        //initialization
        appointments_array_list = new ArrayList<Appointment>();
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_appointments, container, false);
        //get layout's attributes
        visible_or_not = (CheckBox) rootView.findViewById(R.id.visible_or_not);
        appointment_date_from = (TextView) rootView.findViewById(R.id.appointment_date_from);
        appointment_date_to = (TextView) rootView.findViewById(R.id.appointment_date_to);
        call_taxi_schedule_button = (CheckBox) rootView.findViewById(R.id.call_taxi_schedule_button);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.appointments_progress_bar);

        // The queue is built once on the application context, so it outlives this view and stays
        // available to later views and to edit_appointment.
        if (queue_request == null) {
            queue_request = Volley.newRequestQueue(getActivity().getApplicationContext());
            queue_request.start();
        }
        appointments_list = (ListView) rootView.findViewById(R.id.appointments_list);
        // A tap marks the row checked and records its position; notifyDataSetChanged asks the
        // adapter to redraw its rows after the checked state changes.
        appointments_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // check item on which position is clicked
                appointments_list.setItemChecked(position, true);
                // data has changed
                appointment_adapter.notifyDataSetChanged();
                position_selected = position;
            }
        });

        // Changing the scheduled-only filter drops the selection and refetches with the new state.
        call_taxi_schedule_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                position_selected = -1;
                get_appointments(isChecked);
            }
        });

        appointment_date_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //tells the picker which date field called it
                Bundle bundle = new Bundle();
                // 2 marks the from field; the to field's listener passes 3 instead.
                bundle.putInt("who_called", 2);
                DateTimePicker newFragment = new DateTimePicker();
                newFragment.setArguments(bundle);
                newFragment.show(getFragmentManager(), "datetimePicker");
            }
        });

        //handle when new appointment button is pressed
        rootView.findViewById(R.id.appointmentsNewAppointment).setOnClickListener(v -> {
            // Shown as a dialog through the fragment manager, tagged with its class name.
            AppointmentFragment frag = new AppointmentFragment();
            frag.show(getFragmentManager(), AppointmentFragment.class.getSimpleName());
        });

        appointment_date_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //tells the picker which date field called it
                Bundle bundle = new Bundle();
                bundle.putInt("who_called", 3);
                DateTimePicker newFragment = new DateTimePicker();
                newFragment.setArguments(bundle);
                newFragment.show(getFragmentManager(), "datetimePicker");
            }
        });

        // Toggling this checkbox refetches with the current filter. edit_appointment also uses
        // this path to refresh the list after a save.
        visible_or_not.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                position_selected = -1;
                get_appointments(call_taxi_schedule_button.isChecked());
            }
        });

        //default range: from one year before now to one year after now
        Calendar calendar = Calendar.getInstance();
        // Worked example of the hour below: at 3:07 PM, HOUR is 3 and AM_PM is 1, so hour becomes
        // 15. At 12:30 AM, HOUR is 0 and AM_PM is 0, so it stays 0. The result runs on a 0 to 23
        // clock.
        int years = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;  // gets month number, since January = 0
        int day = calendar.get(Calendar.DAY_OF_MONTH); // gets day of month
        int hour = calendar.get(Calendar.HOUR);        // gets hour in 12h format
        int minutes  = calendar.get(Calendar.MINUTE);  // gets minutes
        int am_pm = calendar.get(Calendar.AM_PM);      // morning -> 0, afternoon -> 1
        if(am_pm==1){
            hour+=12;
        }

        // Month, day, hour and minute are each padded to two digits, so month 3 gives "03" and
        // minute 7 gives "07". This keeps them the same width as the dd, mm and HH:mm slots they
        // fill.
        String month_str;
        if (month < 10)
            month_str = String.format(Locale.US, "0%d", month);
        else
            month_str = String.format(Locale.US, "%d", month);
        String day_str;
        if (day < 10)
            day_str = String.format(Locale.US, "0%d", day);
        else
            day_str = String.format(Locale.US, "%d", day);
        String hour_str;
        if (hour < 10)
            hour_str = String.format(Locale.US, "0%d", hour);
        else
            hour_str = String.format(Locale.US, "%d", hour);
        String minutes_str;
        if (minutes < 10)
            minutes_str = String.format(Locale.US, "0%d", minutes);
        else
            minutes_str = String.format(Locale.US, "%d", minutes);

        // The server's date pattern is lowercased so dd, mm and yyyy can be replaced by plain
        // string substitution. With a pattern dd/MM/yyyy, day 5 and month 3 this gives 05/03/yyyy,
        // leaving yyyy for the year added next.
        String date_with_format = ServerSettingHandler.dateFormat(getActivity()).toLowerCase();
        date_with_format = date_with_format.replace("dd", day_str);
        date_with_format = date_with_format.replace("mm", month_str);

        // The from text gets the current year minus one and the to text the current year plus one.
        // Both are followed by the same HH:mm, so the default range spans two years centred on
        // now.
        String date_with_format_from = date_with_format.replace("yyyy", Integer.toString(years-1));
        date_with_format_from = String.format(Locale.US, "%s %s:%s", date_with_format_from, //here should be time and minutes
         hour_str, minutes_str);
        String date_with_format_to = date_with_format.replace("yyyy", Integer.toString(years+1));
        date_with_format_to = String.format(Locale.US, "%s %s:%s", date_with_format_to, //here should be time and minutes
         hour_str, minutes_str);
        appointment_date_to.setText(date_with_format);

        appointment_date_from.setText(date_with_format_from);
        appointment_date_to.setText(date_with_format_to);
        // The server-facing bounds use a fixed year/month/day order with zero seconds, whatever
        // the display pattern. For example, with current year Y, month 3, day 5 and time 15:07,
        // from becomes (Y-1)/03/05 15:07:00.
        appointment_date_from_variable = String.format(Locale.US, "%d/%s/%s %s:%s:%s", years-1, month_str, day_str, hour_str, minutes_str, "00");
        appointment_date_to_variable = String.format(Locale.US, "%d/%s/%s %s:%s:%s", years+1, month_str, day_str, hour_str, minutes_str, "00");

        // For these two server ids the scheduled-only checkbox is hidden. get_appointments forces
        // the scheduled filter for them anyway.
        if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")){
            call_taxi_schedule_button.setVisibility(View.INVISIBLE);
        }

        // The first load asks for the any-status filter, though get_appointments still forces
        // scheduled for the two server ids above.
        get_appointments(false);
        return rootView;
    }

    /**
     * Empties the current rows at once and notifies the adapter, so the list is blank while
     * loading, then sends a GET and on reply installs a new adapter. isChecked chooses
     * app_status_scheduled over app_status_any. The shared range strings are set in onCreateView
     * before the first call, so they are non-null here.
     */
    public void get_appointments(Boolean isChecked){
        progress_bar.setVisibility(View.VISIBLE);
        appointments_array_list.clear();
        if (appointment_adapter != null) appointment_adapter.notifyDataSetChanged();
        String date_from = "";
        String date_to = "";

        // In effect date_from and date_to take the shared range strings as they are, including
        // when they are empty.
        if(!appointment_date_from_variable.equals(date_from)){
            date_from = appointment_date_from_variable;
        }
        if(!appointment_date_to_variable.equals(date_to)){
            date_to = appointment_date_to_variable;
        }
        debug(String.format(Locale.US, "date from:%s date_to:%s", date_from ,date_to));
        if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57"))
            isChecked = true;
        // Phone, token and both range bounds are URI-encoded before going into the query.
        // appstatus carries one of two integer resources, depending on the filter.
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "call");
            params.put("tp", "la_json");
            params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("sd", Uri.encode(date_from));
            params.put("ed", Uri.encode(date_to));
            params.put("appstatus", isChecked ? getResources().getInteger(R.integer.app_status_scheduled) : getResources().getInteger(R.integer.app_status_any));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(params.toString()!=null) {
            // The first & of the converted parameter string is turned into ?, so appending it to
            // the server URL plus postfix starts the query string.
            String params_json = JsonParamsToString.convertToString(params);
            params_json = params_json.replaceFirst("&", "?");

            String web_server_get = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    ServerSettingHandler.postfix_url(getActivity()));
            String taxi_request = web_server_get + params_json;
            debug("la_json: " + taxi_request);
            final JsonObjectRequest req = new JsonObjectRequest(JsonObjectRequest.Method.GET, taxi_request, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A reply can arrive after the fragment is detached; without this guard
                    // getActivity would return null and getResources would throw.
                    if (!isAdded()) return;
                    debug("Appointments response: "+ response);
                    try {
                        // resultCode 0 means success, and any other value shows a generic toast.
                        // An empty List leaves the rows already cleared before the request.
                        int resultCode = response.getInt("resultCode");
                        if (resultCode == 0) {
                            if (response.getJSONArray("List").length() > 0) {
                                debug("Success getting calls");
                                JSONArray appointments_json = response.getJSONArray("List");
                                debug("List: " + appointments_json.toString());
                                // Every entry must carry appID, date, geoX, geoY, Destination,
                                // Comments, Name, Phone, Address, VehNo and status. A missing key
                                // throws JSONException, which stops the loop and goes to the catch
                                // with a toast, and no new adapter is installed.
                                for (int i = 0; i < appointments_json.length(); i++) {
                                    String id = appointments_json.getJSONObject(i).getString("appID");
                                    String date = appointments_json.getJSONObject(i).getString("date");
                                    // geoX is taken as the longitude and geoY as the latitude of
                                    // the pick-up point.
                                    String lng = appointments_json.getJSONObject(i).getString("geoX");
                                    String lat = appointments_json.getJSONObject(i).getString("geoY");
                                    String destination = appointments_json.getJSONObject(i).getString("Destination");
                                    String note = appointments_json.getJSONObject(i).getString("Comments");
                                    String name = appointments_json.getJSONObject(i).getString("Name");
                                    String phone = appointments_json.getJSONObject(i).getString("Phone");
                                    String pick_address = appointments_json.getJSONObject(i).getString("Address");
                                    String taxi_num = appointments_json.getJSONObject(i).getString("VehNo");
                                    // address_num is always empty for listed appointments, while
                                    // RoadNo is optional and defaults to 0 when the entry lacks
                                    // it.
                                    String address_num = "";
                                    String app_status = appointments_json.getJSONObject(i).getString("status");
                                    Integer RoadNo;
                                    if(appointments_json.getJSONObject(i).has("RoadNo"))
                                        RoadNo = appointments_json.getJSONObject(i).getInt("RoadNo");
                                    else
                                        RoadNo = 0;

                                    debug("lc RoadNo: " + RoadNo);

                                    Appointment appointment = new Appointment(id, date, lng, lat, destination, note, name, phone,
                                            pick_address, taxi_num, address_num, app_status, RoadNo);
                                    appointments_array_list.add(appointment);

                                }
                                // A new adapter is built over the same list on each successful
                                // load, but only while the fragment's view exists, since
                                // appointments_list belongs to that view.
                                if (appointments_array_list.size() > 0) {
                                    if(getView() != null){
                                        appointment_adapter = new AppointmentAdapter(getActivity(), R.layout.appointment_row, appointments_array_list);
                                        appointments_list.setAdapter(appointment_adapter);}
                                }
                            }
                        } else {
                            //responseCode is not 0
                            debug( "responseCode not 0");
                            Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                    // Reached after success, after a non-zero resultCode and after a parse
                    // failure, so the progress bar is hidden in each of those cases.
                    progress_bar.setVisibility(View.GONE);

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error the progress bar is hidden and a toast is shown,
                    // and the list stays empty from the earlier clear.
                    if (!isAdded()) return;
                    progress_bar.setVisibility(View.GONE);
                    debug("Error Response: " + error);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });
            // Late replies are handled by the isAdded checks at the top of both callbacks.
            queue_request.add(req);
        }
    }

    /**
     * Saves the stored appointment with a new date given as yyyy/MM/dd HH:mm. It needs
     * queue_request and visible_or_not, which onCreateView sets; before that they are null.
     */
    public static void edit_appointment(final Context context, String new_date){
        final String date_before_append = new_date;
        // Worked example: "Y/03/05 15:07" becomes "Y/03/05 15:07:00". Splitting at the space gives
        // the date and time parts, then / and : give month 3, day 5, hour 15 and minute 7. Input
        // without a space or with too few parts throws ArrayIndexOutOfBoundsException, and
        // non-numeric parts throw NumberFormatException; neither is caught.
        final String date_with_seconds = String.format(Locale.US, "%s:00", new_date);
        final String date_only = date_with_seconds.split(" ")[0];
        final String time_only = date_with_seconds.split(" ")[1];
        final Integer year = Integer.parseInt(date_only.split("/")[0]);
        final Integer month = Integer.parseInt(date_only.split("/")[1]);
        final Integer day = Integer.parseInt(date_only.split("/")[2]);
        final Integer hour = Integer.parseInt(time_only.split(":")[0]);
        final Integer minutes = Integer.parseInt(time_only.split(":")[1]);
        Calendar app_date = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1. Seconds and milliseconds keep the
        // values of the current time, because this set call leaves them unchanged.
        app_date.set(year, month - 1, day, hour, minutes);
        final long app_date_millis = app_date.getTimeInMillis();

        debug("Called edit appointment");
        //finds appointment id for server
        String appointment_id = "";
        // Each field is read by its key from the stored appointment data. A missing key makes
        // getString throw JSONException, which is caught, so that field stays the empty string.
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("appointment_id") != null) {
                appointment_id = AppointmentDataHandler.appointment_data(context).getString("appointment_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String destination = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("destination") != null) {
                destination = AppointmentDataHandler.appointment_data(context).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String pick_up_long = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pick_up_long") != null) {
                pick_up_long = AppointmentDataHandler.appointment_data(context).getString("pick_up_long");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String pick_up_lat = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pick_up_lat") != null) {
                pick_up_lat = AppointmentDataHandler.appointment_data(context).getString("pick_up_lat");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String taxi_num = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("taxis_num") != null) {
                taxi_num = AppointmentDataHandler.appointment_data(context).getString("taxis_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String pass_no = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pass_num") != null) {
                pass_no = AppointmentDataHandler.appointment_data(context).getString("pass_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String note = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("note") != null) {
                note = AppointmentDataHandler.appointment_data(context).getString("note");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String address_num = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("adjusted_address_num") != null) {
                address_num = AppointmentDataHandler.appointment_data(context).getString("adjusted_address_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String pick_up_address = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pick_up_address") != null) {
                pick_up_address = AppointmentDataHandler.appointment_data(context).getString("pick_up_address");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String pick_up_city = "";
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pick_up_city") != null) {
                pick_up_city = AppointmentDataHandler.appointment_data(context).getString("pick_up_city");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (date_with_seconds.length() > 0) { //if the date exists save, otherwise only log
            // Builds the sa request from the stored fields plus the profile's phone, full name,
            // token and push id. rn is fixed to 0 and vt to -1, and dt carries the date with
            // seconds added.
            JSONObject params = new JSONObject();
            try {
                params.put("appid", appointment_id);
                params.put("cc", "Android");
                params.put("tp", "sa");
                params.put("cp", Uri.encode(UserProfileHandler.mobile(context))); //phone
                params.put("rnm", Uri.encode(pick_up_address));
                params.put("mn", Uri.encode(pick_up_city));
                params.put("rn", Uri.encode("0"));
                params.put("cm", Uri.encode(note)); //note
                params.put("gx", pick_up_long);
                params.put("gy", pick_up_lat);
                params.put("tn", taxi_num);
                params.put("calltype", "call");
                params.put("token", Uri.encode(UserProfileHandler.token(context)));
                params.put("dn", Uri.encode(destination));
                params.put("pn", Uri.encode(UserProfileHandler.fname(context) + " " + UserProfileHandler.sname(context))); //name
                params.put("vt", "-1");
                params.put("push", Uri.encode(UserProfileHandler.gcm_id(context)));
                params.put("pass_no", pass_no);
                params.put("dt" , Uri.encode(date_with_seconds));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (params.toString()!=null) {
                String params_json = JsonParamsToString.convertToString(params);
                params_json = params_json.replaceFirst("&", "?");
                String web_server_get = String.format(Locale.US, "%s%s",
                        ServerSettingHandler.web_server_url(context),
                        ServerSettingHandler.postfix_url(context));
                String taxi_request = web_server_get + params_json;
                debug("edit appointment: " + taxi_request);
                // Final copies so the response listener can capture them.
                final String finalPick_up_address = pick_up_address;
                final String finalPick_up_city = pick_up_city;
                final String finalDestination = destination;
                final String finalAppointment_id = appointment_id;
                StringRequest myReq = new StringRequest(StringRequest.Method.GET,
                        taxi_request, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any HTTP success is treated as saved; the body is only passed to debug
                        // and not checked.
                        debug("edit appointment response: " + response);
                        //finds address for appointment to calendar
                        String location_for_calendar = finalPick_up_address + " " + finalPick_up_city;
                        String title = String.format(Locale.US, context.getResources().getString(R.string.taxi_appointment_on), date_before_append);
                        String description = context.getResources().getString(R.string.pick_up_address_for_calendar) + location_for_calendar;
                        if(!finalDestination.equals("")){
                            description = description + " " + context.getResources().getString(R.string.pick_up_destination_for_calendar) + finalDestination;
                        }
                        // Passes the parsed appointment time in milliseconds along with the
                        // appointment id.
                        CalendarHandler.edit_event( context, app_date_millis, title, description, location_for_calendar, finalAppointment_id);

                        // The dialog can only be closed with OK. Since AlertDialog needs a window,
                        // context must be one that can show dialogs.
                        AlertDialog.Builder scheduled_job_dialog = new AlertDialog.Builder(context);
                        scheduled_job_dialog.setTitle(context.getString(R.string.Saved)).setMessage(context.getString(R.string.thank_you))
                                .setPositiveButton(context.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    // When user presses Ok button:
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Flipping the checkbox fires its listener from
                                        // onCreateView, which resets position_selected and reloads
                                        // the list so the edited appointment shows.
                                        visible_or_not.setChecked(!visible_or_not.isChecked());
                                    }
                                }).setCancelable(false).create().show();

                    }
                },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure only a toast is shown; the calendar event and the
                                // list are left unchanged.
                                debug("Appointment response error: " + error);
                                Toast.makeText(context,context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                queue_request.add(myReq);

            } else {
                debug("Null params");
                //Params is null
            }

        } else {
            debug("Something went wrong with epoch (epoch=0)");
        }

    }


    /**
     * Removes the receiver registered in onCreateView so broadcasts stop reaching this view, and
     * detaches the adapter from the list being destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NavigationDrawerFragment.getInstance().unregisterReceiver(updateAppointmentsReceiver);
        appointments_list.setAdapter(null);
        debug("On destroy");
    }

    private static void debug(String message) {
    }

}
