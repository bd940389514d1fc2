/*
 * Holds the details of one courier delivery as plain mutable state: who sends it, who receives it,
 * what is carried, and where it is picked up and dropped off. Every field is read and written only
 * through its matching getter and setter, with no checks, defaults or copying, so any field never
 * set reads back as null.
 */
package lk.hire1.passenger.models;

import lk.hire1.passenger.data.Hire1Location;

public class Courier {

    private String receiverName;
    /**
     * Phone numbers are kept as strings, so a leading zero or plus sign is kept as typed; no
     * format is checked here.
     */
    private String receiverNumber;
    private String senderName;
    private String senderNumber;
    private String itemDetails;
    /**
     * The pickup point is described four ways: approximate text, exact text, free-form details and
     * a Hire1Location. Nothing in this class keeps them in step, so a caller changing one must
     * update the others itself.
     */
    private String pickUpApproximate;
    private String pickUpExact;
    private String pickUpDetails;
    private Hire1Location pickUpLocation;
    /**
     * The drop-off point mirrors the pickup set of four fields and is equally unchecked, so
     * callers set each of them separately.
     */
    private String dropOffApproximate;
    private String dropOffExact;
    private String dropOffDetails;
    private Hire1Location dropOffLocation;

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverNumber() {
        return receiverNumber;
    }

    public void setReceiverNumber(String receiverNumber) {
        this.receiverNumber = receiverNumber;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber) {
        this.senderNumber = senderNumber;
    }

    public String getItemDetails() {
        return itemDetails;
    }

    public void setItemDetails(String itemDetails) {
        this.itemDetails = itemDetails;
    }

    public String getPickUpApproximate() {
        return pickUpApproximate;
    }

    public void setPickUpApproximate(String pickUpApproximate) {
        this.pickUpApproximate = pickUpApproximate;
    }

    public String getPickUpExact() {
        return pickUpExact;
    }

    public void setPickUpExact(String pickUpExact) {
        this.pickUpExact = pickUpExact;
    }

    public String getPickUpDetails() {
        return pickUpDetails;
    }

    public void setPickUpDetails(String pickUpDetails) {
        this.pickUpDetails = pickUpDetails;
    }

    public Hire1Location getPickUpLocation() {
        return pickUpLocation;
    }

    public void setPickUpLocation(Hire1Location pickUpLocation) {
        this.pickUpLocation = pickUpLocation;
    }

    public String getDropOffApproximate() {
        return dropOffApproximate;
    }

    public void setDropOffApproximate(String dropOffApproximate) {
        this.dropOffApproximate = dropOffApproximate;
    }

    public String getDropOffExact() {
        return dropOffExact;
    }

    public void setDropOffExact(String dropOffExact) {
        this.dropOffExact = dropOffExact;
    }

    public String getDropOffDetails() {
        return dropOffDetails;
    }

    public void setDropOffDetails(String dropOffDetails) {
        this.dropOffDetails = dropOffDetails;
    }

    public Hire1Location getDropOffLocation() {
        return dropOffLocation;
    }

    public void setDropOffLocation(Hire1Location dropOffLocation) {
        this.dropOffLocation = dropOffLocation;
    }
}
