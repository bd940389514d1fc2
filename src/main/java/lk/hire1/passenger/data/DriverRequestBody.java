/*
 * Request body for hiring a driver, built in one constructor call and then serialized by Gson. It
 * sends a pickup location with its description, the passenger id, the ride and vehicle types, and
 * an optional corporate code. There are no setters, so every value is fixed once the object is
 * built.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;

public class DriverRequestBody {
    /**
     * rideType and vehicleType are turned into text with toString() and must not be null, or the
     * call throws NullPointerException. location, locationDescription, passengerId and
     * corporateCode are stored as given and may be null.
     */
    public DriverRequestBody(Hire1Location location, String locationDescription, String passengerId
            , RideType rideType, VehicleType vehicleType, String corporateCode) {
        this.location = location;
        this.locationDescription = locationDescription;
        this.passengerId = passengerId;
        this.corporateCode = corporateCode;
        this.rideType = rideType.toString();
        this.vehicleType = vehicleType.toString();
    }

    public Hire1Location getLocation() {
        return location;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public String getPassengerId() {
        return passengerId;
    }

    public String getRideType() {
        return rideType;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getCorporateCode() {
        return corporateCode;
    }

    @SerializedName("location")
    private Hire1Location location;

    @SerializedName("locationDescription")
    private String locationDescription;

    @SerializedName("passengerId")
    private String passengerId;

    /**
     * Holds the enum's toString() text rather than the enum itself, so the JSON gets that exact
     * string.
     */
    @SerializedName("rideType")
    private String rideType;

    @SerializedName("vehicleType")
    private String vehicleType;

    @SerializedName("corporateCode")
    private String corporateCode;
}
