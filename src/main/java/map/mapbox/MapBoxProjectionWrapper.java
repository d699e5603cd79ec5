/*
 * Adapts a Mapbox Projection to ProjectionWrapper, converting between Google LatLng and Mapbox
 * points and between integer Point and float PointF screen coordinates.
 */
package map.mapbox;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;

import map.ProjectionWrapper;

public class MapBoxProjectionWrapper extends ProjectionWrapper {

    private final Projection projection;

    public MapBoxProjectionWrapper(Projection projection) {
        this.projection = projection;
    }

    @Override
    public Point toScreenLocation(LatLng position) {
        PointF pointF = projection.toScreenLocation(MapBoxMapWrapper.fromGoogleLatLng(position));
        // The int casts truncate toward zero, so a Mapbox result of (10.9, -0.5) becomes Point(10,
        // 0) and sub-pixel precision is lost.
        return new Point((int) pointF.x, (int) pointF.y);
    }

    @Override
    public LatLng fromScreenLocation(Point startPoint) {
        // The integer point is widened to PointF exactly, so the only rounding in a round trip
        // happens in toScreenLocation.
        com.mapbox.mapboxsdk.geometry.LatLng position = projection.fromScreenLocation(new PointF(startPoint));
        return MapBoxMapWrapper.toGoogleLatLng(position);
    }
}
