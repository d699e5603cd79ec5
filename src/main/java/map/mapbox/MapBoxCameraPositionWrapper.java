package map.mapbox;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.camera.CameraPosition;

import map.CameraPositionWrapper;

public class MapBoxCameraPositionWrapper extends CameraPositionWrapper {

    private final LatLng target;

    public MapBoxCameraPositionWrapper(CameraPosition cameraPosition) {
        // Only the target's latitude and longitude are copied, into a Google LatLng; zoom, bearing
        // and tilt from the camera position are dropped.
        target = MapBoxMapWrapper.toGoogleLatLng(cameraPosition.target);
    }

    @Override
    public LatLng getTarget() {
        return target;
    }
}
