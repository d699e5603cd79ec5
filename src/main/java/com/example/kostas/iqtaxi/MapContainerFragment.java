/*
 * Runs the map screen in two threads of control that share one main-thread Handler and the static
 * queue_request. The map side starts in onCreate and onCreateView, continues in the asynchronous
 * onMapReady, and then runs on camera events: each idle that moves the centre starts an address
 * lookup and a nearby-taxi request, and onResume and onPause start and stop the 15-second taxi
 * poll. The call side runs place_call, then start_waiting, then a chain of get_call_status and
 * show_call_status steps, and ends in end_call, offer_pay or open_driver_choice. Other screens
 * reach the live fragment through the static mInstance and through the public statics.
 */
package com.example.kostas.iqtaxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.Toast;

import Adapters.ComingTaxisAdapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import map.PolygonOptionsWrapper;
import map.PolygonWrapper;

import misc.CalendarHandler;
import misc.GeocodingUtils;
import misc.JsonParamsToString;
import misc.SendMessage;

import objects.AreaType;
import objects.CallResult;
import objects.CarType;
import objects.DriverElementsObj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.CarTypeImagesHandler;

/**
 * The map of MapActivity (tag "map_container_fragment"): the map of the provider MapWrapper.Init
 * chose, my position, the address under the map centre (the pickup), the nearby taxis with the
 * car types and service areas that come with them, and the statics the call, history and payment
 * screens share (loader, queue_request, call_results_array, pay_dialogFragment, complete_call_pay).
 *
 * Nearby taxis: polled every NEAR_BY_TAXIS_INTERVAL ms while the map is in front, and whenever the
 * map centre moves, on queue_request with the Volley tag "get_near_by_taxis":
 *   GET {WS}{PF}?calltype=call&tp=near_json&token=<raw>&posX=<lng µdeg>&posY=<lat µdeg>&vehType=taxi&get_vehtypes=true&lang=<e.g. en_US>&topCount=15
 * Reply (JSON object):
 * <pre>
 * {
 *   "Result": "OK",                  // contains "OK": the lists below are valid; contains "ERROR": nothing
 *   "taxis": [                       // free taxis around posX/posY, nearest first, at most topCount
 *     { "taxi_no": "125",            // string, shown as the marker title
 *       "lat": 37.983810,            // degrees
 *       "lng": 23.727539,            // degrees
 *       "bearing": 90.0,             // degrees clockwise from north, rotates the marker (0 if absent)
 *       "car_id": 1,                 // its CarType (marker icon), -1 if unknown
 *       "estTime": "240" }           // numeric string, seconds to posX/posY (as CallsAdapter reads it)
 *   ],
 *   "vehTypes": [ {CarType JSON} ],  // with get_vehtypes=true: objects.CarType(JSONObject) keys
 *                                    // car_id, name, image_url, areas_allow, areas_reject
 *   "areas": [ {AreaType JSON} ]     // with get_vehtypes=true: objects.AreaType(JSONObject) keys
 *                                    // area_id, points [{lat, lng}, …]
 * }
 * </pre>
 * Before the first reply the car types come from the ServerInfo vehicleTypesArray (same entries).
 */
