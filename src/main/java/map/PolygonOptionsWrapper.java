/*
 * Collects polygon points as Google LatLng values, plus a stroke colour, and builds polygon
 * options for either map SDK.
 */
package map;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;

import map.mapbox.MapBoxMapWrapper;

import org.apache.commons.lang3.ArrayUtils;

public class PolygonOptionsWrapper {
    private LatLng[] points;
    private int strokeColor;

    /**
     * Replaces any points gathered so far with the given array.
     */
    public PolygonOptionsWrapper addPoints(LatLng... points) {
        this.points = points;
        return this;
    }

    /**
     * ArrayUtils.add returns a new array one element longer, and it starts a one-element array
     * when no points exist yet.
     */
    public PolygonOptionsWrapper add(LatLng point) {
        points = ArrayUtils.add(points, point);
        return this;
    }

    public PolygonOptionsWrapper strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    /**
     * Needs at least one addPoints or add call before conversion, since it iterates the array. An
     * unset stroke colour is passed on as 0.
     */
    public PolygonOptions toMapBox() {
        PolygonOptions polygonOptions = new PolygonOptions();
        for (LatLng p : points)
            polygonOptions.add(MapBoxMapWrapper.fromGoogleLatLng(p));
        polygonOptions.strokeColor(strokeColor);
        return polygonOptions;
    }

    public com.google.android.gms.maps.model.PolygonOptions toGoogleMaps() {
        com.google.android.gms.maps.model.PolygonOptions polygonOptions = new com.google.android.gms.maps.model.PolygonOptions();
        polygonOptions.add(points);
        polygonOptions.strokeColor(strokeColor);
        return polygonOptions;
    }
}
