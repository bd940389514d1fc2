/*
 * Tracks a shopping job after it is requested, showing a map and a driver card and polling the
 * server until the job is cancelled or closed. onCreate restores the screen from the job status
 * kept in Hire1App and starts a status poll. When that status changes, the status poll saves the
 * driver and vehicle, fills the card and starts a second, progress poll that moves the driver
 * marker on the map. Both polls repost themselves on one main-thread Handler every JOB_TIMER ms
 * and share the stored status, the pickup location and the saved Ride in Hire1App. A CLOSED job
 * leads to a summary request and then to JobCompletedActivity, while a confirmed cancel returns to
 * HomeActivity.
 */
package lk.hire1.passenger.shopping;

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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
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

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.HomeActivity;
import lk.hire1.passenger.MixPanelHelper;
import lk.hire1.passenger.R;
import lk.hire1.passenger.courier.JobCompletedActivity;
import lk.hire1.passenger.data.CancelRideResponse;
import lk.hire1.passenger.data.CourierSummary;
import lk.hire1.passenger.data.Driver;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.JobProgressResponse;
import lk.hire1.passenger.data.JobStatusResponse;
import lk.hire1.passenger.data.JobSummaryResponse;
import lk.hire1.passenger.data.Vehicle;
import lk.hire1.passenger.fragments.RequestingDialogFragment;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.rest.APIAsyncResult;
import lk.hire1.passenger.rest.Hire1BaseOperation;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.util.CustomTypefaceSpan;
import lk.hire1.passenger.util.OauthUtil;
import lk.hire1.passenger.views.RobotoTextView;

/**
 * Screen for one shopping job. It registers itself as the Google API client's connection, failure
 * and location listener and as the map's camera listener, so every callback below arrives on this
 * activity.
 */
public class ShopEndRoutActivity extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnCameraChangeListener {


    public final String TAG = "lk.hire1.passenger";
    private static final String ARG_PARAM = "ride";
    private ProgressDialog dialog;
    private SupportMapFragment mapFragment;
    private Hire1App app;
    /**
     * pinMarker is the pickup pin placed by showPin. marker is the driver marker, which updateMap
     * replaces on each call so that only one is on the map at a time.
     */
    private Marker pinMarker, marker;
    private ImageView pinView, cancelImageView, taxiType;
    /**
     * courierJobStatus is read from Hire1App once in onCreate to restore the screen. shopJobStatus
     * mirrors the latest status that a poll has reported and is what checkJobProgress tests for
     * CLOSED.
     */
    private JobStatus shopJobStatus, courierJobStatus;
    private TextView taxiStatusTxt, textTextTittle;

    private CircularImageView driverImage;
    private RobotoTextView driverName, vehicleNo, vehicleDesc, rating, estTime, pickUp, taxiTypeTxt;
    private RelativeLayout pickUpLayer;

    /**
     * Delay in milliseconds between two runs of each polling Runnable: 10000 ms, so a job is
     * checked about six times a minute.
     */
    public static final int JOB_TIMER = 10000; // every 10 seconds
    /**
     * Used only as the requested interval, in milliseconds, of the fused location updates set up
     * in onConnected.
     */
    public static final int NEARBY_TIMER = 15000; // every 15 seconds

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Keys of the extras bundle that getJobSummary passes to JobCompletedActivity.
     */
    private static final String ARG_SIG = "signature";
    private static final String ARG_BY = "receiver";
    private static final String ARG_AT = "time";
    private static final String ARG_JOB_TYPE = "jobType";

    private static final String ARG_TITLE = "title";
    /**
     * Requesting dialog built in initUI. It is shown while no driver has accepted and dismissed by
     * hideDialogFragment once one has.
     */
    private DialogFragment fragment;

