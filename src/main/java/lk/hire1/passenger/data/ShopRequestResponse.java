/*
 * Reads a shop request reply: "data" parses into CourierRequestResponseData and "errors" into
 * Hire1Error entries; a missing key leaves the field null.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ShopRequestResponse {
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
