package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps MarkerOptions: a marker's position and icon before it is added.
 */
public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
