package map;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between screen points and map positions for either map provider.
 */
public abstract class ProjectionWrapper {

    public abstract Point toScreenLocation(LatLng position);

    public abstract LatLng fromScreenLocation(Point startPoint);
}
