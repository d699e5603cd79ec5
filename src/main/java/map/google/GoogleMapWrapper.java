/*
 * Adapts an SDK GoogleMap to the app's MapWrapper abstraction, so callers work through wrapper
 * types instead of SDK objects. Options wrappers are turned into SDK options with toGoogleMaps,
 * and each object the map adds comes back inside its matching wrapper. Every listener setter
 * installs an anonymous SDK listener that forwards to the caller's listener, building a new marker
 * or camera-position wrapper for each event. Camera moves are built with CameraUpdateFactory and
 * animated rather than applied at once.
 */
package map.google;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import map.PolygonOptionsWrapper;
import map.PolygonWrapper;
import map.PolylineOptionsWrapper;
import map.PolylineWrapper;
import map.ProjectionWrapper;
import map.UiSettingsWrapper;

public class GoogleMapWrapper extends MapWrapper {

    /**
     * The single SDK map that every call goes to, handed over by GoogleMapMapFragmentWrapper once
     * the map is ready; nothing here reassigns it.
     */
    private GoogleMap map;

    public GoogleMapWrapper(GoogleMap googleMap) {
        this.map = googleMap;
    }

    @Override
    public void animateCamera(LatLngBounds bounds, int padding) {
        // Padding is in pixels inside the map view, and the SDK needs the map to have been laid
        // out before it can apply a bounds update.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    @Override
    public void setOnCameraIdleListener(final OnCameraIdleListener onCameraIdleListener) {
        // The SDK keeps one listener per event type, so calling this or any other setter here
        // again replaces the earlier listener.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    @Override
    public void setOnCameraMoveStartedListener(final OnCameraMoveStartedListener onCameraMoveStartedListener) {

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // reason is passed through unchanged as one of the SDK's REASON_ constants on
                // GoogleMap.OnCameraMoveStartedListener.
                onCameraMoveStartedListener.onCameraMoveStarted(reason);
            }
        });
    }

    @Override
    public LatLng getMyLocation() {
        // Requires the my-location layer to be enabled through setMyLocationEnabled and a current
        // fix, because the coordinates are read from the returned Location without a null check.
        Location loc = map.getMyLocation();
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    @Override
    public PolylineWrapper addPolyline(PolylineOptionsWrapper polylineOptions) {
        return new GoogleMapPolylineWrapper(map.addPolyline(polylineOptions.toGoogleMaps()));
    }

    @Override
    public int getMapMode() {
        // The mode is the SDK map type integer itself, so setMapMode expects the same
        // GoogleMap.MAP_TYPE_ constants.
        return map.getMapType();
    }

    @Override
    public void setMapMode(int mapMode) {
        map.setMapType(mapMode);
    }

    @Override
    public ProjectionWrapper getProjection() {
        // A new projection is requested on each call so that it matches the current camera.
        return new GoogleMapProjectionWrapper(map.getProjection());
    }

    @Override
    public PolygonWrapper addPolygon(PolygonOptionsWrapper polygonOptionsWrapper) {
        return new GoogleMapPolygonWrapper(map.addPolygon(polygonOptionsWrapper.toGoogleMaps()));
    }

    @Override
    public void setInfoWindowAdapter(final InfoWindowAdapter infoWindowAdapter) {

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return infoWindowAdapter.getInfoWindow(new GoogleMapMarkerWrapper(marker));
            }

            @Override
            public View getInfoContents(Marker marker) {
                return infoWindowAdapter.getInfoContents(new GoogleMapMarkerWrapper(marker));
            }
        });
    }

    @Override
    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener onInfoWindowClickListener) {
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                onInfoWindowClickListener.onInfoWindowClick(new GoogleMapMarkerWrapper(marker));
            }
        });
    }

    @Override
    public void setOnMapLoadedCallback(final OnMapLoadedCallback onMapLoadedCallback) {
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                onMapLoadedCallback.onMapLoaded();
            }
        });
    }

    @Override
    public void setOnCameraChangeListener(final OnCameraChangeListener onCameraChangeListener) {
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Only the target survives this conversion, so listeners here cannot read zoom,
                // bearing or tilt.
                onCameraChangeListener.onCameraChange(new GoogleMapCameraPositionWrapper(cameraPosition));
            }
        });
    }

    @Override
    public void setOnMarkerClickListener(final OnMarkerClickListener onMarkerClickListener) {

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click, so the SDK skips its default of centring the
                // camera on the marker and opening its info window.
                return onMarkerClickListener.onMarkerClick(new GoogleMapMarkerWrapper(marker));
            }
        });

    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    @Override
    public UiSettingsWrapper getUiSettings() {
        return new GoogleMapUISettingsWrapper(map.getUiSettings());
    }

    @Override
    public void setOnMyLocationChangeListener(final OnMyLocationChangeListener onMyLocationChangeListener) {
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        });
    }

    @Override
    public void animateCamera(LatLng latLng) {
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    @Override
    public CameraPositionWrapper getCameraPosition() {
        return new GoogleMapCameraPositionWrapper(map.getCameraPosition());
    }

    @Override
    public void clear() {
        // Removes every marker, polyline and polygon, so wrappers returned earlier then refer to
        // objects that are no longer on the map.
        map.clear();
    }

    @Override
    public void setOnMapClickListener(final OnMapClickListener onMapClickListener) {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                onMapClickListener.onMapClick(latLng);
            }
        });
    }

    @Override
    public MapWrapperMarker addMarker(MapWrapperMarkerOptions markerOptions) {
        // The marker is wrapped once here, separately from the per-event wrappers that the
        // listeners create around the same SDK marker.
        return new GoogleMapMarkerWrapper(map.addMarker(markerOptions.toGoogleMaps()));
    }

    @Override
    public void animateCamera(LatLng location, float zoom, float bearing, float tilt, final CancelableCallback cancelableCallback) {
        // All four camera values are set together. For example, zoom 15, bearing 90 and tilt 0
        // give a flat view with east at the top of the screen.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location)
                .bearing(bearing)
                .tilt(tilt)
                .zoom(zoom)
                .build();
        // cancelableCallback is called without a null check, so callers must always supply one.
        // onCancel fires when another camera movement or stopAnimation interrupts the animation.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                cancelableCallback.onFinish();
            }

            @Override
            public void onCancel() {
                cancelableCallback.onCancel();
            }
        });
    }
}
