/*
 * Coordinate pair that Gson writes and reads as two numbers. The second constructor copies a Maps
 * LatLng into it, so map points can be sent as they are.
 */
package lk.hire1.passenger.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A point as the server sends and takes it: two plain numbers.
 */
public class Hire1Location {

    @SerializedName("latitude")
    @Expose
    private double latitude;
    @SerializedName("longitude")
    @Expose
    private double longitude;

    public Hire1Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Latitude and longitude are copied in that order; a null latLng throws a
     * NullPointerException.
     */
    public Hire1Location(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
