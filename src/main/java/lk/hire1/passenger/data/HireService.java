/*
 * Snapshot of a hire (ride) job read from JSON: job id, the location where the ride was requested
 * with its description, the driver and their current location, the vehicle, the job status and an
 * in-progress flag. It mirrors the shape of the courier snapshot but uses ride-specific keys. With
 * no setters, values come only from deserialization, and object fields stay null when absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.JobStatus;

public class HireService {

    public String getJobId() {
        return jobId;
    }

    public Hire1Location getJobRequestedLocation() {
        return jobRequestedLocation;
    }

    public String getJobRequestedLocationDescription() {
        return jobRequestedLocationDescription;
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

    public boolean isRideInProgress() {
        return rideInProgress;
    }

    @SerializedName("vehicle")
    private Vehicle vehicle;

    @SerializedName("jobId")
    private String jobId;

    public Vehicle getVehicle() {
        return vehicle;
    }

    @SerializedName("jobRequestedLocation")
    private Hire1Location jobRequestedLocation;

    @SerializedName("jobRequestedLocationDescription")
    private String jobRequestedLocationDescription;

    @SerializedName("driverLocation")
    private Hire1Location driverLocation;

    @SerializedName("driver")
    private Driver driver;

    @SerializedName("jobStatus")
    private JobStatus jobStatus;

    /**
     * A primitive boolean, so a reply without rideInProgress reads as false rather than null.
     */
    @SerializedName("rideInProgress")
    private boolean rideInProgress;
}
