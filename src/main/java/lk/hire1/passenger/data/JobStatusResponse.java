/*
 * Envelope for a job status reply. Its constructor lets code build one directly from a
 * JobStatusResponseData.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class JobStatusResponse {

    @SerializedName("data")
    private JobStatusResponseData data;

    public JobStatusResponse(JobStatusResponseData data) {
        this.data = data;
    }

    public JobStatusResponseData getData() {
        return data;
    }

}
