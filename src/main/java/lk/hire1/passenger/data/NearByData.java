/*
 * Nearby-driver data: the driver arrival time, a list of locations, and fixed and additional fares
 * as strings.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NearByData {

    public Integer getDriverArrivalTime() {
        return driverArrivalTime;
    }

    public ArrayList<Hire1Location> getLocations() {
        return locations;
    }

    /**
     * Boxed Integer, so it is null when the key is absent. Unboxing it without a check would throw
     * NullPointerException.
     */
    @SerializedName("driverArrivalTime")
    private Integer driverArrivalTime;

    @SerializedName("locations")
    private ArrayList<Hire1Location> locations;

    public String getFixedFare() {
        return fixedFare;
    }

    @SerializedName("fixedFare")
    private String fixedFare;

    public String getAdditionalFare() {
        return additionalFare;
    }

    @SerializedName("additionalFare")
    private String additionalFare;
}
