package objects;

import com.google.android.gms.maps.model.LatLng;

import map.PolygonWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A service area: an id that CarType.areas_allow / areas_reject refer to, and its outline. The
 * server sends the outline as points (near_json with get_vehtypes=true), JSON keys:
 * <pre>
 * {
 *   "area_id": 1,                                   // int
 *   "points": [ {"lat": 37.98, "lng": 23.72}, … ]   // the outline, degrees, in order
 * }
 * </pre>
 * The map code draws the outline (MapWrapper.addPolygon(new PolygonOptionsWrapper()
 * .addPoints(getPoints())), hidden with setVisible(false)) and keeps the result with setPolygon,
 * or builds the area from an existing polygon with AreaType(id, polygon). getPolygon() is null
 * until then.
 */
public class AreaType {
    private Integer area_id;
    private LatLng[] points;
    private PolygonWrapper polygon;

    public AreaType(Integer area_id, PolygonWrapper polygon) {
        this.area_id = area_id;
        this.polygon = polygon;
        List<LatLng> outline = polygon != null ? polygon.getPoints() : null;
        this.points = outline != null ? outline.toArray(new LatLng[outline.size()]) : new LatLng[0];
    }

    public AreaType(JSONObject json) {
        area_id = json.optInt("area_id", -1);
        ArrayList<LatLng> outline = new ArrayList<>();
        JSONArray array = json.optJSONArray("points");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject point = array.optJSONObject(i);
                if (point != null)
                    outline.add(new LatLng(point.optDouble("lat"), point.optDouble("lng")));
            }
        }
        points = outline.toArray(new LatLng[outline.size()]);
    }

    public Integer getArea_id() {
        return area_id;
    }

    /** The raw outline, as received or as the polygon had it when this area was built. */
    public LatLng[] getPoints() {
        return points;
    }

    public PolygonWrapper getPolygon() {
        return polygon;
    }

    public void setPolygon(PolygonWrapper polygon) {
        this.polygon = polygon;
    }

    /**
     * Ray casting test of a point against the outline (the polygon's points when one is set, the
     * raw points otherwise). A null point or an outline of fewer than three points is outside.
     */
    public boolean contains(LatLng point) {
        List<LatLng> outline = polygon != null ? polygon.getPoints() : Arrays.asList(points);
        if (point == null || outline == null || outline.size() < 3)
            return false;
        boolean inside = false;
        int n = outline.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            LatLng a = outline.get(i), b = outline.get(j);
            if ((a.latitude >= point.latitude) != (b.latitude >= point.latitude)) {
                double xIntersect = (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude;
                if (point.longitude <= xIntersect)
                    inside = !inside;
            }
        }
        return inside;
    }
}
