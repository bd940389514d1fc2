/*
 * Status of a job as reported in a reply: job id, job status, the assigned driver and vehicle, and
 * the driver's arrival time as a string. Gson fills every field from its matching key. Driver and
 * vehicle stay null when the reply omits them, so callers must check before use.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.JobStatus;

public class JobStatusResponseData {

    @SerializedName("jobId")
    @Expose
    private String jobId;
    @SerializedName("jobStatus")
    @Expose
    private JobStatus jobStatus;
    @SerializedName("driver")
    @Expose
    private Driver driver;
    @SerializedName("vehicle")
    @Expose
    private Vehicle vehicle;
    @SerializedName("driverArrivalTime")
    @Expose
    private String driverArrivalTime;

    public String getJobId() {
        return jobId;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public Driver getDriver() {
        return driver;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }


    public String getDriverArrivalTime() {
        return driverArrivalTime;
    }
}
