/*
 * Shows the driver and vehicle of an ongoing ride under a caller-chosen title. The Ride and a
 * title string resource id arrive as arguments, and onViewCreated fills the rating, name,
 * registration, description, photo and vehicle icon. If the ride lacks a driver or a vehicle, it
 * posts a FinishEvent instead of filling the views. The fragment is registered on the app event
 * bus only between onResume and onPause. setVehicleImage maps the ride's vehicle type to an icon
 * and a label.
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

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoTextView;

public class RideInProgressFragment extends BaseFragment {
  private static final String ARG_PARAM = "ride";
  private static final String ARG_TITLE = "title";

  private ImageView taxiType;
  private CircularImageView driverImage;
  private RobotoTextView rating;
  private RobotoTextView driverName;
  private RobotoTextView vehicleNo;
  private RobotoTextView vehicleDesc;
  private RobotoTextView taxiTypeTxt;
  private RobotoTextView titleTxt;

  private String url="aaa";
  private Ride mRide;
  /**
   * Holds a resource id rather than text, so it is passed to the setText(int) overload.
   */
  private int title;

  /**
   * The title is a string resource.
   */
  public static RideInProgressFragment newInstance(Ride ride, int title) {
    RideInProgressFragment fragment = new RideInProgressFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_PARAM, ride);
    args.putInt(ARG_TITLE, title);
    fragment.setArguments(args);
    return fragment;
  }

  public RideInProgressFragment() {
    // Required empty public constructor
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments mRide stays null and title stays 0, and onViewCreated dereferences mRide,
    // so newInstance is the expected way in.
    if (getArguments() != null) {
      mRide = getArguments().getParcelable(ARG_PARAM);
      title = getArguments().getInt(ARG_TITLE);
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Registration is paired with the unregister in onPause, so the bus reaches this fragment only
    // while it is resumed.
    Hire1EventBus.register(this);
  }

  @Override public void onPause() {
    Hire1EventBus.unregister(this);
    super.onPause();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_taxi_on_progress, container, false);
    rating = (RobotoTextView) rootView.findViewById(R.id.rating);
    driverName = (RobotoTextView) rootView.findViewById(R.id.driverName);
    vehicleNo = (RobotoTextView) rootView.findViewById(R.id.vehicleNo);
    vehicleDesc = (RobotoTextView) rootView.findViewById(R.id.vehicleDesc);
    driverImage = (CircularImageView) rootView.findViewById(R.id.driverImage);
    taxiType = (ImageView) rootView.findViewById(R.id.vehicleType);
    taxiTypeTxt = (RobotoTextView) rootView.findViewById(R.id.taxiTypeTxt);
    titleTxt = (RobotoTextView) rootView.findViewById(R.id.title);
    return rootView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Both the driver and the vehicle are required, since every view below reads from one of them.
    if (mRide.getDriver() != null && mRide.getVehicle() != null) {
      titleTxt.setText(title);
      rating.setText(mRide.getDriver().getRating());
      driverName.setText(mRide.getDriver().getName());
      vehicleNo.setText(mRide.getVehicle().getVehicleRegistrationNumber());
      // The description is built as "model make (colour)", so a model Alto, make Suzuki and colour
      // White gives "Alto Suzuki (White)".
      vehicleDesc.setText(String.format("%s %s (%s)", mRide.getVehicle().getModel(),
          mRide.getVehicle().getMake(), mRide.getVehicle().getColor()));

      // The first driver image is used when present; otherwise url keeps its field value, and
      // driver_pic covers the placeholder and error cases.
      if(mRide.getDriver().getDriverImagesList().size()>0){
        url=mRide.getDriver().getDriverImagesList().get(0).getUrl();
      }

      setVehicleImage(mRide.getVehicle().getVehicleType());

      Picasso.with(getActivity())
          .load(url)
          .placeholder(R.drawable.driver_pic)
          .error(R.drawable.driver_pic)
          .into(driverImage);

      view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // The menu button finishes the whole host activity rather than only removing this
          // fragment.
          getActivity().finish();
        }
      });
    } else {
      // In this case the views keep their layout contents, and the subscriber to FinishEvent
      // decides how the screen is closed.
      Hire1EventBus.post(new TaxiEvents.FinishEvent());
    }
  }

  void setVehicleImage(VehicleType vehicleType) {
    Drawable drawable = null;
    // The label starts as the tuk string and the drawable as null; a type matching no case keeps
    // that label, and setImageDrawable(null) clears the icon.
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
        // The two bike types use delivery labels, doc and small_pkg, rather than vehicle names.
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
