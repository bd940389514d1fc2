/*
 * Reads a password-reset reply whose "data" key holds a single string.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class ResetPasswordResponse {
    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
