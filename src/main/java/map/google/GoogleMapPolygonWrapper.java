/*
 * Thin adapter around one SDK Polygon that forwards stroke colour, visibility, point reads and
 * removal straight to it.
 */
package map.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.util.List;

import map.PolygonWrapper;

public class GoogleMapPolygonWrapper extends PolygonWrapper {

    private final Polygon polygon;

    /**
     * Built by GoogleMapWrapper.addPolygon around the polygon the SDK has just added to the map.
     */
    public GoogleMapPolygonWrapper(Polygon polygon) {
        this.polygon = polygon;
    }

    @Override
    public void setStrokeColor(int color) {
        polygon.setStrokeColor(color);
    }

    @Override
    public void setVisible(boolean visible) {
        polygon.setVisible(visible);
    }

    @Override
    public List<LatLng> getPoints() {
        return polygon.getPoints();
    }

    @Override
    public void remove() {
        polygon.remove();
    }
}
