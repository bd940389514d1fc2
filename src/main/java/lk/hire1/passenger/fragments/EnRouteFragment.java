/*
 * Shows the screen for a ride whose driver is on the way: the estimated arrival time, the pickup
 * address, a title, and the driver and vehicle details. The ride and a title string resource id
 * come from the arguments; the first arrival time and the pickup address come from the app object.
 * Between onResume and onPause the fragment is registered on the event bus, so arrival-time events
 * can replace the shown estimate. Buttons call the driver, close the activity, or post a cancel
 * event that some other bus subscriber must handle.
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
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoTextView;

public class EnRouteFragment extends BaseFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_PARAM = "ride";

    private Hire1App app;
    private int title;
    private Ride mRide;

    private RobotoTextView estTime;
    private RobotoTextView pickUp;
    private RobotoTextView rating;
    private RobotoTextView driverName;
    private RobotoTextView vehicleNo;
    private RobotoTextView vehicleDesc;
    private CircularImageView driverImage;
    private RobotoTextView titleTxt;
    private ImageView taxiType;
    private RobotoTextView taxiTypeTxt;
    private String url ="aaa";

    /**
     * title must be a string resource id, because onViewCreated passes it to setText(int).
     */
    public static EnRouteFragment newInstance(Ride ride, int title) {
        EnRouteFragment fragment = new EnRouteFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM, ride);
        args.putInt(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public EnRouteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app reference is taken here so that it is set before onViewCreated reads the minimum
        // time and the pickup address.
        app = getHire1App();

        if (getArguments() != null) {
            mRide = getArguments().getParcelable(ARG_PARAM);
            title = getArguments().getInt(ARG_TITLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause. Events are therefore only
        // delivered after the views exist and while the fragment is in the foreground.
        Hire1EventBus.register(this);
    }

    @Override
    public void onPause() {
        Hire1EventBus.unregister(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_en_route, container, false);

        estTime = (RobotoTextView) rootView.findViewById(R.id.estTime);
        pickUp = (RobotoTextView) rootView.findViewById(R.id.place);
        rating = (RobotoTextView) rootView.findViewById(R.id.rating);
        driverName = (RobotoTextView) rootView.findViewById(R.id.driverName);
        vehicleNo = (RobotoTextView) rootView.findViewById(R.id.vehicleNo);
        vehicleDesc = (RobotoTextView) rootView.findViewById(R.id.vehicleDesc);
        driverImage = (CircularImageView) rootView.findViewById(R.id.driverImage);
        taxiType=(ImageView)rootView.findViewById(R.id.vehicleType);
        taxiTypeTxt=(RobotoTextView)rootView.findViewById(R.id.taxiTypeTxt);
        titleTxt = (RobotoTextView) rootView.findViewById(R.id.title);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starting estimate from the app; updateArrivalTime replaces it as events arrive.
        setTime(app.getMinTime());


        pickUp.setText(app.getPickUpLocationAddress());

        titleTxt.setText(title);
        // Unlike the courier screen, the icon below is chosen from the ride's own vehicle type.
        rating.setText(mRide.getDriver().getRating());
        driverName.setText(mRide.getDriver().getName());
        vehicleNo.setText(mRide.getVehicle().getVehicleRegistrationNumber());
        vehicleDesc.setText(String.format("%s %s (%s)",
                mRide.getVehicle().getModel(),
                mRide.getVehicle().getMake(),
                mRide.getVehicle().getColor()));
        if (mRide.getDriver().getDriverImagesList().size() > 0)
            url = mRide.getDriver().getDriverImagesList().get(0).getUrl();
        setVehicleImage(mRide.getVehicle().getVehicleType());

        Picasso.with(getActivity())
                .load(url)
                .placeholder(R.drawable.driver_pic)
                .error(R.drawable.driver_pic)
                .into(driverImage);


        view.findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call directly instead of opening the dialer, which needs
                // the CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mRide.getDriver().getPhone()));
                startActivity(callIntent);
            }
        });

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment does not cancel the ride itself; it only posts the event for
                // whichever subscriber handles it.
                Hire1EventBus.post(new TaxiEvents.CancelRideEvent());
            }
        });
    }
    /**
     * Maps five vehicle types to an icon and a label; the two bike types use the doc and small_pkg
     * labels. Any other type leaves the drawable null, which clears the icon, and keeps the tuk
     * label.
     */
    void setVehicleImage(VehicleType vehicleType) {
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
                res=R.string.doc;
                break;
            case BIKE_BOX:
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.map_bike_box);
                res=R.string.small_pkg;
                break;
        }

        taxiType.setImageDrawable(drawable);
        taxiTypeTxt.setText(res);
    }

    /**
     * Otto calls this for each posted UpdateArrivalTimeEvent while the fragment is registered. A
     * null time is ignored. A numeric string is parsed: "0" shows the taxi_arrive1 text with 1,
     * and "7" shows the taxi_arrive text with 7. A non-numeric string makes parseInt throw
     * NumberFormatException.
     */
    @Subscribe
    public void updateArrivalTime(TaxiEvents.UpdateArrivalTimeEvent event) {
        if (event.getTime() != null) {
            int arrivalTime = Integer.parseInt(event.getTime());
            if (arrivalTime == 0)
                estTime.setText(String.format(getString(R.string.taxi_arrive1), 1));
            else
                estTime.setText(String.format(getString(R.string.taxi_arrive), arrivalTime));
        }
    }

    /**
     * Applies the same 0-to-1 rule as updateArrivalTime, but to the int taken from the app instead
     * of an event string.
     */
    private void setTime(int time) {
        //a time of 0 is shown as 1 min
        if (time == 0)
            estTime.setText(String.format(getString(R.string.taxi_arrive1), 1));
        else
            estTime.setText(String.format(getString(R.string.taxi_arrive), time));
    }
}
