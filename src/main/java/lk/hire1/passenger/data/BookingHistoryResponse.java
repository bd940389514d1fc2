/*
 * Outer envelope of a booking history reply that exposes its "data" object as BookingHistoryData.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class BookingHistoryResponse {

    @SerializedName("data")
    private BookingHistoryData data;

    public BookingHistoryData getData() {
        return data;
    }
}