public class MapContainerFragment extends Fragment implements MapWrapperMapFragment.OnMapReadyListener,
        MapWrapper.OnCameraIdleListener, MapWrapper.OnCameraMoveStartedListener, MapWrapper.OnMyLocationChangeListener {

    /**
     * The delay between two nearby-taxi requests, 15 seconds. The poll runnable reposts itself
     * with it, so the chain runs until something removes it from the handler.
     */
    private static final long NEAR_BY_TAXIS_INTERVAL = 15000;
    /**
     * The request code that onRequestPermissionsResult checks to know the answer belongs to the
     * request made in enable_my_location.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 11;
    /**
     * The zoom of every camera move made here: at start, on the first fix, for a favourite and for
     * a repeated call.
     */
    private static final float START_ZOOM = 15f;
    /**
     * The camera-move reason of a user gesture, 1 for both Google Maps and Mapbox.
     */
    private static final int REASON_GESTURE = 1;

    /**
     * Progress dialog shared by the call history, appointments, rating and payment screens.
     * Created with the map's activity and never set back to null.
     */
    public static ProgressDialog loader;
    /**
     * Built only when still null, on the application context, so it lives for the whole process
     * and the call, history and payment screens share it; cancel_taxi builds a queue of its own if
     * this is still null.
     */
    public static RequestQueue queue_request;
    /**
     * Taxis assigned to the active call.
     */
    public static ArrayList<CallResult> call_results_array = new ArrayList<>();
    /**
     * The pay dialog opened for the finished call, dismissed by PaySuccess.
     */
    public static DialogFragment pay_dialogFragment;
    /**
     * The "pay for the completed call" button on the map.
     */
    public static View complete_call_pay;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this fragment, so a
     * newer instance created before the old one is destroyed stays reachable.
     */
    private static MapContainerFragment mInstance;

    /**
     * Last reverse-geocoding result of the map centre.
     */
    public List<Address> current_address_results;

    /**
     * Filled first from the stored ServerInfo vehicle types and then replaced as a whole by every
     * reply that carries vehTypes. A caller that kept the list from getCarTypes still holds the
     * older list after a replacement.
     */
    private ArrayList<CarType> car_types = new ArrayList<>();
    /**
     * Replaced as a whole by show_areas. Each entry holds its hidden polygon when it has at least
     * three points.
     */
    private ArrayList<AreaType> area_types = new ArrayList<>();
    /**
     * The JSON text of the last areas drawn. An identical text in a later reply skips the redraw.
     * It stays null until areas have been drawn on a ready map.
     */
    private String last_areas;

    private MapWrapperMapFragment mapWrapperMapFragment;
    /**
     * Null until onMapReady. Every method that touches the map checks it first.
     */
    private MapWrapper map;
    /**
     * The camera target at the last idle. reverse_geocode compares its own position to this object
     * by identity to drop answers for an older centre.
     */
    private LatLng map_position;
    /**
     * Set once the user (a gesture), the first location fix or a repeated call chose where the map
     * looks; later fixes then leave the camera alone.
     */
    private boolean camera_chosen = false;
    /**
     * Remembers a repeat request that arrived before the map was ready, so that onMapReady can run
     * it.
     */
    private boolean pending_repeat_call = false;
    /**
     * Holds only the markers of the last reply; show_near_by_taxis removes all of them before it
     * draws the next set.
     */
    private final ArrayList<MapWrapperMarker> taxi_markers = new ArrayList<>();
    /**
     * Decoded on first use only, and then reused for every taxi without a cached car-type image.
     */
    private Bitmap default_taxi_icon;

    private TextView pickup_address_text;
    private TextView nearby_taxis_text;
    private TextView call_taxi_button;

    /**
     * Tied to the thread that creates the fragment, the main thread here. The taxi poll, the
     * call-status poll and the geocoder results all run through it, so onDestroy can clear them in
     * one call.
     */
    private final Handler handler = new Handler();
    /**
     * Runs one fetch and then reposts itself, so a single post starts a chain that repeats every
     * 15 seconds. onResume removes the chain before it posts again, so only one chain runs.
     */
    private final Runnable near_by_taxis_poll = new Runnable() {
        @Override
        public void run() {
            get_near_by_taxis();
            handler.postDelayed(this, NEAR_BY_TAXIS_INTERVAL);
        }
    };

    /**
     * Every SETTINGS_UPDATED_ACTION reapplies the map lock, including the one FavoriteEditor sends
     * after saving a place.
     */
    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            apply_map_settings();
        }
    };

    /**
     * Null before the first onCreate and after onDestroy, so callers must check it.
     */
    public static MapContainerFragment getInstance() {
        return mInstance;
    }

    /**
     * Runs on each creation of the fragment and replaces the shared loader with one tied to the
     * current activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;

        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);
        loader.setTitle(getString(R.string.loading));
        loader.setMessage(getString(R.string.wait_while_loading2));

        // The queue is created only on the first creation in the process; later fragments reuse
        // the existing one.
        if (queue_request == null) {
            queue_request = Volley.newRequestQueue(getActivity().getApplicationContext());
        }

        // When nothing is stored, car_types stays empty until the first nearby-taxi reply.
        JSONArray vehicleTypes = ServerSettingHandler.vehicleTypesArray(getActivity());
        if (vehicleTypes != null) {
            car_types = car_types_from(vehicleTypes);
        }

        // The matching unregister is in onDestroy. Without it, a destroyed fragment would keep
        // receiving the broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver,
                new IntentFilter(SettingsFragment.SETTINGS_UPDATED_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three views kept below are the ones that onResume, show_pickup_address and
        // show_near_by_taxis update later.
        View rootView = inflater.inflate(R.layout.fragment_map_container, container, false);

        pickup_address_text = (TextView) rootView.findViewById(R.id.map_pickup_address);
        nearby_taxis_text = (TextView) rootView.findViewById(R.id.map_nearby_taxis);
        call_taxi_button = (TextView) rootView.findViewById(R.id.map_call_taxi_button);

        rootView.findViewById(R.id.map_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationDrawerFragment.change_visibility_side_bar();
            }
        });

        call_taxi_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallTaxiDialogFragment callTaxiDialogFragment = new CallTaxiDialogFragment();
                callTaxiDialogFragment.show(getFragmentManager(), "call_taxi_dialog_fragment");
            }
        });

        // Written to the static field so that the payment screens can reach the button. It stays
        // invisible until offer_pay shows it.
        complete_call_pay = rootView.findViewById(R.id.map_complete_call_pay);
        complete_call_pay.setVisibility(View.INVISIBLE);
        complete_call_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the pay dialog of the finished call if the user closed it.
                if (pay_dialogFragment != null && !pay_dialogFragment.isAdded()) {
                    pay_dialogFragment.show(getFragmentManager(), "pay_dialog_fragment");
                }
            }
        });

        // MapWrapper.Init (MapActivity) has chosen the provider; the Mapbox one registers its
        // receivers through NavigationDrawerFragment, which the activity's layout created.
        mapWrapperMapFragment = MapWrapperMapFragment.newInstance(getActivity());
        // The provider's own fragment goes into map_frame through the child manager, so it lives
        // and dies with this fragment.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map_frame, mapWrapperMapFragment.getFragment())
                .commit();
        // The map is not usable until onMapReady is called back. Until then map stays null and the
        // map methods return early.
        mapWrapperMapFragment.getMapAsync(this);

        // Needs the inflated views. It may resume waiting for a call that survived a killed
        // process, which starts the status poll at once.
        init_call_waiting(rootView);
        return rootView;
    }

    /**
     * Sets up the map once it is ready: settings, listeners, my-location layer, the start camera
     * and any pending repeat call.
     */
    @Override
    public void onMapReady(MapWrapper mapWrapper) {
        // The callback can arrive after the fragment has been detached; the map is then left
        // unused.
        if (!isAdded())
            return;
        map = mapWrapper;

        map.setMapMode(MapWrapper.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        // Applied again here because onResume or the settings broadcast may have run before the
        // map existed and returned without effect.
        apply_map_settings();

        map.setOnCameraMoveStartedListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnMyLocationChangeListener(this);
        enable_my_location();

        // The start position is the last known fix; without one, it is the server's default
        // position in micro-degrees.
        LatLng start = last_known_position();
        if (start == null) {
            Integer geoX = ServerSettingHandler.DefaultGeoX(getActivity());
            Integer geoY = ServerSettingHandler.DefaultGeoY(getActivity());
            // Both defaults must be present. For example, geoY 37983810 and geoX 23727539 give the
            // position 37.98381, 23.727539.
            if (geoX != null && geoY != null)
                start = new LatLng(geoY / 1E6, geoX / 1E6);
        }
        // With neither a fix nor a default, the camera stays where the provider starts it.
        if (start != null) {
            move_camera(start, START_ZOOM);
        }

        // Placed here so that a repeat requested before the map was ready still moves the camera
        // and places the call.
        if (pending_repeat_call) {
            do_repeat_call();
        }
    }

    /**
     * Animates with an empty callback; nothing waits for the animation to finish.
     */
    private void move_camera(LatLng latLng, float zoom) {
        // tilt and bearing 0: the two providers read those two arguments in opposite order.
        map.animateCamera(latLng, zoom, 0f, 0f, new MapWrapper.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * The lock-map setting (stored as user_map_touch_enabled, the state of the "lock map" box)
     * freezes the map gestures.
     */
    private void apply_map_settings() {
        // Safe to call at any time: it does nothing without a map or an activity.
        if (map == null || getActivity() == null)
            return;
        // A stored true means the map is locked, so every gesture is switched off.
        map.getUiSettings().setAllGesturesEnabled(!UserProfileHandler.user_map_touch_enabled(getActivity()));
    }

    /**
     * Either the fine or the coarse permission is enough for the my-location layer and for
     * last_known_position.
     */
    private boolean has_location_permission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Turns on the location layer and its button when allowed. Otherwise it asks for both
     * permissions; the answer comes back in onRequestPermissionsResult.
     */
    private void enable_my_location() {
        if (map == null || getActivity() == null)
            return;
        if (has_location_permission()) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * One granted permission out of the two is enough to enable the layer and, if nothing has
     * chosen the camera yet, to centre on the last fix.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    enable_my_location();
                    LatLng position = last_known_position();
                    // camera_chosen is not set here, so the first live fix in onMyLocationChange
                    // can still move the camera afterwards.
                    if (position != null && map != null && !camera_chosen)
                        move_camera(position, START_ZOOM);
                    break;
                }
            }
        }
    }

    /**
     * Tries the GPS fix first and then the network fix. It returns null without an activity, a
     * permission, a location service or any fix.
     */
    private LatLng last_known_position() {
        if (getActivity() == null || !has_location_permission())
            return null;
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return null;
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null)
                return new LatLng(location.getLatitude(), location.getLongitude());
        } catch (SecurityException | IllegalArgumentException e) {
            // getLastKnownLocation throws SecurityException without permission and
            // IllegalArgumentException for an unknown provider; both mean no fix.
            Log.i("IQTaxi", "No last known location: " + e);
        }
        return null;
    }

    @Override
    public void onMyLocationChange(Location location) {
        // The first fix centres the map on the user, unless the user has already moved it.
        if (location == null || map == null || camera_chosen)
            return;
        // Set before the move, so only the first fix moves the camera and later fixes return at
        // the check above.
        camera_chosen = true;
        move_camera(new LatLng(location.getLatitude(), location.getLongitude()), START_ZOOM);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only a user gesture marks the camera as chosen; the animations this class starts leave
        // the flag as it was.
        if (reason == REASON_GESTURE)
            camera_chosen = true;
    }

    @Override
    public void onCameraIdle() {
        // Runs when the camera stops. A real move of the centre refreshes the pickup address and
        // the nearby taxis.
        if (map == null)
            return;
        CameraPositionWrapper cameraPosition = map.getCameraPosition();
        if (cameraPosition == null || cameraPosition.getTarget() == null)
            return;
        LatLng target = cameraPosition.getTarget();
        // The first idle always counts as a move. After that, a change that
        // MapWrapper.negligibleMovement judges too small starts no lookup.
        boolean moved = map_position == null || !MapWrapper.negligibleMovement(target, map_position);
        // Updated even for a small change, so a lookup still running for an older object is
        // dropped by reverse_geocode's identity check.
        map_position = target;
        if (moved) {
            reverse_geocode(target);
            get_near_by_taxis();
        }
    }

    /**
     * Looks up the address under the map centre off the main thread (the Geocoder blocks) and
     * shows it as the pickup.
     */
    private void reverse_geocode(final LatLng position) {
        // Without the geocoder instance, the pickup text keeps what it showed before.
        final GeocodingUtils geocodingUtils = GeocodingUtils.getInstance();
        if (geocodingUtils == null)
            return;
        if (pickup_address_text != null)
            pickup_address_text.setText(R.string.map_finding_address);
        // Starts a new thread for each lookup. Threads are not cancelled; a stale answer is
        // discarded when it comes back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> results;
                try {
                    // Asks for one result only, since only the first address is shown.
                    results = geocodingUtils.getFromLocation(position.latitude, position.longitude, 1);
                } catch (IOException | IllegalArgumentException e) {
                    Log.i("IQTaxi", "Reverse geocoding failed: " + e);
                    results = null;
                }
                final List<Address> addresses = results;
                // Posted back to the main handler, so current_address_results and the views are
                // changed on the UI thread only.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later move has started its own lookup.
                        if (!isAdded() || position != map_position)
                            return;
                        // Also read by other screens through the public field; a null or empty
                        // list means no address was found.
                        current_address_results = addresses;
                        show_pickup_address();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the first address if there is one. With a centre but no address it shows "not found";
     * before any centre it shows "finding".
     */
    private void show_pickup_address() {
        if (pickup_address_text == null)
            return;
        if (current_address_results != null && current_address_results.size() > 0) {
            pickup_address_text.setText(GeocodingUtils.formatAddress(current_address_results.get(0)));
        } else if (map_position != null) {
            pickup_address_text.setText(R.string.map_address_not_found);
        } else {
            pickup_address_text.setText(R.string.map_finding_address);
        }
    }

    /**
     * Asks for the free taxis around the map centre (format of CallsAdapter.get_refreshed_estimated_time;
     * posX/posY are micro-degrees). See the class comment for the reply.
     */
    private void get_near_by_taxis() {
        // Before the first camera idle map_position is null, so the first poll after onResume
        // sends nothing.
        if (getActivity() == null || map_position == null || queue_request == null)
            return;

        // Turns the bare language of the app locale into a full locale; any other locale text is
        // sent as it is. For example, "el" gives "el_GR" and "fr_FR" stays "fr_FR".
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
        String locale = getResources().getConfiguration().locale.toString();
        String lang_for_send = lang_dict.optString(locale, locale);

        // The base is the server address with its postfix, the same base the call requests use.
        String web_server_url = String.format(Locale.US, "%s%s",
                ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

        // Micro-degrees, rounded: longitude 23.727539 becomes posX 23727539.
        long posx = Math.round(map_position.longitude * 1E6);
        long posy = Math.round(map_position.latitude * 1E6);
        String url = web_server_url + "?calltype=call&tp=near_json" + "&token=" + UserProfileHandler.token(getActivity()) + "&posX=" + posx + "&posY=" + posy + "&vehType=taxi&get_vehtypes=true&lang=" + lang_for_send + "&topCount=15";

        // Only the answer for the newest position matters.
        queue_request.cancelAll("get_near_by_taxis");

        // The reply is handled on the main thread, where Volley delivers it.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that arrives after the fragment was detached is ignored.
                        if (!isAdded())
                            return;
                        // Only a Result that contains "OK" draws anything. Any other value leaves
                        // the markers and texts of the last good reply.
                        String result = response.optString("Result", "");
                        if (result.contains("OK")) {
                            show_near_by_taxis(response);
                        } else {
                            Log.i("IQTaxi", "near_json: " + result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "near_json error: " + error);
                    }
                }
        );
        // The tag lets the next request and onPause cancel this one.
        req.setTag("get_near_by_taxis");
        queue_request.add(req);
    }

    private void show_near_by_taxis(JSONObject response) {
        // A reply without vehTypes keeps the current car types.
        JSONArray vehTypes = response.optJSONArray("vehTypes");
        if (vehTypes != null) {
            car_types = car_types_from(vehTypes);
        }

        JSONArray areas = response.optJSONArray("areas");
        // Redraws only when the map exists and the areas text differs from the last one drawn. A
        // reply that arrives before the map is ready leaves last_areas unset, so a later reply
        // draws them.
        if (areas != null && map != null && !areas.toString().equals(last_areas)) {
            last_areas = areas.toString();
            show_areas(areas);
        }

        JSONArray taxis = response.optJSONArray("taxis");
        // A missing list counts as empty: the old markers are removed and the "no taxis" text is
        // shown.
        if (taxis == null)
            taxis = new JSONArray();

        // Old markers are removed even when the map is null, so the list never keeps markers of an
        // older reply.
        for (MapWrapperMarker marker : taxi_markers) {
            marker.remove();
        }
        taxi_markers.clear();

        if (map != null) {
            for (int i = 0; i < taxis.length(); i++) {
                JSONObject taxi = taxis.optJSONObject(i);
                // Entries without both coordinates are skipped but still count in the number shown
                // below.
                if (taxi == null || !taxi.has("lat") || !taxi.has("lng"))
                    continue;
                LatLng position = new LatLng(taxi.optDouble("lat"), taxi.optDouble("lng"));
                // A missing car_id gives -1, which falls to the default icon. The centre anchor
                // makes the bearing rotate the icon around its middle.
                MapWrapperMarkerOptions options = new MapWrapperMarkerOptions()
                        .position(position)
                        .icon(taxi_icon(taxi.optInt("car_id", -1)))
                        .anchor(0.5f, 0.5f)
                        .rotation((float) taxi.optDouble("bearing", 0))
                        .title(getString(R.string.map_taxi_marker_title, taxi.optString("taxi_no", "")));
                taxi_markers.add(map.addMarker(options));
            }
        }

        if (nearby_taxis_text != null) {
            if (taxis.length() > 0) {
                // estTime is in seconds; whole minutes, at least 1, as CallsAdapter counts them.
                int minutes = 1;
                try {
                    // Uses the first taxi, the nearest one. For example, estTime "240" gives 4
                    // minutes, and "30" gives 0, which is raised to 1; a bad value keeps the 1.
                    minutes = Math.max(1, Integer.parseInt(taxis.getJSONObject(0).getString("estTime")) / 60);
                } catch (JSONException | NumberFormatException e) {
                    Log.i("IQTaxi", "near_json estTime: " + e);
                }
                // The count is the length of the taxis array, including any entries skipped for
                // lack of coordinates.
                nearby_taxis_text.setText(getString(R.string.map_nearby_taxis, taxis.length(), minutes));
            } else {
                nearby_taxis_text.setText(R.string.map_no_nearby_taxis);
            }
            nearby_taxis_text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the new list and starts a download for each car type that has an image URL but no
     * cached image yet. Null entries are skipped.
     */
    private ArrayList<CarType> car_types_from(JSONArray array) {
        ArrayList<CarType> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null)
                continue;
            CarType carType = new CarType(json);
            list.add(carType);
            CarTypeImagesHandler imagesHandler = CarTypeImagesHandler.getInstance();
            String carId = String.valueOf(carType.getCar_id());
            // Needs the images handler and an activity; a car type whose image is already cached
            // is not fetched again.
            if (imagesHandler != null && getActivity() != null && carType.getImage_url() != null
                    && !carType.getImage_url().isEmpty() && !imagesHandler.hasImageForCarType(carId)) {
                // Cached for the markers of the next reply and for the car-type sliders.
                imagesHandler.downloadCarTypeImage(getActivity(), carType.getImage_url(), carId, null);
            }
        }
        return list;
    }

    /**
     * The areas are drawn as hidden polygons; their outlines decide which car types are offered.
     */
    private void show_areas(JSONArray areas) {
        // The polygons of the previous list are removed before the list is replaced, so none
        // remain on the map.
        for (AreaType areaType : area_types) {
            if (areaType.getPolygon() != null)
                areaType.getPolygon().remove();
        }
        ArrayList<AreaType> list = new ArrayList<>();
        for (int i = 0; i < areas.length(); i++) {
            JSONObject json = areas.optJSONObject(i);
            if (json == null)
                continue;
            AreaType areaType = new AreaType(json);
            // Fewer than three points make no polygon, but the area is still kept in the list,
            // without one.
            if (areaType.getPoints().length >= 3) {
                PolygonWrapper polygon = map.addPolygon(new PolygonOptionsWrapper()
                        .addPoints(areaType.getPoints())
                        .strokeColor(Color.BLUE));
                // Hidden, so the polygon serves only as an outline that decides which car types
                // are offered.
                polygon.setVisible(false);
                areaType.setPolygon(polygon);
            }
            list.add(areaType);
        }
        area_types = list;
    }

    /**
     * Prefers the cached image of the taxi's car type; when none is cached or it fails to load, it
     * uses the shared default icon.
     */
    private Bitmap taxi_icon(int car_id) {
        CarTypeImagesHandler imagesHandler = CarTypeImagesHandler.getInstance();
        if (imagesHandler != null && imagesHandler.hasImageForCarType(String.valueOf(car_id))) {
            Bitmap bitmap = imagesHandler.imageForCarType(String.valueOf(car_id));
            if (bitmap != null)
                return bitmap;
        }
        if (default_taxi_icon == null)
            default_taxi_icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_taxi_marker);
        return default_taxi_icon;
    }

    /**
     * Stops the nearby-taxi polling and drops every pending request of the map (logout).
     */
    public void stop_polling() {
        // The call-status poll is not removed here, so a waiting call keeps polling.
        handler.removeCallbacks(near_by_taxis_poll);
        if (queue_request != null) {
            // The filter accepts every request, so this also drops the requests of the other
            // screens that share queue_request.
            queue_request.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Also called directly by SettingsFragment after a language change, so it only refreshes:
     * texts, the map lock, and the polling.
     */
    @Override
    public void onResume() {
        // Runs on each resume and on direct calls; it resets the texts to the current language and
        // restarts the poll.
        super.onResume();
        if (getActivity() == null)
            return;
        if (call_taxi_button != null)
            call_taxi_button.setText(R.string.map_call_taxi);
        show_pickup_address();
        apply_map_settings();
        // Removed before posting, so calling this while the fragment is already resumed does not
        // start a second poll chain.
        handler.removeCallbacks(near_by_taxis_poll);
        // Posted rather than run inline, so the first fetch happens on the next loop pass and then
        // every 15 seconds.
        handler.post(near_by_taxis_poll);
    }

    @Override
    public void onPause() {
        // Stops only the nearby-taxi work. The call-status poll goes on, so a placed call is still
        // followed while another screen covers the map.
        super.onPause();
        handler.removeCallbacks(near_by_taxis_poll);
        if (queue_request != null)
            queue_request.cancelAll("get_near_by_taxis");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every callback and message stops both polls and any geocoder result still
        // waiting to be posted.
        handler.removeCallbacksAndMessages(null);
        if (getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
        // An older fragment destroyed after a newer one was created leaves the newer instance in
        // place.
        if (mInstance == this)
            mInstance = null;
    }

    /**
     * Before the first camera idle, it falls back to the live camera target. It returns null while
     * the map is not ready.
     */
    public LatLng getMapPosition() {
        if (map_position == null && map != null && map.getCameraPosition() != null)
            return map.getCameraPosition().getTarget();
        return map_position;
    }

    /**
     * Moves the map to a place (a favourite saved from a past call); later fixes leave it there.
     */
    public void moveCameraTo(LatLng latLng) {
        // Set even when the map is not ready yet. The move is then skipped, but later fixes still
        // leave the camera alone.
        camera_chosen = true;
        if (map != null)
            move_camera(latLng, START_ZOOM);
    }

    /**
     * Returns the live list; show_near_by_taxis replaces it with a new list rather than changing
     * it.
     */
    public ArrayList<CarType> getCarTypes() {
        return car_types;
    }

    /**
     * Returns the live list; show_areas replaces it with a new list rather than changing it.
     */
    public ArrayList<AreaType> getAreaTypes() {
        return area_types;
    }

    /**
     * MapActivity got change_to_wait=yes (CallsAdapter repeat): place the call stored with
     * CallDataHandler again, once the map is there.
     */
    public void repeat_saved_call() {
        // Runs at once when the map exists; otherwise onMapReady runs it later.
        pending_repeat_call = true;
        if (map != null)
            do_repeat_call();
    }

    /**
     * Clears the flag first, so the stored call is placed only once, whether this runs from
     * onMapReady or from repeat_saved_call.
     */
    private void do_repeat_call() {
        pending_repeat_call = false;
        JSONObject call = CallDataHandler.call_taxi_data(getActivity());
        // Without a stored call, there is nothing to repeat.
        if (call == null)
            return;
        try {
            // µdeg digit strings, as CallsAdapter.repeat_call_function stores them.
            int lat = Integer.parseInt(call.optString("pick_up_lat", ""));
            // For example, "37983810" and "23727539" give the position 37.98381, 23.727539. A
            // missing or bad value skips the camera move, but the call is still placed.
            int lng = Integer.parseInt(call.optString("pick_up_long", ""));
            camera_chosen = true;
            move_camera(new LatLng(lat / 1E6, lng / 1E6), START_ZOOM);
        } catch (NumberFormatException e) {
            Log.i("IQTaxi", "repeat call without a pickup position: " + e);
        }
        // The same stored call is placed as CallTaxiDialogFragment would place it.
        place_call(call);
    }

    // ------------------------------------------------------------------------------ the call

    /** How often the status of a placed call is asked for, in ms. */
    private static final long CALL_STATUS_INTERVAL = 2000;

    /** The call being waited for, null when there is none. */
    private String active_call_id;
    /**
     * Makes sure the driver-choice screen opens once per call. start_waiting resets it for each
     * new call.
     */
    private boolean driver_choice_shown;
    private View call_waiting, call_close_button;
    private TextView call_status_text;
    /**
     * Wraps the static call_results_array itself, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private ComingTaxisAdapter coming_taxis_adapter;

    /**
     * Unlike the taxi poll, this runnable does not repost itself. get_call_status reposts it from
     * its error path and show_call_status from its reply, so at most one status request is in
     * flight.
     */
    private final Runnable call_status_poll = new Runnable() {
        @Override
        public void run() {
            get_call_status();
        }
    };

    /**
     * The waiting panel over call_results_array; a call that outlived the app's process
     * (CallUnexpectedKilled) is waited for again.
     */
    private void init_call_waiting(View rootView) {
        // Must run once the views exist; the close button ends the waiting by hand.
        call_waiting = rootView.findViewById(R.id.map_call_waiting);
        call_status_text = (TextView) rootView.findViewById(R.id.map_call_status);
        call_close_button = rootView.findViewById(R.id.map_call_close);
        coming_taxis_adapter = new ComingTaxisAdapter(getActivity(), R.layout.call_results_row, call_results_array);
        ((ListView) rootView.findViewById(R.id.map_coming_taxis)).setAdapter(coming_taxis_adapter);
        call_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end_call();
            }
        });
        // A non-empty stored id means a call was still being waited for when the process died, so
        // the waiting and polling resume at once.
        String killed_call = CallUnexpectedKilled.killed_call_id(getActivity());
        if (killed_call.length() > 0)
            start_waiting(killed_call);
    }

    /**
     * Places the call that CallTaxiDialogFragment (or a repeated call) stored with CallDataHandler,
     * with the parameters of the appointment request (AppointmentFragment): a call for later
     * (date set) is that request (tp=sa with dt), a call for now is tp=sc, whose protocol is
     * written at the top of the stand-in server's Calls. The taxis that take it are then shown
     * (ComingTaxisAdapter over call_results_array) until they have picked the user up.
     */
    public void place_call(JSONObject call) {
        // A call with a date goes out as an appointment (tp=sa) and its answer is a text; a call
        // without one goes out as an immediate call (tp=sc) and its answer is JSON.
        Log.i("IQTaxi", "place call: " + call);
        // Bound once, so the reply handlers use the same activity even if the fragment is detached
        // by then.
        final Activity activity = getActivity();
        if (activity == null)
            return;
        final String date = call.optString("date", "");
        // Any non-empty date makes the call a booking for later.
        final boolean later = date.length() > 0;

        JSONObject params = new JSONObject();
        try {
            // Free-text values are URI-encoded; the coordinate and count values are sent as
            // stored.
            params.put("cc", "Android");
            params.put("tp", later ? "sa" : "sc");
            params.put("cp", Uri.encode(UserProfileHandler.mobile(activity)));
            params.put("rnm", Uri.encode(call.optString("pick_up_address")));
            params.put("mn", Uri.encode(call.optString("pick_up_city")));
            params.put("rn", Uri.encode(call.optString("adjusted_address_num", "0")));
            params.put("cm", Uri.encode(call.optString("note")));
            // µdeg digit strings, as CallTaxiDialogFragment and CallsAdapter store them.
            params.put("gx", call.optString("pick_up_long"));
            params.put("gy", call.optString("pick_up_lat"));
            params.put("tn", call.optString("taxis_num", "1"));
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(activity)));
            // The destination name is sent only when it is not empty.
            if (call.optString("destination").length() > 0)
                params.put("dn", Uri.encode(call.optString("destination")));
            params.put("pn", Uri.encode(UserProfileHandler.fname(activity) + " " + UserProfileHandler.sname(activity)));
            params.put("vt", call.optString("car_type", "-1"));
            params.put("push", Uri.encode(UserProfileHandler.gcm_id(activity)));
            params.put("pass_no", call.optString("pass_num", "1"));
            // Only an immediate call carries the driver-choice flag, 1 or 0; a booking carries its
            // date instead.
            if (later)
                params.put("dt", Uri.encode(date));
            else
                params.put("drv_choice", UserProfileHandler.get_driver_choice(activity) ? 1 : 0);
            // The destination coordinates are sent only when the stored call has dest_lat.
            if (call.has("dest_lat")) {
                params.put("dest_lat", call.optString("dest_lat"));
                params.put("dest_lng", call.optString("dest_lng"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // replaceFirst turns the first "&" of the joined parameters into the "?" that starts the
        // query.
        String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(activity), ServerSettingHandler.postfix_url(activity))
                + JsonParamsToString.convertToString(params).replaceFirst("&", "?");

        // The shared loader is shown here; every reply path and the error listener dismiss it.
        loader.setTitle(getString(R.string.sending_request));
        loader.setMessage(getString(R.string.wait_while_loading2));
        loader.show();

        // Shared by both request kinds; any network or parse error reports the call as not placed.
        Response.ErrorListener failed = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("IQTaxi", "place call error: " + error);
                loader.dismiss();
                show_alert(R.string.call_not_placed);
            }
        };
        Request<?> req;
        if (later) {
            req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    loader.dismiss();
                    // "OK\r\n<appointment id>", as for AppointmentFragment's booking.
                    String[] parts = response.split("\r\n");
                    // Without "OK" or without a second line, nothing is saved and the user is told
                    // that something went wrong.
                    if (!response.contains("OK") || parts.length < 2) {
                        show_alert(R.string.something_went_wrong);
                        return;
                    }
                    try {
                        // The date must match "yyyy/MM/dd HH:mm"; if it does not, the calendar
                        // event is skipped but the broadcast and the alert still follow.
                        long millis = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).parse(date).getTime();
                        String pickup = CallDataHandler.pick_up_address(activity);
                        // substring keeps the first 16 characters, exactly the length of the
                        // "yyyy/MM/dd HH:mm" pattern, for the event title.
                        CalendarHandler.save_event(activity, millis, getString(R.string.taxi_appointment_on, date.substring(0, Math.min(16, date.length()))),
                                getString(R.string.pick_up_address_for_calendar) + pickup, pickup, parts[1]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Tells the appointments screens to reload the list.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("APPOINTMENTS_UPDATED_ACTION"));
                    show_alert(R.string.appointment_sent);
                }
            }, failed);
        } else {
            req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("IQTaxi", "place call response: " + response);
                    loader.dismiss();
                    // Waiting starts only when the Result contains "OK" and a CallID is present;
                    // otherwise the user is told the call was not placed.
                    String callId = response.optString("CallID", "");
                    if (response.optString("Result").contains("OK") && callId.length() > 0)
                        start_waiting(callId);
                    else
                        show_alert(R.string.call_not_placed);
                }
            }, failed);
        }
        // Placing a call twice would send two taxis.
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 0, 1f));
        // Not cached, so every call goes out to the server.
        req.setShouldCache(false);
        queue_request.add(req);
    }

    /**
     * Does nothing once the fragment has lost its activity, so late replies do not crash.
     */
    private void show_alert(int message) {
        if (getActivity() == null)
            return;
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    /** Shows the waiting panel for the call and asks for its status until it is over. */
    private void start_waiting(String callId) {
        // The id and time are also saved, so that init_call_waiting can resume the waiting after
        // the process is killed.
        active_call_id = callId;
        driver_choice_shown = false;
        CallUnexpectedKilled.save_killed_call_id(getActivity(), callId);
        CallUnexpectedKilled.save_killed_time(getActivity(), System.currentTimeMillis());
        // Results of an earlier call are cleared before the first status reply of this one.
        call_results_array.clear();
        coming_taxis_adapter.notifyDataSetChanged();
        call_status_text.setText(R.string.call_searching);
        call_close_button.setVisibility(View.GONE);
        call_waiting.setVisibility(View.VISIBLE);
        call_taxi_button.setVisibility(View.GONE);
        // Removed before posting, so a second start does not run two poll chains.
        handler.removeCallbacks(call_status_poll);
        handler.post(call_status_poll);
    }

    /** Leaves the waiting state: the call is over or no taxi is left. */
    private void end_call() {
        // Clearing the id first makes any status reply still in flight fail the check in
        // get_call_status and be dropped.
        active_call_id = null;
        handler.removeCallbacks(call_status_poll);
        // Stores an empty id, so a restart does not resume this call.
        CallUnexpectedKilled.save_killed_call_id(getActivity(), "");
        call_results_array.clear();
        coming_taxis_adapter.notifyDataSetChanged();
        call_waiting.setVisibility(View.GONE);
        call_taxi_button.setVisibility(View.VISIBLE);
    }

    /** GET {WS}{PF}?calltype=call&tp=cs_json&token=<enc>&callid=<id> (see the stand-in's Calls). */
    private void get_call_status() {
        // Each run sends one request; the next run is posted only by the reply or the error
        // handler.
        if (getActivity() == null || active_call_id == null)
            return;
        // Captures the id so that a reply for a call that has since ended or been replaced is
        // ignored.
        final String callId = active_call_id;
        String url = String.format(Locale.US, "%s%s?calltype=call&tp=cs_json&token=%s&callid=%s",
                ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()),
                Uri.encode(UserProfileHandler.token(getActivity())), callId);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A dropped reply schedules nothing, so the chain for that call ends here.
                        if (isAdded() && callId.equals(active_call_id))
                            show_call_status(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "call status error: " + error);
                        // A failed request is retried after 2 seconds, for as long as the call is
                        // active.
                        handler.postDelayed(call_status_poll, CALL_STATUS_INTERVAL);
                    }
                });
        req.setShouldCache(false);
        queue_request.add(req);
    }

    /**
     * Ends the waiting, finishes it, or keeps polling, depending on the status of the reply.
     */
    private void show_call_status(JSONObject response) {
        String status = response.optString("status");
        // A reply without "OK" counts as a cancelled call.
        if (!response.optString("Result").contains("OK") || status.equals("cancelled")) {
            end_call();
            Toast.makeText(getActivity(), R.string.call_cancelled, Toast.LENGTH_SHORT).show();
            return;
        }
        if (status.equals("no_taxi")) {
            end_call();
            show_alert(R.string.call_no_taxi);
            return;
        }

        // The list is rebuilt from each reply, so taxis the server no longer lists disappear.
        call_results_array.clear();
        JSONArray taxis = response.optJSONArray("taxis");
        for (int i = 0; taxis != null && i < taxis.length(); i++) {
            call_results_array.add(new CallResult(taxis.optJSONObject(i)));
        }
        coming_taxis_adapter.notifyDataSetChanged();
        // The first taxi's driver id is saved next to the call id for after a killed process.
        if (call_results_array.size() > 0)
            CallUnexpectedKilled.save_killed_driver_id(getActivity(), call_results_array.get(0).getDriver_id());

        // Once the user is picked up, the stored id is cleared so a restart does not resume, but
        // active_call_id stays set for polling and for the payment.
        if (status.equals("done")) {
            call_status_text.setText(R.string.call_picked_up);
            call_close_button.setVisibility(View.VISIBLE);
            CallUnexpectedKilled.save_killed_call_id(getActivity(), "");
            // The trip goes on until every taxi has finished it (254); then it can be paid (PayPal).
            boolean finished = true;
            // With two taxis, one at 254 and one not, finished becomes false and polling goes on.
            // With an empty list, finished stays true.
            for (CallResult result : call_results_array)
                finished &= result.getTaxi_status() == 254;
            if (!finished)
                handler.postDelayed(call_status_poll, CALL_STATUS_INTERVAL);
            else if (Boolean.TRUE.equals(ServerSettingHandler.paymentEnabled(getActivity())))
                offer_pay();
            return;
        }
        // An empty list shows "searching"; any taxi shows "taxis coming".
        call_status_text.setText(call_results_array.isEmpty() ? R.string.call_searching : R.string.call_taxis_coming);
        // A status of "offers" opens the driver choice once per call; polling goes on meanwhile.
        if (status.equals("offers") && !driver_choice_shown) {
            driver_choice_shown = true;
            open_driver_choice(response.optJSONArray("drivers"));
        }
        handler.postDelayed(call_status_poll, CALL_STATUS_INTERVAL);
    }

    /** The pay dialog of the finished call (PayFragment, PayPal), and the button that reopens it. */
    private void offer_pay() {
        // Passes active_call_id, still set because the "done" path does not end the call.
        Bundle args = new Bundle();
        args.putString("call_id", active_call_id);
        pay_dialogFragment = new PayFragment();
        pay_dialogFragment.setArguments(args);
        // The button stays visible so the user can open the dialog again after closing it.
        complete_call_pay.setVisibility(View.VISIBLE);
        // Behind another screen (the history, say) only the button waits: no dialog can be shown there.
        if (isResumed())
            pay_dialogFragment.show(getFragmentManager(), "pay_dialog_fragment");
    }

    /** The drivers who offered to take the call, for the user to choose (DriverChooseActivity). */
    private void open_driver_choice(JSONArray drivers) {
        // Without offers, nothing is opened; driver_choice_shown stays true, so this call gets no
        // second chance.
        if (drivers == null || drivers.length() == 0)
            return;
        // Parallel lists indexed by offer order; the features of offer i go under "features" plus
        // i, and features_size gives the count.
        ArrayList<String> fnames = new ArrayList<>(), lnames = new ArrayList<>(), driver_images = new ArrayList<>(),
                taxi_images = new ArrayList<>(), taxi_models = new ArrayList<>(), carmakes = new ArrayList<>();
        ArrayList<Integer> taxi_no = new ArrayList<>(), driverIDS = new ArrayList<>();
        double[] rates = new double[drivers.length()];
        Intent intent = new Intent(getActivity(), DriverChooseActivity.class);
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject json = drivers.optJSONObject(i);
            DriverElementsObj driver = new DriverElementsObj(json);
            fnames.add(driver.getFName());
            lnames.add(driver.getLName());
            driver_images.add(driver.getDriverImage());
            taxi_images.add(driver.getTaxiImage());
            taxi_models.add(driver.getTaxiModel());
            carmakes.add(driver.getCarMake());
            rates[i] = driver.getRate();
            taxi_no.add(driver.getTaxiNo());
            // The driver id is read straight from the JSON; a missing DriverID gives 0.
            driverIDS.add(json.optInt("DriverID"));
            intent.putStringArrayListExtra("features" + i, driver.getFeatures(new ArrayList<String>()));
        }
        // Without a stored call, the car type, counts and destination extras are left out.
        JSONObject call = CallDataHandler.call_taxi_data(getActivity());
        intent.putStringArrayListExtra("fnames", fnames);
        intent.putStringArrayListExtra("lnames", lnames);
        intent.putStringArrayListExtra("driver_images", driver_images);
        intent.putStringArrayListExtra("taxi_images", taxi_images);
        intent.putStringArrayListExtra("taxi_models", taxi_models);
        intent.putStringArrayListExtra("carmakes", carmakes);
        intent.putExtra("rates", rates);
        intent.putIntegerArrayListExtra("taxi_no", taxi_no);
        intent.putIntegerArrayListExtra("driverIDS", driverIDS);
        intent.putExtra("features_size", drivers.length());
        // active_call_id must be a decimal integer here, or parseInt throws.
        intent.putExtra("callID", Integer.parseInt(active_call_id));
        if (call != null) {
            intent.putExtra("car_type", call.optString("car_type", "-1"));
            intent.putExtra(DriverChooseActivity.NUMBER_OF_CARS, call.optInt("taxis_num", 1));
            intent.putExtra(DriverChooseActivity.NUMBER_OF_PASSENGERS, call.optInt("pass_num", 1));
            intent.putExtra(DriverChooseActivity.DESTINATION_NAME, call.optString("destination"));
        }
        startActivity(intent);
    }

    /**
     * Lets the user write a message to the taxi of a call and sends it. mode "0": from the live
     * call; "1": from the call history, whose screen closes, so the dialog belongs to the map.
     */
    public static void send_message_to_driver(final String taxiNo, final String callId, final String mode) {
        // Prefers the map activity that is still open, so the dialog survives a closing history
        // screen. It falls back to the fragment's activity and gives up when neither is usable.
        final Activity activity = MapActivity.activity != null ? MapActivity.activity
                : (mInstance != null ? mInstance.getActivity() : null);
        if (activity == null || activity.isFinishing())
            return;
        // callId and mode only appear in this log line; the message goes out with the taxi number
        // alone.
        Log.i("IQTaxi", "message to taxi " + taxiNo + " of call " + callId + " (mode " + mode + ")");

        final EditText message_text = new EditText(activity);
        message_text.setHint(R.string.map_message_hint);

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.map_message_to_taxi, taxiNo))
                .setView(message_text)
                .setPositiveButton(R.string.map_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = message_text.getText().toString().trim();
                        // Blank text sends nothing, though the dialog still closes.
                        if (!text.isEmpty()) {
                            SendMessage.send_message(activity, taxiNo, text);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create().show();
    }

    /**
     * Sends the cancellation of one taxi of a call (CancelTaxiDialog confirmed with a comment):
     *   GET {WS}{PF}?calltype=call&tp=cancel_taxi&token=<enc>&callid=<taxi_call_id>&taxi_no=<taxi no>&driver_id=<id>&comments=<enc text>
     * Reply: text, "OK" when the taxi was released from the call, otherwise "ERROR: <reason>".
     */
    public static void cancel_taxi(final Context ctx, final String callId, String comments, final String taxiNo, String driverId) {
        // Only the comments are URI-encoded, besides the token; callId, taxiNo and driverId are
        // sent as given.
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "call");
            params.put("tp", "cancel_taxi");
            params.put("token", Uri.encode(UserProfileHandler.token(ctx)));
            params.put("callid", callId);
            params.put("taxi_no", taxiNo);
            params.put("driver_id", driverId);
            params.put("comments", Uri.encode(comments != null ? comments : ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Built like place_call's URL: the first "&" becomes "?".
        String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(ctx), ServerSettingHandler.postfix_url(ctx))
                + JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        Log.i("IQTaxi", "cancel taxi " + taxiNo + " of call " + callId);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("IQTaxi", "cancel_taxi response: " + response);
                        if (response.contains("OK")) {
                            // Walks backwards, so remove(i) does not skip the entry that slides
                            // into the freed slot. Every entry matching both the call id and the
                            // taxi number goes.
                            for (int i = call_results_array.size() - 1; i >= 0; i--) {
                                CallResult result = call_results_array.get(i);
                                if (result.getTaxi_call_id().equals(callId) && result.getTaxi_no().equals(taxiNo))
                                    call_results_array.remove(i);
                            }
                            Toast.makeText(ctx, ctx.getString(R.string.map_taxi_cancelled, taxiNo), Toast.LENGTH_SHORT).show();
                            // The coming-taxis list shows what is left; no taxi left ends the waiting.
                            if (mInstance != null && mInstance.coming_taxis_adapter != null) {
                                if (call_results_array.isEmpty())
                                    mInstance.end_call();
                                else
                                    mInstance.coming_taxis_adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(ctx, ctx.getString(R.string.map_taxi_not_cancelled), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("IQTaxi", "cancel_taxi error: " + error);
                Toast.makeText(ctx, ctx.getString(R.string.map_taxi_not_cancelled), Toast.LENGTH_LONG).show();
            }
        });
        req.setShouldCache(false);
        // Falls back to a new queue on the given context when the map has never created the shared
        // one.
        RequestQueue queue = queue_request != null ? queue_request : Volley.newRequestQueue(ctx.getApplicationContext());
        queue.add(req);
    }

    /**
     * One row per address, in the order of results, for the address fields' dropdowns.
     */
    public static FilterableListAdapter addressToList(Context ctx, List<Address> results) {
        // The results list must not be null. The order is kept, so row i belongs to
        // results.get(i).
        ArrayList<String> rows = new ArrayList<>();
        for (Address address : results) {
            rows.add(GeocodingUtils.formatAddress(address));
        }
        return new FilterableListAdapter(ctx, R.layout.search_address_list_item, rows);
    }

    /**
     * An ArrayAdapter whose filter keeps every row: the rows are already the geocoder's answer
     * for the typed text, and their positions must keep matching the results list.
     */
    public static class FilterableListAdapter extends ArrayAdapter<String> {
        /**
         * The same list given to ArrayAdapter, so the filter hands back exactly the rows the
         * adapter shows.
         */
        private final List<String> rows;

        public FilterableListAdapter(Context context, int resource, List<String> rows) {
            super(context, resource, rows);
            this.rows = rows;
        }

        @Override
        public Filter getFilter() {
            // Every constraint gives back all rows; publishResults only redraws, so nothing is
            // ever hidden or reordered.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    results.values = rows;
                    results.count = rows.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    notifyDataSetChanged();
                }
            };
        }
    }
}
