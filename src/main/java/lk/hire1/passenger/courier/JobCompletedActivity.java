/*
 * Shows the completion screen for a courier or shop job and sends the passenger's rating. The
 * receipt time, receiver name, signature bytes and job type come from the launching intent. The
 * driver, fare and vehicle icon come from the current ride and courier type held by Hire1App.
 * Submit disables the button and builds a RateRideRequestBody with the shop or courier job id.
 * rateRide then sends it: a reply with data returns to HomeActivity as a fresh task, while a
 * failure returns home or, for code 401, clears the login and opens AuthActivity after a delay.
 */
package lk.hire1.passenger.courier;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lk.hire1.passenger.AuthActivity;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.HomeActivity;
import lk.hire1.passenger.MixPanelHelper;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.data.RateRideResponse;
import lk.hire1.passenger.rest.APIAsyncResult;
import lk.hire1.passenger.rest.Hire1BaseOperation;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

public class JobCompletedActivity extends Activity {

    /**
     * These are the extra keys the launching intent must use for the values read in onCreate.
     */
    private static final String ARG_AT = "time";
    private static final String ARG_BY = "receiver";
    private static final String ARG_SIG = "signature";
    private static final String ARG_PARAM = "ride";
    private static final String ARG_JOB_TYPE = "jobType";

    private CircularImageView driverImage;
    private ImageView signature;
    private ImageView taxiType1;
    private RobotoTextView driverName;
    private RobotoTextView rideCost, vehicleDesc, vehicleNo, compleated_header;
    private RatingBar ratingBar;
    private RobotoEditText feedback;
    private RobotoTextView receivedTime, receivedPerson;
    private Hire1App app;
    /**
     * This value stays in use when the driver has no images. Picasso then shows the driver_pic
     * error drawable if it cannot load it.
     */
    private String url = "aaa";
    private String receivedAt, receivedBy, jobTypeString;
    /**
     * Holds encoded image bytes, decoded with BitmapFactory into the signature view.
     */
    private byte[] receiverSignature;
    private Dialog dialog;
    public final String TAG = "lk.hire1.passenger";

