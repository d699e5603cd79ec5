/*
 * Shows the details of one past trip in a dialog: its date, pickup and destination text, and a map
 * of the route. The arguments bundle supplies the date, both place names, a call id and the pickup
 * coordinates. The destination coordinates come from geocoding the destination name. In Mapbox
 * mode, onMapReady starts a chain of requests: get_full_route fetches and draws the pickup track
 * file, then d_polyline fetches the destination track and fits the camera to both. If both track
 * requests fail, get_route draws a directions route from the pickup to the geocoded destination
 * instead. In OSM mode, get_routeOSM draws that directions route at once. The callbacks share
 * state through fields such as points, result_p, pickup_points and trip_points, and each one
 * returns early once the fragment is detached.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import map.MapWrapper;

import misc.PolylineTools;

import miscutils.objects.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * The fragment is its own map-ready callback: onCreateView passes this to getMapAsync, so
 * onMapReady runs once the Mapbox map exists.
 */
public class CallTripInfo extends DialogFragment implements OnMapReadyCallback, MapboxMap.OnMapClickListener {

    public static String call_taxi_date_variable;

    public static final String DESTINATION_NAME = "destName";
    public static final String DESTINATION_COORDS = "destCoords";
    public static final String DESTINATION_NAME_WRONG = "destWrong";
    public static final String NUMBER_OF_PASSENGERS = "passNum";
    public static final String PICKUP_COORDS = "pickupCoords";
    public static final String NUMBER_OF_CARS = "carsNum";
    Boolean will_call_taxi;
    ProgressDialog loader;
    ImageButton menu;
    RequestQueue queue_request;
    TextView destinationTxt, dateTxt, pickupTxt, title;
    int position, generic_call_id;
    /**
     * Pickup coordinates come parsed from the arguments. Destination coordinates come from
     * geocoding and stay 0.0 when nothing is found, and later code reads that 0.0 as "no
     * destination".
     */
    double pick_lon, pick_lat, des_lon, des_lat;
    /**
     * Filled by get_routeOSM with one entry per route coordinate.
     */
    GeoPoint[] geoPoints;
    Bitmap flagBitmap, flagBitmap2;
    Handler handlerStop;
    ImageView back_img;
    MapWrapper.MapType map_type;
    /**
     * Holds the track most recently built by a response callback. d_polyline copies it into
     * pickup_points before overwriting it, so the pickup track must have been stored here first.
     */
    LatLng[] points;

    LatLng locationOne;
    TextView back, start;
    LinearLayout addresses;
    FrameLayout map_2;
    /**
     * Date parts with any single leading zero removed, used as folder names in the track file
     * URLs.
     */
    String year, month, day;
    Bundle driver_bundle;
    com.mapbox.mapboxsdk.maps.MapView mapView;
    MapView mapOSM;
    MapController map_controller;
    SharedPreferences shared_preferences;
    String result = "";
    LinearLayout info;
    int call_type;
    /**
     * result_p stays null until the pickup track response arrives. d_polyline's error path uses
     * that null to decide whether to fall back to a directions route.
     */
    String callID, result_p, result_d;
    Button cancel_button;
    Boolean can_leave;
    int error_code_seven = 0;
    /**
     * pickup_points is the pickup track kept aside by d_polyline. trip_points is that track
     * followed by the destination track, used only to size the camera.
     */
    LatLng[] pickup_points, trip_points;


    View rootView;

    /**
     * Re-reads the map type here and starts the Mapbox view only in Mapbox mode, where the view is
     * made visible.
     */
    @Override
    public void onStart() {

        super.onStart();

        map_type = UserProfileHandler.user_map_type(getActivity());

        if(map_type == MapWrapper.MapType.MAPBOX){
            mapView.setVisibility(View.VISIBLE);
            mapView.onStart();
        }

    }

