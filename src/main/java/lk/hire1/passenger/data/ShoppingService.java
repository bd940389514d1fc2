/*
 * Describes one shop job in the "shop" list of the self-check reply: its ID, status, in-progress
 * flag, pickup address and location, assigned driver, vehicle and driver location. Gson sets every
 * field, and the fields are read through getters; none has a setter.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.JobStatus;

public class ShoppingService {

    @SerializedName("driver")
    private Driver driver;
    @SerializedName("driverLocation")
    private Hire1Location driverLocation;
    @SerializedName("jobId")
    private String jobId;
    @SerializedName("jobStatus")
    private JobStatus jobStatus;
    /**
     * Primitive boolean, so a reply without this key reads as false.
     */
    @SerializedName("shopInProgress")
    private boolean shopInProgress;
    @SerializedName("pickupAddress")
    private String pickupAddress;
    @SerializedName("pickupLocation")
    private Hire1Location pickupLocation;
    @SerializedName("vehicle")
    private Vehicle vehicle;

    public String getJobId() {
        return jobId;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public Hire1Location getPickupLocation() {
        return pickupLocation;
    }
    public Hire1Location getDriverLocation() {
        return driverLocation;
    }

    public Driver getDriver() {
        return driver;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public boolean isShopInProgress() {
        return shopInProgress;
    }
}
