/*
 * Enumerates job states, each pairing a numeric id with a status string equal to the constant's
 * own name; both fields are set only in the constructor.
 */
package lk.hire1.passenger.types;

public enum JobStatus {

    /**
     * Ids run from 1 to 11 in declaration order, so each id equals ordinal() + 1.
     */
    REQUESTED(1, "REQUESTED"),
    AWAITING_JOB_CONFIRMATION(2, "AWAITING_JOB_CONFIRMATION"),
    DRIVER_ACCEPTED(3, "DRIVER_ACCEPTED"),
    DRIVER_ARRIVED(4, "DRIVER_ARRIVED"),
    IN_PROGRESS(5, "IN_PROGRESS"),
    COMPLETED(6, "COMPLETED"),
    CLOSED(7, "CLOSED"),
    PASSENGER_CANCELLED(8, "PASSENGER_CANCELLED"),
    CANCELLED_NO_DRIVERS(9, "CANCELLED_NO_DRIVERS"),
    UNDELIVERABLE(10, "UNDELIVERABLE"),
    QUEUED(11, "QUEUED");

    private String status;
    private int id;

    JobStatus(int id, String status) {
        this.status = status;
        this.id = id;
    }

}
