package map;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera position of either map provider, seen through Google's LatLng.
 */
public abstract class CameraPositionWrapper {

    public abstract LatLng getTarget();
}
