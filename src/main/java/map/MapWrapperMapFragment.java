/*
 * Factory plus abstract handle for the map fragment of the selected provider. newInstance picks
 * the Google or Mapbox wrapper from MapWrapper.getMapType(). getMapAsync later hands the ready map
 * to an OnMapReadyListener as a MapWrapper.
 */
package map;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.MapFragment;

import map.google.GoogleMapMapFragmentWrapper;
import map.mapbox.MapBoxMapFragmentWrapper;

public abstract class MapWrapperMapFragment {
    public static MapWrapperMapFragment newInstance(Context context) {
        MapWrapperMapFragment mapFragment = null;
        MapWrapper.MapType mapType = MapWrapper.getMapType();
        // MapWrapper.Init must have run first, because switching on a null type throws
        // NullPointerException.
        switch (mapType) {
            case GOOGLE_MAPS:
                mapFragment = new GoogleMapMapFragmentWrapper(MapFragment.newInstance());
                break;
            case MAPBOX:
                mapFragment = new MapBoxMapFragmentWrapper(context);
                break;
        }
        return mapFragment;
    }

    public abstract Fragment getFragment();

    public abstract View getLocationButton();

    public abstract void getMapAsync(OnMapReadyListener onMapReadyListener);

    public interface OnMapReadyListener {
        void onMapReady(MapWrapper mapWrapper);
    }
}
