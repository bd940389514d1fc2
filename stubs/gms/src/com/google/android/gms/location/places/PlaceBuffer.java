package com.google.android.gms.location.places;

import java.util.List;

/**
 * Stand-in for the Places API's PlaceBuffer: the places a look-up found, empty when none.
 */
public class PlaceBuffer {

    private final List<Place> places;

    PlaceBuffer(List<Place> places) {
        this.places = places;
    }

    public Place get(int index) {
        return places.get(index);
    }

    public int getCount() {
        return places.size();
    }

    /** Frees the places; the buffer is empty afterwards. */
    public void release() {
        places.clear();
    }
}
