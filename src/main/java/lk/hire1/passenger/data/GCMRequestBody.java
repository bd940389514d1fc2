/*
 * Request body that registers a device token for push messages and always marks the device as
 * Android.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class GCMRequestBody {

    public GCMRequestBody(String deviceToken) {
        this.deviceToken = deviceToken;
        // Fixed value: every instance reports deviceType "ANDROID" whatever the caller passes.
        this.deviceType = "ANDROID";
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getDeviceType() {
        return deviceType;
    }

    @SerializedName("deviceToken")
    private String deviceToken;
    @SerializedName("deviceType")
    private String deviceType;

}
