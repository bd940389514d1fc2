/*
 * Groups the data objects for the taxi ride flow. Each nested static class stores its constructor
 * arguments in private fields and returns the same references through getters, with no setters.
 * Empty classes such as MapChangeEvent, FinishEvent and CancelRideEvent carry nothing but their
 * type. Some classes hold identical data but stay separate types, for example TaxiEnRouteEvent and
 * TaxiEnCourierRouteEvent, so code matching one does not match the other. Beyond Ride, the classes
 * carry VehicleType, Job, Suggestion, CorporateCodeBody, RateRideRequestBody and plain strings for
 * the arrival time, the corporate code and history paging.
 */
package lk.hire1.passenger.events;

import lk.hire1.passenger.data.CorporateCodeBody;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.data.Suggestion;
import lk.hire1.passenger.models.Job;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.VehicleType;

public class TaxiEvents {

    /**
     * Show Map Event Trigger Class
     */
    public static class MapChangeEvent {
    }

    /**
     * Finish Event Trigger Class
     */
    public static class FinishEvent {

    }

    /**
     * Driver Assigned Event Trigger data class
     */
    public static class TaxiEnRouteEvent {
        /**
         * Set once in the constructor and returned unchanged, null included.
         */
        private Ride ride;

        public TaxiEnRouteEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * Holds a Ride exactly like TaxiEnRouteEvent but is its own type, so code matching one of them
     * does not match the other.
     */
    public static class TaxiEnCourierRouteEvent {
        private Ride ride;

        public TaxiEnCourierRouteEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * After Driver Arrive Event Trigger data class
     */
    public static class TaxiArrivedEvent {
        /**
         * The Ride at arrival is stored by reference, not copied.
         */
        private Ride ride;

        public TaxiArrivedEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * Ride Progress Event Trigger data class
     */
    public static class RideInProgressEvent {
        private Ride ride;

        public RideInProgressEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }
    /**
     * Carries the same single Ride as RideInProgressEvent, yet the two are distinct types and do
     * not match each other.
     */
    public static class CourierRideInProgressEvent {
        private Ride ride;

        public CourierRideInProgressEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * Ride Completed Event Trigger data class
     */
    public static class RideCompletedEvent {
        /**
         * Unlike the courier and shop completion events, this carries only the Ride and no summary
         * object.
         */
        private Ride ride;

        public RideCompletedEvent(Ride ride) {
            this.ride = ride;
        }

        public Ride getRide() {
            return ride;
        }
    }

    /**
     * Feedback Submit Event data Class
     */
    public static class SubmitFeedbackEvent {
        /**
         * The rating body is passed through untouched.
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
     * History Item Click Event Trigger data class
     */
    public static class HistoryItemClickEvent {
        /**
         * The history Job is held by reference, and the getter returns that same object.
         */
        private Job job;

        public HistoryItemClickEvent(Job job) {
            this.job = job;
        }

        public Job getJob() {
            return job;
        }
    }

    /**
     * Ride Cancel Event Trigger Class
     */
    public static class CancelRideEvent {
    }

    /**
     * Driver arrival time update Event Trigger Class
     */
    public static class UpdateArrivalTimeEvent {
        /**
         * The arrival time is kept as the given String, so no parsing happens here.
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
         * The selected Suggestion is stored as is.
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
         * Only the code to check travels here, and the answer is a separate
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
         * true means the code was accepted, and no message comes with a rejection.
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
     * Bottom View Height Received Event Trigger class
     */
    public static class BottomViewHeightReceivedEvent {
    }

    /**
     * Top View Height Received Event Trigger class
     */
    public static class TopViewHeightReceivedEvent {
    }

    /**
     * Ride Category Selected Event Trigger data class
     */
    public static class TaxiTypeConfirmEvent {
        /**
         * The type and label text are stored together, and nothing here checks that they match.
         */
        private VehicleType type;
        private String text;

        public TaxiTypeConfirmEvent(VehicleType type, String text) {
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
     * Taxi Type Change Event data class
     */
    public static class TaxiTypeChangeEvent {

        /**
         * The chosen VehicleType is kept, and a null selection is stored and returned as is.
         */
        private VehicleType selectedType;

        public TaxiTypeChangeEvent(VehicleType selectedType) {
            this.selectedType = selectedType;
        }

        public VehicleType getSelectedType() {
            return selectedType;
        }
    }

    /**
     * Taxi Confirmed Event Trigger data class
     */
    public static class TaxiConfirmedEvent {
        private VehicleType type;
        /**
         * A plain String that this class never checks against the corporate-code validation
         * classes, so it holds whatever the sender passes, null included.
         */
        private String corporateCode;

        public TaxiConfirmedEvent(VehicleType type, String corporateCode) {
            this.type = type;
            this.corporateCode = corporateCode;
        }

        public String getCorporateCode() {
            return corporateCode;
        }

        public VehicleType getType() {
            return type;
        }
    }


    /**
     * Courier Detail Location Event Trigger Class
     */
    public static class CourierDetailLocationEvent {

    }

    /**
     * Search Location Event Trigger class
     */
    public static class SearchLocationEvent {
    }

    public static class BookingHistoryEvent {
        /**
         * Paging values are kept as strings. For example, new BookingHistoryEvent("2", "10")
         * returns "2" from getPage and "10" from getItemsperpage, with no parsing or range check.
         */
        private String page;
        private String itemsperpage;

        /**
         * The argument order matters because both parameters are Strings, so swapping page and
         * itemsperpage still compiles.
         */
        public BookingHistoryEvent(String page, String itemsperpage) {
            this.page = page;
            this.itemsperpage = itemsperpage;
        }

        public String getPage() {
            return page;
        }

        public String getItemsperpage() {
            return itemsperpage;
        }
    }
}
