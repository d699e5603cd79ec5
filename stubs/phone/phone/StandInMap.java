package phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for what the two map renderers the app uses (Google Maps and Mapbox) do inside: neither
 * runs on a JVM. The shadows of both libraries (GoogleMapsStandIn, MapboxStandIn) keep their
 * objects (markers, polylines, polygons, settings) and share this engine, which
 * - keeps the camera and moves it as the real maps do: move started, camera move/change, then
 *   idle; an animated move ends ANIMATION_MS later on the main looper (then its callback's
 *   onFinish), a newer move cancels it (onCancel);
 * - projects positions to the view and back (Web Mercator, 256 dp tiles, as both libraries do),
 *   and finds the camera that shows a box (bounds updates);
 * - gives the my-location layer the phone's fixes (LocationManager, with the app's permission);
 * - draws a plain picture: background, a grid, polygons and polylines, markers as dots, the
 *   my-location dot, the camera centre and the renderer's name.
 * Tests find the map on the screen with onScreen() and act as the user's fingers with pan, tap and
 * tapMarker.
 */
public abstract class StandInMap {

    public static final long ANIMATION_MS = 300;
    private static final List<StandInMap> live = new ArrayList<>();

    /** "Google Maps" or "Mapbox". */
    public final String provider;
    private final int background;
    /** The camera: target, zoom, bearing, tilt. */
    public double lat, lng, zoom = 2, bearing, tilt;
    public boolean scrollGestures = true;
    public boolean myLocationEnabled;
    public Location myLocation;
    View view;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable animation;
    private Callback animationCallback;
    private LocationListener locationListener;

    /** One thing drawn on the map. */
    public static class Item {
        public final boolean marker;
        public final double[][] points;
        public final String title;
        public final int color;

        public Item(boolean marker, double[][] points, String title, int color) {
            this.marker = marker;
            this.points = points;
            this.title = title;
            this.color = color;
        }
    }

    public interface Callback {
        void finish();

        void cancel();
    }

    protected StandInMap(String provider, int background) {
        this.provider = provider;
        this.background = background;
    }

    /** The visible markers, polylines and polygons, in drawing order. */
    protected abstract List<Item> items();

    protected abstract void moveStarted(int reason);

    /** The camera moved (move and change listeners). */
    protected abstract void moved();

    protected abstract void idle();

    protected abstract void myLocationChanged(Location location);

    protected abstract void clicked(double lat, double lng);

    /** Taps the visible marker with this title; false if there is none. */
    public abstract boolean tapMarker(String title);

    protected abstract int gestureReason();

    /** The drawing view, created once. */
    public View view(Context context) {
        if (view == null) {
            view = new Drawing(context, this);
        }
        return view;
    }

    /** The map the user sees now (the newest shown), or null. */
    public static StandInMap onScreen() {
        for (int i = live.size() - 1; i >= 0; i--) {
            StandInMap map = live.get(i);
            if (map.view.getContext().getApplicationContext() != org.robolectric.RuntimeEnvironment.getApplication()) {
                live.remove(i); // left over from an earlier test's phone
            } else if (map.view.isAttachedToWindow() && map.view.isShown()) {
                return map;
            }
        }
        return null;
    }

