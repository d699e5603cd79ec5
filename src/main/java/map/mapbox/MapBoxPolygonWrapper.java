/*
 * Adapts a Mapbox Polygon to PolygonWrapper, converting its points to Google LatLng on each read.
 */
package map.mapbox;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Polygon;

import java.util.ArrayList;
import java.util.List;

import map.PolygonWrapper;

public class MapBoxPolygonWrapper extends PolygonWrapper {

    private final Polygon polygon;

    public MapBoxPolygonWrapper(Polygon polygon) {
        this.polygon = polygon;
    }

    @Override
    public void setStrokeColor(int color) {
        polygon.setStrokeColor(color);
    }

    @Override
    public void setVisible(boolean visible) {
        // Hides the polygon by making it fully transparent rather than removing it, so it stays on
        // the map. For example, false sets alpha 0 and true restores alpha 1.
        polygon.setAlpha(visible ? 1.0f : 0f);
    }

    @Override
    public List<LatLng> getPoints() {
        List<com.mapbox.mapboxsdk.geometry.LatLng> mapboxPoints = polygon.getPoints();
        // Presized to the source count and filled in the same order, so index i in the result
        // matches vertex i.
        List<LatLng> points = new ArrayList<>(mapboxPoints.size());
        for(com.mapbox.mapboxsdk.geometry.LatLng p : mapboxPoints) {
            points.add(MapBoxMapWrapper.toGoogleLatLng(p));
        }
        return points;
    }

    @Override
    public void remove() {
        polygon.remove();
    }
}
