/*
 * Shows a summary of a finished ride and collects the passenger's rating and written feedback. The
 * Ride comes in as a Parcelable argument, and onViewCreated fills the driver, vehicle and fare
 * views from it and loads the driver photo with Picasso. The vehicle icons come from the app-wide
 * taxi type rather than from the ride. Pressing submit disables the button and posts a
 * SubmitFeedbackEvent carrying the job id, the passenger id, the rating and the feedback text.
 */
package lk.hire1.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

public class RideCompletedFragment extends BaseFragment {
  private static final String ARG_PARAM = "ride";

  private ImageView taxitype1;
  private ImageView taxitype2;
  private RobotoTextView driverName;
  private RobotoTextView vehicleNo;
  private RobotoTextView vehicleDesc;
  private RobotoTextView rideCost;
  private RobotoEditText feedback;
  private CircularImageView driverImage;
  private RatingBar ratingBar;

  private String url="aaa";
  private Ride mRide;

  public static RideCompletedFragment newInstance(Ride ride) {
    RideCompletedFragment fragment = new RideCompletedFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_PARAM, ride);
    fragment.setArguments(args);
    return fragment;
  }

  public RideCompletedFragment() {
    // Required empty public constructor
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments mRide stays null, and onViewCreated dereferences it, so the fragment must
    // be built through newInstance.
    if (getArguments() != null) {
      mRide = getArguments().getParcelable(ARG_PARAM);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_taxi_completed, container, false);
    taxitype1 = (ImageView) rootView.findViewById(R.id.taxiType1);
    taxitype2 = (ImageView) rootView.findViewById(R.id.taxiType2);
    driverImage = (CircularImageView) rootView.findViewById(R.id.driverImg);
    driverName = (RobotoTextView) rootView.findViewById(R.id.driverName);
    vehicleNo = (RobotoTextView) rootView.findViewById(R.id.vehicleNo);
    vehicleDesc = (RobotoTextView) rootView.findViewById(R.id.vehicleDesc);
    rideCost = (RobotoTextView) rootView.findViewById(R.id.rideCost);
    ratingBar = (RatingBar) rootView.findViewById(R.id.rating);
    feedback = (RobotoEditText) rootView.findViewById(R.id.feedback);
    return rootView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setTaxiType(getHire1App().getTaxiType());
    driverName.setText(mRide.getDriver().getName());
    vehicleNo.setText(mRide.getVehicle().getVehicleRegistrationNumber());
    vehicleDesc.setText(String.format("%s %s", mRide.getVehicle().getColor(), mRide.getVehicle().getModel()));
    rideCost.setText(mRide.getJobFare());

    // The first driver image is used when the list has any entries; otherwise url keeps its field
    // value, and Picasso shows driver_pic as the placeholder or on error.
    if(mRide.getDriver().getDriverImagesList().size()>0){
      url=mRide.getDriver().getDriverImagesList().get(0).getUrl();
    }

    Picasso.with(getActivity())
        .load(url)
        .placeholder(R.drawable.driver_pic)
        .error(R.drawable.driver_pic)
        .into(driverImage);

    view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The view passed to onClick is the button itself, and findViewById on a view whose id
        // matches returns that view, so this disables the button and blocks a second submission.
        view.findViewById(R.id.btnSubmit).setEnabled(false);
        // The float rating is widened through BigDecimal.valueOf(double), so a rating of 3.5
        // becomes 3.5. The job and passenger ids are read from the app at the moment of the click.
        Hire1EventBus.post(new TaxiEvents.SubmitFeedbackEvent(new RateRideRequestBody(
            getHire1App().getTaxiJobId(), getHire1App().getPassenger().getId(),
            BigDecimal.valueOf(ratingBar.getRating()), feedback.getText().toString())));
      }
    });
  }

  /**
   * Only TUK, MINI and REGULAR set icons; for any other type both image views keep whatever the
   * layout gives them.
   */
  private void setTaxiType(VehicleType type) {
    switch (type) {
      case TUK:
        taxitype1.setImageResource(R.mipmap.tuk_white);
        taxitype2.setImageResource(R.mipmap.tuk_white);
        break;
      case MINI:
        taxitype1.setImageResource(R.mipmap.nano_white);
        taxitype2.setImageResource(R.mipmap.nano_white);
        break;
      case REGULAR:
        taxitype1.setImageResource(R.mipmap.car_white);
        taxitype2.setImageResource(R.mipmap.car_white);
        break;
    }
  }
}
