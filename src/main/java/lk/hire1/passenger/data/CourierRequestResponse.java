package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply to a courier request that carries a jobId holder under "data" and error entries under
 * "errors". Callers must null-check both, because a missing key leaves its field null.
 */
public class CourierRequestResponse {

    @SerializedName("data")
    private CourierRequestResponseData data;

    @SerializedName("errors")
    private ArrayList<Hire1Error> errors;

    public CourierRequestResponseData getData() {
        return data;
    }

    public ArrayList<Hire1Error> getErrors() {
        return errors;
    }
}
