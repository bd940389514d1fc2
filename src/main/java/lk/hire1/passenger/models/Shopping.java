/*
 * Holds one shopping request as plain mutable state: the customer's id, name and contact number,
 * the pickup and drop-off points, the shopping list and an estimated cost. Every field is read and
 * written only through its matching getter and setter, with no validation or defaults, so any
 * field never set reads back as null. The two ends are described unevenly: pickup has only a
 * location and an exact address, while drop-off adds an approximate address and a detail line.
 */
package lk.hire1.passenger.models;

import lk.hire1.passenger.data.Hire1Location;

public class Shopping {

    private String customerId;
    private String customerName;
    private String customerContactNumber;
    /**
     * Pickup has no approximate or detail text, unlike drop-off, so callers fill only the location
     * and exactAddressPickup for this end.
     */
    private Hire1Location pickUpLocation;
    private String exactAddressPickup;
    /**
     * The drop-off Hire1Location and its three text fields are set independently; nothing here
     * checks that they describe the same place.
     */
    private Hire1Location dropOffLocation;
    private String approxAddressDropOff;
    private String exactAddressDropOff;
    private String addressDetailDropOff;
    /**
     * The whole shopping list is one string, so any splitting into items is left to whoever reads
     * or writes it.
     */
    private String shopList;
    /**
     * The cost is a string, not a number, so it must be parsed before any arithmetic.
     */
    private String estimatedCost;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getExactAddressPickup() {
        return exactAddressPickup;
    }

    public void setExactAddressPickup(String exactAddressPickup) {
        this.exactAddressPickup = exactAddressPickup;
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

    public String getApproxAddressDropOff() {
        return approxAddressDropOff;
    }

    public void setApproxAddressDropOff(String approxAddressDropOff) {
        this.approxAddressDropOff = approxAddressDropOff;
    }

    public String getExactAddressDropOff() {
        return exactAddressDropOff;
    }

    public void setExactAddressDropOff(String exactAddressDropOff) {
        this.exactAddressDropOff = exactAddressDropOff;
    }

    public String getAddressDetailDropOff() {
        return addressDetailDropOff;
    }

    public void setAddressDetailDropOff(String addressDetailDropOff) {
        this.addressDetailDropOff = addressDetailDropOff;
    }

    public Hire1Location getPickUpLocation() {
        return pickUpLocation;
    }

    public void setPickUpLocation(Hire1Location pickUpLocation) {
        this.pickUpLocation = pickUpLocation;
    }

    public Hire1Location getDropOffLocation() {
        return dropOffLocation;
    }

    public void setDropOffLocation(Hire1Location dropOffLocation) {
        this.dropOffLocation = dropOffLocation;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerContactNumber() {
        return customerContactNumber;
    }

    public void setCustomerContactNumber(String customerContactNumber) {
        this.customerContactNumber = customerContactNumber;
    }
}
