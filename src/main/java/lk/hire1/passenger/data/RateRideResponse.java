/*
 * Reads the rate-ride reply, whose "data" key is a plain string.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class RateRideResponse {
    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
