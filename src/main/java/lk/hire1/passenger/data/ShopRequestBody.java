/*
 * Assembles a full shop request from the customer ID, the location where the request was made, one
 * drop-off and a list of pickup stops. Each part is set separately. Gson nests the
 * ShopDropOffRequest under "dropOff" and each ShopPickupRequest in the "pickupList" array.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShopRequestBody {

    @SerializedName("customerId")
    private String customerId;
    @SerializedName("dropOff")
    private ShopDropOffRequest dropOff;
    @SerializedName("requestGeoLocation")
    private Hire1Location requestGeoLocation;
    /**
     * Declared as List, so any List implementation can be passed; Gson writes it as a JSON array
     * in iteration order.
     */
    @SerializedName("pickupList")
    private List<ShopPickupRequest> pickupList;

    public List<ShopPickupRequest> getPickupList() {
        return pickupList;
    }

    public void setPickupList(List<ShopPickupRequest> pickupList) {
        this.pickupList = pickupList;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public ShopDropOffRequest getDropOff() {
        return dropOff;
    }

    public void setDropOff(ShopDropOffRequest dropOff) {
        this.dropOff = dropOff;
    }

    public Hire1Location getRequestGeoLocation() {
        return requestGeoLocation;
    }

    public void setRequestGeoLocation(Hire1Location requestGeoLocation) {
        this.requestGeoLocation = requestGeoLocation;
    }

}
