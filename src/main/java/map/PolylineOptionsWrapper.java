/*
 * Ordered list of Google LatLng points that converts into a Mapbox or Google polyline with the
 * same points in insertion order.
 */
package map;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;

import java.util.ArrayList;

import map.mapbox.MapBoxMapWrapper;

public class PolylineOptionsWrapper {
    private final ArrayList<LatLng> points = new ArrayList<>();

    public void add(LatLng latLng) {
        points.add(latLng);
    }

    /**
     * Each point goes through MapBoxMapWrapper.fromGoogleLatLng. With no points added, both
     * converters return empty options.
     */
    public PolylineOptions toMapBox() {
        PolylineOptions polylineOptions = new PolylineOptions();
        for (LatLng p : points)
            polylineOptions.add(MapBoxMapWrapper.fromGoogleLatLng(p));

        return polylineOptions;
    }

    public com.google.android.gms.maps.model.PolylineOptions toGoogleMaps() {
        com.google.android.gms.maps.model.PolylineOptions polylineOptions = new com.google.android.gms.maps.model.PolylineOptions();
        for (LatLng point : points)
            polylineOptions.add(point);

        return polylineOptions;
    }
}