    /**
     * Parses the arguments, fills the text views, geocodes the destination and then sets up
     * whichever map the user's profile selects. The route drawing itself happens later, in network
     * callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A transparent window background means only the inflated layout is drawn, not the default
        // dialog panel behind it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        map_type = UserProfileHandler.user_map_type(getActivity());

        // Destination starts at 0.0,0.0 so that a failed geocode leaves the "not found" value in
        // place.
        des_lon = 0.0;
        des_lat = 0.0;
        pick_lon = 0.0;

        // The bundle must hold "date", "pick_lat" and "pick_lon" as strings. A missing date or a
        // non-numeric coordinate throws here.
        Bundle data = getArguments();
        String date = data.getString("date");
        // The date is split on '-' and 'T'. A month part "03" becomes "3", and a day part
        // "07T10:15" splits at 'T' to "07" and then becomes "7".
        year = date.split("-")[0];
        month = date.split("-")[1];
        // Only one leading zero is stripped, so "10" stays "10".
        if(month.charAt(0)=='0'){
            month = month.substring(1);
        }
        day = date.split("-")[2].split("T")[0];
        if(day.charAt(0)=='0'){
            day = day.substring(1);
        }
        String destination = data.getString("destination");
        String pickup = data.getString("pickup");
        callID = data.getString("callID");
        pick_lat = Double.parseDouble(data.getString("pick_lat"));
        pick_lon = Double.parseDouble(data.getString("pick_lon"));

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        rootView = inflater.inflate(R.layout.activity_call_trip_info, container, false);
        back = (TextView) rootView.findViewById(R.id.back_txt);
        back_img = (ImageView) rootView.findViewById(R.id.backBut);
        mapOSM = (MapView) rootView.findViewById(R.id.mapOSM);
        mapView = (com.mapbox.mapboxsdk.maps.MapView) rootView.findViewById(R.id.mapView);
        dateTxt = (TextView) rootView.findViewById(R.id.confirm_taxi_number_text);
        pickupTxt = (TextView) rootView.findViewById(R.id.start);
        destinationTxt = (TextView) rootView.findViewById(R.id.end);
        title = (TextView) rootView.findViewById(R.id.title);

        pickupTxt.setText(pickup);
        destinationTxt.setText(destination);

        // The message gets the date part before 'T' and the time part after it, so the date string
        // must contain a 'T'.
        String message = String.format(Locale.US, getResources().getString(R.string.trip_info_msg), date.split("T")[0],
                date.split("T")[1]);
        dateTxt.setText(message);

        // Asks for at most one match for the destination name. An IOException is only printed,
        // which leaves found_addresses null and the destination at 0.0,0.0.
        Geocoder geocoder = new Geocoder(getActivity());
        List<Address> found_addresses = null;
        try {
            found_addresses= geocoder.getFromLocationName(destination, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(found_addresses != null)
        {
            // Keeps only addresses that carry both a latitude and a longitude. The first kept one
            // becomes the destination.
            List<com.google.android.gms.maps.model.LatLng> found_points =
                    new ArrayList<com.google.android.gms.maps.model.LatLng>(found_addresses.size());
            for (Address address : found_addresses)
            {
                if (address.hasLatitude() && address.hasLongitude())
                    found_points.add(new com.google.android.gms.maps.model.LatLng(address.getLatitude(), address.getLongitude()));
            }
            if (found_points.size() != 0) {
                des_lat = found_points.get(0).latitude;
                des_lon = found_points.get(0).longitude;
            }
        }

        // In Mapbox mode the route is drawn from onMapReady. The OSM view is hidden so that only
        // one map shows.
        if (map_type == MapWrapper.MapType.MAPBOX) {

            // Mapbox access token is configured here. This needs to be called either in your application
            // object or in the same activity which contains the mapview.
            Mapbox.getInstance(getActivity(),
                    ServerSettingHandler.mapBoxToken(getActivity()));

            mapOSM.setVisibility(View.GONE);
            // This contains the MapView in XML and needs to be called after the access token is configured.

            mapView.onCreate(savedInstanceState);
            // Triggers onMapReady on this fragment once the map has loaded.
            mapView.getMapAsync(this);
        } else {
            // Directions URL with each point written as longitude,latitude and the two points
            // joined by ';'. If geocoding failed, the second point is 0.0,0.0.
            String route_start = getResources().getString(R.string.map_route) + String.valueOf(pick_lon) + "," + String.valueOf(pick_lat);

            String route_url = route_start + ";" + String.valueOf(des_lon) + "," + String.valueOf(des_lat) + ".json?access_token=" + ServerSettingHandler.mapBoxToken(getActivity())
                    + "&alternatives=false&steps=false";

            RequestQueue route_request = Volley.newRequestQueue(getActivity());
            route_request.start();

            // Centres the OSM map on the pickup at zoom 13 before the route response arrives, so a
            // failed request still shows the pickup area.
            map_controller = (MapController) mapOSM.getController();
            map_controller.setZoom(13);
            map_controller.setCenter(new org.osmdroid.util.GeoPoint(pick_lat, pick_lon));
            get_routeOSM(route_url, route_request, mapOSM);
        }

        map_2 = (FrameLayout) rootView.findViewById(R.id.map_frame_layout2);
        addresses = (LinearLayout)rootView.findViewById(R.id.addresses);


        // The back label and the back image both just close the dialog.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        title.setText(R.string.trip_info);



        return rootView;

    }

    /**
     * Forwards the fragment lifecycle to the Mapbox MapView, which needs these calls to manage its
     * rendering and resources. The same forwarding follows for stop, pause, low memory, destroy
     * and state saving.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Passes the map's own state into outState so that mapView.onCreate(savedInstanceState) can
     * restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Builds the default dialog and gives its window the fade in/out animation style.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }

    @Override
    public void onMapClick(@NonNull LatLng point) {
        // Left intentionally empty
    }

    /**
     * Runs once the Mapbox map is ready. It turns off the compass and starts the track-file chain
     * with the pickup track.
     */
    @Override
    public void onMapReady(final MapboxMap mapboxMap) {
        System.out.println("MAPA MAPA");
        mapboxMap.getUiSettings().setCompassEnabled(false);

        String route_start = getResources().getString(R.string.map_route) + String.valueOf(pick_lon) + "," + String.valueOf(pick_lat);

        String route_url = route_start + ";" + String.valueOf(des_lon) + "," + String.valueOf(des_lat) + ".json?access_token=" + ServerSettingHandler.mapBoxToken(getActivity())
                + "&alternatives=false&steps=false";

        RequestQueue route_request = Volley.newRequestQueue(getActivity());
        route_request.start();

        // Track files sit under test_url at "Tracks/<year>/<month>/<day>/<callID>", with _p for
        // the pickup track and _d for the destination track. With month "3" and day "7" the path
        // reads "Tracks/<year>/3/7/<callID>_p.txt".
        String url_full_d = getResources().getString(R.string.test_url) + "Tracks/" + year + "/" + month + "/" + day + "/" + callID + "_d.txt";
        String url_full_p = getResources().getString(R.string.test_url) + "Tracks/" + year + "/" + month + "/" + day + "/" + callID + "_p.txt";

        System.out.println("P POLYLINE" + url_full_p);
        System.out.println("D_POLYLINE" + url_full_d);

        // Starts the chain: get_full_route always hands on to d_polyline with url_full_d while the
        // fragment is still attached.
        get_full_route(url_full_p, url_full_d, mapboxMap);

    }

