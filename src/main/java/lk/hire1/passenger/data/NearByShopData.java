/*
 * Holds the nearby-shop payload that Gson fills from JSON: an arrival time, a list of locations
 * and two fare strings, each read through a getter.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NearByShopData {
    /**
     * Boxed Integer, so a missing key leaves null instead of zero.
     */
    @SerializedName("driverArrivalTime")
    private Integer driverArrivalTime;
    @SerializedName("locations")
    private ArrayList<Hire1Location> locations;
    @SerializedName("fixedFare")
    private String fixedFare;
    @SerializedName("additionalFare")
    private String additionalFare;

    public Integer getDriverArrivalTime() {
        return driverArrivalTime;
    }

    public ArrayList<Hire1Location> getLocations() {
        return locations;
    }

    public String getFixedFare() {
        return fixedFare;
    }

    public String getAdditionalFare() {
        return additionalFare;
    }
}
