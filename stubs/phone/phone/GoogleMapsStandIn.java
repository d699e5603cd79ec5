/*
 * Robolectric shadows stand in for the map classes. ShadowGoogleMap keeps every added marker,
 * polyline and polygon in its own list, and each shape's shadow points back to it so it can remove
 * itself or ask for a redraw. Its Engine turns the visible shapes into items to draw and passes
 * camera, location and click events to the one listener of each kind that was last set.
 * ShadowMapFragment creates the map with its first view; getMapAsync callbacks wait until that
 * view exists and then run on the main looper.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Google Maps renderer (Play services maps 17), which can't run on a JVM: its
 * MapFragment shows an error text and never calls back. These shadows (listed in
 * robolectric.properties) keep the map's objects in memory and let StandInMap move the camera,
 * project, follow the GPS and draw. Only what the app's map.google wrappers call is answered.
 * The map's view keeps view ids 1 (the map) and 2 (the my-location button beside it), which
 * GoogleMapMapFragmentWrapper.getLocationButton looks up as in the real map view.
 */
public class GoogleMapsStandIn {

    private static ShadowGoogleMap shadow(GoogleMap map) {
        return Shadow.extract(map);
    }

    /** The engine of a map: Google's camera-move reasons and listeners. */
    static class Engine extends StandInMap {
        final ShadowGoogleMap map;

        Engine(ShadowGoogleMap map) {
            super("Google Maps", 0xFFE8E4D8);
            this.map = map;
        }

        /**
         * Less reaches the drawing than the real map shows: a polygon passes only its stroke
         * colour, so it has no fill. A polyline's width is not passed on. A marker passes one
         * fixed colour and its title, while its icon, alpha, rotation and flat flag are left out,
         * where the real map draws the marker's icon.
         */
        @Override
        protected List<Item> items() {
            List<Item> out = new ArrayList<>();
            for (Polygon p : map.polygons) {
                ShadowPolygon s = Shadow.extract(p);
                if (s.visible) {
                    out.add(new Item(false, points(s.points, true), null, s.strokeColor));
                }
            }
            for (Polyline p : map.polylines) {
                ShadowPolyline s = Shadow.extract(p);
                if (s.visible) {
                    out.add(new Item(false, points(s.points, false), null, s.color));
                }
            }
            for (Marker m : map.markers) {
                ShadowMarker s = Shadow.extract(m);
                if (s.visible && s.position != null) {
                    out.add(new Item(true, new double[][]{{s.position.latitude, s.position.longitude}}, s.title, 0xFFFFC107));
                }
            }
            return out;
        }

