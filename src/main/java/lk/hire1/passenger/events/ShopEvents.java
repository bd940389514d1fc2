/*
 * Groups the data objects for the shop flow, in the same pattern as CourierEvents. Each nested
 * static class keeps its constructor arguments in private fields and returns those exact
 * references through getters. There are no setters, and empty classes signal through their type
 * alone. Several classes share simple names with CourierEvents or TaxiEvents, such as
 * CourierRequestCompletedEvent and CourierArrivedEvent, yet they are distinct types, so a receiver
 * must refer to the ShopEvents version explicitly. Completion reuses CourierSummary, and the
 * shop-specific data is ShopRequestBody and Shopping.
 */
package lk.hire1.passenger.events;

import lk.hire1.passenger.data.CorporateCodeBody;
import lk.hire1.passenger.data.CourierSummary;
import lk.hire1.passenger.data.FairEstimateBody;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.data.ShopRequestBody;
import lk.hire1.passenger.data.Suggestion;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.models.Shopping;
import lk.hire1.passenger.types.VehicleType;

/**
 * Holds all Events for Shop
 */
public class ShopEvents {
    /**
     * Package Type Change Event data class
     */
    public static class PackageTypeChangeEvent {

        /**
         * This field is assigned once in the constructor, so the type stays fixed for the object's
         * life.
         */
        private VehicleType vehicleType;

        public PackageTypeChangeEvent(VehicleType vehicleType) {
            this.vehicleType = vehicleType;
        }

        /**
         * Returns the VehicleType from the constructor, read through a getter named for a package.
         */
        public VehicleType getPackageType() {
            return vehicleType;
        }
    }

    /**
     * Shopping Type Confirm Fragment Event Trigger data class
     */

    public static class ShopingTypeConfirmEvent {
        /**
         * The String is kept beside the VehicleType without any check that they belong together.
         */
        private VehicleType type;
        private String text;

        public ShopingTypeConfirmEvent(VehicleType type, String text) {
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
         * The getter hands back this same reference, not a copy.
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
     * Shop Detail Confirm Fragment Event Trigger data class
     */
    public static class ShopDetailConfirmFragment {
        private FairEstimateBody fairEstimateBody;
        /**
         * Shopping is held together with the FairEstimateBody, and the constructor takes the
         * estimate first.
         */
        private Shopping shopping;

        public ShopDetailConfirmFragment(FairEstimateBody fairEstimateBody, Shopping shopping) {
            this.fairEstimateBody = fairEstimateBody;
            this.shopping = shopping;
        }

        public Shopping getShopping() {
            return shopping;
        }

        public FairEstimateBody getFairEstimateBody() {
            return fairEstimateBody;
        }
    }

    /**
     * Shop Request Event Trigger data class
     */
    public static class ShopRequestEvent{
        /**
         * The ShopRequestBody is wrapped unchanged, and a null body is accepted and returned as
         * null.
         */
        private ShopRequestBody requestBody;

        public ShopRequestEvent(ShopRequestBody requestBody) {
            this.requestBody = requestBody;
        }

        public ShopRequestBody getRequestBody() {
            return requestBody;
        }
    }

    /**
     * Requesting Complete Event Trigger Class
     */
    public static class CourierRequestCompletedEvent{
        /**
         * Though it shares a simple name with CourierEvents.CourierRequestCompletedEvent, this is
         * a separate type, so code written against one does not match the other. false covers
         * every outcome that is not success.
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
     * Holds only the Ride, the same field as ShopInProgressEvent, so the class type alone marks
     * which stage is meant.
     */
    public static class ShopEnRouteEvent {
        private Ride ride;

        public ShopEnRouteEvent(Ride ride) {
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
        /**
         * This CourierArrivedEvent belongs to ShopEvents and differs from the one in
         * CourierEvents, although both hold just a Ride.
         */
        private Ride ride;

        public CourierArrivedEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * Shop Progress Event Trigger data class
     */
    public static class ShopInProgressEvent {
        private Ride ride;

        public ShopInProgressEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * Shop Completed Event Trigger data class
     */
    public static class ShopCompletedEvent {
        private Ride ride;
        /**
         * The shop flow reuses CourierSummary for its completion data, read back through
         * getSummery.
         */
        private CourierSummary summery;

        public ShopCompletedEvent(Ride ride, CourierSummary summery) {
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
        /**
         * The rating body is passed through as given, with no checks on its content.
         */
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
         * The time is stored as text, so any number or format is left to whoever reads it.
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
         * The chosen Suggestion is kept by reference.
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
         * The code to be checked is wrapped here, and the outcome comes as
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
         * A single flag, so false gives no detail on why the code failed.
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
