/*
 * Shows the driver and vehicle of a courier ride that is under way. newInstance stores the ride in
 * the fragment arguments and onCreate reads it back. onCreateView inflates the layout and looks up
 * the views, and onViewCreated fills them in, so onViewCreated relies on both earlier steps. The
 * vehicle icon and label come from the app-wide courier type, not from the ride's own vehicle. The
 * menu button closes the host activity.
 */
package lk.hire1.passenger.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import lk.hire1.passenger.R;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.views.RobotoTextView;

public class CourierRideInProgressFragment extends BaseFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_PARAM = "ride";

    private int title;
    private Ride mRide;

    private RobotoTextView rating;
    private RobotoTextView driverName;
    private RobotoTextView vehicleNo;
    private RobotoTextView vehicleDesc;
    private CircularImageView driverImage;
    private ImageView taxiType;
    private RobotoTextView taxiTypeTxt;
    /**
     * Keeps this initial value when the driver has no images, so Picasso is still given a non-null
     * path.
     */
    private String url ="aaa";
    private RobotoTextView titleTxt;

    /**
     * Only the ride is stored, under the "ride" key, so title stays 0 in this fragment.
     */
    public static CourierRideInProgressFragment newInstance(Ride ride) {
        CourierRideInProgressFragment fragment = new CourierRideInProgressFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM, ride);
        fragment.setArguments(args);
        return fragment;
    }

    public CourierRideInProgressFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onViewCreated reads mRide with no null check, so the fragment must be built through
        // newInstance with a non-null ride.
        if (getArguments() != null) {
            mRide = getArguments().getParcelable(ARG_PARAM);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_courier_on_progress, container, false);

        rating = (RobotoTextView) rootView.findViewById(R.id.rating);
        driverName = (RobotoTextView) rootView.findViewById(R.id.driverName);
        vehicleNo = (RobotoTextView) rootView.findViewById(R.id.vehicleNo);
        vehicleDesc = (RobotoTextView) rootView.findViewById(R.id.vehicleDesc);
        driverImage = (CircularImageView) rootView.findViewById(R.id.driverImage);
        taxiType=(ImageView)rootView.findViewById(R.id.vehicleType);
        taxiTypeTxt=(RobotoTextView)rootView.findViewById(R.id.taxiTypeTxt);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rating.setText(mRide.getDriver().getRating());
        driverName.setText(mRide.getDriver().getName());
        vehicleNo.setText(mRide.getVehicle().getVehicleRegistrationNumber());
        // Produces model, then make, then colour in brackets: model "A", make "B", colour "C"
        // gives "A B (C)".
        vehicleDesc.setText(String.format("%s %s (%s)",
                mRide.getVehicle().getModel(),
                mRide.getVehicle().getMake(),
                mRide.getVehicle().getColor()));
        // Only the first image in the driver's list is shown.
        if (mRide.getDriver().getDriverImagesList().size() > 0)
            url = mRide.getDriver().getDriverImagesList().get(0).getUrl();
        setVehicleImage();

        // The placeholder drawable shows while the image loads, and the same drawable is used if
        // the load fails.
        Picasso.with(getActivity())
                .load(url)
                .placeholder(R.drawable.driver_pic)
                .error(R.drawable.driver_pic)
                .into(driverImage);

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

    }
    /**
     * Maps the courier type to an icon and a label. Types other than TUK, MINI and REGULAR leave
     * the drawable null, which clears the icon, and keep the tuk label as the default.
     */
    void setVehicleImage() {
        Drawable drawable = null;
        int res = R.string.tuk;

        switch (getHire1App().getCourierType()) {
            case TUK:
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.tuk_black);
                res = R.string.tuk;
                break;
            case MINI:
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.nano_black);
                res = R.string.nano;
                break;
            case REGULAR:
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.car_black);
                res = R.string.car;
                break;
        }

        taxiType.setImageDrawable(drawable);
        taxiTypeTxt.setText(res);
    }
}
