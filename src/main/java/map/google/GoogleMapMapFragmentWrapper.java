/*
 * Adapts an SDK MapFragment to the app's map fragment abstraction. It exposes the underlying
 * fragment, finds the location button inside the map's view tree, and turns the SDK's asynchronous
 * map-ready callback into one that hands back a GoogleMapWrapper.
 */
package map.google;

import android.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import map.MapWrapperMapFragment;

public class GoogleMapMapFragmentWrapper extends MapWrapperMapFragment {

    public MapFragment fragment;

    public GoogleMapMapFragmentWrapper(MapFragment mapFragment) {
        fragment = mapFragment;
    }

    @Override
    public View getLocationButton() {
        // The location button sits next to the view with id 1 inside the map's view tree
        View mapView = fragment.getView();
        // The fragment has no view until it has been created, so null is returned instead of
        // searching a view tree that does not exist yet.
        if (mapView != null) {
            return ((View) mapView.findViewById(1).getParent()).findViewById(2);
        } else {
            return null;
        }
    }

    @Override
    public void getMapAsync(final OnMapReadyListener onMapReadyListener) {
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                onMapReadyListener.onMapReady(new GoogleMapWrapper(googleMap));
            }
        });
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }
}
