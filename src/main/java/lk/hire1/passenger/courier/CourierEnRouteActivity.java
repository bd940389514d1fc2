/*
 * Follows a courier job on screen after the passenger requests it. onCreate starts polling the job
 * status every JOB_TIMER, then rebuilds the screen from the status stored in Hire1App through
 * switchFragments, or shows the requesting dialog when no status is stored. Once a driver accepts,
 * checkJobStatus hands over to checkJobProgress, which polls on the same Handler and moves the
 * driver marker, pickup pin and title as the status changes. Both pollers write each new status to
 * the courierJobStatus field and to Hire1App. A CLOSED status leads to getJobSummary, which opens
 * JobCompletedActivity. Cancelling goes through a confirmation dialog before cancelRide.
 */
package lk.hire1.passenger.courier;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.AuthActivity;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.HomeActivity;
import lk.hire1.passenger.MixPanelHelper;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.CancelRideResponse;
import lk.hire1.passenger.data.CourierSummary;
import lk.hire1.passenger.data.Driver;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.JobProgressResponse;
import lk.hire1.passenger.data.JobStatusResponse;
import lk.hire1.passenger.data.JobSummaryResponse;
import lk.hire1.passenger.data.Vehicle;
import lk.hire1.passenger.events.CourierEvents;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.fragments.RequestingDialogFragment;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.rest.APIAsyncResult;
import lk.hire1.passenger.rest.Hire1BaseOperation;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.util.CustomTypefaceSpan;
import lk.hire1.passenger.views.RobotoTextView;

public class CourierEnRouteActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener {
    /**
     * Poll interval in milliseconds: 10 * 1000 = 10000, so each runnable runs again ten seconds
     * after its last run.
     */
    public static final int JOB_TIMER = 10 * 1000;
    public final String TAG = "lk.hire1.passenger";
    private ImageView cancelImageView;
    private RobotoTextView estTime, pickUp, rating, driverName, vehicleNo, vehicleDesc;
    private RelativeLayout pickUpLayer;
    private GoogleMap map;
    private Marker pinMarker;
    private Hire1App app;
    private ProgressDialog dialog;
    private DialogFragment fragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private SupportMapFragment mapFragment;
    private JobStatus courierJobStatus;
    private CircularImageView driverImage;
    private TextView taxiStatusTxt;
    private ImageView pinView;
    private Marker marker;
    private RobotoTextView taxiTypeTxt;
    private TextView textTextTittle;
    /**
     * Image source passed to Picasso in setInfo. It keeps this initial value unless the driver has
     * at least one image, and driver_pic is shown while loading or on error.
     */
    private String url = "aaa";
    private ImageView taxiType;
    /**
     * A single Handler shared by both polling runnables and the delayed finish. removeCallbacks on
     * this instance is the only thing that stops polling. It is created with the activity on the
     * main thread, so every posted callback runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Keys of the extras bundle that getJobSummary builds for JobCompletedActivity.
     */
    private static final String ARG_PARAM = "ride";
    private static final String ARG_SIG = "signature";
    private static final String ARG_BY = "receiver";
    private static final String ARG_AT = "time";
    private static final String ARG_JOB_TYPE = "jobType";

