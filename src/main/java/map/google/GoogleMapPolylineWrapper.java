/*
 * Thin adapter around one SDK Polyline, built by GoogleMapWrapper.addPolyline, that forwards width
 * changes, point reads and removal directly to the wrapped line.
 */
package map.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import map.PolylineWrapper;

public class GoogleMapPolylineWrapper extends PolylineWrapper {

    private final Polyline polyline;

    public GoogleMapPolylineWrapper(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public void setWidth(float width) {
        // Width is in screen pixels, as the SDK defines it.
        polyline.setWidth(width);
    }

    @Override
    public void remove() {
        polyline.remove();
    }

    @Override
    public List<LatLng> getPoints() {
        return polyline.getPoints();
    }
}
