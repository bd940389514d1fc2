/*
 * Carries the version strings for the Android and iOS customer apps, which Gson fills from the
 * keys customerAndroid and customerIos. A missing key leaves its field null.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppVersion {
    @SerializedName("customerAndroid")
    @Expose
    private String customerAndroid;

    @SerializedName("customerIos")
    @Expose
    private String customerIos;

    public String getCustomerAndroid() {
        return customerAndroid;
    }

    public String getCustomerIos() {
        return customerIos;
    }
}
