/*
 * Envelope for a driver request reply whose "data" holds the job id. Its constructor also lets
 * code build one without JSON.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverRequestResponse {
    public DriverRequestResponse(DriverRequestData data) {
        this.data = data;
    }

    public DriverRequestData getData() {
        return data;
    }

    @SerializedName("data")
    @Expose
    private DriverRequestData data;
}
