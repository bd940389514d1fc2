/*
 * Request body for a fare estimate: a vehicle type and the pickup and drop locations, all fixed in
 * the constructor. packageType must not be null, since its toString() is called.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.VehicleType;

public class FairEstimateBody {
    public FairEstimateBody(VehicleType packageType, Hire1Location pickupLocation, Hire1Location dropLocation) {
        this.vehicleType = packageType.toString();
        this.pickUpLocation = pickupLocation;
        this.dropLocation = dropLocation;
    }

    public String getPackageType() {
        return vehicleType;
    }

    public Hire1Location getPickupLocation() {
        return pickUpLocation;
    }

    public Hire1Location getDropLocation() {
        return dropLocation;
    }

    @SerializedName("vehicleType")
    private String vehicleType;

    /**
     * Written under the JSON key "picUpLocation", not "pickupLocation", even though the getter is
     * named getPickupLocation.
     */
    @SerializedName("picUpLocation")
    private Hire1Location pickUpLocation;

    @SerializedName("dropLocation")
    private Hire1Location dropLocation;
}
