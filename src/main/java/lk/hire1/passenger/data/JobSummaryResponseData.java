/*
 * Summary of a completed job: its fare and job type as strings, plus separate courier and shop
 * summaries. Each part is read from its own key, and any part the reply does not send stays null.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobSummaryResponseData {

    @SerializedName("jobFare")
    @Expose
    private String jobFare;
    @SerializedName("jobType")
    @Expose
    private String jobType;
    /**
     * Each summary object is filled only when the reply includes its key. Callers should
     * null-check both rather than rely on jobType alone.
     */
    @SerializedName("courierJobSummary")
    @Expose
    private CourierSummary courierJobSummary;
    @SerializedName("shopJobSummary")
    @Expose
    private ShopSummary shopJobSummary;

    public String getJobFare() {
        return jobFare;
    }

    public String getJobType() {
        return jobType;
    }

    public CourierSummary getCourierJobSummary() {
        return courierJobSummary;
    }

    public ShopSummary getShopJobSummary() {
        return shopJobSummary;
    }

}
