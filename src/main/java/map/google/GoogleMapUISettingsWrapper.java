/*
 * Forwards map control and gesture toggles to the SDK UiSettings of one map, with a single
 * exception: rotation gestures are forced off whenever all gestures are toggled.
 */
package map.google;

import com.google.android.gms.maps.UiSettings;

import map.UiSettingsWrapper;

public class GoogleMapUISettingsWrapper extends UiSettingsWrapper {

    private final UiSettings uiSettings;

    public GoogleMapUISettingsWrapper(UiSettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    @Override
    public void setMyLocationButtonEnabled(boolean enabled) {
        // The button only shows while the my-location layer is on through
        // GoogleMapWrapper.setMyLocationEnabled.
        uiSettings.setMyLocationButtonEnabled(enabled);
    }

    @Override
    public void setZoomControlsEnabled(boolean enabled) {
        uiSettings.setZoomControlsEnabled(enabled);
    }

    @Override
    public void setScrollGesturesEnabled(boolean enabled) {
        uiSettings.setScrollGesturesEnabled(enabled);
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
        uiSettings.setAllGesturesEnabled(enabled);
        // rotation stays off regardless of the requested state
        uiSettings.setRotateGesturesEnabled(false);
    }

    @Override
    public void setCompassEnabled(boolean compassEnabled) {
        uiSettings.setCompassEnabled(compassEnabled);
    }

}
