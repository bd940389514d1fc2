package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply to a fare estimate request, holding error entries under "errors" and a FairEstimationData
 * under "data". Either may be null when absent.
 */
public class FairEstimationResponse {
    @SerializedName("errors")
    @Expose
    private ArrayList<Hire1Error> hire1Errors;

    public ArrayList<Hire1Error> getHire1Errors() {
        return hire1Errors;
    }

    @SerializedName("data")
    @Expose
    private FairEstimationData data;

    public FairEstimationData getData() {
        return data;
    }
}
