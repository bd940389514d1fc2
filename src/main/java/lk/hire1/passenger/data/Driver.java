/*
 * Read-only model of the assigned driver, filled by Gson from the server's JSON. It has no setters
 * or constructor, so its values come only from deserialization. Any key missing from the JSON
 * leaves its field null.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The driver assigned to a job, as the server sends it.
 */
public class Driver {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("rating")
    @Expose
    private String rating;
    @SerializedName("driverImagesList")
    @Expose
    private List<Image> driverImagesList;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The rating is kept as the text the server sent, not as a number.
     */
    public String getRating() {
        return rating;
    }

    public List<Image> getDriverImagesList() {
        return driverImagesList;
    }
}
