/*
 * Wraps the nearby-shop reply, parsing its "data" object into NearByShopData.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class ShopNearByResponse {
    @SerializedName("data")
    private NearByShopData data;

    public NearByShopData getData() {
        return data;
    }
}
