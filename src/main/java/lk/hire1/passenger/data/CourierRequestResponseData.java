/*
 * Holds the jobId string returned for a courier request; it is null when the key is missing.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class CourierRequestResponseData {
    @SerializedName("jobId")
    private String jobId;

    public String getJobId() {
        return this.jobId;
    }
}
