/*
 * Groups the data objects for the courier flow. Each nested static class stores what its
 * constructor receives in private fields and hands back the same references through getters. No
 * class has setters, so the values are fixed once the object exists. The carried types run from
 * VehicleType and FairEstimateBody through CourierRequestBody, Ride and CourierSummary to
 * RateRideRequestBody, plus corporate-code objects. Classes with no fields carry no data, so only
 * their type tells a receiver what happened. Classes with the same simple name in ShopEvents or
 * TaxiEvents are separate types, so code written against one of them never matches another.
 */
package lk.hire1.passenger.events;

import lk.hire1.passenger.data.CorporateCodeBody;
import lk.hire1.passenger.data.CourierRequestBody;
import lk.hire1.passenger.data.CourierSummary;
import lk.hire1.passenger.data.FairEstimateBody;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.data.Suggestion;
import lk.hire1.passenger.models.Courier;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.VehicleType;

/**
 * Holds all Events for Courier
 */
public class CourierEvents {
    /**
     * Package Type Change Event data class
     */
    public static class PackageTypeChangeEvent {

        /**
         * Only the constructor assigns this field, and a null argument is stored and returned as
         * null.
         */
        private VehicleType vehicleType;

        public PackageTypeChangeEvent(VehicleType vehicleType) {
            this.vehicleType = vehicleType;
        }

        /**
         * Returns the VehicleType passed to the constructor, even though the getter name does not
         * match the field name.
         */
        public VehicleType getPackageType() {
            return vehicleType;
        }
    }

    /**
     * Package Type Confirm Fragment Event Trigger data class
     */

    public static class PackageTypeConfirmEvent {
        /**
         * The type and text are stored as an independent pair, and nothing here checks that the
         * text belongs to the type.
         */
        private VehicleType type;
        private String text;

        public PackageTypeConfirmEvent(VehicleType type, String text) {
            this.type = type;
            this.text = text;
        }

        public VehicleType getType() {
            return type;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Package Details Fragment Event Trigger data class
     */
    public static class PackageDetailsConfirmEvent {
        /**
         * The getter returns this same reference, not a copy, so any later change to that object
         * shows through it.
         */
        private FairEstimateBody fairEstimateBody;

        public PackageDetailsConfirmEvent(FairEstimateBody body) {
            this.fairEstimateBody = body;
        }

        public FairEstimateBody getFairEstimateBody() {
            return fairEstimateBody;
        }
    }

    /**
     * Package Detail Fragment Event Trigger data class
     */
    public static class CourierDetailFragmentEvent {
        private FairEstimateBody fairEstimateBody;
        /**
         * This is held next to the FairEstimateBody, and the constructor takes the estimate first
         * and the courier second.
         */
        private Courier courier;

        public CourierDetailFragmentEvent(FairEstimateBody fairEstimateBody, Courier courier) {
            this.fairEstimateBody = fairEstimateBody;
            this.courier = courier;
        }

        public Courier getCourier() {
            return courier;
        }

        public FairEstimateBody getFairEstimateBody() {
            return fairEstimateBody;
        }
    }

    /**
     * Courier Request Event Trigger data class
     */
    public static class CourierRequestEvent{
        /**
         * The request body passes through unchanged, and a null body is accepted.
         */
        private CourierRequestBody requestBody;

        public CourierRequestEvent(CourierRequestBody requestBody) {
            this.requestBody = requestBody;
        }

        public CourierRequestBody getRequestBody() {
            return requestBody;
        }
    }

    /**
     * Courier Requesting Complete Event Trigger Class
     */
    public static class CourierRequestCompletedEvent{
        /**
         * The flag has only two states, so false stands for every outcome that is not success.
         */
        private boolean success;

        public CourierRequestCompletedEvent(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Holds only a Ride, the same shape as CourierArrivedEvent and CourierInProgressEvent, so only
     * the class type tells these apart.
     */
    public static class CourierEnRouteEvent {
        private Ride ride;

        public CourierEnRouteEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * After Courier Arrive Event Trigger data class
     */
    public static class CourierArrivedEvent {
        private Ride ride;

        public CourierArrivedEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * Courier Progress Event Trigger data class
     */
    public static class CourierInProgressEvent {
        private Ride ride;

        public CourierInProgressEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * Courier Completed Event Trigger data class
     */
    public static class CourierCompletedEvent {
        private Ride ride;
        /**
         * The CourierSummary travels with the completed Ride and is read back through getSummery.
         */
        private CourierSummary summery;

        public CourierCompletedEvent(Ride ride, CourierSummary summery) {
            this.ride = ride;
            this.summery = summery;
        }

        public Ride getRide() {
            return ride;
        }

        public CourierSummary getSummery() {
            return summery;
        }
    }

    /**
     * Feedback Submit Event data Class
     */
    public static class SubmitFeedbackEvent {
        private RateRideRequestBody body;

        public SubmitFeedbackEvent(RateRideRequestBody body) {
            this.body = body;
        }

        public RateRideRequestBody getBody() {
            return body;
        }
    }

    /**
     * Driver arrival time update Event Trigger Class
     */
    public static class UpdateArrivalTimeEvent {
        /**
         * The arrival time stays the String it was given, with no parsing or format check here.
         */
        private String time;

        public UpdateArrivalTimeEvent(String time) {
            this.time = time;
        }

        public String getTime() {
            return time;
        }
    }

    /**
     * Suggestion Selection Event Trigger data class
     */
    public static class SuggestionSelectEvent {

        /**
         * The selected Suggestion is stored by reference and returned as is.
         */
        private Suggestion suggestion;

        public SuggestionSelectEvent(Suggestion suggestion) {
            this.suggestion = suggestion;
        }

        public Suggestion getSuggestion() {
            return suggestion;
        }
    }

    /**
     * Corporate Code Validation Event Trigger data Class
     */
    public static class ValidateCorporateCodeEvent {

        /**
         * Wraps the code to be checked, while the outcome is modelled separately by
         * CorporateCodeValidatedResult.
         */
        private CorporateCodeBody corporateCodeBody;

        public ValidateCorporateCodeEvent(CorporateCodeBody corporateCode) {
            this.corporateCodeBody = corporateCode;
        }

        public CorporateCodeBody getCorporateCodeBody() {
            return corporateCodeBody;
        }
    }

    /**
     * Corporate Code Validation Result data Class
     */
    public static class CorporateCodeValidatedResult {

        /**
         * The result is a single flag: true when the code was accepted, with no reason carried for
         * a rejection.
         */
        private boolean validated;

        public CorporateCodeValidatedResult(boolean validated) {
            this.validated = validated;
        }

        public boolean isValidated() {
            return validated;
        }
    }
    /**
     * Search Resume Event Trigger class
     */
    public static class ResumeSearchEvent {

    }

    /**
     * Top View Height Received Event Trigger class
     */
    public static class TopViewHeightReceivedEvent {
    }

    /**
     * Bottom View Height Received Event Trigger class
     */
    public static class BottomViewHeightReceivedEvent {
    }
}
