/*
 * Adapts a Mapbox Polyline to PolylineWrapper, passing width and removal straight through and
 * converting its points to Google LatLng.
 */
package map.mapbox;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Polyline;

import java.util.ArrayList;
import java.util.List;

import map.PolylineWrapper;

public class MapBoxPolylineWrapper extends PolylineWrapper {

    private final Polyline polyline;

    public MapBoxPolylineWrapper(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public void setWidth(float width) {
        polyline.setWidth(width);
    }

    @Override
    public void remove() {
        polyline.remove();
    }

    @Override
    public List<LatLng> getPoints() {
        List<com.mapbox.mapboxsdk.geometry.LatLng> mapboxPoints = polyline.getPoints();
        // Builds a new list on every call, in vertex order, so changes to the returned list do not
        // reach the polyline.
        List<LatLng> points = new ArrayList<>(mapboxPoints.size());
        for(com.mapbox.mapboxsdk.geometry.LatLng p : mapboxPoints) {
            points.add(MapBoxMapWrapper.toGoogleLatLng(p));
        }
        return points;
    }
}
