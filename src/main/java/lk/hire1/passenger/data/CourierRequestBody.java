/*
 * Request body for a courier job, filled field by field through setters before Gson writes it out.
 * It carries the requester id, three locations (request, pickup and drop-off), each with its
 * approximate address, exact address and detail text, the delivery items, the sender and recipient
 * Persons, the payment method, the vehicle type, the job type and an optional corporate code. Any
 * field left unset stays null, and Gson leaves null fields out of the JSON it produces. Most
 * setters store their argument as given. setJobType is the exception: it converts an enum to text.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.RideType;

public class CourierRequestBody {

    @SerializedName("requesterId")
    private String requesterId;

    /**
     * Distinct from pickupLocation: the point where the request was made, not where the parcel is
     * collected.
     */
    @SerializedName("requestLocation")
    private Hire1Location requestLocation;

    @SerializedName("pickupLocation")
    private Hire1Location pickupLocation;

    @SerializedName("dropOffLocation")
    private Hire1Location dropOffLocation;

    /**
     * The approximate, exact and detail address strings are three independent fields. No setter
     * derives one from another, so a caller must set each one it wants sent.
     */
    @SerializedName("approxPickupAddress")
    private String approxPickupAddress;

    @SerializedName("exactPickupAddress")
    private String exactPickupAddress;

    @SerializedName("pickupAddressDetail")
    private String pickupAddressDetail;

    @SerializedName("deliveryItems")
    private String deliveryItems;

    @SerializedName("approxDropOffAddress")
    private String approxDropOffAddress;

    @SerializedName("exactDropOffAddress")
    private String exactDropOffAddress;

    @SerializedName("dropOffAddressDetail")
    private String dropOffAddressDetail;

    @SerializedName("paymentMethod")
    private String paymentMethod;

    public Hire1Location getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Hire1Location pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public String getApproxPickupAddress() {
        return approxPickupAddress;
    }

    public void setApproxPickupAddress(String approxPickupAddress) {
        this.approxPickupAddress = approxPickupAddress;
    }

    public String getExactPickupAddress() {
        return exactPickupAddress;
    }

    public void setExactPickupAddress(String exactPickupAddress) {
        this.exactPickupAddress = exactPickupAddress;
    }

    public String getPickupAddressDetail() {
        return pickupAddressDetail;
    }

    public void setPickupAddressDetail(String pickupAddressDetail) {
        this.pickupAddressDetail = pickupAddressDetail;
    }

    @SerializedName("sender")
    private Person sender;

    public Person getSender() {
        return sender;
    }

    public void setSender(Person sender) {
        this.sender = sender;
    }

    public String getDeliveryItems() {
        return deliveryItems;
    }

    public void setDeliveryItems(String deliveryItems) {
        this.deliveryItems = deliveryItems;
    }

    public Hire1Location getDropOffLocation() {
        return dropOffLocation;
    }

    public void setDropOffLocation(Hire1Location dropOffLocation) {
        this.dropOffLocation = dropOffLocation;
    }

    public String getApproxDropOffAddress() {
        return approxDropOffAddress;
    }

    public void setApproxDropOffAddress(String approxDropOffAddress) {
        this.approxDropOffAddress = approxDropOffAddress;
    }

    public String getExactDropOffAddress() {
        return exactDropOffAddress;
    }

    public void setExactDropOffAddress(String exactDropOffAddress) {
        this.exactDropOffAddress = exactDropOffAddress;
    }

    public String getDropOffAddressDetail() {
        return dropOffAddressDetail;
    }

    public void setDropOffAddressDetail(String dropOffAddressDetail) {
        this.dropOffAddressDetail = dropOffAddressDetail;
    }

    public Person getRecipient() {
        return recipient;
    }

    public void setRecipient(Person recipient) {
        this.recipient = recipient;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    /**
     * Vehicle type is taken as raw text here, while the job type is built from RideType in
     * setJobType.
     */
    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getJobType() {
        return jobType;
    }

    /**
     * Stores rideType.toString(), so a null argument throws NullPointerException. The serialized
     * job type is whatever text that enum's toString gives.
     */
    public void setJobType(RideType rideType) {
        this.jobType = rideType.toString();
    }

    @SerializedName("recipient")
    private Person recipient;

    @SerializedName("vehicleType")
    private String vehicleType;

    @SerializedName("jobType")
    private String jobType;

    /**
     * Optional. If setCorporateCode is never called, the field stays null and is left out of the
     * request.
     */
    @SerializedName("corporateCode")
    private String corporateCode;

    public String getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    public Hire1Location getRequestLocation() {
        return requestLocation;
    }

    public void setRequestLocation(Hire1Location requestLocation) {
        this.requestLocation = requestLocation;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCorporateCode() {
        return corporateCode;
    }

    public void setCorporateCode(String corporateCode) {
        this.corporateCode = corporateCode;
    }
}
