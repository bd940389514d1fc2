package lk.hire1.passenger.data;

import lk.hire1.passenger.models.Job;

/**
 * One row of the booking history as the server sends it: a past Job.
 */
public class BookingHistoryModel extends Job {
}
