package com.google.android.gms.maps;

/**
 * Stand-in for the Maps UiSettings: keeps the gesture and control flags.
 */
public final class UiSettings {

    private boolean scrollGesturesEnabled = true;
    private boolean zoomControlsEnabled;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
