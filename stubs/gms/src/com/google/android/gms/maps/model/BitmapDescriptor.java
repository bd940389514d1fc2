package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps BitmapDescriptor: the image resource a marker shows.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
