/*
 * Reads a suggestion reply: a status string and the "predictions" array, each element parsed into
 * a Suggestion; an empty array gives an empty list.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SuggestionResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("predictions")
    private ArrayList<Suggestion> predictions;

    public String getStatus() {
        return status;
    }

    public ArrayList<Suggestion> getPredictions() {
        return predictions;
    }
}
