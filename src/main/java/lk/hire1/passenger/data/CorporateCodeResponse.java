/*
 * Reply to a corporate code request, holding error entries from the key "errors" and a plain
 * string from "data". Either field is null when its key is absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CorporateCodeResponse {

    @SerializedName("errors")
    @Expose
    private ArrayList<Hire1Error> hire1Errors;

    public ArrayList<Hire1Error> getHire1Errors() {
        return hire1Errors;
    }

    public String getData() {
        return data;
    }

    @SerializedName("data")
    @Expose
    private String data;
}
