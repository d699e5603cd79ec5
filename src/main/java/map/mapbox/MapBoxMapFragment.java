/*
 * Owns the MapView's life: it forwards the fragment's lifecycle calls, keeps the MapboxMap once
 * ready, and hands out a new MapBoxMapWrapper per request. A caller asking before the map is ready
 * is parked and answered from onMapReady. onDestroyView drops the view, the map and any parked
 * caller, so a later getMapAsync waits for the next view's map.
 */
package map.mapbox;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import gr.iqs.iqtaxi_azure.R;

import map.MapWrapperMapFragment;

/**
 * Hosts a Mapbox MapView (Mapbox's own MapFragment is final). Mapbox.getInstance must have run
 * (MapWrapper.Init) before the view is inflated. Once the MapView hands out its map, the local
 * broadcast MAPBOX_MAP_READY_ACTION tells MapBoxMapFragmentWrapper to ask for it.
 */
public class MapBoxMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Sent after each onMapReady through LocalBroadcastManager, so only receivers registered there
     * see it.
     */
    public static final String MAPBOX_MAP_READY_ACTION = "gr.iqtaxi.client.MAPBOX_MAP_READY_ACTION";

    private MapView mapView;
    private MapboxMap mapboxMap;
    /**
     * Holds at most one waiting caller: a second getMapAsync before the map arrives replaces the
     * first, which is then never answered.
     */
    private MapWrapperMapFragment.OnMapReadyListener pendingListener;

    public MapBoxMapFragment() {
    }

    public static MapBoxMapFragment newInstance() {
        return new MapBoxMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mapbox_map, container, false);

        mapView = (MapView) rootView.findViewById(R.id.mapBoxMapView);
        // The MapView must receive the host's lifecycle calls, as in CallTripInfo.
        mapView.onCreate(savedInstanceState);
        // The map arrives later in onMapReady; until then mapboxMap stays null.
        mapView.getMapAsync(this);

        // Shown or hidden by MapBoxMapFragmentWrapper on MY_LOCATION_BUTTON_ENABLED_ACTION.
        rootView.findViewById(R.id.mapBoxMyLocationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the map is ready does nothing.
                if (mapboxMap == null)
                    return;
                Location location = mapboxMap.getMyLocation();
                // Without a known location the camera stays put and the tap is only logged.
                if (location != null) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                } else {
                    Log.i("IQTaxi", "My location is not known yet");
                }
            }
        });
        return rootView;
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        if (pendingListener != null) {
            // The field is cleared before the call, so the listener runs once and a later
            // onMapReady does not call it again.
            MapWrapperMapFragment.OnMapReadyListener listener = pendingListener;
            pendingListener = null;
            listener.onMapReady(new MapBoxMapWrapper(mapView, mapboxMap, getActivity()));
        }
        // Once the fragment is detached getActivity is null and no broadcast is sent.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(MAPBOX_MAP_READY_ACTION));
        }
    }

    /**
     * Answers at once when the map is there; otherwise the listener is told when it arrives.
     */
    public void getMapAsync(MapWrapperMapFragment.OnMapReadyListener onMapReadyListener) {
        if (mapboxMap != null) {
            // Each call wraps the same MapView and map in a new wrapper.
            onMapReadyListener.onMapReady(new MapBoxMapWrapper(mapView, mapboxMap, getActivity()));
        } else {
            pendingListener = onMapReadyListener;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mapView is null before onCreateView and after onDestroyView, hence the guard on each
        // forward.
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            // The MapView goes with the fragment's view, so it is destroyed here rather than in
            // the fragment's onDestroy.
            mapView.onDestroy();
        }
        mapView = null;
        mapboxMap = null;
        pendingListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragments pass this bundle back to onCreateView, which hands it to mapView.onCreate.
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }
}
