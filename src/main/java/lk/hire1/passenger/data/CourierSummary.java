/*
 * Summary of a finished courier job: fare, who received the parcel, when, and the receiver's
 * signature. All four are kept as raw strings exactly as the JSON sends them.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourierSummary {

    /**
     * The fare stays a string. Any numeric formatting or arithmetic is left to the caller.
     */
    @SerializedName("jobFare")
    @Expose
    private String jobFare;
    @SerializedName("receivedBy")
    @Expose
    private String receivedBy;
    @SerializedName("receivedAt")
    @Expose
    private String receivedAt;
    @SerializedName("receiverSignature")
    @Expose
    private String receiverSignature;

    public String getJobFare() {
        return jobFare;
    }

    public String getReceivedBy() {
        return receivedBy;
    }

    public String getReceivedAt() {
        return receivedAt;
    }

    public String getReceiverSignature() {
        return receiverSignature;
    }
}
