/*
 * Adapts a MapBoxMapFragment to the MapWrapperMapFragment contract, so callers get a MapWrapper
 * without touching Mapbox types. The constructor registers two receivers with the
 * NavigationDrawerFragment singleton. The first waits for the inner fragment's map-ready broadcast
 * and then caches the MapWrapper. The second listens for the my-location-button broadcast that
 * MapWrapperUISettings sends, and shows or hides the Mapbox location button view. getMapAsync
 * answers from the cache once it is filled. Before that it parks a single listener for the first
 * receiver to call.
 */
package map.mapbox;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.example.kostas.iqtaxi.NavigationDrawerFragment;

import gr.iqs.iqtaxi_azure.R;

import map.MapWrapper;
import map.MapWrapperMapFragment;

public class MapBoxMapFragmentWrapper extends MapWrapperMapFragment {

    /**
     * Built during field initialisation, before the constructor body runs, so both receivers and
     * getLocationButton always see the same inner fragment.
     */
    private MapBoxMapFragment fragment = MapBoxMapFragment.newInstance();
    private MapWrapper mMapWrapper;
    /**
     * Holds only one pending listener, so a second getMapAsync call before the map is ready
     * replaces the first, and only the last caller is told.
     */
    private OnMapReadyListener onMapReadyListener;

    /**
     * On the map-ready broadcast, fetches the map from the inner fragment and caches it. The cache
     * lets later getMapAsync calls answer at once, and any listener already waiting is then told.
     * It hears one broadcast only (the inner fragment answers when its own map is ready), and the
     * location button receiver goes when the inner fragment's view leaves the window.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(MapBoxMapFragment.MAPBOX_MAP_READY_ACTION)) {
                NavigationDrawerFragment.getInstance().unregisterReceiver(this);
                fragment.getMapAsync(new MapWrapperMapFragment.OnMapReadyListener() {
                    @Override
                    public void onMapReady(MapWrapper mapWrapper) {
                        mMapWrapper = mapWrapper;
                        fragment.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                            public void onViewAttachedToWindow(View v) {
                            }

                            public void onViewDetachedFromWindow(View v) {
                                NavigationDrawerFragment.getInstance().unregisterReceiver(locationButtonReceiver);
                            }
                        });
                        // Null when nobody asked before the map was ready; such callers are
                        // answered later from mMapWrapper instead.
                        if(onMapReadyListener != null) {
                            onMapReadyListener.onMapReady(mapWrapper);
                        }
                    }
                });
            }
        }
    };

    /**
     * Assigned in the constructor and unregistered only when the inner fragment's view detaches,
     * so it reacts for the life of that view.
     */
    private final BroadcastReceiver locationButtonReceiver;

    /**
     * Registers through NavigationDrawerFragment.getInstance(), so that instance must exist before
     * this wrapper is constructed.
     */
    public MapBoxMapFragmentWrapper(Context context) {
        NavigationDrawerFragment instance = NavigationDrawerFragment.getInstance();
        instance.registerReceiver(receiver, new IntentFilter(MapBoxMapFragment.MAPBOX_MAP_READY_ACTION));
        locationButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if(intent.getAction().equalsIgnoreCase(MapWrapperUISettings.MY_LOCATION_BUTTON_ENABLED_ACTION)) {
                    // Null while the inner fragment is not attached; the broadcast is then dropped
                    // and the button keeps its current visibility.
                    Activity activity = fragment.getActivity();
                    // A broadcast without the extra counts as disabled, which hides the button.
                    final boolean enabled = intent.getBooleanExtra(MapWrapperUISettings.MY_LOCATION_BUTTON_ENABLED_KEY, false);
                    if(activity != null) {
                        // Visibility changes touch the view hierarchy, so they are posted to the
                        // activity's UI thread rather than run on the receiver's thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View locationButton = getLocationButton();
                                if(locationButton != null)
                                    locationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
                            }
                        });
                    }
                }
            }
        };
        instance.registerReceiver(locationButtonReceiver, new IntentFilter(MapWrapperUISettings.MY_LOCATION_BUTTON_ENABLED_ACTION));
    }

    @Override
    public View getLocationButton() {
        // The view is null before the inner fragment has created it or after it is destroyed, and
        // callers then get null.
        View view = fragment.getView();
        if(view != null) {
            return view.findViewById(R.id.mapBoxMyLocationButton);
        }
        return null;
    }

    @Override
    public void getMapAsync(OnMapReadyListener onMapReadyListener) {
        // Map not ready yet: store the listener for the map-ready receiver, which calls it once
        // the map arrives.
        if(mMapWrapper == null) {
            this.onMapReadyListener = onMapReadyListener;
        } else {
            onMapReadyListener.onMapReady(mMapWrapper);
        }

    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }
}
