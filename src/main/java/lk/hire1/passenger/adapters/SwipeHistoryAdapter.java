/*
 * Binds booking history rows: each BookingHistoryModel becomes one inflated row with date, job
 * type and status, and route text. The row's views are found once and kept in a holder stored as
 * the view tag, so recycled rows skip findViewById. getCount and getView both read the list
 * reference passed to the constructor. Taps go out through Hire1EventBus, so whichever subscriber
 * is registered handles the booking.
 */
package lk.hire1.passenger.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.BookingHistoryModel;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.views.RobotoTextView;

/**
 * Backs the booking history list. It keeps the list it is given, so rows appended to it show
 * after notifyDataSetChanged. Tapping a row posts a HistoryItemClickEvent with that booking.
 */
public class SwipeHistoryAdapter extends ArrayAdapter<BookingHistoryModel> {

    private Context context;
    private List<BookingHistoryModel> bookings;

    public SwipeHistoryAdapter(Context context, List<BookingHistoryModel> objects) {
        super(context, 0, objects);
        this.context = context;
        this.bookings = objects;
    }

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new holder is made on every call but is kept only when a row is inflated; for a
        // recycled row the tag's holder replaces it.
        HistoryHolder holder = new HistoryHolder();

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_booking_history, parent, false);

            holder.date = (RobotoTextView) v.findViewById(R.id.date);
            holder.jobType = (RobotoTextView) v.findViewById(R.id.jobType);
            holder.route = (RobotoTextView) v.findViewById(R.id.route);

            v.setTag(holder);
        } else {
            // A recycled row carries the holder stored when it was inflated, so its three text
            // views are reused as they are.
            holder = (HistoryHolder) v.getTag();
        }

        final BookingHistoryModel booking = bookings.get(position);
        // The pattern gives the year, month and day, then the hour on a 24-hour clock and the
        // minute.
        holder.date.setText(DateFormat.format("yyyy-MM-dd HH:mm", booking.getRequestedAt()));
        holder.jobType.setText(booking.getJobType() + " · " + booking.getJobStatus());
        // A taxi booking has no drop-off: its pickup alone is the route.
        holder.route.setText(booking.getDropOffAddress() == null ? booking.getPickupAddress()
                : booking.getPickupAddress() + " → " + booking.getDropOffAddress());
        // The listener is set again on every bind, so a recycled row posts the booking now at its
        // position, not the one it showed first.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hire1EventBus.post(new TaxiEvents.HistoryItemClickEvent(booking));
            }
        });
        return v;
    }

    private static class HistoryHolder {
        public RobotoTextView date;
        public RobotoTextView jobType;
        public RobotoTextView route;
    }
}
