/*
 * Adapts a MapboxMap to the MapWrapper contract, using Google Maps LatLng and LatLngBounds at the
 * boundary and converting to and from Mapbox geometry with the two static helpers. The map is held
 * strongly, while the MapView and Context are held through weak references and handed on to the
 * marker and settings wrappers. Each listener setter wraps the caller's listener in a Mapbox
 * listener that converts the arguments. Marker callbacks build a fresh MapBoxMarkerWrapper on
 * every call, so callers should compare markers with equalsToMarker rather than by reference.
 */
package map.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import gr.iqs.iqtaxi_azure.R;

import java.lang.ref.WeakReference;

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

public class MapBoxMapWrapper extends MapWrapper {

    /**
     * Weak, so get() can return null once the view is collected; that null is then passed into any
     * marker wrappers built afterwards.
     */
    private final WeakReference<MapView> mapView;
    private final MapboxMap mapBoxMap;
    private final WeakReference<Context> context;

    public MapBoxMapWrapper(MapView mapView, MapboxMap mapboxMap, Context context) {
        this.mapView = new WeakReference<>(mapView);
        this.mapBoxMap = mapboxMap;
        this.context = new WeakReference<>(context);

        // The marker-view click listener is installed only when a map is supplied. It returns
        // true, which reports every marker-view click as handled.
        if(mapboxMap != null) {
            mapboxMap.getMarkerViewManager().setOnMarkerViewClickListener(new MapboxMap.OnMarkerViewClickListener() {
                @Override
                public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter markerViewAdapter) {
                    return true;
                }
            });
        }
    }

    /**
     * Copies latitude and longitude field by field; nothing else on the Mapbox point carries over.
     */
    public static LatLng toGoogleLatLng(com.mapbox.mapboxsdk.geometry.LatLng location) {
        return new LatLng(location.getLatitude(),
                location.getLongitude());
    }

    public static com.mapbox.mapboxsdk.geometry.LatLng fromGoogleLatLng(LatLng center) {
        return new com.mapbox.mapboxsdk.geometry.LatLng(center.latitude, center.longitude);
    }

    @Override
    public void animateCamera(LatLngBounds bounds, int padding) {
        // The builder is fed both corners and builds the bounds that enclose them, so the Mapbox
        // bounds cover the same box as the Google bounds.
        com.mapbox.mapboxsdk.geometry.LatLngBounds mapboxBounds = new com.mapbox.mapboxsdk.geometry.LatLngBounds.Builder()
                .include(fromGoogleLatLng(bounds.northeast))
                .include(fromGoogleLatLng(bounds.southwest))
                .build();
        mapBoxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapboxBounds, padding));
    }

    @Override
    public void setOnCameraIdleListener(final OnCameraIdleListener onCameraIdleListener) {
        mapBoxMap.setOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    @Override
    public void setOnCameraMoveStartedListener(final OnCameraMoveStartedListener onCameraMoveStartedListener) {
        mapBoxMap.setOnCameraMoveStartedListener(new MapboxMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                onCameraMoveStartedListener.onCameraMoveStarted(reason);
            }
        });
    }

    @Override
    public LatLng getMyLocation() {
        Location location = mapBoxMap.getMyLocation();
        // Mapbox reports null when no fix is known yet.
        if(location == null) {
            // No fix is returned as (0.0, 0.0), which callers cannot tell apart from a real
            // position at that coordinate.
            return new LatLng(0.0, 0.0);
        } else {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public PolylineWrapper addPolyline(PolylineOptionsWrapper polylineOptions) {
        return new MapBoxPolylineWrapper(mapBoxMap.addPolyline(polylineOptions.toMapBox()));
    }

    @Override
    public int getMapMode() {
        String styleUrl = mapBoxMap.getStyleUrl();
        // Only the exact streets style URL counts as normal. Any other value, including the
        // satellite style, a custom style or null, is reported as MAP_TYPE_SATELLITE.
        return "mapbox://styles/mapbox/streets-v10".equals(styleUrl) ? MAP_TYPE_NORMAL : MAP_TYPE_SATELLITE;
    }

    @Override
    public void setMapMode(int mapMode) {
        // Modes other than normal and satellite fall through both branches and leave the style
        // unchanged.
        if(mapMode == MAP_TYPE_NORMAL) {
            mapBoxMap.setStyle("mapbox://styles/mapbox/streets-v10");
        } else if(mapMode == MAP_TYPE_SATELLITE) {
            mapBoxMap.setStyle("mapbox://styles/mapbox/satellite-streets-v10");
        }
    }

    @Override
    public ProjectionWrapper getProjection() {
        return new MapBoxProjectionWrapper(mapBoxMap.getProjection());
    }

    @Override
    public PolygonWrapper addPolygon(PolygonOptionsWrapper polygonOptionsWrapper) {
        return new MapBoxPolygonWrapper(mapBoxMap.addPolygon(polygonOptionsWrapper.toMapBox()));
    }

    @Override
    public void setInfoWindowAdapter(final InfoWindowAdapter infoWindowAdapter) {
        mapBoxMap.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {
            @Nullable
            @Override
            public View getInfoWindow(@NonNull Marker marker) {
                // Asks the caller for a full window first. If that returns null, it falls back to
                // the caller's contents view, each time through a new marker wrapper.
                View result = infoWindowAdapter.getInfoWindow(new MapBoxMarkerWrapper(mapView.get(), mapBoxMap, marker));
                if(result == null)
                    return infoWindowAdapter.getInfoContents(new MapBoxMarkerWrapper(mapView.get(), mapBoxMap, marker));
                return result;
            }

            public View getInfoContents(Marker marker) {
                return infoWindowAdapter.getInfoContents(new MapBoxMarkerWrapper(mapView.get(), mapBoxMap, marker));
            }
        });
    }

    @Override
    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener onInfoWindowClickListener) {
        mapBoxMap.setOnInfoWindowClickListener(new MapboxMap.OnInfoWindowClickListener() {
            @Override
            public boolean onInfoWindowClick(@NonNull Marker marker) {
                onInfoWindowClickListener.onInfoWindowClick(new MapBoxMarkerWrapper(mapView.get(), mapBoxMap, marker));
                // Returns false, so the click is not reported to Mapbox as consumed.
                return false;
            }
        });
    }

    @Override
    public void setOnMapLoadedCallback(OnMapLoadedCallback onMapLoadedCallback) {
        // Calls the callback at once on the caller's thread, without waiting for Mapbox to finish
        // loading the map.
        onMapLoadedCallback.onMapLoaded();
    }

    @Override
    public void setOnCameraChangeListener(final OnCameraChangeListener onCameraChangeListener) {
        mapBoxMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                onCameraChangeListener.onCameraChange(new MapBoxCameraPositionWrapper(position));
            }
        });
    }

    @Override
    public void setOnMarkerClickListener(final OnMarkerClickListener onMarkerClickListener) {
        mapBoxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker) {
                return onMarkerClickListener.onMarkerClick(new MapBoxMarkerWrapper(mapView.get(), mapBoxMap, marker));
            }
        });
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        mapBoxMap.setMyLocationEnabled(myLocationEnabled);
    }

    @Override
    public UiSettingsWrapper getUiSettings() {
        // Builds a new settings wrapper on each call. All of them share the map's single
        // UiSettings, and the context they get may already be null.
        return new MapWrapperUISettings(context.get(), mapBoxMap.getUiSettings());
    }

    @Override
    public void setOnMyLocationChangeListener(final OnMyLocationChangeListener onMyLocationChangeListener) {
        mapBoxMap.setOnMyLocationChangeListener(new MapboxMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(@Nullable Location location) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        });
    }

    @Override
    public void animateCamera(LatLng location) {
        CameraUpdate update = CameraUpdateFactory.newLatLng(new com.mapbox.mapboxsdk.geometry.LatLng(location.latitude, location.longitude));
        // Both callbacks are empty, so this overload offers no way to learn when the animation
        // ends or is cancelled.
        mapBoxMap.animateCamera(update, new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        // True from API 22 up. For example, on API 21 the map is not captured and the bundled
        // drawable is returned instead.
        boolean canTakeSnapshot = Build.VERSION.SDK_INT > 21;
        if(canTakeSnapshot) {
            mapBoxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    callback.onSnapshotReady(snapshot);
                }
            });
        } else {
            // Decoded synchronously from the context held here, so that context must still be
            // alive when no snapshot can be taken.
            callback.onSnapshotReady(BitmapFactory.decodeResource(context.get().getResources(), R.drawable.iq_marker_transparent_half));
        }
    }

    @Override
    public CameraPositionWrapper getCameraPosition() {
        return new MapBoxCameraPositionWrapper(mapBoxMap.getCameraPosition());
    }

    @Override
    public void clear() {
        mapBoxMap.clear();
    }

    @Override
    public void setOnMapClickListener(final OnMapClickListener onMapClickListener) {
        mapBoxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public void onMapClick(@NonNull com.mapbox.mapboxsdk.geometry.LatLng point) {
                onMapClickListener.onMapClick(new LatLng(point.getLatitude(), point.getLongitude()));
            }
        });
    }

    @Override
    public MapWrapperMarker addMarker(MapWrapperMarkerOptions markerOptions) {
        // The options need the context to build their Mapbox form, and the new Mapbox marker is
        // returned inside a wrapper that shares this view and map.
        return new MapBoxMarkerWrapper(mapView.get(), mapBoxMap, mapBoxMap.addMarker(markerOptions.toMapBox(context.get())));
    }

    @Override
    public void animateCamera(LatLng latLng, float zoom, float bearing, float tilt, final CancelableCallback cancelableCallback) {
        // All four camera fields are set on the builder, so their order does not matter; the
        // result replaces the whole camera position.
        CameraPosition.Builder position = new CameraPosition.Builder();
        position.bearing(bearing);
        position.zoom(zoom);
        position.target(new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude));
        position.tilt(tilt);
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position.build());
        // Forwards both outcomes to the caller's callback, which therefore must not be null.
        mapBoxMap.animateCamera(update, new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
                cancelableCallback.onCancel();
            }

            @Override
            public void onFinish() {
                cancelableCallback.onFinish();
            }
        });
    }
}