    public JobCompletedActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_courier_completed);

        Bundle extras = getIntent().getExtras();
        // Without extras these fields stay null, and parseLong, equalsIgnoreCase and
        // decodeByteArray below would then throw. The time, receiver, signature and job type
        // extras are therefore required.
        if (extras != null) {
            receivedAt = extras.getString(ARG_AT);
            receivedBy = extras.getString(ARG_BY);
            receiverSignature = extras.getByteArray(ARG_SIG);
            jobTypeString = extras.getString(ARG_JOB_TYPE);
        }

        taxiType1 = (ImageView) findViewById(R.id.taxiType1);
        app = Hire1App.getHire1App();
        driverImage = (CircularImageView) findViewById(R.id.driverImg);
        signature = (ImageView) findViewById(R.id.signature);
        driverName = (RobotoTextView) findViewById(R.id.driverName);
        rideCost = (RobotoTextView) findViewById(R.id.rideCost);
        ratingBar = (RatingBar) findViewById(R.id.rating);
        feedback = (RobotoEditText) findViewById(R.id.feedback);
        receivedPerson = (RobotoTextView) findViewById(R.id.receivedBy);
        receivedTime = (RobotoTextView) findViewById(R.id.receivedTime);
        compleated_header = (RobotoTextView) findViewById(R.id.compleated_header);
        //set icons

        setTaxiType(Hire1App.getHire1App().getCourierType());

        // Requires Hire1App to hold a current ride with a driver.
        driverName.setText(app.getRide().getDriver().getName());
        rideCost.setText(app.getRide().getJobFare());

        // Only "SHOP", in any letter case, selects the shop header. Every other value shows the
        // courier header.
        if (jobTypeString.equalsIgnoreCase("SHOP")) {
            compleated_header.setText(R.string.shop_completed);
        } else {
            compleated_header.setText(R.string.courier_completed);
        }

        // receivedAt must be epoch milliseconds as a decimal string. It is formatted in the
        // device's default time zone with US month names.
        String dateAsText = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a", Locale.US).format(new Date(Long.parseLong(receivedAt)));
        receivedTime.setText(dateAsText);

        receivedPerson.setText(receivedBy);

        // Only the first driver image is used.
        if (app.getRide().getDriver().getDriverImagesList().size() > 0)
            url = app.getRide().getDriver().getDriverImagesList().get(0).getUrl();

        // Bytes that BitmapFactory cannot decode give a null bitmap, which leaves the signature
        // view empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(receiverSignature, 0, receiverSignature.length);
        signature.setImageBitmap(bitmap);

        // The driver_pic drawable shows while loading and also when the load fails.
        Picasso.with(this).load(url).placeholder(R.drawable.driver_pic).error(R.drawable.driver_pic).into(driverImage);

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the button itself. It is disabled at once to stop duplicate submissions, and
                // enabled again only when no request could be sent.
                v.findViewById(R.id.btnSubmit).setEnabled(false);

                // The job id comes from Hire1App according to the job type, and is sent both in
                // the body and as the path id. A type other than SHOP or COURIER sends nothing.
                if (jobTypeString.equalsIgnoreCase("SHOP")) {
                    rateRide(new RateRideRequestBody(Hire1App.getHire1App().getShopJobId(),
                                    Hire1App.getHire1App().getPassenger().getId(),
                                    BigDecimal.valueOf(ratingBar.getRating()),
                                    feedback.getText().toString()), app.getPassenger().getId(),
                            app.getShopJobId()
                    );
                } else if (jobTypeString.equalsIgnoreCase("COURIER")) {
                    rateRide(new RateRideRequestBody(Hire1App.getHire1App().getCourierJobId(),
                                    Hire1App.getHire1App().getPassenger().getId(),
                                    BigDecimal.valueOf(ratingBar.getRating()),
                                    feedback.getText().toString()), app.getPassenger().getId(),
                            app.getCourierJobId()
                    );
                    // The analytics event is logged only for courier jobs, right after the request
                    // starts, without waiting for its reply.
                    MixPanelHelper mph = new MixPanelHelper();
                    mph.MixPanelCall(JobCompletedActivity.this, "Complete Courier");


                }
            }
        });

    }

    /**
     * Picks the white vehicle icon for the courier type. A type not listed keeps the image from
     * the layout.
     */
    private void setTaxiType(VehicleType courierType) {

        switch (courierType) {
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

    /**
     * When offline, only a Crouton is shown, no request is made and Submit can be tapped again.
     * Otherwise a progress dialog stays up until a response arrives.
     */
    private void rateRide(RateRideRequestBody body, String customerId, String jobId) {

        if (!app.isOnline()) {
            Crouton.makeText(JobCompletedActivity.this, "No internet connection.", Style.ALERT).show();
            findViewById(R.id.btnSubmit).setEnabled(true);
        } else {
            // The dialog is kept in a field so that both callbacks can dismiss it.
            dialog = ProgressDialog.show(JobCompletedActivity.this, null, "Submitting your feedback...");
            final Hire1BaseOperation operation = Hire1BaseOperation.getInstance();
            operation.rateRide(body, customerId, jobId, new APIAsyncResult<RateRideResponse>() {
                @Override
                public void onSuccessfulResponse(int status, RateRideResponse rateRideResponse) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Navigation happens only when the reply carries data; it then clears the
                    // stored courier job status and id. A reply with null data just dismisses the
                    // dialog and leaves the screen as it is.
                    if (rateRideResponse.getData() != null) {
                        app.setCourierJobStatus(null);
                        app.setCourierJobId(null);

                        Log.d(getPackageName(), "RateRideResponse : " + rateRideResponse.getData());


                        Intent intent = new Intent(JobCompletedActivity.this, HomeActivity.class);
                        // These flags start HomeActivity in a new task with the old task cleared,
                        // so Back does not return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);


                    }
                }

                @Override
                public void onFailureResponse(int status, Hire1Error error) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Log.e(TAG, "RateRideResponse Hire1Error : " + error.getMessage());
                    Crouton.makeText(JobCompletedActivity.this, error.getMessage(), Style.ALERT).show();
                    // Code 401 ends the session. Any other failure returns to HomeActivity and
                    // finishes this screen.
                    if (error.getCode() == 401) {
                        logOutUser();
                    } else {
                        startActivity(new Intent(JobCompletedActivity.this, HomeActivity.class));
                        finish();
                    }
                }
            });
        }
    }

    private void logOutUser() {
        // Login data is deleted at once. The switch to AuthActivity waits 2000 ms, so the error
        // Crouton shown just before stays visible for that time.
        app.deleteLoginData();


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(JobCompletedActivity.this, AuthActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);

    }

}
