package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for a Maps Marker: a point shown on one map until it is removed.
 */
public final class Marker {

    private final List<Marker> shown;
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(List<Marker> shown, MarkerOptions options) {
        this.shown = shown;
        this.position = options.position;
        this.icon = options.icon;
        shown.add(this);
    }

    public void remove() {
        shown.remove(this);
    }
}
