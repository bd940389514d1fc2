/*
 * Progress update for a job: the job id, the driver's latest location, the job status and the
 * driver's arrival time. Gson fills it from JSON, and each field is null when its key is absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.JobStatus;

public class JobProgressResponseData {

    @SerializedName("jobId")
    @Expose
    private String jobId;
    @SerializedName("driverLocation")
    @Expose
    private Hire1Location driverLocation;
    @SerializedName("jobStatus")
    @Expose
    private JobStatus jobStatus;
    /**
     * Arrival time is kept as a raw string, with no parsing into a number or time type.
     */
    @SerializedName("driverArrivalTime")
    @Expose
    private String driverArrivalTime;

    public String getJobId() {
        return jobId;
    }

    public Hire1Location getDriverLocation() {
        return driverLocation;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public String getDriverArrivalTime() {
        return driverArrivalTime;
    }

}
