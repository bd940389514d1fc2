/*
 * Holds a shop fare estimate, which Gson reads from the key "data" through the field's name.
 */
package lk.hire1.passenger.data;

public class ShopFareEstimateResponse {

    private ShopFareEstimateResponseData data;

    public ShopFareEstimateResponseData getData() {
        return data;
    }

    public void setData(ShopFareEstimateResponseData data) {
        this.data = data;
    }
}
