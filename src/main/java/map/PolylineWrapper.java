package map;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A polyline drawn on either map provider.
 */
public abstract class PolylineWrapper {

    public abstract void setWidth(float width);

    public abstract void remove();

    public abstract List<LatLng> getPoints();
}