    /**
     * Draws a directions route on the Mapbox map from a JSON response. Its coordinates come from
     * routes[0].geometry.coordinates. On success it adds start and end markers, a polyline, and a
     * camera move. On failure it only places markers at the pickup and the geocoded destination.
     */
    public void get_route(String url, RequestQueue route_request, final MapboxMap map){

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Once the dialog is detached, getActivity and getResources can no longer
                        // be used, so late responses are dropped.
                        if (!isAdded()) return;
                        try {
                            JSONArray routes = response.getJSONArray("routes");
                            // A missing key or an empty routes array throws JSONException, which
                            // is caught below. In that case nothing is drawn.
                            JSONObject routes_obj = routes.getJSONObject(0);
                            JSONArray coordinates = routes_obj.getJSONObject("geometry").getJSONArray("coordinates");

                            System.out.println("coors");
                            System.out.println(coordinates);

                            points = new LatLng[coordinates.length()];

                            for(int i = 0; i < coordinates.length(); i++){

                                // Each coordinate is a [longitude, latitude] pair, so index 1 is
                                // read as latitude and index 0 as longitude.
                                double lat = coordinates.getJSONArray(i).getDouble(1);
                                double lon = coordinates.getJSONArray(i).getDouble(0);
                                points[i] = new LatLng(lat,lon);

                                IconFactory iconFactory = IconFactory.getInstance(getActivity());

                                if(i == 0){
                                    locationOne = new LatLng(lat,lon);
                                    flagBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.iq_marker);
                                    // The start marker bitmap is scaled to 80 by 140 pixels, while
                                    // the end flag further down is 80 by 80.
                                    Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap,80,140,false));
                                    map.addMarker(new MarkerOptions().position(locationOne).icon(icon));

                                }
                                // The end flag is skipped when the last point has a zero latitude
                                // or longitude.
                                if(i == points.length - 1 && lat != 0.0 && lon != 0.0){
                                    LatLng locationTwo = new LatLng(lat,lon);
                                    flagBitmap2 = BitmapFactory.decodeResource(getResources(),R.drawable.me_flag);
                                    Icon icon_marker = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2,80,80,false));
                                    map.addMarker(new MarkerOptions().position(locationTwo).icon(icon_marker));

                                }

                            }

                            PolylineOptions poly =  new PolylineOptions()
                                    .add(points).color(Color.parseColor("#5B965B")).width(3);

                            map.addPolyline(poly);
                            System.out.println("POLY IS" + poly);

                            // The camera bounds come from the min and max of every point. Points
                            // (1.0, 2.0), (3.0, 1.5) and (2.0, 4.0) give corners (3.0, 4.0) and
                            // (1.0, 1.5).
                            boolean two_points = false;
                            boolean hasPoints = false;
                            Double maxLat = null;
                            Double minLat = null;
                            Double minLon = null;
                            Double maxLon = null;

                            if(poly != null && poly.getPoints() != null) {
                                List<LatLng> pts = poly.getPoints();
                                // A route of exactly two points is centred at zoom 13 instead of
                                // being fitted to its bounds.
                                if (pts.size() == 2){
                                    two_points = true;
                                }
                                for (LatLng coordinate : pts) {

                                    maxLat = maxLat != null ? Math.max(coordinate.getLatitude(), maxLat) : coordinate.getLatitude();
                                    minLat = minLat != null ? Math.min(coordinate.getLatitude(), minLat) : coordinate.getLatitude();
                                    maxLon = maxLon != null ? Math.max(coordinate.getLongitude(), maxLon) : coordinate
                                            .getLongitude();
                                    minLon = minLon != null ? Math.min(coordinate.getLongitude(), minLon) : coordinate.getLongitude();
                                    hasPoints = true;
                                }
                            }

                            // hasPoints is false only for an empty polyline, and then the camera
                            // is left where it is.
                            if (hasPoints) {
                                LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(maxLat, maxLon)).include(
                                        new LatLng(minLat, minLon)).build();

                                if(two_points){
                                    // moveCamera jumps at once, while the fitted case below
                                    // animates.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 13));
                                }
                                else {
                                    // Pad the bounds by a quarter of the screen width
                                    int width = getResources().getDisplayMetrics().widthPixels;
                                    int h = getResources().getDisplayMetrics().heightPixels;

                                    // On a 1080-pixel-wide screen the padding is 270 pixels on
                                    // each side of the fitted bounds.
                                    int padding = (int) (width * 0.25);

                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        // Fallback markers: the tall marker goes at the pickup from the arguments
                        // and the flag at the geocoded destination.
                        locationOne = new LatLng(pick_lat,pick_lon);
                        LatLng locationTwo = new LatLng(des_lat,des_lon);
                        flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
                        flagBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker);
                        IconFactory iconFactory = IconFactory.getInstance(getActivity());
                        Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap,80,80,false));
                        Icon icon_marker = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2,80,140,false));
                        // The destination marker is placed only when geocoding produced non-zero
                        // coordinates.
                        if(des_lon != 0.0 && des_lat != 0.0){
                            map.addMarker(new MarkerOptions().position(locationTwo).icon(icon));
                        }
                        map.addMarker(new MarkerOptions().position(locationOne).icon(icon_marker));
                    }
                });

        // The request goes on the queue the caller created and started.
        route_request.add(req);
    }

    /**
     * Fetches the pickup track file, an encoded polyline string, and draws it with a start marker
     * at its first point and a pickup marker at its last. Whatever the outcome, it then hands over
     * to d_polyline for the destination track, unless the dialog has been closed meanwhile.
     */
    public void get_full_route(final String url, final String url_d, final MapboxMap map){

        // Each call creates its own request queue.
        RequestQueue queue = Volley.newRequestQueue(getActivity());

        StringRequest request = new StringRequest(Request.Method.GET, url,

                // Successful request
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) return;
                        // result_p is set even for an empty body. That stops d_polyline's
                        // fallback, which runs only while result_p is still null.
                        result_p = response;
                        System.out.println("P POLYLINE" + result_p);

                        // An empty or null body draws nothing, but the chain below still continues
                        // to the destination track.
                        if (result_p != null && result_p.length() != 0) {
                            // The encoded string is decoded into Google Maps points, which are
                            // then copied into Mapbox LatLng values.
                            List<com.google.android.gms.maps.model.LatLng> decoded_points = PolylineTools.Decode(result_p);

                            // Replaces points with the pickup track, which d_polyline later keeps
                            // as pickup_points.
                            points = new LatLng[decoded_points.size()];

                            for (int i = 0; i < decoded_points.size(); i++) {

                                double lat = decoded_points.get(i).latitude;
                                double lon = decoded_points.get(i).longitude;
                                points[i] = new LatLng(lat, lon);

                                IconFactory iconFactory = IconFactory.getInstance(getActivity());

                                if (i == 0) {
                                    locationOne = new LatLng(lat, lon);
                                    flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.callstart);
                                    Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap, 80, 140, false));
                                    map.addMarker(new MarkerOptions().position(locationOne).icon(icon));

                                }
                                // For a one-point track, the first-point and last-point checks
                                // both match, so two markers are placed on the same spot.
                                if (i == decoded_points.size() - 1) {
                                    LatLng locationTwo = new LatLng(lat, lon);
                                    flagBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.pickup);
                                    Icon icon_marker = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2, 80, 140, false));
                                    map.addMarker(new MarkerOptions().position(locationTwo).icon(icon_marker));

                                }

                            }

                            PolylineOptions poly = new PolylineOptions()
                                    .add(points).color(Color.parseColor("#5B965B")).width(3);

                            map.addPolyline(poly);
                            System.out.println("POLY IS" + poly);

                            boolean two_points = false;
                            boolean hasPoints = false;
                            Double maxLat = null;
                            Double minLat = null;
                            Double minLon = null;
                            Double maxLon = null;

                            if (poly != null && poly.getPoints() != null) {
                                List<LatLng> pts = poly.getPoints();
                                // Same bounds fitting as in get_route: two points are centred at
                                // zoom 13, and any other non-empty count is fitted with a padding
                                // of a quarter of the screen width.
                                if (pts.size() == 2) {
                                    two_points = true;
                                }
                                for (LatLng coordinate : pts) {

                                    maxLat = maxLat != null ? Math.max(coordinate.getLatitude(), maxLat) : coordinate.getLatitude();
                                    minLat = minLat != null ? Math.min(coordinate.getLatitude(), minLat) : coordinate.getLatitude();
                                    maxLon = maxLon != null ? Math.max(coordinate.getLongitude(), maxLon) : coordinate
                                            .getLongitude();
                                    minLon = minLon != null ? Math.min(coordinate.getLongitude(), minLon) : coordinate.getLongitude();
                                    hasPoints = true;
                                }
                            }

                            if (hasPoints) {
                                LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(maxLat, maxLon)).include(
                                        new LatLng(minLat, minLon)).build();

                                if (two_points) {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 13));
                                } else {
                                    // Pad the bounds by a quarter of the screen width
                                    int width = getResources().getDisplayMetrics().widthPixels;
                                    int h = getResources().getDisplayMetrics().heightPixels;

                                    int padding = (int) (width * 0.25);

                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                }
                            }
                        }
                        // Chained from here, and from the error listener, so the destination track
                        // is requested while the dialog is open, and only after the pickup response has set points
                        // and result_p, which d_polyline reads.
                        d_polyline(map, url_d);

                    }
                },
                // If the request fails
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed pickup request leaves result_p null, so d_polyline can still
                        // fall back to a directions route if its own request fails too.
                        if (!isAdded()) return;
                        d_polyline(map, url_d);
                    }
                });

        queue.add(request);


    }

    /**
     * Draws a directions route on the osmdroid map as a red path overlay. It reads the same
     * routes[0].geometry.coordinates layout as get_route and adds no markers.
     */
    public void get_routeOSM(String url, RequestQueue route_request, final MapView mapOS) {

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isAdded()) return;
                        try {
                            JSONArray routes = response.getJSONArray("routes");
                            JSONObject routes_obj = routes.getJSONObject(0);
                            JSONArray coordinates = routes_obj.getJSONObject("geometry").getJSONArray("coordinates");

                            System.out.println("coors");
                            System.out.println(coordinates);

                            // One GeoPoint is stored per coordinate, in the same order as the
                            // path.
                            geoPoints = new GeoPoint[coordinates.length()];
                            PathOverlay myPath = new PathOverlay(Color.RED, getActivity());
                            for (int i = 0; i < coordinates.length(); i++) {

                                double lat = coordinates.getJSONArray(i).getDouble(1);
                                double lon = coordinates.getJSONArray(i).getDouble(0);
                                geoPoints[i] = new GeoPoint(lat, lon);

                                myPath.addPoint(lat * 1E6, lon * 1E6);             // osmdroid keeps a path's points in micro-degrees

                            }

                            // The overlay is added on top of any existing ones, so each call draws
                            // one more path.
                            mapOS.getOverlays().add(myPath);
                            // invalidate forces a redraw so the new overlay appears right away.
                            mapOS.invalidate();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // On failure the OSM map keeps its pickup-centred view with no route.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        route_request.add(req);

    }


    /**
     * Second link of the chain: fetches and draws the destination track. On success it fits the
     * camera to the pickup and destination tracks together. On failure it falls back to get_route
     * only when no pickup track response ever arrived.
     */
    public void d_polyline(final MapboxMap map, final String url_d){

        // Each call creates its own request queue.
        RequestQueue queue_d = Volley.newRequestQueue(getActivity());

        StringRequest request_d = new StringRequest(Request.Method.GET, url_d,

                // Successful request
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) return;
                        result_d = response;
                        System.out.println("D POLYLINE" + result_d);

                        // An empty or null body leaves the map as get_full_route left it.
                        if (result_d != null && result_d.length() != 0) {
                            List<com.google.android.gms.maps.model.LatLng> decoded_points = PolylineTools.Decode(result_d);

                            System.out.println(decoded_points.size());

                            // Keeps the pickup track before points is rebuilt. This is null if
                            // get_full_route's request failed or returned an empty body.
                            pickup_points = points;
                            points = new LatLng[decoded_points.size()];

                            for (int i = 0; i < decoded_points.size(); i++) {

                                double lat = decoded_points.get(i).latitude;
                                double lon = decoded_points.get(i).longitude;
                                points[i] = new LatLng(lat, lon);

                                IconFactory iconFactory = IconFactory.getInstance(getActivity());

                                // Here the pickup icon marks the first point of the destination
                                // track and the flag marks its last point.
                                if (i == 0) {
                                    locationOne = new LatLng(lat, lon);
                                    flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pickup);
                                    Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap, 80, 140, false));
                                    map.addMarker(new MarkerOptions().position(locationOne).icon(icon));

                                }
                                if (i == decoded_points.size() - 1) {
                                    LatLng locationTwo = new LatLng(lat, lon);
                                    flagBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
                                    Icon icon_marker = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2, 80, 80, false));
                                    map.addMarker(new MarkerOptions().position(locationTwo).icon(icon_marker));

                                }

                            }

                            PolylineOptions poly = new PolylineOptions()
                                    .add(points).color(Color.parseColor("#5B965B")).width(3);

                            map.addPolyline(poly);
                            System.out.println("POLY IS" + poly);

                            boolean two_points = false;
                            boolean hasPoints = false;
                            Double maxLat = null;
                            Double minLat = null;
                            Double minLon = null;
                            Double maxLon = null;

                            if (poly != null && poly.getPoints() != null) {
                                List<LatLng> pts = poly.getPoints();
                                // The two-point check looks only at the destination track, even
                                // when the bounds below include the pickup track.
                                if (pts.size() == 2) {
                                    two_points = true;
                                }

                                // Joins the pickup track and the destination track in order, so 3
                                // pickup points and 4 destination points give 7 points for the
                                // bounds.
                                if (pickup_points != null && pickup_points.length != 0) {
                                    List<LatLng> both = new ArrayList<LatLng>();
                                    Collections.addAll(both, pickup_points);
                                    Collections.addAll(both, points);
                                    trip_points = both.toArray(new LatLng[both.size()]);
                                }
                                // With no pickup track, trip_points stays null and the bounds come
                                // from the destination track alone.
                                if (trip_points != null) {
                                    for (LatLng coordinate : trip_points) {

                                        maxLat = maxLat != null ? Math.max(coordinate.getLatitude(), maxLat) : coordinate.getLatitude();
                                        minLat = minLat != null ? Math.min(coordinate.getLatitude(), minLat) : coordinate.getLatitude();
                                        maxLon = maxLon != null ? Math.max(coordinate.getLongitude(), maxLon) : coordinate
                                                .getLongitude();
                                        minLon = minLon != null ? Math.min(coordinate.getLongitude(), minLon) : coordinate.getLongitude();
                                        hasPoints = true;
                                    }
                                } else {
                                    for (LatLng coordinate : points) {

                                        maxLat = maxLat != null ? Math.max(coordinate.getLatitude(), maxLat) : coordinate.getLatitude();
                                        minLat = minLat != null ? Math.min(coordinate.getLatitude(), minLat) : coordinate.getLatitude();
                                        maxLon = maxLon != null ? Math.max(coordinate.getLongitude(), maxLon) : coordinate
                                                .getLongitude();
                                        minLon = minLon != null ? Math.min(coordinate.getLongitude(), minLon) : coordinate.getLongitude();
                                        hasPoints = true;
                                    }

                                }
                            }

                            if (hasPoints) {
                                LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(maxLat, maxLon)).include(
                                        new LatLng(minLat, minLon)).build();

                                // Two-point destination tracks are centred at zoom 13. Otherwise
                                // the bounds of the whole trip are fitted with a padding of a
                                // quarter of the screen width.
                                if (two_points) {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 13));
                                } else {
                                    // Pad the bounds by a quarter of the screen width
                                    int width = getResources().getDisplayMetrics().widthPixels;
                                    int h = getResources().getDisplayMetrics().heightPixels;

                                    int padding = (int) (width * 0.25);

                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                }
                            }
                        }
                    }
                },
                // If the request fails
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed destination request draws a directions route only when result_p
                        // is null, meaning the pickup track never arrived. If the pickup track did
                        // arrive, it stays as the only drawing.
                        if (!isAdded()) return;
                        System.out.println("PA POLYLINE" + result_p);
                        if (result_p == null) {
                            // Rebuilds the same pickup-to-destination directions URL used
                            // elsewhere. It uses 0.0,0.0 for the destination if geocoding failed.
                            String route_start = getResources().getString(R.string.map_route) + String.valueOf(pick_lon) + "," + String.valueOf(pick_lat);
                            String route_url = route_start + ";" + String.valueOf(des_lon) + "," + String.valueOf(des_lat) + ".json?access_token=" + ServerSettingHandler.mapBoxToken(getActivity())
                                    + "&alternatives=false&steps=false";

                            RequestQueue route_request = Volley.newRequestQueue(getActivity());
                            route_request.start();
                            get_route(route_url, route_request, map);

                        }
                    }
                });

        // Queues the destination request on its own queue.
        queue_d.add(request_d);
    }


}