        private static double[][] points(List<LatLng> list, boolean closed) {
            int n = list.size() + (closed && !list.isEmpty() ? 1 : 0);
            double[][] out = new double[n][];
            for (int i = 0; i < n; i++) {
                LatLng p = list.get(i % list.size());
                out[i] = new double[]{p.latitude, p.longitude};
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
        @SuppressWarnings("deprecation")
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
            for (Marker m : new ArrayList<>(map.markers)) {
                ShadowMarker s = Shadow.extract(m);
                if (s.visible && title.equals(s.title)) {
                    if (map.markerClick == null || !map.markerClick.onMarkerClick(m)) {
                        s.infoWindowShown = true;
                        move(new double[]{s.position.latitude, s.position.longitude, Double.NaN, Double.NaN, Double.NaN},
                                true, GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE, null);
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        protected int gestureReason() {
            return GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
        }
    }

    @Implements(value = MapFragment.class, isInAndroidSdk = false)
    public static class ShadowMapFragment {
        private GoogleMap map;
        private View root;
        private final List<OnMapReadyCallback> waiting = new ArrayList<>();

        /** The map's view: the drawing (id 1) and the my-location button (id 2) side by side. */
        @Implementation
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (map == null) {
                map = Shadow.newInstanceOf(GoogleMap.class);
            }
            ShadowGoogleMap s = shadow(map);
            if (root == null) {
                FrameLayout frame = new FrameLayout(inflater.getContext());
                View drawing = s.engine.view(inflater.getContext());
                drawing.setId(1);
                frame.addView(drawing, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView button = new ImageView(inflater.getContext());
                button.setId(2);
                button.setBackgroundColor(Color.WHITE);
                button.setContentDescription("My location");
                button.setVisibility(View.GONE);
                button.setOnClickListener(v -> {
                    if (s.engine.myLocation != null) {
                        s.engine.move(new double[]{s.engine.myLocation.getLatitude(), s.engine.myLocation.getLongitude(), Double.NaN, Double.NaN, Double.NaN},
                                true, GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
                    }
                });
                int size = (int) (38 * s.engine.density());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
                lp.setMargins(size / 3, size / 3, size / 3, size / 3);
                frame.addView(button, lp);
                s.button = button;
                root = frame;
            } else if (root.getParent() != null) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            for (OnMapReadyCallback callback : waiting) {
                post(callback);
            }
            waiting.clear();
            return root;
        }

        /** Answers on the main looper once the map's view exists, like the real one. */
        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            if (root == null) {
                waiting.add(callback);
            } else {
                post(callback);
            }
        }

        private void post(OnMapReadyCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(value = GoogleMap.class, isInAndroidSdk = false)
    @SuppressWarnings("deprecation")
    public static class ShadowGoogleMap {
        @RealObject
        GoogleMap real;
        final Engine engine = new Engine(this);
        final List<Marker> markers = new ArrayList<>();
        final List<Polyline> polylines = new ArrayList<>();
        final List<Polygon> polygons = new ArrayList<>();
        UiSettings uiSettings;
        ImageView button;
        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        GoogleMap.OnCameraMoveStartedListener moveStarted;
        GoogleMap.OnCameraChangeListener change;
        GoogleMap.OnCameraIdleListener idle;
        GoogleMap.OnMyLocationChangeListener myLocation;
        GoogleMap.OnMapClickListener mapClick;
        GoogleMap.OnMarkerClickListener markerClick;
        /**
         * The info-window click listener and the adapter are only stored and are never called.
         * Showing an info window therefore never asks the adapter for a view and never reports a
         * click on it, unlike the real map.
         */
        GoogleMap.OnInfoWindowClickListener infoWindowClick;
        GoogleMap.InfoWindowAdapter infoWindowAdapter;

        @Implementation
        public CameraPosition getCameraPosition() {
            return new CameraPosition(new LatLng(engine.lat, engine.lng), (float) engine.zoom, (float) engine.tilt, (float) engine.bearing);
        }

        @Implementation
        public void animateCamera(CameraUpdate update) {
            animateCamera(update, null);
        }

        @Implementation
        public void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
            engine.move(ShadowCameraUpdate.apply(update, engine), true, GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION,
                    callback == null ? null : new StandInMap.Callback() {
                        @Override
                        public void finish() {
                            callback.onFinish();
                        }

                        @Override
                        public void cancel() {
                            callback.onCancel();
                        }
                    });
        }

        @Implementation
        public Marker addMarker(MarkerOptions options) {
            Marker marker = Shadow.newInstanceOf(Marker.class);
            ShadowMarker s = Shadow.extract(marker);
            s.map = this;
            s.position = options.getPosition();
            s.title = options.getTitle();
            s.icon = options.getIcon();
            s.rotation = options.getRotation();
            s.alpha = options.getAlpha();
            s.flat = options.isFlat();
            s.visible = options.isVisible();
            markers.add(marker);
            engine.invalidate();
            return marker;
        }

        @Implementation
        public Polyline addPolyline(PolylineOptions options) {
            Polyline line = Shadow.newInstanceOf(Polyline.class);
            ShadowPolyline s = Shadow.extract(line);
            s.map = this;
            s.points = new ArrayList<>(options.getPoints());
            s.color = options.getColor();
            s.width = options.getWidth();
            s.visible = options.isVisible();
            polylines.add(line);
            engine.invalidate();
            return line;
        }

        @Implementation
        public Polygon addPolygon(PolygonOptions options) {
            Polygon polygon = Shadow.newInstanceOf(Polygon.class);
            ShadowPolygon s = Shadow.extract(polygon);
            s.map = this;
            s.points = new ArrayList<>(options.getPoints());
            s.strokeColor = options.getStrokeColor();
            s.visible = options.isVisible();
            polygons.add(polygon);
            engine.invalidate();
            return polygon;
        }

        @Implementation
        public void clear() {
            markers.clear();
            polylines.clear();
            polygons.clear();
            engine.invalidate();
        }

        @Implementation
        public int getMapType() {
            return mapType;
        }

        @Implementation
        public void setMapType(int type) {
            mapType = type;
            engine.invalidate();
        }

        /** The real map also refuses without the location permission. */
        @Implementation
        public void setMyLocationEnabled(boolean enabled) {
            android.content.Context c = RuntimeEnvironment.getApplication();
            if (enabled && c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                    && c.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
            engine.setMyLocationEnabled(enabled);
            updateButton();
        }

        void updateButton() {
            if (button != null) {
                ShadowUiSettings ui = uiSettings == null ? null : Shadow.extract(uiSettings);
                boolean shown = engine.myLocationEnabled && (ui == null || ui.myLocationButton);
                button.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }

        @Implementation
        public Location getMyLocation() {
            return engine.myLocationEnabled ? engine.myLocation : null;
        }

        @Implementation
        public UiSettings getUiSettings() {
            if (uiSettings == null) {
                uiSettings = Shadow.newInstanceOf(UiSettings.class);
                ((ShadowUiSettings) Shadow.extract(uiSettings)).map = this;
            }
            return uiSettings;
        }

        @Implementation
        public Projection getProjection() {
            Projection projection = Shadow.newInstanceOf(Projection.class);
            ShadowProjection s = Shadow.extract(projection);
            s.camera = engine.camera();
            s.width = engine.width();
            s.height = engine.height();
            s.density = engine.density();
            return projection;
        }

        @Implementation
        public void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener l) {
            moveStarted = l;
        }

        @Implementation
        public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener l) {
            change = l;
        }

        @Implementation
        public void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener l) {
            idle = l;
        }

        @Implementation
        public void setOnMyLocationChangeListener(GoogleMap.OnMyLocationChangeListener l) {
            myLocation = l;
        }

        @Implementation
        public void setOnMapClickListener(GoogleMap.OnMapClickListener l) {
            mapClick = l;
        }

        @Implementation
        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener l) {
            markerClick = l;
        }

        @Implementation
        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener l) {
            infoWindowClick = l;
        }

        @Implementation
        public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            infoWindowAdapter = adapter;
        }

        /** The map has nothing more to load: answers at once, on the main looper. */
        @Implementation
        public void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
            }
        }

