package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

/**
 * One part of a place suggestion's description, such as a street or a town.
 */
public class Term {
    @SerializedName("offset")
    private int offset;
    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }
}
