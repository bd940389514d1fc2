/*
 * Wraps a nearby reply, parsing its "data" object into NearByData.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class ShowNearByResponse {
    @SerializedName("data")
    private NearByData data;

    public NearByData getData() {
        return data;
    }
}
