/*
 * Collects a taxi appointment in a full-screen dialog and sends it to the configured server. The
 * dialog gathers pickup, destination, date and time, passenger and car counts, car type and a
 * note. onCreateView binds every view, so it must run before refresh_car_types or
 * scheduleAppointment touch them. On submit, the first failing check is marked on its field;
 * otherwise a JSON object of parameters is turned into a GET query. An answer containing "OK"
 * saves a calendar event, broadcasts an update and shows a confirmation. The car types offered
 * come from car_types, filtered by the area polygons that contain the map position.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import map.PolygonWrapper;

import misc.CalendarHandler;
import misc.GeocodingUtils;
import misc.JsonParamsToString;

import objects.AreaType;
import objects.CarType;
import objects.Favorite;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.CarTypeImagesHandler;

import views.LocationSearchView;
import views.Slider;

/**
 * Registers itself on the three sliders so that a slider change reaches onItemChanged.
 */
public class AppointmentFragment extends DialogFragment implements Slider.OnItemChangedListener {
    private TextView appointmentDate;
    private ProgressDialog loader;
    private Slider appointmentPassengersNum, appointmentCarsNum, appointmentCarTypeSlider;
    private String selected_car_type;
    private LocationSearchView appointmentPickAddress, appointmentDestination;

    /**
     * Read once, when the fragment object is created. refresh_car_types filters this list each
     * time it runs.
     */
    private ArrayList<CarType> car_types = MapContainerFragment.getInstance().getCarTypes();

    // These serve to store geocoded results.
    private Address pickupAddress;
    private Address destination;
    /**
     * Created and started in onCreateView. It carries the single appointment request built in
     * scheduleAppointment.
     */
    private RequestQueue queue_request;

