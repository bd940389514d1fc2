/*
 * Describes one pickup stop in a shop request: its exact address, its location, a list of shops as
 * text and an estimated cost. Instances are filled through setters and collected in the pickupList
 * of ShopRequestBody.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class ShopPickupRequest {
    @SerializedName("exactAddress")
    private String exactAddress;
    @SerializedName("geoLocation")
    private Hire1Location geoLocation;
    /**
     * shopList and estimatedCost are sent as plain strings, so any formatting or parsing is left
     * to the caller.
     */
    @SerializedName("shopList")
    private String shopList;
    @SerializedName("estimatedCost")
    private String estimatedCost;

    public Hire1Location getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(Hire1Location geoLocation) {
        this.geoLocation = geoLocation;
    }

    public String getExactAddress() {
        return exactAddress;
    }

    public void setExactAddress(String exactAddress) {
        this.exactAddress = exactAddress;
    }

    public String getShopList() {
        return shopList;
    }

    public void setShopList(String shopList) {
        this.shopList = shopList;
    }

    public String getEstimatedCost() {
        return estimatedCost;
    }

    public void setEstimatedCost(String estimatedCost) {
        this.estimatedCost = estimatedCost;
    }
}
