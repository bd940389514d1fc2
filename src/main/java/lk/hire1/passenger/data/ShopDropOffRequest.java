/*
 * Describes the drop-off point of a shop request: a geographic location plus three address strings
 * of differing precision. It is built through setters and nested in ShopRequestBody under
 * "dropOff", so Gson writes these fields under their annotated keys.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class ShopDropOffRequest {
    @SerializedName("geoLocation")
    private Hire1Location geoLocation;
    /**
     * Unset fields stay null, and Gson omits null fields by default unless serializeNulls is
     * enabled.
     */
    @SerializedName("approxAddress")
    private String approxAddress;
    @SerializedName("exactAddress")
    private String exactAddress;
    @SerializedName("addressDetail")
    private String addressDetail;

    public Hire1Location getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(Hire1Location geoLocation) {
        this.geoLocation = geoLocation;
    }

    public String getApproxAddress() {
        return approxAddress;
    }

    public void setApproxAddress(String approxAddress) {
        this.approxAddress = approxAddress;
    }

    public String getExactAddress() {
        return exactAddress;
    }

    public void setExactAddress(String exactAddress) {
        this.exactAddress = exactAddress;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public void setAddressDetail(String addressDetail) {
        this.addressDetail = addressDetail;
    }
}
