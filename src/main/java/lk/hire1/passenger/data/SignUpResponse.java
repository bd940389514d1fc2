/*
 * Reads a sign-up reply with a "data" object and an "errors" list, and maps the "errors" list to
 * the field hire1Errors.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SignUpResponse {
    @Expose
    @SerializedName("data")
    private SignUpResponseData data;
    /**
     * A missing "errors" key leaves this null, so check for null before iterating.
     */
    @Expose
    @SerializedName("errors")
    private ArrayList<Hire1Error> hire1Errors;

    public SignUpResponseData getData() {
        return data;
    }

    public void setData(SignUpResponseData data) {
        this.data = data;
    }

    public ArrayList<Hire1Error> getHire1Errors() {
        return hire1Errors;
    }

    public void setHire1Errors(ArrayList<Hire1Error> hire1Errors) {
        this.hire1Errors = hire1Errors;
    }
}
