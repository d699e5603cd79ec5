/*
 * Builder for marker settings that can become either Google Maps MarkerOptions or Mapbox
 * MarkerViewOptions. Each setter stores a value, raises its has-flag and returns this for
 * chaining. The converters copy only flagged values, so a setting that was never made keeps the
 * target SDK's default.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;

public class MapWrapperMarkerOptions {
    /**
     * One flag per setting, so a value set to 0 or null can be told apart from one never set.
     */
    private boolean hasPosition, hasBitmap, hasAlpha, hasRotation, hasAnchor, hasSnippet, hasTitle;
    private float angle, alpha, anchorU, anchorV;
    private LatLng latLng;
    private Bitmap bitmap;
    private String title, snippet;

    /**
     * The position is kept as a Google LatLng, and toMapBox rebuilds it for Mapbox.
     */
    public MapWrapperMarkerOptions position(LatLng latLng) {
        hasPosition = true;
        this.latLng = latLng;
        return this;
    }

    public MapWrapperMarkerOptions icon(Bitmap bitmap) {
        hasBitmap = true;
        this.bitmap = bitmap;
        return this;
    }

    public MapWrapperMarkerOptions title(String title) {
        hasTitle = true;
        this.title = title;
        return this;
    }

    public MapWrapperMarkerOptions anchor(float u, float v) {
        hasAnchor = true;
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MapWrapperMarkerOptions alpha(float alpha) {
        hasAlpha = true;
        this.alpha = alpha;
        return this;
    }

    public MapWrapperMarkerOptions rotation(float angle) {
        hasRotation = true;
        this.angle = angle;
        return this;
    }

    public MapWrapperMarkerOptions snippet(String snippet) {
        hasSnippet = true;
        this.snippet = snippet;
        return this;
    }

    /**
     * Needs a Context because Mapbox icons come from IconFactory.getInstance(context). The stored
     * position is rebuilt as a Mapbox LatLng from its latitude and longitude.
     */
    public MarkerViewOptions toMapBox(Context context) {
        MarkerViewOptions markerOptions = new MarkerViewOptions();
        if (hasPosition)
            markerOptions.position(new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude));
        if (hasBitmap)
            markerOptions.icon(IconFactory.getInstance(context).fromBitmap(bitmap));
        if (hasAnchor)
            markerOptions.anchor(anchorU, anchorV);
        if (hasAlpha)
            markerOptions.alpha(alpha);
        if (hasRotation)
            markerOptions.rotation(angle);
        if (hasTitle)
            markerOptions.title(title);
        if (hasSnippet)
            markerOptions.snippet(snippet);
        return markerOptions;
    }

    /**
     * Uses the same flag checks as toMapBox. The icon goes through BitmapDescriptorFactory, and
     * the position is copied into a new Google LatLng.
     */
    public MarkerOptions toGoogleMaps() {
        MarkerOptions markerOptions = new MarkerOptions();
        if (hasPosition)
            markerOptions.position(new com.google.android.gms.maps.model.LatLng(latLng.latitude, latLng.longitude));
        if (hasBitmap)
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        if (hasAnchor)
            markerOptions.anchor(anchorU, anchorV);
        if (hasAlpha)
            markerOptions.alpha(alpha);
        if (hasRotation)
            markerOptions.rotation(angle);
        if (hasTitle)
            markerOptions.title(title);
        if (hasSnippet)
            markerOptions.snippet(snippet);
        return markerOptions;
    }
}
