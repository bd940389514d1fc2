/*
 * Wraps the self-check reply; Gson parses its "data" object into SelfCheckResponseData, which
 * stays null if the key is absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class SelfCheckResponse {
    @SerializedName("data")
    private SelfCheckResponseData data;

    public SelfCheckResponseData getData() {
        return data;
    }
}
