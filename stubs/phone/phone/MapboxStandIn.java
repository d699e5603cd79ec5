package phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.services.android.telemetry.location.LocationEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Mapbox 5.5 renderer, whose native code (libmapbox-gl, an Android library)
 * can't load on a JVM: Mapbox.getInstance and MapView.onStart fail and no map ever comes. These
 * shadows (listed in robolectric.properties) replace the native parts: Mapbox.getInstance keeps the
 * context and token; MapView hosts the StandInMap drawing and hands out one MapboxMap once it
 * is started, on the main looper; the MapboxMap keeps its annotations (the library's own Marker,
 * MarkerView, Polyline and Polygon objects), camera, listeners, settings and my-location, and
 * lets StandInMap move the camera, project and draw. Only what the app calls is answered.
 */
public class MapboxStandIn {

    /** Keeps the context and the token; no telemetry, no connectivity receiver. */
    @Implements(value = Mapbox.class, isInAndroidSdk = false)
    public static class ShadowMapbox {
        @Implementation
        public static synchronized Mapbox getInstance(Context context, String accessToken) {
            Mapbox instance = ReflectionHelpers.getStaticField(Mapbox.class, "INSTANCE");
            if (instance == null || ReflectionHelpers.getField(instance, "context") != context.getApplicationContext()) {
                instance = ReflectionHelpers.callConstructor(Mapbox.class,
                        ClassParameter.from(Context.class, context.getApplicationContext()),
                        ClassParameter.from(String.class, accessToken),
                        ClassParameter.from(LocationEngine.class, null));
                ReflectionHelpers.setStaticField(Mapbox.class, "INSTANCE", instance);
            }
            ReflectionHelpers.setField(instance, "accessToken", accessToken);
            return instance;
        }

        @Resetter
        public static void reset() {
            ReflectionHelpers.setStaticField(Mapbox.class, "INSTANCE", null);
        }
    }

    /** The map view: the drawing inside, the map once started. */
    @Implements(value = MapView.class, isInAndroidSdk = false)
    public static class ShadowMapView extends ShadowViewGroup {
        @RealObject
        MapView real;
        MapboxMap map;
        private boolean ready;
        private final List<OnMapReadyCallback> waiting = new ArrayList<>();

        @Implementation
        protected void __constructor__(Context context) {
            build(context);
        }

        @Implementation
        protected void __constructor__(Context context, AttributeSet attrs) {
            build(context);
        }

        @Implementation
        protected void __constructor__(Context context, AttributeSet attrs, int defStyle) {
            build(context);
        }

        @Implementation
        protected void __constructor__(Context context, MapboxMapOptions options) {
            build(context);
        }

