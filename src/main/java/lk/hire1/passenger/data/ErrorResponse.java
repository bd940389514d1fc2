/*
 * Generic error envelope that reads both an "errors" list and a "data" job-id holder. Callers can
 * inspect either after a failed call.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ErrorResponse {

    public ArrayList<Hire1Error> getHire1Errors() {
        return hire1Errors;
    }

    @SerializedName("errors")
    @Expose
    private ArrayList<Hire1Error> hire1Errors;

    public DriverRequestData getData() {
        return data;
    }

    @SerializedName("data")
    @Expose
    private DriverRequestData data;
}
