/*
 * Wraps one SDK Marker and forwards each call to it, converting a Bitmap icon into a
 * BitmapDescriptor on the way.
 */
package map.google;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import map.MapWrapperMarker;

public class GoogleMapMarkerWrapper extends MapWrapperMarker {

    private final Marker marker;

    public GoogleMapMarkerWrapper(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void showInfoWindow() {
        marker.showInfoWindow();
    }

    @Override
    public void remove() {
        marker.remove();
    }

    @Override
    public void setAlpha(float alpha) {
        marker.setAlpha(alpha);
    }

    @Override
    public void setIcon(Context context, Bitmap bitmap) {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    @Override
    public void setVisible(boolean visible) {
        marker.setVisible(visible);
    }

    @Override
    public void setPosition(LatLng latLng) {
        marker.setPosition(latLng);
    }

    @Override
    public LatLng getPosition() {
        return marker.getPosition();
    }

    @Override
    public boolean equalsToMarker(MapWrapperMarker marker) {
        // The argument must be a GoogleMapMarkerWrapper, otherwise the cast throws
        // ClassCastException. Equality comes from the SDK markers, so two wrappers created
        // separately around one marker still match, as happens when the map callbacks build a new
        // wrapper for each event.
        GoogleMapMarkerWrapper m = (GoogleMapMarkerWrapper) marker;
        return this.marker.equals(m.marker);
    }

    @Override
    public void hideInfoWindow() {
        marker.hideInfoWindow();
    }

    @Override
    public void rotateMarker(float toRotation) {
        marker.setRotation(toRotation);
        // A non-flat marker faces the camera, so the rotation is applied relative to the screen
        // rather than to the map surface.
        marker.setFlat(false);
    }
}
