/*
 * Holds a shop job's summary: the fare, the receiver's name, the receipt time and the signature,
 * all kept as strings exactly as received.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShopSummary {
    @Expose
    @SerializedName("jobFare")
    private String jobFare;
    @Expose
    @SerializedName("receivedBy")
    private String receivedBy;
    @Expose
    @SerializedName("receivedAt")
    private String receivedAt;
    @Expose
    @SerializedName("receiverSignature")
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