        private void build(Context context) {
            map = Shadow.newInstanceOf(MapboxMap.class);
            ShadowMapboxMap s = Shadow.extract(map);
            s.mapView = real;
            real.addView(s.engine.view(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Implementation
        public void onCreate(Bundle savedInstanceState) {
        }

        /** The style "loads" and the map is handed out, on the main looper. */
        @Implementation
        public void onStart() {
            if (!ready) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    ready = true;
                    List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
                    waiting.clear();
                    for (OnMapReadyCallback callback : callbacks) {
                        callback.onMapReady(map);
                    }
                });
            }
        }

        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            if (ready) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
            } else {
                waiting.add(callback);
            }
        }

        @Implementation
        public void onResume() {
        }

        @Implementation
        public void onPause() {
        }

        @Implementation
        public void onStop() {
        }

        @Implementation
        public void onLowMemory() {
        }

        @Implementation
        public void onSaveInstanceState(Bundle outState) {
        }

        @Implementation
        public void onDestroy() {
            waiting.clear();
            ((ShadowMapboxMap) Shadow.extract(map)).engine.release();
        }
    }

    static class Engine extends StandInMap {
        final ShadowMapboxMap map;

        Engine(ShadowMapboxMap map) {
            super("Mapbox", 0xFFDDE6EA);
            this.map = map;
        }

        @Override
        protected List<Item> items() {
            List<Item> out = new ArrayList<>();
            for (Annotation a : map.annotations) {
                if (a instanceof Polygon && ((Polygon) a).getAlpha() > 0) {
                    List<LatLng> p = new ArrayList<>(((Polygon) a).getPoints());
                    if (!p.isEmpty()) {
                        p.add(p.get(0));
                    }
                    out.add(new Item(false, points(p), null, ((Polygon) a).getStrokeColor()));
                } else if (a instanceof Polyline && ((Polyline) a).getAlpha() > 0) {
                    out.add(new Item(false, points(((Polyline) a).getPoints()), null, ((Polyline) a).getColor()));
                }
            }
            for (Annotation a : map.annotations) {
                if (a instanceof Marker && (!(a instanceof MarkerView) || ((MarkerView) a).isVisible())) {
                    LatLng p = ((Marker) a).getPosition();
                    out.add(new Item(true, new double[][]{{p.getLatitude(), p.getLongitude()}}, ((Marker) a).getTitle(), 0xFF43A047));
                }
            }
            return out;
        }

        private static double[][] points(List<LatLng> list) {
            double[][] out = new double[list.size()][];
            for (int i = 0; i < out.length; i++) {
                out[i] = new double[]{list.get(i).getLatitude(), list.get(i).getLongitude()};
            }
            return out;
        }

        @Override
        protected void moveStarted(int reason) {
            if (map.moveStarted != null) {
                map.moveStarted.onCameraMoveStarted(reason);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void moved() {
            if (map.change != null) {
                map.change.onCameraChange(map.getCameraPosition());
            }
        }

        @Override
        protected void idle() {
            if (map.idle != null) {
                map.idle.onCameraIdle();
            }
        }

        @Override
        protected void myLocationChanged(Location location) {
            if (map.myLocation != null) {
                map.myLocation.onMyLocationChange(location);
            }
        }

        @Override
        protected void clicked(double atLat, double atLng) {
            if (map.mapClick != null) {
                map.mapClick.onMapClick(new LatLng(atLat, atLng));
            }
        }

        @Override
        public boolean tapMarker(String title) {
            for (Annotation a : new ArrayList<>(map.annotations)) {
                if (a instanceof Marker && title.equals(((Marker) a).getTitle())
                        && (!(a instanceof MarkerView) || ((MarkerView) a).isVisible())) {
                    if (map.markerClick != null) {
                        map.markerClick.onMarkerClick((Marker) a);
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        protected int gestureReason() {
            return MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE;
        }
    }

    @Implements(value = MapboxMap.class, isInAndroidSdk = false)
    @SuppressWarnings("deprecation")
    public static class ShadowMapboxMap {
        @RealObject
        MapboxMap real;
        MapView mapView;
        final Engine engine = new Engine(this);
        final List<Annotation> annotations = new ArrayList<>();
        String style = "mapbox://styles/mapbox/streets-v10";
        UiSettings uiSettings;
        MarkerViewManager markerViewManager;
        MapboxMap.OnCameraMoveStartedListener moveStarted;
        MapboxMap.OnCameraIdleListener idle;
        MapboxMap.OnMapClickListener mapClick;
        MapboxMap.OnCameraChangeListener change;
        MapboxMap.OnMyLocationChangeListener myLocation;
        MapboxMap.OnMarkerClickListener markerClick;
        MapboxMap.OnInfoWindowClickListener infoWindowClick;
        MapboxMap.InfoWindowAdapter infoWindowAdapter;
        private long nextId;

        @Implementation
        public CameraPosition getCameraPosition() {
            return new CameraPosition.Builder().target(new LatLng(engine.lat, engine.lng))
                    .zoom(engine.zoom).tilt(engine.tilt).bearing(engine.bearing).build();
        }

        /** The camera an update leads to; the library's "unchanged" values (-1) keep the current one. */
        private double[] target(CameraUpdate update) {
            CameraPosition p = update.getCameraPosition(real);
            double n = Double.NaN;
            return new double[]{p.target == null ? n : p.target.getLatitude(), p.target == null ? n : p.target.getLongitude(),
                    p.zoom < 0 ? n : p.zoom, p.bearing < 0 ? n : p.bearing, p.tilt < 0 ? n : p.tilt};
        }

        private static StandInMap.Callback wrap(MapboxMap.CancelableCallback callback) {
            return callback == null ? null : new StandInMap.Callback() {
                @Override
                public void finish() {
                    callback.onFinish();
                }

                @Override
                public void cancel() {
                    callback.onCancel();
                }
            };
        }

        @Implementation
        public void moveCamera(CameraUpdate update) {
            moveCamera(update, null);
        }

        @Implementation
        public void moveCamera(CameraUpdate update, MapboxMap.CancelableCallback callback) {
            engine.move(target(update), false, MapboxMap.OnCameraMoveStartedListener.REASON_API_ANIMATION, wrap(callback));
        }

        @Implementation
        public void animateCamera(CameraUpdate update) {
            animateCamera(update, null);
        }

        @Implementation
        public void animateCamera(CameraUpdate update, MapboxMap.CancelableCallback callback) {
            engine.move(target(update), true, MapboxMap.OnCameraMoveStartedListener.REASON_API_ANIMATION, wrap(callback));
        }

        @Implementation
        public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
            int pad = padding == null || padding.length == 0 ? 0 : padding[0];
            double[] c = engine.fit(bounds.getLatSouth(), bounds.getLonWest(), bounds.getLatNorth(), bounds.getLonEast(), pad);
            return new CameraPosition.Builder().target(new LatLng(c[0], c[1])).zoom(c[2]).bearing(engine.bearing).tilt(engine.tilt).build();
        }

        private <T extends Annotation> T attach(T annotation) {
            annotation.setId(nextId++);
            // The annotation reports its changes and removal to this map; a MarkerView is not
            // given the view manager (there are no marker views to animate here).
            ReflectionHelpers.setField(Annotation.class, annotation, "mapboxMap", real);
            annotations.add(annotation);
            engine.invalidate();
            return annotation;
        }

        @Implementation
        public Marker addMarker(MarkerOptions options) {
            return attach(options.getMarker());
        }

        @Implementation
        public Marker addMarker(BaseMarkerOptions options) {
            return attach(options.getMarker());
        }

        @Implementation
        public MarkerView addMarker(BaseMarkerViewOptions options) {
            return attach((MarkerView) options.getMarker());
        }

        @Implementation
        public Polyline addPolyline(PolylineOptions options) {
            return attach(options.getPolyline());
        }

        @Implementation
        public Polygon addPolygon(PolygonOptions options) {
            return attach(options.getPolygon());
        }

        @Implementation
        public void updateMarker(Marker marker) {
            engine.invalidate();
        }

        @Implementation
        public void updatePolyline(Polyline polyline) {
            engine.invalidate();
        }

        @Implementation
        public void updatePolygon(Polygon polygon) {
            engine.invalidate();
        }

        @Implementation
        public void removeAnnotation(Annotation annotation) {
            annotations.remove(annotation);
            engine.invalidate();
        }

        @Implementation
        public void clear() {
            annotations.clear();
            engine.invalidate();
        }

        @Implementation
        public List<Annotation> getAnnotations() {
            return new ArrayList<>(annotations);
        }

        @Implementation
        public List<Marker> getMarkers() {
            List<Marker> out = new ArrayList<>();
            for (Annotation a : annotations) {
                if (a instanceof Marker) {
                    out.add((Marker) a);
                }
            }
            return out;
        }

        @Implementation
        public MarkerViewManager getMarkerViewManager() {
            if (markerViewManager == null) {
                markerViewManager = new MarkerViewManager(mapView);
            }
            return markerViewManager;
        }

        @Implementation
        public void setStyle(String url) {
            style = url;
            engine.invalidate();
        }

        @Implementation
        public String getStyleUrl() {
            return style;
        }

        @Implementation
        public UiSettings getUiSettings() {
            if (uiSettings == null) {
                uiSettings = Shadow.newInstanceOf(UiSettings.class);
                ((ShadowUiSettings) Shadow.extract(uiSettings)).engine = engine;
            }
            return uiSettings;
        }

        @Implementation
        public Projection getProjection() {
            Projection projection = Shadow.newInstanceOf(Projection.class);
            ((ShadowProjection) Shadow.extract(projection)).engine = engine;
            return projection;
        }

        @Implementation
        public void setMyLocationEnabled(boolean enabled) {
            engine.setMyLocationEnabled(enabled);
        }

        @Implementation
        public Location getMyLocation() {
            return engine.myLocationEnabled ? engine.myLocation : null;
        }

        @Implementation
        public void setOnMyLocationChangeListener(MapboxMap.OnMyLocationChangeListener l) {
            myLocation = l;
        }

        @Implementation
        public void setOnCameraMoveStartedListener(MapboxMap.OnCameraMoveStartedListener l) {
            moveStarted = l;
        }

        @Implementation
        public void setOnCameraIdleListener(MapboxMap.OnCameraIdleListener l) {
            idle = l;
        }

        @Implementation
        public void setOnCameraChangeListener(MapboxMap.OnCameraChangeListener l) {
            change = l;
        }

        @Implementation
        public void setOnMapClickListener(MapboxMap.OnMapClickListener l) {
            mapClick = l;
        }

        @Implementation
        public void setOnMarkerClickListener(MapboxMap.OnMarkerClickListener l) {
            markerClick = l;
        }

        @Implementation
        public void setOnInfoWindowClickListener(MapboxMap.OnInfoWindowClickListener l) {
            infoWindowClick = l;
        }

        @Implementation
        public void setInfoWindowAdapter(MapboxMap.InfoWindowAdapter adapter) {
            infoWindowAdapter = adapter;
        }

        @Implementation
        public void snapshot(MapboxMap.SnapshotReadyCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Bitmap bitmap = engine.snapshot();
                callback.onSnapshotReady(bitmap);
            });
        }
    }

    @Implements(value = UiSettings.class, isInAndroidSdk = false)
    public static class ShadowUiSettings {
        StandInMap engine;
        boolean compass = true;
        boolean zoomControls;
        boolean scroll = true;
        boolean zoom = true;
        boolean rotate = true;
        boolean tilt = true;

        @Implementation
        public void setCompassEnabled(boolean b) {
            compass = b;
        }

        @Implementation
        public void setZoomControlsEnabled(boolean b) {
            zoomControls = b;
        }

        @Implementation
        public void setScrollGesturesEnabled(boolean b) {
            scroll = b;
            if (engine != null) {
                engine.scrollGestures = b;
            }
        }

        @Implementation
        public void setRotateGesturesEnabled(boolean b) {
            rotate = b;
        }

        @Implementation
        public void setAllGesturesEnabled(boolean b) {
            setScrollGesturesEnabled(b);
            zoom = b;
            rotate = b;
            tilt = b;
        }
    }

    /** Live, as the library's projection is. */
    @Implements(value = Projection.class, isInAndroidSdk = false)
    public static class ShadowProjection {
        StandInMap engine;

        @Implementation
        public PointF toScreenLocation(LatLng p) {
            float[] xy = engine.toScreen(p.getLatitude(), p.getLongitude());
            return new PointF(xy[0], xy[1]);
        }

        @Implementation
        public LatLng fromScreenLocation(PointF p) {
            double[] ll = engine.fromScreen(p.x, p.y);
            return new LatLng(ll[0], ll[1]);
        }
    }
}
