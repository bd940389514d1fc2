/*
 * Envelope for a job summary reply that exposes its "data" object, or null when absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class JobSummaryResponse {

    @SerializedName("data")
    private JobSummaryResponseData data;

    public JobSummaryResponseData getData() {
        return data;
    }

}
