/*
 * Envelope for a job progress reply that exposes its "data" object, or null when absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class JobProgressResponse {

    @SerializedName("data")
    private JobProgressResponseData data;

    public JobProgressResponseData getData() {
        return data;
    }

}
