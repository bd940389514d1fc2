/*
 * Fills a details screen from a single Job. The Job travels in the fragment's arguments Bundle as
 * a Serializable, so it survives the fragment being destroyed and re-created. onCreateView reads
 * it back on every call and fills eight text views from it.
 */
package lk.hire1.passenger.fragments;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lk.hire1.passenger.R;
import lk.hire1.passenger.models.Job;
import lk.hire1.passenger.views.RobotoTextView;

/**
 * Shows one past booking from the history.
 */
public class BookingDetailsFragment extends BaseFragment {

    private static final String ARG_JOB = "job";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param job The booking to show.
     * @return A new instance of fragment BookingDetailsFragment.
     */
    public static BookingDetailsFragment newInstance(Job job) {
        BookingDetailsFragment fragment = new BookingDetailsFragment();
        Bundle args = new Bundle();
        // putSerializable needs Job to be Serializable; the Bundle holds this job for the
        // fragment's whole life.
        args.putSerializable(ARG_JOB, job);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_booking_details, container, false);
        // getArguments is non-null only when the fragment was built through newInstance.
        Job job = (Job) getArguments().getSerializable(ARG_JOB);

        ((RobotoTextView) rootView.findViewById(R.id.jobType)).setText(String.valueOf(job.getJobType()));
        ((RobotoTextView) rootView.findViewById(R.id.jobStatus)).setText(String.valueOf(job.getJobStatus()));
        ((RobotoTextView) rootView.findViewById(R.id.date)).setText(DateFormat.format("yyyy-MM-dd HH:mm", job.getRequestedAt()));
        ((RobotoTextView) rootView.findViewById(R.id.pickUpPlace)).setText(job.getPickupAddress());
        ((RobotoTextView) rootView.findViewById(R.id.dropOffPlace)).setText(job.getDropOffAddress());
        ((RobotoTextView) rootView.findViewById(R.id.driverName)).setText(job.getDriverName());
        ((RobotoTextView) rootView.findViewById(R.id.vehicleType)).setText(String.valueOf(job.getVehicleType()));
        ((RobotoTextView) rootView.findViewById(R.id.rideCost)).setText(job.getJobFare());
        // The view is returned without being attached, because inflate was told not to attach it
        // to the container.
        return rootView;
    }
}