    /** The visible markers. */
    public List<Item> markers() {
        List<Item> out = new ArrayList<>();
        for (Item item : items()) {
            if (item.marker) {
                out.add(item);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- camera

    public double[] camera() {
        return new double[]{lat, lng, zoom, bearing, tilt};
    }

    /**
     * Moves the camera to cam (lat, lng, zoom, bearing, tilt; NaN keeps a value), at once or
     * animated, as the app's code asked (reason).
     */
    public void move(double[] cam, boolean animate, int reason, final Callback callback) {
        stopAnimation();
        moveStarted(reason);
        final double[] target = cam.clone();
        if (!animate) {
            set(target);
            moved();
            handler.post(() -> {
                if (callback != null) {
                    callback.finish();
                }
                idle();
            });
            return;
        }
        animationCallback = callback;
        animation = () -> {
            animation = null;
            animationCallback = null;
            set(target);
            moved();
            if (callback != null) {
                callback.finish();
            }
            idle();
        };
        handler.postDelayed(animation, ANIMATION_MS);
    }

    public void stopAnimation() {
        if (animation != null) {
            handler.removeCallbacks(animation);
            animation = null;
            Callback cancelled = animationCallback;
            animationCallback = null;
            if (cancelled != null) {
                cancelled.cancel();
            }
        }
    }

    private void set(double[] cam) {
        if (!Double.isNaN(cam[0])) {
            lat = cam[0];
            lng = cam[1];
        }
        if (!Double.isNaN(cam[2])) {
            zoom = Math.max(0, Math.min(21, cam[2]));
        }
        if (!Double.isNaN(cam[3])) {
            bearing = cam[3];
        }
        if (!Double.isNaN(cam[4])) {
            tilt = cam[4];
        }
        invalidate();
    }

    /** The user drags the map until (lat, lng) is in the middle; false if gestures are off. */
    public boolean pan(double toLat, double toLng) {
        if (!scrollGestures) {
            return false;
        }
        stopAnimation();
        moveStarted(gestureReason());
        set(new double[]{toLat, toLng, Double.NaN, Double.NaN, Double.NaN});
        moved();
        handler.post(this::idle);
        return true;
    }

    /** The user taps the map at (lat, lng). */
    public void tap(double atLat, double atLng) {
        clicked(atLat, atLng);
    }

    // ---------------------------------------------------------------- projection

    public int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : 720;
    }

    public int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : 1280;
    }

    public float density() {
        return view != null ? view.getResources().getDisplayMetrics().density : 2f;
    }

    private static double mx(double lng) {
        return (lng + 180) / 360;
    }

    private static double my(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    /** Screen position (x, y) of a point for the camera cam on a w×h view. */
    public static float[] toScreen(double[] cam, int w, int h, float density, double lat, double lng) {
        double world = 256 * density * Math.pow(2, cam[2]);
        return new float[]{(float) (w / 2.0 + (mx(lng) - mx(cam[1])) * world),
                (float) (h / 2.0 + (my(lat) - my(cam[0])) * world)};
    }

    /** The point (lat, lng) at screen position (x, y). */
    public static double[] fromScreen(double[] cam, int w, int h, float density, float x, float y) {
        double world = 256 * density * Math.pow(2, cam[2]);
        double px = mx(cam[1]) + (x - w / 2.0) / world;
        double py = my(cam[0]) + (y - h / 2.0) / world;
        double n = Math.PI - 2 * Math.PI * py;
        return new double[]{Math.toDegrees(Math.atan(Math.sinh(n))), px * 360 - 180};
    }

    public float[] toScreen(double pointLat, double pointLng) {
        return toScreen(camera(), width(), height(), density(), pointLat, pointLng);
    }

    public double[] fromScreen(float x, float y) {
        return fromScreen(camera(), width(), height(), density(), x, y);
    }

    /** The camera that shows the box with padding pixels around it. */
    public double[] fit(double south, double west, double north, double east, int padding) {
        double dx = Math.abs(mx(east) - mx(west));
        double dy = Math.abs(my(south) - my(north));
        double tile = 256 * density();
        double w = Math.max(1, width() - 2 * padding);
        double h = Math.max(1, height() - 2 * padding);
        double z = Math.min(dx == 0 ? 21 : Math.log(w / (dx * tile)) / Math.log(2),
                dy == 0 ? 21 : Math.log(h / (dy * tile)) / Math.log(2));
        double cy = (my(south) + my(north)) / 2;
        double n = Math.PI - 2 * Math.PI * cy;
        return new double[]{Math.toDegrees(Math.atan(Math.sinh(n))), (west + east) / 2,
                Math.max(0, Math.min(21, z)), bearing, tilt};
    }

    // ---------------------------------------------------------------- my location

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        Context context = view != null ? view.getContext() : null;
        if (context == null) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            lm.removeUpdates(locationListener);
            locationListener = null;
        }
        boolean allowed = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!enabled || !allowed) {
            invalidate();
            return;
        }
        Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (last != null) {
            final Location first = last;
            handler.post(() -> fix(first));
        }
        locationListener = this::fix;
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
    }

    private void fix(Location location) {
        if (!myLocationEnabled || view == null) {
            return;
        }
        myLocation = location;
        invalidate();
        myLocationChanged(location);
    }

    // ---------------------------------------------------------------- the view

    public void invalidate() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    /** The picture of the map, as a snapshot. */
    public Bitmap snapshot() {
        Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        if (view != null) {
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /** The map left the screen for good: no more fixes or animations. */
    void release() {
        stopAnimation();
        handler.removeCallbacksAndMessages(null);
        if (locationListener != null && view != null) {
            ((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
        live.remove(this);
    }

    static class Drawing extends View {
        private final StandInMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Drawing(Context context, StandInMap map) {
            super(context);
            this.map = map;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!live.contains(map)) {
                live.add(map);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            map.release();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float d = map.density();
            canvas.drawColor(map.background);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0x22000000);
            for (int x = 0; x < getWidth(); x += (int) (48 * d)) {
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (int y = 0; y < getHeight(); y += (int) (48 * d)) {
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
            for (Item item : map.items()) {
                if (item.marker) {
                    float[] p = map.toScreen(item.points[0][0], item.points[0][1]);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(item.color);
                    canvas.drawCircle(p[0], p[1], 7 * d, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2 * d);
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(p[0], p[1], 7 * d, paint);
                } else {
                    Path path = new Path();
                    for (int i = 0; i < item.points.length; i++) {
                        float[] p = map.toScreen(item.points[i][0], item.points[i][1]);
                        if (i == 0) {
                            path.moveTo(p[0], p[1]);
                        } else {
                            path.lineTo(p[0], p[1]);
                        }
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3 * d);
                    paint.setColor(item.color);
                    canvas.drawPath(path, paint);
                }
            }
            if (map.myLocationEnabled && map.myLocation != null) {
                float[] p = map.toScreen(map.myLocation.getLatitude(), map.myLocation.getLongitude());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(p[0], p[1], 9 * d, paint);
                paint.setColor(0xFF1E88E5);
                canvas.drawCircle(p[0], p[1], 6 * d, paint);
            }
            paint.setColor(Color.DKGRAY);
            paint.setStrokeWidth(d);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            canvas.drawLine(cx - 6 * d, cy, cx + 6 * d, cy, paint);
            canvas.drawLine(cx, cy - 6 * d, cx, cy + 6 * d, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(11 * d);
            canvas.drawText(map.provider + String.format(java.util.Locale.US, " stand-in  %.5f, %.5f  z%.1f", map.lat, map.lng, map.zoom),
                    8 * d, getHeight() - 8 * d, paint);
        }
    }
}
