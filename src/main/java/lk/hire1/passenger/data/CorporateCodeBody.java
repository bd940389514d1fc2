/*
 * Request body pairing a corporate code with a job type, both set once in the constructor. It has
 * no setters, and Gson writes the pair under the keys corporateCode and jobType.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class CorporateCodeBody {
    public CorporateCodeBody(String corporateCode, String jobType) {
        this.corporateCode = corporateCode;
        this.jobType = jobType;
    }

    @SerializedName("corporateCode")
    private String corporateCode;

    public String getCorporateCode() {
        return corporateCode;
    }

    public String getJobType() {
        return jobType;
    }

    @SerializedName("jobType")
    private String jobType;
}
