/*
 * Snapshot of a camera position that keeps only its target coordinates, copied into a new LatLng
 * at construction; zoom, bearing and tilt are not retained.
 */
package map.google;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import map.CameraPositionWrapper;

public class GoogleMapCameraPositionWrapper extends CameraPositionWrapper {

    private final LatLng target;

    public GoogleMapCameraPositionWrapper(CameraPosition cameraPosition) {
        target = new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude);
    }

    @Override
    public LatLng getTarget() {
        return target;
    }
}