    /**
     * Each run polls once and then re-posts itself, so a single call to run() starts a cycle that
     * repeats every 10000 ms until removeCallbacks ends it. Callers remove pending posts before
     * calling run() so that two cycles never post side by side.
     */
    private Runnable jobProgressRunnable = new Runnable() {
        @Override
        public void run() {
            checkJobProgress();
            handler.postDelayed(this, JOB_TIMER);
        }
    };
    /**
     * Same self-rescheduling pattern as jobProgressRunnable, but for job status. It is the first
     * poller started and is stopped once a driver accepts or the job moves to IN_PROGRESS.
     */
    private Runnable jobStatusRunnable = new Runnable() {
        @Override
        public void run() {
            checkJobStatus();
            handler.postDelayed(this, JOB_TIMER);
        }
    };

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_en_courier_route);

        app = Hire1App.getHire1App();

        fragmentManager = getFragmentManager();
        // Read before polling starts, to choose the starting screen. It is null when Hire1App
        // holds no courier status.
        courierJobStatus = app.getCourierJobStatus();

        // Runs one status check now, and the runnable schedules the next one JOB_TIMER later. The
        // response arrives asynchronously, so initUI below has bound the views by the time a
        // callback touches them.
        jobStatusRunnable.run();

        // Must run before switchFragments and openDialog, because both use the views and the
        // dialog fragment created here.
        initUI();

        // A stored status restores the matching screen; with none, the job is treated as still
        // being requested and the waiting dialog is shown.
        if (courierJobStatus != null) {
            switchFragments(courierJobStatus);
        } else {
            openDialog();
        }
    }

    /**
     * Binds every view used by the status handlers. The arrival label starts hidden until a
     * DRIVER_ARRIVED status shows it. It also creates the requesting dialog fragment that
     * openDialog and hideDialogFragment share.
     */
    private void initUI() {
        estTime = (RobotoTextView) findViewById(R.id.estTime);
        taxiStatusTxt = (RobotoTextView) findViewById(R.id.taxiStatus);
        taxiStatusTxt.setVisibility(View.GONE);
        pickUp = (RobotoTextView) findViewById(R.id.place);
        rating = (RobotoTextView) findViewById(R.id.rating);
        driverName = (RobotoTextView) findViewById(R.id.driverName);
        vehicleNo = (RobotoTextView) findViewById(R.id.vehicleNo);
        vehicleDesc = (RobotoTextView) findViewById(R.id.vehicleDesc);
        driverImage = (CircularImageView) findViewById(R.id.driverImage);
        taxiType = (ImageView) findViewById(R.id.vehicleType);
        taxiTypeTxt = (RobotoTextView) findViewById(R.id.taxiTypeTxt);
        textTextTittle = (TextView) findViewById(R.id.courier_tittle);
        cancelImageView = (ImageView) findViewById(R.id.cancel);
        pinView = (ImageView) findViewById(R.id.pinView);
        pickUpLayer = (RelativeLayout) findViewById(R.id.pickUpLayer);
        fragment = RequestingDialogFragment.newInstance(app.getCourierType(), "Courier", "Courier");
    }

    /**
     * Fills the driver panel from the ride stored in Hire1App, so that ride must already carry a
     * driver and a vehicle; checkJobStatus calls saveRide before each setInfo for this reason.
     * Each call also re-registers the three click listeners, replacing the previous ones.
     */
    private void setInfo() {
        setTime(app.getMinTime());
        pickUp.setText(app.getPickUpLocationAddress());
        rating.setText(app.getRide().getDriver().getRating());
        driverName.setText(app.getRide().getDriver().getName());
        vehicleNo.setText(app.getRide().getVehicle().getVehicleRegistrationNumber());
        // Formats as "model make (color)". For example, model "Hiace", make "Toyota" and color
        // "White" give "Hiace Toyota (White)".
        vehicleDesc.setText(String.format("%s %s (%s)",
                app.getRide().getVehicle().getModel(),
                app.getRide().getVehicle().getMake(),
                app.getRide().getVehicle().getColor()));
        // Only the first image in the driver's list is used.
        if (app.getRide().getDriver().getDriverImagesList().size() > 0) {
            url = app.getRide().getDriver().getDriverImagesList().get(0).getUrl();
        }
        setVehicleImage();

        Picasso.with(this).load(url).placeholder(R.drawable.driver_pic).error(R.drawable.driver_pic).into(driverImage);
        findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly instead of opening the dialer, which on
                // Android needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + app.getRide().getDriver().getPhone()));
                startActivity(intent);
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu button only closes this screen. The job is not cancelled, and onDestroy
                // stops the polling.
                finish();
            }
        });

        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCourierCancel();
            }
        });
    }

    /**
     * Shows the courier's vehicle type. A type outside the cases leaves icon null, which clears
     * the image, and leaves the label as R.string.tuk.
     */
    void setVehicleImage() {
        Drawable icon = null;
        int txt = R.string.tuk;
        switch (app.getCourierType()) {
            case BIKE:
                icon = ContextCompat.getDrawable(this, R.mipmap.map_bike);
                txt = R.string.doc;
                break;
            case BIKE_BOX:
                icon = ContextCompat.getDrawable(this, R.mipmap.map_bike_box);
                txt = R.string.small_pkg;
                break;
            case VAN:
                icon = ContextCompat.getDrawable(this, R.mipmap.map_van);
                txt = R.string.van;
                break;
            case SMALL_TRUCK:
                icon = ContextCompat.getDrawable(this, R.drawable.map_small_truck);
                txt = R.string.small_truck;
                break;
            case TUK:
                icon = ContextCompat.getDrawable(this, R.mipmap.tuk_black);
                txt = R.string.tuk;
                break;
            case MINI:
                icon = ContextCompat.getDrawable(this, R.mipmap.nano_black);
                txt = R.string.nano;
                break;
            case REGULAR:
                icon = ContextCompat.getDrawable(this, R.mipmap.car_black);
                txt = R.string.car;
                break;
        }
        taxiType.setImageDrawable(icon);
        taxiTypeTxt.setText(txt);
    }

    /**
     * Shows the arrival estimate. A value of 0 uses the taxi_arrive1 text with 1, so a zero
     * estimate is shown as 1. Any other value is formatted into taxi_arrive as given.
     */
    private void setTime(int time) {
        if (time == 0) {
            estTime.setText(String.format(getString(R.string.taxi_arrive1), 1));
            return;
        }
        estTime.setText(String.format(getString(R.string.taxi_arrive), time));
    }

    /**
     * Shows the requesting dialog only if it is not already visible, so repeated calls from
     * onCreate and the QUEUED case do not stack dialogs. setCancelable(false) keeps back presses
     * from dismissing it.
     */
    private void openDialog() {
        if (!fragment.isVisible()) {
            fragment.setCancelable(false);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragment.show(fragmentManager, "dialog");
        }
    }

    /**
     * Polls the job status. When offline it shows an alert and skips this round, while the
     * runnable still schedules the next one. A response acts only when its status differs from the
     * one stored in Hire1App, so a repeated status just refreshes the arrival time.
     */
    private void checkJobStatus() {
        // check app for network connection
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
            hire1BaseOperation.checkJobStatus(app.getPassenger().getId(), app.getCourierJobId(), new APIAsyncResult<JobStatusResponse>() {
                @Override
                public void onSuccessfulResponse(int resultCode, JobStatusResponse jobStatusResponse) {
                    if (jobStatusResponse.getData() != null) {
                        Log.d(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                        // Posted on every response with data, even when the status is unchanged.
                        Hire1EventBus.post(new CourierEvents.UpdateArrivalTimeEvent(jobStatusResponse.getData().getDriverArrivalTime()));
                        if (!jobStatusResponse.getData().getJobStatus().equals(app.getCourierJobStatus())) {
                            // The new status is stored in both Hire1App and the field before the
                            // switch, so the next poll that returns the same status does nothing.
                            app.setCourierJobStatus(jobStatusResponse.getData().getJobStatus());
                            courierJobStatus = jobStatusResponse.getData().getJobStatus();
                            Log.wtf(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                            switch (jobStatusResponse.getData().getJobStatus()) {
                                // The driver has accepted, so status polling stops and progress
                                // polling starts in its place. saveRide must run before setInfo,
                                // because setInfo reads the driver and vehicle from the saved
                                // ride.
                                case DRIVER_ACCEPTED:
                                    handler.removeCallbacks(jobStatusRunnable);
                                    handler.removeCallbacks(jobProgressRunnable);
                                    jobProgressRunnable.run();
                                    saveRide(jobStatusResponse);
                                    hideDialogFragment();
                                    setInfo();
                                    break;
                                // Restarts progress polling after removing any pending post, so
                                // only one progress cycle stays active. Status polling is left
                                // running here.
                                case DRIVER_ARRIVED:
                                    handler.removeCallbacks(jobProgressRunnable);
                                    jobProgressRunnable.run();
                                    saveRide(jobStatusResponse);
                                    taxiStatusTxt.setVisibility(View.VISIBLE);
                                    textTextTittle.setText("COURIER ARRIVED");
                                    hideDialogFragment();
                                    setInfo();
                                    break;
                                // Stops both pollers, then restarts only progress polling. The
                                // cancel button and pickup panel are hidden, because the job is
                                // under way.
                                case IN_PROGRESS:
                                    saveRide(jobStatusResponse);
                                    handler.removeCallbacks(jobStatusRunnable);
                                    handler.removeCallbacks(jobProgressRunnable);
                                    jobProgressRunnable.run();
                                    cancelImageView.setVisibility(View.GONE);
                                    taxiStatusTxt.setVisibility(View.GONE);
                                    pickUpLayer.setVisibility(View.GONE);
                                    textTextTittle.setText("COURIER PROGRESS");
                                    setInfo();
                                    hideDialogFragment();
                                    break;
                                // Dismisses the cancel progress dialog if one is open. This case
                                // has no break, so it continues into the CANCELLED_NO_DRIVERS
                                // steps: it shows the same message and closes the screen.
                                case PASSENGER_CANCELLED:
                                    app.setCourierJobStatus(null);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                case CANCELLED_NO_DRIVERS:
                                    // Clearing the stored status means the next visit to this
                                    // screen finds null in onCreate and opens the requesting
                                    // dialog.
                                    app.setCourierJobStatus(null);
                                    handler.removeCallbacks(jobStatusRunnable);
                                    hideDialogFragment();

                                    Crouton.makeText(CourierEnRouteActivity.this, "Sorry couldn't find a courier driver :( Working hard to add more.", Style.ALERT).show();
                                    // With no job left to follow, the screen closes once the
                                    // message has been read.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 3000);
                                    break;
                                // Only records an analytics event. Polling continues, and the next
                                // differing status is handled normally.
                                case QUEUED:
                                    MixPanelHelper mph = new MixPanelHelper();
                                    mph.MixPanelCall(CourierEnRouteActivity.this, "Courier Queued");
                                    break;
                                // A closed job goes straight to the summary, which opens the
                                // completion screen.
                                case CLOSED:
                                    getJobSummary(app.getPassenger().getId(), app.getCourierJobId());
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onFailureResponse(int resultCode, Hire1Error hire1Error) {
                    Log.e(getPackageName(), "JobStatusResponse Hire1Error : " + hire1Error.getMessage());
                    Crashlytics.log(Log.ERROR, "JobStatusResponse", hire1Error.getMessage());
                    Crouton.makeText(CourierEnRouteActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                    if (hire1Error.getHttpCode() == 401) {
                        logOutUser();
                    }
                }
            });
        }
    }

    /**
     * Builds a non-cancelable prompt. "Enable" opens the system location settings. "Cancel" closes
     * the prompt and this screen.
     */
    private void showNoGPSError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(CourierEnRouteActivity.this);
        builder.setMessage("Please enable GPS to continue.")
                .setCancelable(false)
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        CourierEnRouteActivity.this.finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses dismissAllowingStateLoss because it is called from network callbacks that can arrive
     * after the activity has saved its state, when a plain dismiss would throw
     * IllegalStateException.
     */
    private void hideDialogFragment() {
        if (fragment.isVisible()) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Polls driver location and status. Once the field holds CLOSED, each run only clears the
     * stored status and makes no request, although the runnable keeps re-posting itself.
     */
    private void checkJobProgress() {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            if (courierJobStatus == JobStatus.CLOSED) {
                app.setCourierJobStatus(null);
            } else {
                Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
                hire1BaseOperation.checkJobProgress(app.getPassenger().getId(), app.getCourierJobId(), new APIAsyncResult<JobProgressResponse>() {
                    @Override
                    public void onSuccessfulResponse(int resultCode, JobProgressResponse jobProgressResponse) {
                        if (jobProgressResponse.getData() != null) {
                            Log.d(getPackageName(), "JobProgressResponse : " + jobProgressResponse.getData().getJobStatus());
                            // The arrival time is posted as a TaxiEvents event here, while
                            // checkJobStatus posts a CourierEvents one.
                            Hire1EventBus.post(new TaxiEvents.UpdateArrivalTimeEvent(jobProgressResponse.getData().getDriverArrivalTime()));
                            switch (jobProgressResponse.getData().getJobStatus()) {

                                // The driver is on the way. The centre pin is hidden, the driver
                                // marker is placed, and a map pin is dropped at the stored pickup
                                // location.
                                case DRIVER_ACCEPTED:
                                    pinView.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    // showPin also writes this location back to Hire1App as the
                                    // pickup point.
                                    showPin(app.getPickUpLocation());
                                    hideDialogFragment();
                                    break;

                                case DRIVER_ARRIVED:
                                    taxiStatusTxt.setVisibility(View.VISIBLE);
                                    cancelImageView.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    hideDialogFragment();
                                    textTextTittle.setText("COURIER ARRIVED");
                                    break;
                                case IN_PROGRESS:
                                    cancelImageView.setVisibility(View.GONE);
                                    taxiStatusTxt.setVisibility(View.GONE);
                                    pickUpLayer.setVisibility(View.GONE);
                                    estTime.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    hideDialogFragment();
                                    textTextTittle.setText("COURIER PROGRESS");
                                    break;
                                // After the summary request starts, the line after the switch
                                // stores CLOSED, so the next progress run skips the network.
                                case CLOSED:
                                    getJobSummary(app.getPassenger().getId(), app.getCourierJobId());
                                    break;
                                // The true flag removes the pickup pin, since the job has
                                // finished.
                                case COMPLETED:
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), true);
                                    break;
                            }
                            // Every status with data is stored, including ones the switch does not
                            // handle, and it is stored after the switch has acted on it.
                            app.setCourierJobStatus(jobProgressResponse.getData().getJobStatus());
                            courierJobStatus = jobProgressResponse.getData().getJobStatus();
                        }
                    }

                    @Override
                    public void onFailureResponse(int resultCode, Hire1Error hire1Error) {
                        Log.e(getPackageName(), "JobProgressResponse Hire1Error : " + hire1Error.getMessage());
                        Crashlytics.log(Log.ERROR, "JobProgressResponse", hire1Error.getMessage());
                        Crouton.makeText(CourierEnRouteActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        if (hire1Error.getHttpCode() == 401) {
                            logOutUser();
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves the single driver marker to location and centres the camera there. A null location
     * leaves the map unchanged. hidePin also removes the pickup pin.
     */
    private void updateMap(final Hire1Location location, boolean hidePin) {
        if (location != null) {

            // The map fragment is looked up once and cached for later calls and for showPin.
            if (mapFragment == null) {
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            }
            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The generic pin is the default. Only BIKE, VAN and BIKE_BOX replace it with a
            // vehicle icon.
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.pin);
            switch (app.getCourierType()) {
                case BIKE:
                    icon = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike);

                    break;
                case VAN:
                    icon = BitmapDescriptorFactory.fromResource(R.mipmap.map_van);
                    break;
                case BIKE_BOX:
                    icon = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike_box);
                    break;
            }

            if (map == null) {
                map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                        R.id.map)).getMap();
            }

            if (hidePin) {
                if (pinMarker != null) {
                    pinMarker.remove();
                }
            }
            // The icon variable is reassigned above, so it is copied into a final local that the
            // anonymous callback can capture.
            final BitmapDescriptor finalIcon = icon;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The old marker is removed inside the ready callback, before a new one is
                    // added, so only one driver marker is ever on the map.
                    if (marker != null) {
                        marker.remove();
                    }
                    googleMap.setMyLocationEnabled(true);
                    // The padding taken from Hire1App keeps the centred marker inside the area
                    // left between the top and bottom panels.
                    googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
                    marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(finalIcon));
                    // Zoom level 17 centres closely on the driver.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17);
                    googleMap.animateCamera(cameraUpdate);
                }
            });
        }
    }

    /**
     * Replaces any earlier pickup pin with one at latLng. The map is read directly from the
     * fragment rather than through getMapAsync.
     */
    private void showPin(LatLng latLng) {
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        }

        if(pinMarker != null) {
            pinMarker.remove();
        }

        GoogleMap map = mapFragment.getMap();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.pin);

        pinMarker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(icon));
        app.setPickUpLocation(latLng);
    }

    /**
     * Fetches the fare and delivery proof and opens JobCompletedActivity. When offline it shows an
     * alert and makes no request.
     */
    private void getJobSummary(String passengerId, String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            // Removing the progress runnable first means no further progress poll is scheduled
            // while the summary loads. Status polling is not touched here.
            handler.removeCallbacks(jobProgressRunnable);

            Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
            hire1BaseOperation.getJobSummary(passengerId, jobId, new APIAsyncResult<JobSummaryResponse>() {
                @Override
                public void onSuccessfulResponse(int resultCode, JobSummaryResponse jobSummaryResponse) {
                    if (jobSummaryResponse.getData() != null) {
                        final Ride ride = app.getRide();
                        // getRide gives a copy, so the fare is saved back for
                        // JobCompletedActivity, which reads it from Hire1App.
                        ride.setJobFare(jobSummaryResponse.getData().getJobFare());
                        app.saveRide(ride);

                        final CourierSummary summary = jobSummaryResponse.getData().getCourierJobSummary();

                        Bundle args = new Bundle();
                        args.putParcelable(ARG_PARAM, ride);
                        // The receiver signature arrives as Base64 text and is decoded to raw
                        // bytes with the DEFAULT flags. Base64.decode throws
                        // IllegalArgumentException on malformed input.
                        args.putByteArray(ARG_SIG, Base64.decode(summary.getReceiverSignature(), Base64.DEFAULT));
                        args.putString(ARG_BY, summary.getReceivedBy());
                        args.putString(ARG_AT, summary.getReceivedAt());
                        args.putString(ARG_JOB_TYPE, "COURIER");

                        Intent i = new Intent(CourierEnRouteActivity.this, JobCompletedActivity.class);
                        i.putExtras(args);
                        startActivity(i);

                        Log.d(getPackageName(), "JobSummaryResponse : " + jobSummaryResponse.getData().getJobFare());
                    }
                }

                @Override
                public void onFailureResponse(int resultCode, Hire1Error hire1Error) {
                    // Unlike the other failure handlers, this one sends the error only to
                    // Crashlytics and the on-screen alert, not to the Android log.
                    Crashlytics.log(Log.ERROR, "JobSummeryFailure", hire1Error.getMessage());
                    Crouton.makeText(CourierEnRouteActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                    if (hire1Error.getHttpCode() == 401) {
                        logOutUser();
                    }
                }
            });
        }
    }

    /**
     * Deletes the login data at once, then waits 2000 ms so the error alert can be read before
     * AuthActivity opens and this screen closes. It posts on a new local Handler, so the
     * removeCallbacks calls in onDestroy do not cancel it.
     */
    private void logOutUser() {
        app.deleteLoginData();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(CourierEnRouteActivity.this, AuthActivity.class);
                startActivity(i);
                finish();
            }
        }, 2000);
    }

    /**
     * This Google API client callback and the three below are empty, so connection, suspension,
     * location and failure events have no effect on this screen.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Asks for confirmation before cancelling. On "yes" the cancel request is sent, and the
     * analytics event records the status still stored at that moment. The request is asynchronous
     * and clears the status only later, so the value sent is the pre-cancel status, or "null" if
     * none is stored.
     */
    public void onCourierCancel() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cancelcouriertitle)
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelRide(app.getPassenger().getId(), app.getCourierJobId());
                        dialogInterface.dismiss();
                        MixPanelHelper mph = new MixPanelHelper();
                        mph.MixPanelCallWithVal(CourierEnRouteActivity.this, "Cancel Courier", "Job State", String.valueOf(app.getCourierJobStatus()));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shows a blocking progress dialog, then asks the server to cancel the job. Only an HTTP 200
     * result clears the job, stops both pollers, opens HomeActivity and closes this screen.
     */
    private void cancelRide(String passengerId, String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {

            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.cancelingjob));
            // The span runs from 0 to s.length(), so the Roboto font covers the whole message.
            s.setSpan(new CustomTypefaceSpan(getApplicationContext(), "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The arguments give no title, an indeterminate spinner and cancelable = false, so the
            // user cannot dismiss it while the request runs.
            dialog = ProgressDialog.show(this, null, s, true, false);

            Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
            hire1BaseOperation.cancelRide(passengerId, jobId, new APIAsyncResult<CancelRideResponse>() {
                @Override
                public void onSuccessfulResponse(int resultCode, CancelRideResponse cancelRideResponse) {
                    System.out.println(" SUCCESS onSuccessfulResponse " + resultCode);
                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        app.setCourierJobStatus(null);
                        // The job id is cleared along with the status, so no later poll on this
                        // screen or a new one refers to the cancelled job.
                        app.setCourierJobId(null);

                        Crouton.makeText(CourierEnRouteActivity.this, "Courier Cancelled", Style.INFO).show();
                        handler.removeCallbacks(jobStatusRunnable);
                        handler.removeCallbacks(jobProgressRunnable);
                        dialog.dismiss();
                        Intent intent = new Intent(CourierEnRouteActivity.this, HomeActivity.class);
                        startActivity(intent);
                        hideDialogFragment();
                        finish();
                    }
                }

                @Override
                public void onFailureResponse(int resultCode, Hire1Error hire1Error) {
                    Log.e(TAG, "CancelCourierResponse Hire1Error : " + hire1Error.getMessage());
                    Crouton.makeText(CourierEnRouteActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                    if (hire1Error.getHttpCode() == 401) {
                        logOutUser();
                    }

                    // The progress dialog is dismissed whether or not the failure caused a logout.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Public entry point that leads to the same confirmation as the cancel button.
     */
    public void onDialogCancel() {
        onCourierCancel();
    }

    /**
     * Replaces the ride stored in Hire1App with one built from the response's driver and vehicle,
     * which setInfo then reads.
     */
    private void saveRide(JobStatusResponse jobStatusResponse) {
        Driver driver = jobStatusResponse.getData().getDriver();
        Vehicle vehicle = jobStatusResponse.getData().getVehicle();
        app.saveRide(new Ride(driver, vehicle));
    }

    /**
     * Rebuilds the screen from a stored status when the activity is created. Status polling was
     * already started in onCreate, so these cases only add UI state or progress polling.
     */
    private void switchFragments(JobStatus jobStatus) {
        switch (jobStatus) {
            case REQUESTED:
            case AWAITING_JOB_CONFIRMATION:
                openDialog();
                break;

            case DRIVER_ACCEPTED:
                setInfo();
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;

            // No driver position is known yet, so the driver marker is centred on the stored
            // pickup location. Progress polling is not restarted in this case.
            case DRIVER_ARRIVED:
                setInfo();
                pinView.setVisibility(View.GONE);
                taxiStatusTxt.setVisibility(View.VISIBLE);
                cancelImageView.setVisibility(View.GONE);
                updateMap(new Hire1Location(app.getPickUpLocation()), false);
                hideDialogFragment();
                break;

            // This case has no break, so it continues into the COMPLETED steps: the pickup pin is
            // removed and progress polling restarts.
            case IN_PROGRESS:
                setInfo();
                cancelImageView.setVisibility(View.GONE);
                taxiStatusTxt.setVisibility(View.GONE);
                pickUpLayer.setVisibility(View.GONE);
                estTime.setVisibility(View.GONE);
                updateMap(new Hire1Location(app.getPickUpLocation()), false);
                hideDialogFragment();
                textTextTittle.setText("COURIER PROGRESS");

            case COMPLETED:
                updateMap(new Hire1Location(app.getPickUpLocation()), true);
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;

            // This case shows a toast and closes immediately, without the delay used in
            // checkJobStatus.
            case CANCELLED_NO_DRIVERS:
                Toast.makeText(this, "Sorry, No courier riders available in your area.", Toast.LENGTH_LONG).show();
                finish();
                break;

            // onCreate already started status polling, so the pending post is removed before run()
            // to keep a single cycle. This gives one extra immediate check.
            case QUEUED:
                openDialog();
                handler.removeCallbacks(jobStatusRunnable);
                jobStatusRunnable.run();
                break;

            case CLOSED:
                getJobSummary(app.getPassenger().getId(), app.getCourierJobId());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending posts of both runnables so that polling stops with the activity.
        // Responses to requests already sent can still arrive.
        super.onDestroy();
        handler.removeCallbacks(jobStatusRunnable);
        handler.removeCallbacks(jobProgressRunnable);
    }
}