    /**
     * Stretches the dialog window to fill the screen. The null check skips this when the fragment
     * has no dialog.
     */
    @Override public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_appointment, null);
        getDialog().setTitle(R.string.new_appointment);

        // A new queue is created each time the view is inflated. It is started here explicitly
        // before any request is added.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        loader = new ProgressDialog(getActivity());
        // Not cancelable, so the progress dialog stays up until the response or error listener
        // dismisses it.
        loader.setCancelable(false);

        // One listener instance serves both search views and acts only on favorite selection. It
        // reverse-geocodes the favorite's coordinates to one address and sets it on the view that
        // raised the event. An empty result or an IOException leaves that view unchanged.
        LocationSearchView.LocationSearchViewListener locationSearchViewListener = new LocationSearchView.LocationSearchViewListener() {
            @Override
            public void onFavoriteSelected(LocationSearchView locationSearchView, Favorite favorite) {
                try {
                    List<Address> addresses = GeocodingUtils.getInstance().getFromLocation(favorite.getLatitude(), favorite.getLongitude(), 1);
                    if (addresses.size() > 0) locationSearchView.setAddress(addresses.get(0), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSearchResultSelected(LocationSearchView locationSearchView, Address adrs, List<Address> results) {

            }

            @Override
            public void onNoFavoritesFound(LocationSearchView locationSearchView) {

            }

            @Override
            public void onTouch(LocationSearchView locationSearchView, View view, MotionEvent motionEvent) {

            }
        };
        appointmentPickAddress = (LocationSearchView) view.findViewById(R.id.appointmentPickAddress);
        appointmentPickAddress.setLocationSearchViewListener(locationSearchViewListener);

        appointmentDestination = (LocationSearchView) view.findViewById(R.id.appointmentDestination);
        appointmentDestination.setLocationSearchViewListener(locationSearchViewListener);

        appointmentPassengersNum = (Slider) view.findViewById(R.id.appointmentPassengersNum);
        appointmentPassengersNum.setExternalItemChangedListener(this);

        appointmentCarsNum = (Slider) view.findViewById(R.id.appointmentCarsNum);
        appointmentCarsNum.setExternalItemChangedListener(this);

        appointmentCarTypeSlider = (Slider) view.findViewById(R.id.appointmentCarTypeSlider);
        appointmentCarTypeSlider.setExternalItemChangedListener(this);

        // Must come after appointmentCarTypeSlider is bound, because refreshCarTypeList writes to
        // it.
        refresh_car_types(MapContainerFragment.getInstance().getAreaTypes());

        GeneralUtils.resetPassengersCarsSliders(appointmentPassengersNum, appointmentCarsNum);

        view.findViewById(R.id.appointmentSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the root view returned below. scheduleAppointment looks up the notes
                // field inside it.
                scheduleAppointment(getView());
            }
        });

        view.findViewById(R.id.appointmentCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        appointmentDate = (EditText) view.findViewById(R.id.appointmentDate);
        // The picker opens only on ACTION_UP, so one tap opens it once. Returning true consumes
        // every touch on the container. scheduleAppointment later parses the text the picker
        // leaves as "year/month/day hour:minute".
        view.findViewById(R.id.appointmentDateContainer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    DateTimePicker.showForEditText(getActivity(), (EditText) getView().findViewById(R.id.appointmentDate));
                return true;
            }
        });
        return view;
    }

    /**
     * Discards its message, so the debug calls in this class produce no output.
     */
    private void debug(String s) {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    /**
     * Passenger and car sliders are handed together to GeneralUtils, so each change can be checked
     * against the other slider. A car-type change casts the item to CarType, keeps its id as a
     * string, and updates the slider title and the thumb image for that id.
     */
    @Override
    public void onItemChanged(Slider seekBar, Object item) {
        if (seekBar.equals(appointmentPassengersNum) || seekBar.equals(appointmentCarsNum)) {
            GeneralUtils.handlePassengersCarsSlider(getActivity(), seekBar, appointmentPassengersNum, appointmentCarsNum, item);
        }
        else if (seekBar.equals(appointmentCarTypeSlider)) {
            CarType carType = (CarType)item;
            selected_car_type = carType.getCar_id().toString();
            appointmentCarTypeSlider.setTitle(getString(R.string.car_type, item.toString()));
            appointmentCarTypeSlider.setThumb(CarTypeImagesHandler.getInstance().imageForCarType(carType.getCar_id().toString()));
        }
    }

    /**
     * Attaches itself in the constructor to one AutoCompleteTextView as editor-action, text and
     * focus listener. It geocodes the typed text when the user presses the GO key or leaves the
     * field. The result is reported through onAddressSelectedListener.
     */
    private class AppointmentEditorActionListener implements TextView.OnEditorActionListener, TextWatcher, View.OnFocusChangeListener {
        /**
         * Held weakly, so this listener does not by itself keep the text view alive.
         */
        private final WeakReference<AutoCompleteTextView> autoCompleteTextView;
        private final boolean required;
        private final OnAddressSelectedListener onAddressSelectedListener;

        public AppointmentEditorActionListener(AutoCompleteTextView autoCompleteTextView, boolean required, OnAddressSelectedListener onAddressSelectedListener) {
            this.autoCompleteTextView = new WeakReference<>(autoCompleteTextView);
            this.onAddressSelectedListener = onAddressSelectedListener;
            this.required = required;
            autoCompleteTextView.setImeActionLabel(getString(R.string.ok), EditorInfo.IME_ACTION_GO);
            autoCompleteTextView.addTextChangedListener(this);
            autoCompleteTextView.setOnEditorActionListener(this);
            autoCompleteTextView.setOnFocusChangeListener(this);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                search();
            }
            return false;
        }

        /**
         * Geocodes the current text synchronously, then branches on the number of results. With
         * exactly one, the field shows its formatted form and the address is reported at once.
         * With several, they are offered in a dropdown and reported on click. With none, null is
         * reported and an error is set.
         */
        public void search() {
            final TextView textView = autoCompleteTextView.get();
            final List<Address> results = GeocodingUtils.getInstance().searchByAddressSync(textView.getText().toString());
            if (results.size() > 0) {
                debug("results: " + results);
                if (results.size() == 1) {
                    Address adrs = results.get(0);
                    autoCompleteTextView.get().setText(GeocodingUtils.formatAddress(adrs));
                    onAddressSelectedListener.onAddressSelected(adrs);
                } else {
                    // For example, with three results the dropdown lists three rows. Clicking
                    // position 2 reports results.get(2), the list captured from this search.
                    MapContainerFragment.FilterableListAdapter resultsAdapter = MapContainerFragment.addressToList(getActivity(), results);
                    autoCompleteTextView.get().setAdapter(resultsAdapter);
                    autoCompleteTextView.get().showDropDown();
                    autoCompleteTextView.get().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Address adrs = results.get(position);
                            autoCompleteTextView.get().setText(GeocodingUtils.formatAddress(adrs));
                            hideSearchResults();
                            onAddressSelectedListener.onAddressSelected(adrs);
                        }
                    });
                }
            } else {
                // Reporting null lets the receiver drop an address chosen by an earlier search.
                onAddressSelectedListener.onAddressSelected(null);
                textView.setError(getString(R.string.invalid_pickup_address));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            showSearchResults(autoCompleteTextView.get());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field clears the selected address too, so a stale address is not kept.
            if (s.length() == 0) {
                onAddressSelectedListener.onAddressSelected(null);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus runs the same search as the GO key, so an address is resolved even
            // without pressing the key.
            if (!hasFocus) {
                search();
            }
        }
    }

    private interface OnAddressSelectedListener {
        void onAddressSelected(Address address);
    }

    private void showSearchResults(AutoCompleteTextView view) {}
    private void hideSearchResults()
    {}
    /**
     * Checks run in a fixed order, and only the first failure is shown. The order is: missing
     * pickup, pickup and destination under 100 m apart, destination required but empty, empty
     * date. Only when all pass is the request built and sent.
     */
    public void scheduleAppointment(View view) {
        debug("Called Schedule appointment");
        
        final String date_string = appointmentDate.getEditableText().toString();
        // Clears errors left by a previous attempt before this attempt's checks run.
        appointmentPickAddress.setError(null);
        appointmentDestination.setError(null);
        appointmentDate.setError(null);

        // Get geocoded location from search view.
        pickupAddress = appointmentPickAddress.getAddress();
        destination = appointmentDestination.getAddress();

        // Location.distanceBetween writes the distance in metres into dist[0]. The array stays
        // zero when either address is null, but the distance check below also requires both.
        float[] dist = new float[3];

        int passengerDestMode = ServerSettingHandler.getPassengerDestMode(getActivity());
        String destText = appointmentDestination.getText().toString();

        if (pickupAddress != null && destination != null)
            Location.distanceBetween(
                    pickupAddress.getLatitude(), pickupAddress.getLongitude(),
                    destination.getLatitude(), destination.getLongitude(),
                    dist);

        if (pickupAddress == null) {
            appointmentPickAddress.setError(getString(R.string.invalid_pickup_address));
        }
        else if (pickupAddress != null && destination != null && dist[0] < 100.0f) {
            appointmentDestination.setError(getString(R.string.invalid_destination_address));
        }
        else if (passengerDestMode == 1 && destText.length() == 0) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(String.format(getString(R.string.destination_mode_message)))
                    .setTitle(getResources().getString(R.string.destination_mode_title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(R.string.destination_mode_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
        else if (date_string.isEmpty()) {
            appointmentDate.setError(getString(R.string.invalid_date));
        }
        else {
            String note = ((EditText) view.findViewById(R.id.appointmentNotesEditText)).getEditableText().toString();
            Integer Numbers_taxis = (Integer) appointmentCarsNum.getSelectedItem();
            Integer Numbers_passengers = (Integer) appointmentPassengersNum.getSelectedItem();

            // The text is split at the space into date and time parts. The date splits on "/" into
            // year, month and day, and the time splits on ":" into hour and minute. Text missing
            // either part throws here.
            String date_only = date_string.split(" ")[0];
            String time_only = date_string.split(" ")[1];
            Integer year = Integer.parseInt(date_only.split("/")[0]);
            Integer month = Integer.parseInt(date_only.split("/")[1]);
            Integer day = Integer.parseInt(date_only.split("/")[2]);
            Integer hour = Integer.parseInt(time_only.split(":")[0]);
            Integer minutes = Integer.parseInt(time_only.split(":")[1]);
            Calendar app_date = Calendar.getInstance();
            // Calendar months are zero-based, hence month - 1. Seconds and milliseconds keep the
            // values from the current time, because set does not change them.
            app_date.set(year,month - 1,day,hour,minutes);
            final long app_date_millis = app_date.getTimeInMillis();

            if (date_string.length() > 0) {
                // -1 is sent as the vehicle type when the slider has no selected item.
                Integer car_type_id = -1;
                CarType carType = (CarType) appointmentCarTypeSlider.getSelectedItem();
                if (carType != null)
                    car_type_id = carType.getCar_id();

                // The address number is always sent as "0".
                String adjusted_address_num = "0";

                JSONObject params = new JSONObject();

                try {
                    params.put("cc", "Android");
                    params.put("tp", "sa");
                    params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
                    params.put("rnm", Uri.encode(pickupAddress.getAddressLine(0)));
                    params.put("mn", Uri.encode(pickupAddress.getAdminArea()));
                    params.put("rn", Uri.encode(adjusted_address_num));
                    params.put("cm", Uri.encode(note));
                    // Coordinates are sent scaled by a million, for example a longitude of 23.5
                    // becomes 23500000.0.
                    params.put("gx", pickupAddress.getLongitude() * 1E6);
                    params.put("gy", pickupAddress.getLatitude() * 1E6);
                    params.put("tn", Numbers_taxis);
                    params.put("calltype", "call");
                    params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

                    // The "dn" value is either the formatted geocoded destination or, by the block
                    // below, the raw typed text. When there is neither, it is omitted.
                    if (destination != null) {
                        params.put("dn", Uri.encode(GeocodingUtils.formatAddress(destination)));
                    }
                    // When the destination text was never geocoded, the typed text is sent instead.
                    if (destination == null && destText.length() != 0)
                    {
                        params.put("dn", Uri.encode(destText));
                    }

                    params.put("pn", Uri.encode(UserProfileHandler.fname(getActivity()) + " " + UserProfileHandler.sname(getActivity())));

                    params.put("vt", car_type_id);
                    params.put("push", Uri.encode(UserProfileHandler.gcm_id(getActivity())));
                    params.put("pass_no", Numbers_passengers);

                    params.put("dt", Uri.encode(date_string));

                    // Destination coordinates are sent only for a geocoded destination, with the
                    // same scaling as the pickup coordinates.
                    if (destination != null) {
                        params.put("dest_lat", destination.getLatitude() * 1E6);
                        params.put("dest_lng", destination.getLongitude() * 1E6);
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (params.toString() != null) {
                    String stringParams = JsonParamsToString.convertToString(params);
                    // The first "&" becomes "?", which marks the start of the query in the URL
                    // built below.
                    stringParams = stringParams.replaceFirst("&", "?");
                    String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
                    url += stringParams;

                    debug("Store appointment: " + url);

                    loader.setTitle(getResources().getString(R.string.sending_request));
                    loader.setMessage(getResources().getString(R.string.wait_while_loading2));
                    loader.show();

                    // Formatted before the request is queued, so the response handler uses this
                    // captured value.
                    final String destination_address = GeocodingUtils.formatAddress(destination);

                    StringRequest myReq = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    System.out.println("appointment response: " + response);

                                    // On success, the answer's second line, split on CRLF, is
                                    // taken as the server id. For example, "OK\r\n57" gives
                                    // server_id "57", which is stored with the calendar event.
                                    if (response.contains("OK")) {
                                        String[] parts = response.split("\r\n");
                                        String server_id = parts[1];

                                        String location_for_calendar = GeocodingUtils.formatAddress(pickupAddress);

                                        String title = String.format(Locale.US, getResources().getString(R.string.taxi_appointment_on), date_string);

                                        String description = getResources().getString(R.string.pick_up_address_for_calendar) + location_for_calendar;
                                        // The destination sentence is appended only when the
                                        // formatted destination is non-null and non-empty.
                                        if (destination_address != null && !destination_address.equals(""))
                                            description = description + " " + getResources().getString(R.string.pick_up_destination_for_calendar) + destination_address;

                                        CalendarHandler.save_event(getActivity(), app_date_millis, title, description, location_for_calendar, server_id);

                                        // Local receivers listening for this action can reload
                                        // their appointment lists after the event has been saved.
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("APPOINTMENTS_UPDATED_ACTION"));

                                        loader.dismiss();

                                        // Not cancelable. The only way out is OK, which closes the
                                        // appointment dialog itself.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(getResources().getString(R.string.appointment_sent))
                                                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        getDialog().dismiss();
                                                    }
                                                })
                                                .setCancelable(false).create().show();
                                    }
                                    else {
                                        // Any answer without "OK" is treated as a failure. The
                                        // loader is hidden and a short toast shown, and the form
                                        // stays open for another try.
                                        loader.dismiss();
                                        Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    debug("Appointment response error: " + error);
                                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    loader.dismiss();
                                }
                            });

                    // A server that doesn't answer within 30 s ends in the error listener, which
                    // hides the loader.
                    int DEFAULT_TIMEOUT_MS = 30000;
                    // With zero retries the request is attempted once. The backoff multiplier then
                    // has no retry to affect.
                    int DEFAULT_MAX_RETRIES = 0;
                    float DEFAULT_BACKOFF_MULT = 1f;
                    myReq.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
                    queue_request.add(myReq);
                }
                else {
                    debug("Null params");
                }
            }
            else {
                debug("Something went wrong with epoch (epoch=0)");
            }
        }
    }

    /**
     * A non-empty list replaces the slider's items, selects the first one and shows the slider. An
     * empty list hides the slider, and selected_car_type keeps its previous value.
     */
    public void refreshCarTypeList(ArrayList<CarType> carTypeArrayList) {
        debug("refresh_car_type_list");

        if (carTypeArrayList.size() > 0) {
            CarType[] types = carTypeArrayList.toArray(new CarType[carTypeArrayList.size()]);
            appointmentCarTypeSlider.setSelections(true, types);
            appointmentCarTypeSlider.selectItemByIndex(0);
            appointmentCarTypeSlider.setVisibility(View.VISIBLE);
        }
        else {
            appointmentCarTypeSlider.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the area ids whose polygons contain the map position. A car type is offered when any
     * of its allowed areas is among them. It is then removed when any of its rejected areas is
     * among them, so rejection wins. For example, with the position in areas 3 and 7, a type
     * allowing [3] and rejecting [7] is added and then removed. A type with an empty allow list is
     * never offered.
     */
    public void refresh_car_types(ArrayList<AreaType> area_types) {
        debug("refresh_car_types");
        LatLng my_position = MapContainerFragment.getInstance().getMapPosition();
        ArrayList<Integer> overlays_in = new ArrayList<>();
        for (AreaType areaType : area_types) {
            Boolean contains = PointInPolygon(my_position, areaType.getPolygon());
            if (contains) {
                overlays_in.add(areaType.getArea_id());
            }
        }

        ArrayList<CarType> offered_types = new ArrayList<>();
        // The break after the first matching area adds each car type at most once.
        for (CarType carType : car_types) {
            ArrayList<Integer> car_areas_allow = carType.getAreas_allow();
            for (int i=0; i<car_areas_allow.size(); ++i) {
                if (overlays_in.contains(car_areas_allow.get(i))) {
                    offered_types.add(carType);
                    break;
                }
            }
        }

        // Removal is matched by car id rather than by object. Each matching rejected area removes
        // the first offered entry with that id.
        for (CarType carType : car_types) {
            ArrayList<Integer> car_areas_reject = carType.getAreas_reject();
            for (int i=0; i<car_areas_reject.size(); ++i){
                if (overlays_in.contains(car_areas_reject.get(i))) {
                    for (CarType matchedType : offered_types) {
                        if (matchedType.getCar_id().equals(carType.getCar_id())) {
                            // The break right after removal ends the for-each over offered_types,
                            // so the iterator is never advanced past a modified list.
                            offered_types.remove(matchedType);
                            break;
                        }
                    }
                }
            }
        }
        refreshCarTypeList(offered_types);
    }

    // Ray casting test: toggles on every polygon edge crossed by the point's latitude line.
    Boolean PointInPolygon(LatLng point, PolygonWrapper polygon) {
        // A missing polygon counts as not containing the point. An empty point list also gives
        // false, because the loop never runs.
        if (polygon == null) {
            debug("nearby_polygon null");
            return false;
        }

        Boolean inside = false;

        List<LatLng> points = polygon.getPoints();
        int nvert = points.size();
        // j starts at the last vertex, so the first edge checked is the one closing the polygon
        // from the last point back to the first.
        int i, j = nvert - 1;
        for (i = 0; i < nvert; j = i++) {
            // True only when the edge's endpoints lie on opposite sides of the point's latitude.
            // The >= puts a vertex exactly on that latitude on one side, so a crossing is not
            // counted twice.
            if ((points.get(i).latitude >= point.latitude) != (points.get(j).latitude >= point.latitude)) {
                double longitude = point.longitude;
                // Linear interpolation gives the longitude where the edge meets the point's
                // latitude. The check above guarantees the two latitudes differ, so the divisor is
                // never zero.
                double xIntersect = (points.get(j).longitude - points.get(i).longitude) * (point.latitude - points.get(i).latitude) / (points.get(j).latitude - points.get(i).latitude) + points.get(i).longitude;
                // Counts crossings at or east of the point. For the square with corners at
                // latitude and longitude 0 and 1 and the point (0.5, 0.5), only the edge at
                // longitude 1 qualifies. That gives one toggle, so the point is inside.
                if (longitude <= xIntersect) {
                    inside = !inside;
                }
            }
        }

        return inside;
    }
}
