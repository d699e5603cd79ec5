/*
 * Forwards conversions between geographic coordinates and screen pixels to an SDK Projection.
 * GoogleMapWrapper.getProjection fetches a new one on each call, because a projection reflects
 * only the camera at the moment it was taken.
 */
package map.google;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import map.ProjectionWrapper;

public class GoogleMapProjectionWrapper extends ProjectionWrapper {

    private final Projection projection;

    public GoogleMapProjectionWrapper(Projection projection) {
        this.projection = projection;
    }

    @Override
    public Point toScreenLocation(LatLng position) {
        return projection.toScreenLocation(position);
    }

    @Override
    public LatLng fromScreenLocation(Point startPoint) {
        return projection.fromScreenLocation(startPoint);
    }
}
