/*
 * Carries a ride rating for Gson to serialize; all four fields are set once in the constructor and
 * have no getters.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class RateRideRequestBody {
    @SerializedName("jobId")
    private String jobId;
    @SerializedName("passengerId")
    private String passengerId;
    @SerializedName("rating")
    private BigDecimal rating;
    @SerializedName("comment")
    private String comment;

    public RateRideRequestBody(String jobId, String passengerId, BigDecimal rating, String comment) {
        this.jobId = jobId;
        this.passengerId = passengerId;
        this.rating = rating;
        this.comment = comment;
    }
}
