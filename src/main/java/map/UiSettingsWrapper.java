package map;

/**
 * The map controls and gestures of either map provider.
 */
public abstract class UiSettingsWrapper {

    public abstract void setMyLocationButtonEnabled(boolean enabled);

    public abstract void setZoomControlsEnabled(boolean enabled);

    public abstract void setScrollGesturesEnabled(boolean enabled);

    public abstract void setAllGesturesEnabled(boolean enabled);

    public abstract void setCompassEnabled(boolean compassEnabled);
}
