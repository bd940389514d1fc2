/*
 * Holds one place suggestion: an ID, a description and its list of terms.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Suggestion {
    /**
     * The JSON key is the snake_case "place_id", while the field stays camelCase as placeId.
     */
    @SerializedName("place_id")
    private String placeId;
    @SerializedName("description")
    private String description;
    @SerializedName("terms")
    private ArrayList<Term> terms;

    public String getPlaceId() {
        return placeId;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<Term> getTerms() {
        return terms;
    }
}
