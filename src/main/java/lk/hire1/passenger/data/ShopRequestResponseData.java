/*
 * Holds only the "jobId" string from the data of a shop request reply.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class ShopRequestResponseData {

    @SerializedName("jobId")
    private String jobId;

    public String getJobId() {
        return jobId;
    }
}