    public ShopEndRoutActivity() {


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. app must be assigned before initUI, because initUI reads the
        // courier type from it to build the dialog fragment, and initUI must run before the first
        // poll, whose callbacks touch the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_rout);
        buildGoogleApiClient();
        app = (Hire1App) getApplication();
        initUI();
        courierJobStatus = app.getShopJobStatus();
        // run() is called directly, so the first status request goes out at once and the Runnable
        // then reposts itself every JOB_TIMER ms until something removes it from the handler.
        jobStatusRunnable.run();
        app.setCurrentLocation(null);

        // Bottom padding of half the view's height lifts the pin image into the upper half of its
        // view. For example, a 100 px tall view gets 50 px of bottom padding and 12 px of left
        // padding. The listener is never removed, so it applies the padding again on every layout
        // pass.
        ViewTreeObserver viewTreeObserver = pinView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = pinView.getHeight();
                    pinView.setPadding(12, 0, 0, height / 2);
                }
            });
        }
        // With no stored status the requesting dialog is shown. Otherwise the screen is rebuilt
        // for the stored status before the first poll answers.
        if (courierJobStatus != null) {
            switchFragments(courierJobStatus);
        } else {
            openDialog();
        }
    }

    public void onDialogCancel() {

        onCancelShop();
    }



    /**
     * Asks for confirmation before cancelling. Only the positive button sends the cancel request
     * for the job id stored in Hire1App and records an analytics event with the job status stored
     * at that moment; the negative button only closes the alert.
     */
    public void onCancelShop() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cancelshoping)
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // CONTINUE
                        cancelRide(app.getPassenger().getId(), app.getShopJobId());
                        dialog.dismiss();
                        MixPanelHelper mph = new MixPanelHelper();
                        mph.MixPanelCallWithVal(ShopEndRoutActivity.this,"Cancel Shopping","Job State",String.valueOf(app.getShopJobStatus()));

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // CANCEL
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shows the requesting dialog under the tag "dialog" unless it is already visible. Because it
     * is made non-cancelable, back presses and outside taps do not close it, so it goes away only
     * through hideDialogFragment.
     */
    private void openDialog() {

        if (!fragment.isVisible()) {
            fragment.setCancelable(false);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragment.show(fragmentManager, "dialog");
        }
    }

    /**
     * initialize UI components
     */
    private void initUI() {
        fragmentManager = getFragmentManager();
        pinView = (ImageView) findViewById(R.id.pinView);

        taxiStatusTxt = (RobotoTextView) findViewById(R.id.taxiStatus);
        taxiStatusTxt.setVisibility(View.GONE);
        estTime = (RobotoTextView) findViewById(R.id.estTime);
        pickUp = (RobotoTextView) findViewById(R.id.place);

        rating = (RobotoTextView) findViewById(R.id.rating);
        driverName = (RobotoTextView) findViewById(R.id.driverName);
        vehicleNo = (RobotoTextView) findViewById(R.id.vehicleNo);
        vehicleDesc = (RobotoTextView) findViewById(R.id.vehicleDesc);
        driverImage = (CircularImageView) findViewById(R.id.driverImage);
        taxiType = (ImageView) findViewById(R.id.vehicleType);
        taxiTypeTxt = (RobotoTextView) findViewById(R.id.taxiTypeTxt);
        textTextTittle = (TextView) findViewById(R.id.title);
        cancelImageView = (ImageView) findViewById(R.id.cancel);
        pickUpLayer = (RelativeLayout) findViewById(R.id.pickUpLayer);
        // The dialog is built from the courier type stored in Hire1App, which is why app must
        // already be set when this runs.
        fragment = RequestingDialogFragment.newInstance(app.getCourierType(),"shopping","shopping");
    }

    /**
     * set ui component values
     */
    private String url = "aaa";
    /**
     * Fills the driver card entirely from the Ride saved in Hire1App, so saveRide must have run
     * first. In the status callbacks saveRide always comes before setInfo. On restore through
     * switchFragments, the card relies on a Ride saved in an earlier session.
     */
    private void setInfo() {
        setTime(app.getMinTime());
        pickUp.setText(app.getPickUpLocationAddress());
        rating.setText(app.getRide().getDriver().getRating());
        driverName.setText(app.getRide().getDriver().getName());
        vehicleNo.setText(app.getRide().getVehicle().getVehicleRegistrationNumber());
        // Produces text such as "Model Make (Color)" from the saved vehicle.
        vehicleDesc.setText(String.format("%s %s (%s)", app.getRide().getVehicle().getModel(), app.getRide().getVehicle().getMake(), app.getRide().getVehicle().getColor()));

        if (app.getRide().getDriver().getDriverImagesList().size() > 0) {
            url = app.getRide().getDriver().getDriverImagesList().get(0).getUrl();
        }
        setVehicleImage(app.getRide().getVehicle().getVehicleType());
        Picasso.with(ShopEndRoutActivity.this)
                .load(url)
                .placeholder(R.drawable.driver_pic)
                .error(R.drawable.driver_pic)
                .into(driverImage);

        findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the saved driver's phone number directly with ACTION_CALL rather than
                // opening the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + app.getRide().getDriver().getPhone()));
                startActivity(intent);
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this screen. The job is not cancelled, and both polls stop in
                // onDestroy.
                finish();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDialogCancel();
            }
        });
    }

    /**
     * google api BuildGoogleApiClient
     */

    protected synchronized void buildGoogleApiClient() {
        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle, so the
        // code never calls connect or disconnect itself. The Places geo data API and
        // LocationServices are added to the same client.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for high-accuracy location fixes every NEARBY_TIMER ms (15 s), but no more often
        // than every 5 s. The fixes are delivered to this activity's onLocationChanged.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(NEARBY_TIMER);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is only logged with its cause code. Under auto-management the
        // client reconnects by itself.
        Crashlytics.log(Log.WARN, "GoogleAPIClient", "ConnectionSuspended : " + i);

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Crashlytics.log(Log.ERROR, "GoogleAPIClient", "ConnectionFailed");
    }


    /**
     * Uses the layout's map fragment when no map is passed in, then centers the camera on latLng
     * at zoom 17 without animation. getMap is synchronous, unlike the getMapAsync used in
     * updateMap.
     */
    private void showPickUpLocation(GoogleMap map, LatLng latLng) {
        if (map == null) {
            if (mapFragment == null) {
                mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
            }
            map = mapFragment.getMap();
        }
        MapsInitializer.initialize(ShopEndRoutActivity.this);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
        map.setOnCameraChangeListener(ShopEndRoutActivity.this);
    }

    /**
     * call webservice to check job status
     */
    private void checkJobStatus() {
        // When offline, this tick only shows a message; the Runnable still reposts, so polling
        // resumes once the network returns.
        if (!app.isOnline()) {
            Crouton.makeText(ShopEndRoutActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
            hire1BaseOperation.checkJobStatus(app.getPassenger().getId(), app.getShopJobId(), new APIAsyncResult<JobStatusResponse>() {

                @Override
                public void onSuccessfulResponse(int resultCode, JobStatusResponse jobStatusResponse) {

                    if (jobStatusResponse.getData() != null) {
                        Log.d(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                        // if job status is different from previous status set fragments accordingly
                        if (!jobStatusResponse.getData().getJobStatus().equals(app.getShopJobStatus())) {
                            app.setShopJobStatus(jobStatusResponse.getData().getJobStatus());
                            shopJobStatus = jobStatusResponse.getData().getJobStatus();
                            Log.wtf(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                            switch (jobStatusResponse.getData().getJobStatus()) {
                                // Stops status polling and hands over to the progress poll. Both
                                // Runnables are removed before run() so that exactly one progress
                                // chain stays pending. The driver and vehicle are saved before
                                // setInfo reads them.
                                case DRIVER_ACCEPTED:
                                    handler.removeCallbacks(jobStatusRunnable);
                                    handler.removeCallbacks(jobProgressRunnable);
                                    jobProgressRunnable.run();
                                    saveRide(jobStatusResponse);
                                    hideDialogFragment();
                                    setInfo();
                                    break;
                                // Status polling keeps running in this case; only the progress
                                // chain is restarted. The title changes and the arrival label is
                                // shown.
                                case DRIVER_ARRIVED:
                                    handler.removeCallbacks(jobProgressRunnable);
                                    jobProgressRunnable.run();
                                    saveRide(jobStatusResponse);
                                    taxiStatusTxt.setVisibility(View.VISIBLE);
                                    textTextTittle.setText("COURIER ARRIVED");
                                    hideDialogFragment();
                                    setInfo();
                                    break;
                                // Like DRIVER_ACCEPTED, this hands over to the progress poll. It
                                // also hides the cancel button, the arrival label and the pickup
                                // row, since cancelling is no longer offered once the job is in
                                // progress.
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
                                // The stored status is reset to null and the cancel progress
                                // dialog is closed. Since null never equals a reported status, a
                                // later poll that again reports PASSENGER_CANCELLED counts as a
                                // change and enters this case again.
                                case PASSENGER_CANCELLED:
                                    app.setShopJobStatus(null);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    break;
                                // Status polling stops because this job will not change state
                                // again, and the screen closes once the message has been read.
                                case CANCELLED_NO_DRIVERS:
                                    app.setShopJobStatus(null);
                                    handler.removeCallbacks(jobStatusRunnable);
                                    hideDialogFragment();
                                    Crouton.makeText(ShopEndRoutActivity.this, "Sorry couldn't find a courier driver :( Working hard to add more.", Style.ALERT).show();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 3000);
                                    break;
                                // A queued job only records an analytics event. The requesting
                                // dialog and the status poll stay as they are.
                                case QUEUED:
                                    MixPanelHelper mph = new MixPanelHelper();
                                    mph.MixPanelCall(ShopEndRoutActivity.this, "Shopping Queued");
                                    break;
                                // A closed job fetches the fare and the delivery summary;
                                // getJobSummary then opens the completion screen.
                                case CLOSED:
                                    getJobSummary(app.getPassenger().getId(), app.getShopJobId());
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onFailureResponse(int resultCode, Hire1Error hire1Error) {
                    Log.e(getPackageName(), "JobStatusResponse Hire1Error : " + hire1Error.getMessage());
                    try {
                        Crashlytics.log(Log.ERROR, "JobStatusResponse", hire1Error.getMessage());
                        // A 401 from the server logs the passenger out. Any exception raised while
                        // handling the failure is caught here and not rethrown.
                        if (hire1Error.getCode() == 401) {
                            OauthUtil.logOutUser(app, ShopEndRoutActivity.this);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            });
        }
    }

    /**
     * call webservice to check job progress
     */

    private void checkJobProgress() {
        if (!app.isOnline()) {
            Crouton.makeText(ShopEndRoutActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            // Once a poll has reported CLOSED, later ticks only clear the stored status and send
            // no request, so getJobSummary is not triggered twice by the same CLOSED answer.
            if (shopJobStatus == JobStatus.CLOSED) {
                app.setShopJobStatus(null);
            } else {
                Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
                hire1BaseOperation.checkJobProgress(app.getPassenger().getId(), app.getShopJobId(), new APIAsyncResult<JobProgressResponse>() {
                    @Override
                    public void onSuccessfulResponse(int resultCode, JobProgressResponse jobProgressResponse) {
                        if (jobProgressResponse.getData() != null) {
                            Log.d(getPackageName(), "JobProgressResponse : " + jobProgressResponse.getData().getJobStatus());
                            switch (jobProgressResponse.getData().getJobStatus()) {
                                // The driver's reported position replaces the driver marker, and
                                // the pickup pin is dropped at the stored pickup location. The
                                // centered pinView overlay is hidden.
                                case DRIVER_ACCEPTED:
                                    pinView.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    showPin(app.getPickUpLocation());
                                    hideDialogFragment();
                                    break;
                                case DRIVER_ARRIVED:
                                    taxiStatusTxt.setVisibility(View.VISIBLE);
                                    cancelImageView.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    hideDialogFragment();
                                    textTextTittle.setText("SHOP ARRIVED");
                                    break;
                                // There is no break here, so IN_PROGRESS also runs the COMPLETED
                                // branch. That calls updateMap a second time with remove set to
                                // true, which takes the pickup pin off the map.
                                case IN_PROGRESS:
                                    cancelImageView.setVisibility(View.GONE);
                                    taxiStatusTxt.setVisibility(View.GONE);
                                    pickUpLayer.setVisibility(View.GONE);
                                    estTime.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    hideDialogFragment();
                                    textTextTittle.setText("SHOP IN PROGRESS");
                                case COMPLETED:
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), true);
                                    break;
                                case CLOSED:
                                    getJobSummary(app.getPassenger().getId(), app.getShopJobId());

                                    break;
                            }
                            // The reported status is stored unconditionally, whether or not it
                            // changed. This is what lets checkJobStatus skip a status that this
                            // poll has already handled.
                            app.setShopJobStatus(jobProgressResponse.getData().getJobStatus());
                            shopJobStatus = jobProgressResponse.getData().getJobStatus();
                        }
                    }

                    @Override
                    public void onFailureResponse(int resultCode, Hire1Error hire1Error) {
                        Log.e(getPackageName(), "JobProgressResponse Hire1Error : " + hire1Error.getMessage());
                        try {
                            Crashlytics.log(Log.ERROR, "JobProgressResponse", hire1Error.getMessage());
                            if (hire1Error.getCode() == 401) {
                                OauthUtil.logOutUser(app, ShopEndRoutActivity.this);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                    }
                });
            }
        }
    }

    /**
     * call webservice to cancel shop
     *
     * @param pID passenger id
     * @param jID job id
     */

    private void cancelRide(String pID, String jID) {

        if (!app.isOnline()) {
            Crouton.makeText(ShopEndRoutActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            // The "cancelling" text is set in Roboto Regular across its full length.
            // ProgressDialog.show is called with indeterminate true and cancelable false, so the
            // passenger cannot dismiss it while the request is pending.
            Typeface mTypeface = Typeface.createFromAsset(ShopEndRoutActivity.this.getAssets(), "fonts/Roboto-Regular.ttf");
            SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.cancelingjob));
            s.setSpan(new CustomTypefaceSpan(getApplicationContext(), "fonts/Roboto-Regular.ttf", mTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dialog = ProgressDialog.show(ShopEndRoutActivity.this, null, s, true, false);
            Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
            hire1BaseOperation.cancelRide(pID, jID, new APIAsyncResult<CancelRideResponse>() {
                @Override
                public void onSuccessfulResponse(int resultCode, CancelRideResponse result) {
                    // The progress dialog closes on every answer. Only a 200 result clears the
                    // stored job and leaves for Home. Any other success code leaves the screen and
                    // both polls as they are.
                    if (dialog != null) dialog.dismiss();
                    // On a 200 result, both polls are removed before the screen finishes.
                    // Otherwise a tick already posted could still query the job whose id has just
                    // been cleared.
                    if (resultCode == 200) {
                        app.setShopJobStatus(null);
                        app.setShopJobId(null);
                        Crouton.makeText(ShopEndRoutActivity.this, "Shopping Cancelled", Style.INFO).show();
                        handler.removeCallbacks(jobStatusRunnable);
                        handler.removeCallbacks(jobProgressRunnable);
                        Intent intent = new Intent(ShopEndRoutActivity.this,
                                HomeActivity.class);

                        startActivity(intent);
                        hideDialogFragment();

                        finish();


                    }
                }

                @Override
                public void onFailureResponse(int resultCode, Hire1Error hire1Error) {
                    // The failure path closes the progress dialog and shows the server's message.
                    // A 401 also logs the passenger out. The job, the polls and the screen stay
                    // unchanged.
                    if (dialog != null) dialog.dismiss();
                    Log.e(TAG, "CancelCourierResponse Hire1Error : " + hire1Error.getMessage());
                    try {
                        Crouton.makeText(ShopEndRoutActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        if (hire1Error.getCode() == 401) {

                            OauthUtil.logOutUser(app, ShopEndRoutActivity.this);
                        }

                    } catch (Exception e) {

                        e.getStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Move existing map camera to given location and drop pin
     *
     * @param latLng driver location
     */
    private void updateMap(Hire1Location latLng, boolean remove) {
        // Draws the driver marker at latLng, with an icon chosen by the stored courier type (BIKE
        // or BIKE_BOX, otherwise the plain pin). When remove is true, the pickup pin is removed at
        // once. The marker itself is drawn later, once the map is ready. A null location does
        // nothing at all.
        if (latLng != null) {
            final LatLng location = new LatLng(latLng.getLatitude(), latLng.getLongitude());

            BitmapDescriptor pic = BitmapDescriptorFactory.fromResource(R.mipmap.pin);

            switch (app.getCourierType()) {

                case BIKE:
                    pic = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike);
                    break;

                case BIKE_BOX:
                    pic = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike_box);
                    break;
            }

            final BitmapDescriptor finalPic = pic;

            if (mapFragment == null) {
                mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
            }
            if ((remove) && (pinMarker != null)) {
                pinMarker.remove();
            }
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap map) {
                    // The previous driver marker is removed before a new one is added, so each
                    // call leaves one driver marker. The map padding comes from the courier layout
                    // heights stored in Hire1App, so the camera centers within the visible area
                    // between them.
                    if (marker != null) {
                        marker.remove();
                    }
                    map.setMyLocationEnabled(true);
                    map.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
                    marker = map.addMarker(new MarkerOptions().position(location).icon(finalPic));
                    final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(location, 17f);
                    map.animateCamera(cu);
                }
            });
        }
    }

    /**
     * Drop Pin at given location
     *
     * @param p pick up location
     */
    private void showPin(LatLng p) {
        // Replaces the pickup pin with a new one at p and writes p back to Hire1App as the pickup
        // location. The map is taken synchronously from the fragment in the layout.
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

        }
        if (pinMarker != null) {
            pinMarker.remove();
        }

        GoogleMap map = mapFragment.getMap();
        final BitmapDescriptor pic = BitmapDescriptorFactory.fromResource(R.mipmap.pin);
        pinMarker = map.addMarker(new MarkerOptions().position(p).icon(pic));
        app.setPickUpLocation(p);
    }

    /**
     * get job summary when job is closed
     *
     * @param pID passenger id
     * @param jID job id
     */
    private void getJobSummary(String pID, String jID) {

        if (!app.isOnline()) {
            Crouton.makeText(ShopEndRoutActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            // Progress polling is removed before the request goes out, so no further progress
            // ticks run while the summary is fetched.
            handler.removeCallbacks(jobProgressRunnable);

            Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
            hire1BaseOperation.getJobSummary(pID, jID, new APIAsyncResult<JobSummaryResponse>() {
                @Override
                public void onSuccessfulResponse(int resultCode, JobSummaryResponse jobSummaryResponse) {
                    if (jobSummaryResponse.getData() != null) {
                        Ride ride = app.getRide();
                        ride.setJobFare(jobSummaryResponse.getData().getJobFare());
                        // getRide gives a copy: saved, so JobCompletedActivity reads the fare.
                        app.saveRide(ride);

                        CourierSummary courierJobSummary = jobSummaryResponse.getData().getCourierJobSummary();
                        Bundle args = new Bundle();
                        // The receiver signature arrives as a Base64 string and is decoded into
                        // raw bytes under ARG_SIG. The receiver name and time are passed as they
                        // are, and the job type is set to "SHOP".
                        args.putByteArray(ARG_SIG, Base64.decode(courierJobSummary.getReceiverSignature(), Base64.DEFAULT));
                        args.putString(ARG_BY, courierJobSummary.getReceivedBy());
                        args.putString(ARG_AT, courierJobSummary.getReceivedAt());
                        args.putString(ARG_JOB_TYPE, "SHOP");

                        Intent intent = new Intent(ShopEndRoutActivity.this, JobCompletedActivity.class);
                        intent.putExtras(args);
                        startActivity(intent);
                        // The completion screen replaces this one. The status chain, if still
                        // posted, is removed in onDestroy.
                        finish();
                        Log.d(getPackageName(), "JobSummaryResponse : " + jobSummaryResponse.getData().getJobFare());

                    }
                }

                @Override
                public void onFailureResponse(int resultCode, Hire1Error hire1Error) {
                    Log.e(getPackageName(), "JobSummaryResponse Hire1Error : " + hire1Error.getMessage());
                    try {

                        Crashlytics.log(Log.ERROR, "JobSummeryFailure", hire1Error.getMessage());
                        if (resultCode == 401) {
                            OauthUtil.logOutUser(app, ShopEndRoutActivity.this);
                        }

                    } catch (Exception e) {

                        e.getStackTrace();
                    }

                }
            });
        }
    }


    /**
     * dismissAllowingStateLoss lets the dialog be closed from poll callbacks that may arrive after
     * the activity's state has been saved.
     */
    private void hideDialogFragment() {
        if (fragment.isVisible()) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Sets the vehicle icon and its label from the vehicle type: BIKE shows the doc label,
     * BIKE_BOX shows small_pkg, TUK shows tuk, MINI shows nano and REGULAR shows car. Any other
     * type clears the icon (the drawable stays null) and falls back to the tuk label.
     */
    void setVehicleImage(VehicleType vehicleType) {
        int res = R.string.tuk;
        Drawable drawable = null;
        switch (vehicleType) {
            case BIKE:
                drawable = ContextCompat.getDrawable(this, R.mipmap.map_bike);
                res = R.string.doc;
                break;
            case BIKE_BOX:
                drawable = ContextCompat.getDrawable(this, R.mipmap.map_bike_box);
                res = R.string.small_pkg;
                break;
            case TUK:
                drawable = ContextCompat.getDrawable(this, R.mipmap.tuk_black);
                res = R.string.tuk;
                break;
            case MINI:
                drawable = ContextCompat.getDrawable(this, R.mipmap.nano_black);
                res = R.string.nano;
                break;
            case REGULAR:
                drawable = ContextCompat.getDrawable(this, R.mipmap.car_black);
                res = R.string.car;
                break;
        }

        taxiType.setImageDrawable(drawable);
        taxiTypeTxt.setText(res);

    }


    /**
     * Replaces the stored Ride with a new one built from the driver and vehicle in the status
     * response. setInfo reads it afterwards.
     */
    private void saveRide(JobStatusResponse jobStatusResponse) {
        Driver driver = jobStatusResponse.getData().getDriver();
        Vehicle vehicle = jobStatusResponse.getData().getVehicle();
        app.saveRide(new Ride(driver, vehicle));
    }

    /**
     * Sets the estimated arrival text. Zero minutes uses the taxi_arrive1 string with 1, so 0 is
     * shown as 1, while any other value, for example 7, is formatted into taxi_arrive as is.
     */
    private void setTime(int min) {
        if (min == 0) {
            estTime.setText(String.format(getString(R.string.taxi_arrive1), 1));
        } else {
            estTime.setText(String.format(getString(R.string.taxi_arrive), min));
        }
    }

    /**
     * change fragments depending on job status*
     * @param jobStatus jobStatus
     */
    private void switchFragments(JobStatus jobStatus) {
        // Rebuilds the screen for a status stored from an earlier session. It runs right after the
        // first status request has been sent, so the poll answer arrives after this setup.
        switch (jobStatus) {
            case REQUESTED:
            case AWAITING_JOB_CONFIRMATION:
                openDialog();
                break;
            // The status poll started in onCreate keeps running alongside the progress poll that
            // starts here.
            case DRIVER_ACCEPTED:
                setInfo();
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            // Until the first progress answer, the driver marker is drawn at the stored pickup
            // location, because no driver position is known yet.
            case DRIVER_ARRIVED:
                setInfo();
                pinView.setVisibility(View.GONE);
                taxiStatusTxt.setVisibility(View.VISIBLE);

                cancelImageView.setVisibility(View.GONE);

                updateMap(new Hire1Location(app.getPickUpLocation()), false);
                hideDialogFragment();
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            // There is no break here, so this case falls into COMPLETED, which redraws the marker
            // with remove set to true and starts the progress poll.
            case IN_PROGRESS:
                setInfo();
                cancelImageView.setVisibility(View.GONE);
                taxiStatusTxt.setVisibility(View.GONE);
                pickUpLayer.setVisibility(View.GONE);
                estTime.setVisibility(View.GONE);

                updateMap(new Hire1Location(app.getPickUpLocation()), false);
                hideDialogFragment();
                textTextTittle.setText("SHOPPING PROGRESS");
            case COMPLETED:
                updateMap(new Hire1Location(app.getPickUpLocation()), true);
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            // Finishes at once with a long toast. No status or progress polling is stopped here,
            // apart from what onDestroy removes.
            case CANCELLED_NO_DRIVERS:

                Toast.makeText(ShopEndRoutActivity.this, "Sorry, No shop riders available in your area.", Toast.LENGTH_LONG).show();
                finish();
                break;
            // The status chain is removed before run() so that only one status chain stays
            // pending. Without that removal, the chain started in onCreate and this one would each
            // post a request every 10 s.
            case QUEUED:
                openDialog();
                handler.removeCallbacks(jobStatusRunnable);
                jobStatusRunnable.run();
                break;
            case CLOSED:
                getJobSummary(app.getPassenger().getId(), app.getShopJobId());
                break;
        }
    }

    /**
     * A Handler created on the main thread, so every poll tick and every UI change it triggers
     * runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Each run sends one progress request and posts itself again JOB_TIMER ms later. Callers
     * remove pending posts before calling run(), so at most one progress chain is queued at a
     * time.
     */
    private Runnable jobProgressRunnable = new Runnable() {
        @Override
        public void run() {
            checkJobProgress();
            handler.postDelayed(jobProgressRunnable, JOB_TIMER);
        }
    };

    /**
     * Same self-reposting pattern as the progress Runnable, but for status requests. It starts in
     * onCreate and stops when a status handler or onDestroy removes it.
     */
    private Runnable jobStatusRunnable = new Runnable() {
        @Override
        public void run() {
            checkJobStatus();
            handler.postDelayed(jobStatusRunnable, JOB_TIMER);
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending ticks of both polls so that no new request is sent after the
        // activity is gone.
        handler.removeCallbacks(jobStatusRunnable);
        handler.removeCallbacks(jobProgressRunnable);
    }


}
