/*
 * Shows the summary of a finished courier or shop job and collects the passenger's rating and
 * feedback. newInstance decodes the receiver's Base64 signature into bytes and bundles them with
 * the ride, the receiver's name, the receipt time and the job type. onCreate unpacks these and
 * onViewCreated fills the views from them. The job-type string, compared case-insensitively with
 * "SHOP" and "COURIER", picks the header text and which bus event carries the feedback. The job id
 * comes from the app object, and so does the vehicle icon, which uses the stored courier type.
 */
package lk.hire1.passenger.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.MixPanelHelper;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.CourierSummary;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.events.CourierEvents;
import lk.hire1.passenger.events.ShopEvents;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

public class CourierCompletedFragment extends BaseFragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM = "ride";
    private static final String ARG_SIG = "signature";
    private static final String ARG_BY = "receiver";
    private static final String ARG_AT = "time";
    private static final String ARG_JOB_TYPE = "jobType";

    private Ride mRide;
    private String receivedAt;
    private String receivedBy;
    private byte[] receiverSignature;
    private String jobTypeString;

    /**
     * Kept as-is when the driver has no images; Picasso then loads this value and shows driver_pic
     * if the load fails.
     */
    private String url = "aaa";
    private RatingBar ratingBar;
    private CircularImageView driverImage;
    private RobotoTextView driverName;
    private RobotoTextView rideCost;
    private ImageView taxiType1;
    private RobotoEditText feedback;
    private RobotoTextView receivedPerson;
    private RobotoTextView receivedTime;
    private ImageView signature;
    private RobotoTextView vehicleNo;
    private RobotoTextView vehicleDesc;
    private RobotoTextView compleated_header;

    public CourierCompletedFragment() {
    }

    public static CourierCompletedFragment newInstance(Ride ride, CourierSummary courierSummary, String jobTypeString) {
        CourierCompletedFragment fragment = new CourierCompletedFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM, ride);
        // Decoded here so the bundle holds raw image bytes that onViewCreated can hand straight to
        // BitmapFactory.
        byte[] signatureBytes = Base64.decode(courierSummary.getReceiverSignature(), Base64.DEFAULT);
        args.putByteArray(ARG_SIG, signatureBytes);
        args.putString(ARG_BY, courierSummary.getReceivedBy());
        args.putString(ARG_AT, courierSummary.getReceivedAt());
        args.putString(ARG_JOB_TYPE, jobTypeString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRide = getArguments().getParcelable(ARG_PARAM);
            receivedAt = getArguments().getString(ARG_AT);
            receivedBy = getArguments().getString(ARG_BY);
            receiverSignature = getArguments().getByteArray(ARG_SIG);
            jobTypeString = getArguments().getString(ARG_JOB_TYPE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_courier_completed, container, false);

        taxiType1 = (ImageView) rootView.findViewById(R.id.taxiType1);
        driverImage = (CircularImageView) rootView.findViewById(R.id.driverImg);
        signature = (ImageView) rootView.findViewById(R.id.signature);
        driverName = (RobotoTextView) rootView.findViewById(R.id.driverName);
        rideCost = (RobotoTextView) rootView.findViewById(R.id.rideCost);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating);
        feedback = (RobotoEditText) rootView.findViewById(R.id.feedback);
        receivedPerson = (RobotoTextView) rootView.findViewById(R.id.receivedBy);
        receivedTime = (RobotoTextView) rootView.findViewById(R.id.receivedTime);
        // Views are only looked up here; filling them waits for onViewCreated, where the arguments
        // and app state are read.
        compleated_header = (RobotoTextView) rootView.findViewById(R.id.compleated_header);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The icon follows the courier type stored on the app object, not anything passed in the
        // arguments.
        setTaxiType(getHire1App().getCourierType());

        driverName.setText(mRide.getDriver().getName());
        rideCost.setText(mRide.getJobFare());

        if (jobTypeString.equalsIgnoreCase("SHOP")) {
            compleated_header.setText(R.string.shop_completed);
        } else {
            compleated_header.setText(R.string.courier_completed);
        }

        // Formats as month abbreviation, day and year, then "at" with 12-hour time and AM/PM; the
        // US locale keeps the month names and AM/PM in English. receivedAt must be a decimal
        // string of epoch milliseconds, or Long.parseLong throws.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a", Locale.US);
        String dateAsText = format.format(new Date(Long.parseLong(receivedAt)));

        receivedTime.setText(dateAsText);
        receivedPerson.setText(receivedBy);

        // Only the first image in the driver's list is used.
        if (mRide.getDriver().getDriverImagesList().size() > 0) {

                url = mRide.getDriver().getDriverImagesList().get(0).getUrl();

        }

        // decodeByteArray returns null when the bytes are not a decodable image, which leaves the
        // signature view empty.
        Bitmap signatureBitmap = BitmapFactory.decodeByteArray(receiverSignature, 0, receiverSignature.length);
        signature.setImageBitmap(signatureBitmap);

        Picasso.with(getActivity()).load(url).placeholder(R.drawable.driver_pic).error(R.drawable.driver_pic).into(driverImage);

        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before posting so a second tap cannot send feedback again; nothing in
                // this fragment re-enables it, even when the job type matches neither branch.
                view.findViewById(R.id.btnSubmit).setEnabled(false);
                if (jobTypeString.equalsIgnoreCase("SHOP")) {
                    // The float rating is widened and wrapped with BigDecimal.valueOf, so 3.5
                    // stars is sent as 3.5.
                    Hire1EventBus.post(new ShopEvents.SubmitFeedbackEvent(new RateRideRequestBody(getHire1App().getShopJobId(),
                            getHire1App().getPassenger().getId(),
                            BigDecimal.valueOf(ratingBar.getRating()), feedback.getText().toString())));
                } else if (jobTypeString.equalsIgnoreCase("COURIER")) {
                    Hire1EventBus.post(new CourierEvents.SubmitFeedbackEvent(new RateRideRequestBody(getHire1App().getCourierJobId(),
                            getHire1App().getPassenger().getId(),
                            BigDecimal.valueOf(ratingBar.getRating()), feedback.getText().toString())));

                    // The analytics call is made only on the courier path, not for shop jobs.
                    MixPanelHelper mph = new MixPanelHelper();
                    mph.MixPanelCall(getActivity(), "Complete Courier");
                }

            }
        });
    }

    /**
     * A type outside the five cases leaves taxiType1 showing whatever image it had.
     */
    private void setTaxiType(VehicleType vehicleType) {
        switch (vehicleType) {
            case TUK:
                taxiType1.setImageResource(R.mipmap.tuk_white);
                break;
            case MINI:
                taxiType1.setImageResource(R.mipmap.nano_white);
                break;
            case REGULAR:
                taxiType1.setImageResource(R.mipmap.car_white);
                break;
            case BIKE:
                taxiType1.setImageResource(R.mipmap.bike_white);
                break;
            case BIKE_BOX:
                taxiType1.setImageResource(R.mipmap.bike_box_white);
                break;
        }
    }

}
