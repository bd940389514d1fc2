/*
 * Pairs a job ID and a passenger ID, fixed at construction, for a ride cancel; without
 * @SerializedName, Gson keys default to the field names.
 */
package lk.hire1.passenger.data;

public class RideCancelRequestBody {

    private String jobId;
    private String passengerId;

    public RideCancelRequestBody(String jobId, String passengerId) {
        this.jobId = jobId;
        this.passengerId = passengerId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getPassengerId() {
        return passengerId;
    }
}
