/*
 * Adapts Mapbox UiSettings to UiSettingsWrapper. Most setters pass straight through, but the
 * my-location button is controlled by broadcast. MapBoxMapFragmentWrapper listens for that
 * broadcast and shows or hides its own button view.
 */
package map.mapbox;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.maps.UiSettings;

import java.lang.ref.WeakReference;

import map.UiSettingsWrapper;

public class MapWrapperUISettings extends UiSettingsWrapper {

    /**
     * Both constants must match what MapBoxMapFragmentWrapper's location-button receiver filters
     * on and reads, or the button never changes.
     */
    public static final String MY_LOCATION_BUTTON_ENABLED_KEY = "enabled";
    public static final String MY_LOCATION_BUTTON_ENABLED_ACTION = "gr.iqtaxi.client.MY_LOCATION_BUTTON_ENABLED_ACTION";
    private final UiSettings uiSettings;
    private final WeakReference<Context> context;

    public MapWrapperUISettings(Context context, UiSettings uiSettings) {
        this.uiSettings = uiSettings;
        this.context = new WeakReference<>(context);
    }

    @Override
    public void setMyLocationButtonEnabled(boolean enabled) {

        // Mapbox UiSettings is not touched here; only the broadcast reaches the button, and only
        // while a receiver for this action is registered.
        Intent intent = new Intent(MY_LOCATION_BUTTON_ENABLED_ACTION);
        intent.putExtra(MY_LOCATION_BUTTON_ENABLED_KEY, enabled);
        LocalBroadcastManager.getInstance(context.get()).sendBroadcast(intent);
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
        // Rotation is switched off after the bulk call, so even setAllGesturesEnabled(true) leaves
        // rotate gestures disabled.
        uiSettings.setRotateGesturesEnabled(false);
    }

    @Override
    public void setCompassEnabled(boolean compassEnabled) {
        // The argument is ignored, and the compass is always turned off.
        uiSettings.setCompassEnabled(false);
    }
}
