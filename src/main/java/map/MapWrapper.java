/*
 * Provider-neutral map API over Google Maps and Mapbox. Init stores the chosen MapType in a static
 * field and, for Mapbox, initialises the Mapbox SDK with the token. getMapType then tells
 * factories such as MapWrapperMapFragment which implementation to build. Subclasses implement the
 * abstract camera, marker, shape and listener methods. Coordinates are passed as Google LatLng
 * values, and the nested callbacks use wrapper types, so callers never handle Mapbox classes
 * directly.
 */
package map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapbox.mapboxsdk.Mapbox;

import gr.iqs.iqtaxi_azure.R;

@SuppressWarnings("unused")
public abstract class MapWrapper {
    public static final String REQUEST_LAST_POSITION_ACTION = "gr.iqtaxi.client.REQUEST_LAST_POSITION_ACTION";
    public static final String RESPOND_LAST_POSITION_ACTION = "gr.iqtaxi.client.RESPOND_LAST_POSITION_ACTION";
    public static final String LAST_POSITION_KEY = "lastPositionKey";

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 0;
    /**
     * Shared by all static helpers; it stays null until Init runs.
     */
    private static MapType _mapType;

    public static MapType getMapType() {
        return _mapType;
    }

    /**
     * Must run before any map is created. Calling it again replaces the stored type, and the token
     * is used only when MAPBOX is selected.
     */
    public static void Init(Context context, MapType mapType, String mapBoxToken) {
        _mapType = mapType;
        if (_mapType == MapType.MAPBOX) {
            Mapbox.getInstance(context, mapBoxToken);
        }
    }

    /**
     * Returns true without checking anything unless Google Maps is the selected provider. Only
     * then can a failed package lookup make it return false.
     */
    public static boolean isGoogleMapsInstalled(Context context) {
        boolean googleMapsInstalled = true;
        if (_mapType == MapType.GOOGLE_MAPS) {
            try {
                context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            } catch (PackageManager.NameNotFoundException e) {
                googleMapsInstalled = false;
            }
        }
        return googleMapsInstalled;
    }

    /**
     * Compares the positions in microdegrees truncated to int: both the latitude and the longitude
     * difference must be at most 10 units. Example: a latitude change of 0.000008 degrees gives 8
     * and counts as negligible, while 0.00002 gives 20 and does not. Ten microdegrees of latitude
     * is about 1.1 m.
     */
    public static boolean negligibleMovement(com.google.android.gms.maps.model.LatLng latLng, com.google.android.gms.maps.model.LatLng lastPosition) {
        int currentLatitude = (int) (latLng.latitude * 1E6);
        int currentLongitude = (int) (latLng.longitude * 1E6);
        int lastLatitude = (int) (lastPosition.latitude * 1E6);
        int lastLongitude = (int) (lastPosition.longitude * 1E6);

        int latDiff = Math.abs(currentLatitude - lastLatitude);
        int lonDiff = Math.abs(currentLongitude - lastLongitude);

        return (latDiff <= 10) && (lonDiff <= 10);
    }

    /**
     * Abstract operations that each subclass maps onto its own SDK. Points arrive as Google
     * LatLng, so a Mapbox subclass has to translate them for its SDK.
     */
    public abstract UiSettingsWrapper getUiSettings();

    public abstract void clear();

    public abstract ProjectionWrapper getProjection();

    public abstract void setMyLocationEnabled(boolean value);

    public abstract PolylineWrapper addPolyline(PolylineOptionsWrapper polylineOptionsWrapper);


    public abstract void setOnCameraIdleListener(OnCameraIdleListener listener);

    public abstract void snapshot(SnapshotReadyCallback callback);

    public abstract void animateCamera(LatLngBounds bounds, int padding);

    public abstract void animateCamera(com.google.android.gms.maps.model.LatLng latLng, float zoom, float bearing, float tilt, CancelableCallback cancelableCallback);

    public abstract void animateCamera(com.google.android.gms.maps.model.LatLng latLng);

    public abstract CameraPositionWrapper getCameraPosition();

    public abstract PolygonWrapper addPolygon(PolygonOptionsWrapper polygonOptionsWrapper);

    public abstract int getMapMode();

    public abstract void setMapMode(int mapType);

    public abstract LatLng getMyLocation();

    public abstract void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener);

    public abstract MapWrapperMarker addMarker(MapWrapperMarkerOptions markerOptions);

    public abstract void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter);

    public abstract void setOnMarkerClickListener(MapWrapper.OnMarkerClickListener onMarkerClickListener);

    public abstract void setOnMyLocationChangeListener(OnMyLocationChangeListener onMyLocationChangeListener);

    public abstract void setOnMapLoadedCallback(OnMapLoadedCallback onMapLoadedCallback);

    public abstract void setOnMapClickListener(OnMapClickListener onMapClickListener);

    public abstract void setOnCameraChangeListener(OnCameraChangeListener onCameraChangeListener);

    public abstract void setOnInfoWindowClickListener(OnInfoWindowClickListener onInfoWindowClickListener);


    /**
     * Each provider carries the string resource id of its display name, read through getStringID.
     */
    public enum MapType {
        GOOGLE_MAPS(R.string.googleMaps),
        MAPBOX(R.string.mapBox);
        private final int stringID;

        MapType(int stringID) {
            this.stringID = stringID;
        }

        public int getStringID() {
            return stringID;
        }
    }

    /**
     * None of these callbacks takes a Mapbox type: markers and camera positions arrive as wrapper
     * objects and clicks as Google LatLng, so listeners are written once for both providers.
     */
    public interface InfoWindowAdapter {
        View getCenterMarker();

        View getInfoWindow(MapWrapperMarker mapWrapperMarker);

        View getInfoContents(MapWrapperMarker mapWrapperMarker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location event);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(MapWrapperMarker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPositionWrapper cameraPosition);
    }

    public interface OnMapClickListener {
        void onMapClick(com.google.android.gms.maps.model.LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(MapWrapperMarker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