        @Implementation
        public void snapshot(GoogleMap.SnapshotReadyCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSnapshotReady(engine.snapshot()));
        }
    }

    @Implements(value = Marker.class, isInAndroidSdk = false)
    public static class ShadowMarker {
        @RealObject
        Marker real;
        ShadowGoogleMap map;
        LatLng position;
        String title;
        BitmapDescriptor icon;
        float rotation;
        float alpha = 1;
        boolean flat;
        boolean visible = true;
        boolean infoWindowShown;

        private void changed() {
            if (map != null) {
                map.engine.invalidate();
            }
        }

        @Implementation
        public void remove() {
            if (map != null) {
                map.markers.remove(real);
                changed();
            }
        }

        @Implementation
        public void setPosition(LatLng p) {
            position = p;
            changed();
        }

        @Implementation
        public LatLng getPosition() {
            return position;
        }

        @Implementation
        public void setIcon(BitmapDescriptor d) {
            icon = d;
            changed();
        }

        @Implementation
        public void setRotation(float r) {
            rotation = r;
            changed();
        }

        @Implementation
        public void setFlat(boolean f) {
            flat = f;
        }

        @Implementation
        public void setAlpha(float a) {
            alpha = a;
            changed();
        }

        @Implementation
        public void setVisible(boolean v) {
            visible = v;
            changed();
        }

        /**
         * This only sets a flag and nothing is drawn, whereas the real map opens a window above
         * the marker.
         */
        @Implementation
        public void showInfoWindow() {
            infoWindowShown = true;
        }

        @Implementation
        public void hideInfoWindow() {
            infoWindowShown = false;
        }

        @Override
        @Implementation
        public boolean equals(Object o) {
            return o == real;
        }

        @Override
        @Implementation
        public int hashCode() {
            return System.identityHashCode(real);
        }
    }

    @Implements(value = Polyline.class, isInAndroidSdk = false)
    public static class ShadowPolyline {
        @RealObject
        Polyline real;
        ShadowGoogleMap map;
        List<LatLng> points = new ArrayList<>();
        int color = Color.BLACK;
        float width = 10;
        boolean visible = true;

        @Implementation
        public void remove() {
            if (map != null) {
                map.polylines.remove(real);
                map.engine.invalidate();
            }
        }

        @Implementation
        public List<LatLng> getPoints() {
            return new ArrayList<>(points);
        }

        @Implementation
        public void setWidth(float w) {
            width = w;
        }

        @Override
        @Implementation
        public boolean equals(Object o) {
            return o == real;
        }

        @Override
        @Implementation
        public int hashCode() {
            return System.identityHashCode(real);
        }
    }

    @Implements(value = Polygon.class, isInAndroidSdk = false)
    public static class ShadowPolygon {
        @RealObject
        Polygon real;
        ShadowGoogleMap map;
        List<LatLng> points = new ArrayList<>();
        int strokeColor = Color.BLACK;
        boolean visible = true;

        @Implementation
        public void remove() {
            if (map != null) {
                map.polygons.remove(real);
                map.engine.invalidate();
            }
        }

        @Implementation
        public List<LatLng> getPoints() {
            return new ArrayList<>(points);
        }

        @Implementation
        public void setStrokeColor(int c) {
            strokeColor = c;
            map.engine.invalidate();
        }

        @Implementation
        public void setVisible(boolean v) {
            visible = v;
            map.engine.invalidate();
        }

        @Override
        @Implementation
        public boolean equals(Object o) {
            return o == real;
        }

        @Override
        @Implementation
        public int hashCode() {
            return System.identityHashCode(real);
        }
    }

    /**
     * Apart from the my-location button, only the scroll setting reaches the engine. The
     * zoom-control, compass, zoom, tilt and rotate flags are stored but change nothing, while on
     * the real map they show or hide controls and turn gestures on and off.
     */
    @Implements(value = UiSettings.class, isInAndroidSdk = false)
    public static class ShadowUiSettings {
        ShadowGoogleMap map;
        boolean zoomControls = true;
        boolean compass = true;
        boolean myLocationButton = true;
        boolean scroll = true;
        boolean zoom = true;
        boolean tilt = true;
        boolean rotate = true;

        @Implementation
        public void setZoomControlsEnabled(boolean b) {
            zoomControls = b;
        }

        @Implementation
        public void setCompassEnabled(boolean b) {
            compass = b;
        }

        @Implementation
        public void setMyLocationButtonEnabled(boolean b) {
            myLocationButton = b;
            if (map != null) {
                map.updateButton();
            }
        }

        @Implementation
        public void setScrollGesturesEnabled(boolean b) {
            scroll = b;
            if (map != null) {
                map.engine.scrollGestures = b;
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
            tilt = b;
            rotate = b;
        }
    }

    /** A snapshot of the camera, as the real projection is. */
    @Implements(value = Projection.class, isInAndroidSdk = false)
    public static class ShadowProjection {
        double[] camera;
        int width;
        int height;
        float density;

        @Implementation
        public Point toScreenLocation(LatLng p) {
            float[] xy = StandInMap.toScreen(camera, width, height, density, p.latitude, p.longitude);
            return new Point(Math.round(xy[0]), Math.round(xy[1]));
        }

        @Implementation
        public LatLng fromScreenLocation(Point p) {
            double[] ll = StandInMap.fromScreen(camera, width, height, density, p.x, p.y);
            return new LatLng(ll[0], ll[1]);
        }
    }

    /** What a camera update does: the camera it leads to from the map's current one. */
    @Implements(value = CameraUpdate.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdate {
        interface Move {
            double[] apply(StandInMap map);
        }

        Move move;

        static CameraUpdate of(Move move) {
            CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
            ((ShadowCameraUpdate) Shadow.extract(update)).move = move;
            return update;
        }

        static double[] apply(CameraUpdate update, StandInMap map) {
            return ((ShadowCameraUpdate) Shadow.extract(update)).move.apply(map);
        }
    }

    /** The real factory needs Play services' remote code ("CameraUpdateFactory is not initialized"). */
    @Implements(value = com.google.android.gms.maps.CameraUpdateFactory.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdateFactory {
        /**
         * Only three of the real factory's methods have a shadow here; others, such as zoomTo,
         * zoomIn or newLatLngZoom, have none.
         */
        private static final double N = Double.NaN;

        @Implementation
        public static CameraUpdate newLatLng(LatLng p) {
            return ShadowCameraUpdate.of(m -> new double[]{p.latitude, p.longitude, N, N, N});
        }

        @Implementation
        public static CameraUpdate newCameraPosition(CameraPosition c) {
            return ShadowCameraUpdate.of(m -> new double[]{c.target.latitude, c.target.longitude, c.zoom, c.bearing, c.tilt});
        }

        @Implementation
        public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
            return ShadowCameraUpdate.of(m -> m.fit(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude, padding));
        }
    }

    @Implements(value = BitmapDescriptor.class, isInAndroidSdk = false)
    public static class ShadowBitmapDescriptor {
        Bitmap bitmap;
    }

    /** The real factory is uninitialised without Play services. */
    @Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
    public static class ShadowBitmapDescriptorFactory {
        /**
         * Only fromBitmap has a shadow; the real factory's defaultMarker and fromResource, among
         * others, have none.
         */
        @Implementation
        public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
            BitmapDescriptor d = Shadow.newInstanceOf(BitmapDescriptor.class);
            ((ShadowBitmapDescriptor) Shadow.extract(d)).bitmap = bitmap;
            return d;
        }
    }
}
