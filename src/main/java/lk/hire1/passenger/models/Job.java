package lk.hire1.passenger.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;

/**
 * One booking of the passenger's: what it was, where it went, how it ended and what it cost.
 * Serializable so that it can be handed to BookingDetailsFragment in its arguments.
 */
public class Job implements Serializable {

    @SerializedName("jobId")
    @Expose
    private String jobId;
    @SerializedName("jobType")
    @Expose
    private RideType jobType;
    @SerializedName("jobStatus")
    @Expose
    private JobStatus jobStatus;
    @SerializedName("vehicleType")
    @Expose
    private VehicleType vehicleType;
    /**
     * When the job was requested, in milliseconds since the epoch.
     */
    @SerializedName("requestedAt")
    @Expose
    private long requestedAt;
    @SerializedName("pickupAddress")
    @Expose
    private String pickupAddress;
    @SerializedName("dropOffAddress")
    @Expose
    private String dropOffAddress;
    @SerializedName("driverName")
    @Expose
    private String driverName;
    @SerializedName("jobFare")
    @Expose
    private String jobFare;

    public String getJobId() {
        return jobId;
    }

    public RideType getJobType() {
        return jobType;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public long getRequestedAt() {
        return requestedAt;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDropOffAddress() {
        return dropOffAddress;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getJobFare() {
        return jobFare;
    }
}
