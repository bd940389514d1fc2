/*
 * Holds the booking history list read from the JSON key bookingList. getBookingList returns null
 * when that key is absent.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookingHistoryData {
    public List<BookingHistoryModel> getBookingList() {
        return bookingList;
    }

    @SerializedName("bookingList")
    private List<BookingHistoryModel>bookingList;

}
