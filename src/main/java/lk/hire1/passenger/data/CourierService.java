/*
 * Snapshot of a courier job as Gson reads it from JSON: job id, pickup address and location, the
 * driver with their current location, the vehicle, the job status and an in-progress flag. It has
 * no setters, so its values come only from deserialization. The object fields stay null when their
 * keys are absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.JobStatus;

public class CourierService {

    @SerializedName("vehicle")
    private Vehicle vehicle;

    @SerializedName("jobId")
    private String jobId;

    @SerializedName("pickupAddress")
    private String pickupAddress;

    @SerializedName("pickupLocation")
    private Hire1Location pickupLocation;

    @SerializedName("driverLocation")
    private Hire1Location driverLocation;

    @SerializedName("driver")
    private Driver driver;

    @SerializedName("jobStatus")
    private JobStatus jobStatus;

    public boolean isCourierInProgress() {
        return courierInProgress;
    }

    /**
     * A primitive boolean, so a reply without courierInProgress reads as false rather than null.
     */
    @SerializedName("courierInProgress")
    private boolean courierInProgress;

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
}
