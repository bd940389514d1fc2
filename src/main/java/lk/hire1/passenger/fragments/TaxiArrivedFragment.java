/*
 * Shows the pickup, driver and vehicle details of a ride once the taxi has arrived, with buttons
 * to call the driver, leave the screen or cancel the ride. newInstance packs the ride and two
 * string resource ids into the arguments, and onCreate unpacks them into fields. onCreateView only
 * inflates the layout and looks up the views. onViewCreated then fills those views and wires the
 * buttons. When no ride came with the arguments, the ride held by the application object is used
 * instead. Cancelling is not done here; it is posted as an event on the app's event bus.
 */
package lk.hire1.passenger.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoTextView;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link TaxiArrivedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TaxiArrivedFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM = "ride";
    /**
     * Keys shared by newInstance and onCreate; if only one side changes, onCreate gets 0 for the
     * ints and null for the ride.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_STATUS = "status";

    // Views
    private RobotoTextView pickUp, rating, driverName, vehicleNo, vehicleDesc, taxiTypeTxt, titleTxt, taxiStatusTxt;
    private CircularImageView driverImage;
    private ImageView taxiType;

    /**
     * Both hold string resource ids, not plain numbers, because they are passed to setText(int),
     * which looks the string up.
     */
    private int title, status;
    private Ride mRide;

    /**
     * Address handed to Picasso for the driver photo; it is replaced only when the driver has at
     * least one image, and driver_pic is shown while loading or if the load fails.
     */
    private String url = "aaa";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TaxiArrivedFragment.
     */
    public static TaxiArrivedFragment newInstance(Ride ride, int title, int status) {
        TaxiArrivedFragment fragment = new TaxiArrivedFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM, ride);
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_STATUS, status);
        // Values placed in the arguments Bundle are handed back again when the system recreates
        // the fragment, which constructor parameters would not be.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mRide stays null and title and status stay 0.
        if (getArguments() != null) {
            mRide = getArguments().getParcelable(ARG_PARAM);
            title = getArguments().getInt(ARG_TITLE);
            status = getArguments().getInt(ARG_STATUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_taxi_arrived, container, false);

        //Init
        pickUp = (RobotoTextView) rootView.findViewById(R.id.place);
        rating = (RobotoTextView) rootView.findViewById(R.id.rating);
        driverName = (RobotoTextView) rootView.findViewById(R.id.driverName);
        vehicleNo = (RobotoTextView) rootView.findViewById(R.id.vehicleNo);
        vehicleDesc = (RobotoTextView) rootView.findViewById(R.id.vehicleDesc);
        driverImage = (CircularImageView) rootView.findViewById(R.id.driverImage);
        taxiType = (ImageView) rootView.findViewById(R.id.vehicleType);
        taxiTypeTxt = (RobotoTextView) rootView.findViewById(R.id.taxiTypeTxt);
        titleTxt = (RobotoTextView) rootView.findViewById(R.id.title);
        taxiStatusTxt = (RobotoTextView) rootView.findViewById(R.id.taxiStatus);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Set Taxi Status
        pickUp.setText(getHire1App().getPickUpLocationAddress());
        // Resolves the resource ids passed to newInstance into their strings.
        titleTxt.setText(title);
        taxiStatusTxt.setText(status);

        // Covers a fragment created without a ride; every call below depends on mRide being
        // non-null after this.
        if (mRide == null) {
            mRide = getHire1App().getRide();
        }
        rating.setText(mRide.getDriver().getRating());
        driverName.setText(mRide.getDriver().getName());
        vehicleNo.setText(mRide.getVehicle().getVehicleRegistrationNumber());
        // Model comes before make, with the colour in brackets; model X, make Y and colour Z give
        // "X Y (Z)".
        vehicleDesc.setText(String.format("%s %s (%s)",
                mRide.getVehicle().getModel(), mRide.getVehicle().getMake(), mRide.getVehicle().getColor()));

        // Only the first image in the driver's list is used.
        if (mRide.getDriver().getDriverImagesList().size() > 0) {
            url = mRide.getDriver().getDriverImagesList().get(0).getUrl();
        }

        // Runs after the fallback above, since the vehicle type is read from the resolved ride.
        setVehicleImage(mRide.getVehicle().getVehicleType());

        Picasso.with(getActivity())
                .load(url)
                .placeholder(R.drawable.driver_pic)
                .error(R.drawable.driver_pic)
                .into(driverImage);

        // Call
        view.findViewById(R.id.callDriver).setOnClickListener(new View.OnClickListener() {
            // Lint's missing-permission check is silenced here; ACTION_CALL places the call
            // directly rather than opening the dialer.
            @SuppressWarnings("MissingPermission")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mRide.getDriver().getPhone()));
                startActivity(intent);
            }
        });

        // Back
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing the host activity closes this screen together with everything else in
                // that activity.
                getActivity().finish();
            }
        });

        // Cancel
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment only announces the request; the cancellation is left to whatever
                // subscribes to this event.
                Hire1EventBus.post(new TaxiEvents.CancelRideEvent());
            }
        });
    }

    /**
     * Get usage vehicle image and text.
     *
     * @param vehicleType Vehicle type
     */
    void setVehicleImage(VehicleType vehicleType) {

        // A type outside the five cases below leaves the image view with no drawable and the label
        // as the tuk string.
        Drawable drawable = null;
        int res = R.string.tuk;
        switch (vehicleType) {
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
            case BIKE:
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.map_bike);
                res = R.string.doc;
                break;
            case BIKE_BOX:
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.map_bike_box);
                res = R.string.small_pkg;
                break;
        }

        taxiType.setImageDrawable(drawable);
        taxiTypeTxt.setText(res);
    }
}
