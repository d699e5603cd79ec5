/*
 * Adapts a single Mapbox Marker to MapWrapperMarker, converting Google LatLng positions to Mapbox
 * ones and back. The map and MapView are held weakly and used only to show the info window.
 * setAlpha, setVisible and rotateMarker cast the marker to MarkerView, so they work only when it
 * was added as a marker view; on a plain Marker the cast throws ClassCastException.
 */
package map.mapbox;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.lang.ref.WeakReference;

import map.MapWrapperMarker;

public class MapBoxMarkerWrapper extends MapWrapperMarker {

    private Marker marker;
    /**
     * Written together with the context by setIcon and kept alongside the marker.
     */
    private Bitmap originalIcon;
    private WeakReference<Context> context;
    private final WeakReference<MapboxMap> mapBoxMap;
    private final WeakReference<MapView> mapView;

    public MapBoxMarkerWrapper(MapView mapView, MapboxMap mapboxMap, Marker marker) {
        this.mapView = new WeakReference<>(mapView);
        this.marker = marker;
        this.mapBoxMap = new WeakReference<>(mapboxMap);
    }

    @Override
    public void showInfoWindow() {
        // Mapbox needs both map and view to place the window; either weak reference may already
        // return null.
        marker.showInfoWindow(mapBoxMap.get(), mapView.get());
    }

    @Override
    public void remove() {
        marker.remove();
    }

    @Override
    public void setAlpha(float alpha) {
        ((MarkerView) marker).setAlpha(alpha);
    }

    @Override
    public void setVisible(boolean visible) {
        MarkerView markerView = (MarkerView) marker;
        // Skips the call when the visibility is already what was asked for.
        if(visible != markerView.isVisible()) {
            markerView.setVisible(visible);
        }
    }

    @Override
    public void setIcon(Context context, Bitmap icon) {
        originalIcon = icon;
        this.context = new WeakReference<>(context);
        marker.setIcon(IconFactory.getInstance(context).fromBitmap(originalIcon));
    }

    @Override
    public void setPosition(LatLng position) {
        marker.setPosition(new com.mapbox.mapboxsdk.geometry.LatLng(position.latitude, position.longitude));
    }

    @Override
    public LatLng getPosition() {
        com.mapbox.mapboxsdk.geometry.LatLng position = marker.getPosition();
        return new LatLng(position.getLatitude(), position.getLongitude());
    }

    @Override
    public boolean equalsToMarker(MapWrapperMarker markerWrapper) {
        // The argument must also be a MapBoxMarkerWrapper, or the cast throws. Equality rests on
        // the wrapped Marker, so two wrappers made for the same marker in separate callbacks
        // compare equal.
        MapBoxMarkerWrapper wrapper = (MapBoxMarkerWrapper) markerWrapper;
        return marker.equals(wrapper.marker);
    }

    @Override
    public void hideInfoWindow() {
        marker.hideInfoWindow();
    }

    /**
     * Sets the absolute rotation and then marks the view as not flat on the map.
     */
    @Override
    public void rotateMarker(float toRotation) {
        ((MarkerView)marker).setRotation(toRotation);
        ((MarkerView)marker).setFlat(false);
    }
}
