package map;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A polygon drawn on either map provider.
 */
public abstract class PolygonWrapper {

    public abstract void setStrokeColor(int color);

    public abstract void setVisible(boolean visible);

    public abstract List<LatLng> getPoints();

    public abstract void remove();
}
