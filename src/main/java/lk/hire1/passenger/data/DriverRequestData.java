/*
 * Holds the jobId returned after a driver request, read from the key "jobId".
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverRequestData {
    public String getJobId() {
        return jobId;
    }

    @SerializedName("jobId")
    @Expose
    private String jobId;
}
