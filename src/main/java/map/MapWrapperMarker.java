/*
 * Lets map code handle markers without knowing the provider. Positions cross this boundary as
 * Google LatLng, so a Mapbox subclass must convert them, as MapBoxCameraPositionWrapper does
 * through MapBoxMapWrapper.toGoogleLatLng.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A marker of either map provider.
 */
public abstract class MapWrapperMarker {

    public abstract void showInfoWindow();

    public abstract void remove();

    public abstract void setAlpha(float alpha);

    public abstract void setIcon(Context context, Bitmap bitmap);

    public abstract void setVisible(boolean visible);

    public abstract void setPosition(LatLng latLng);

    public abstract LatLng getPosition();

    public abstract boolean equalsToMarker(MapWrapperMarker marker);

    public abstract void hideInfoWindow();

    public abstract void rotateMarker(float toRotation);
}
