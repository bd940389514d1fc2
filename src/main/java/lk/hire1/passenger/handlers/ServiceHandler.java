/*
 * Drives a courier job from request to fare summary by polling the server on one main-thread
 * Handler. requestCourier posts the request, stores the returned job id in the app object and
 * starts the status runnable, which checks every JOB_TIMER ms; each status change shows or
 * dismisses the "dialog"-tagged fragment, saves the ride and posts courier events. When a driver
 * accepts or the job goes in progress, status polling is swapped for progress polling, which moves
 * the vehicle marker and pickup pin on the map and, on CLOSED, stops itself and fetches the
 * summary. Job id, current status, ride and pickup location live in the app object that all these
 * callbacks read and write, and a 401 response leads to logOutUser.
 */
package lk.hire1.passenger.handlers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;

import lk.hire1.passenger.AuthActivity;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.api.CourierEndPoints;
import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.data.CourierRequestBody;
import lk.hire1.passenger.data.CourierRequestResponse;
import lk.hire1.passenger.data.CourierSummary;
import lk.hire1.passenger.data.Driver;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.JobProgressResponse;
import lk.hire1.passenger.data.JobStatusResponse;
import lk.hire1.passenger.data.JobSummaryResponse;
import lk.hire1.passenger.data.Vehicle;
import lk.hire1.passenger.events.CourierEvents;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.fragments.RequestingFragment;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.RideType;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Sets no content view itself, so the layout set later must hold the map fragment with id map and
 * the pinView image before any polling or map code runs.
 */
public class ServiceHandler extends AppCompatActivity {

    /**
     * Holds the job state shared by every callback here: job id, courier job status, ride, courier
     * type, pickup location and map paddings.
     */
    private Hire1App app;

    public static boolean isSearchedResults =false;
    public static boolean isCancel=false;

    public final String TAG = "lk.hire1.passenger";
    private ProgressDialog dialog;
    private Intent intent;
    private RideType rideType = RideType.COURIER;
    private FragmentTransaction ft;
    private FragmentManager fm;
    private GoogleApiClient mGoogleApiClient;
    private SupportMapFragment mapFragment;
    private Marker marker;
    private Marker dropMarker;
    private Marker pinMarker;
    private boolean onResult = false;
    public static final int PLACES_SEARCH_RESULT = 1014;

    /**
     * Created with the activity, so it binds to the main looper; every runnable and delayed post
     * below runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by showPin, or filled from the camera target by searchVehicleRunnable while it is null
     * or its latitude is exactly 0.
     */
    private LatLng centerLocation;
    private ArrayList<Marker> markerArrayList;

    /**
     * Both timers are in milliseconds: 15000 for the nearby search, 10000 for job status and
     * progress.
     */
    public static final int NEARBY_TIMER = 15 * 1000;
    public static final int JOB_TIMER = 10 * 1000;
    private ImageView pinView;
    /**
     * Last status for which progress polling posted an event, so the arrived and in-progress
     * events go out once per transition instead of on every 10-second tick.
     */
    private JobStatus fragmentStatus;
    /**
     * Local copy of the latest polled status; checkJobProgress reads it to stop asking the server
     * once the job is CLOSED.
     */
    private JobStatus courierJobStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Hire1App) getApplication();
        // Cached so the network callbacks can find and dismiss the "dialog" fragment without
        // fetching the manager again.
        fm = getSupportFragmentManager();
    }

    /**
     * The pin belongs to whichever layout is set as this screen's content.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Looked up again on every content change; the DRIVER_ACCEPTED progress branch calls
        // setVisibility on it, so layouts used with this class need that id.
        pinView = (ImageView) findViewById(R.id.pinView);
    }

    /**
     * Polling ends with the screen.
     */
    @Override
    protected void onDestroy() {
        // Only pending posts are dropped; a request already in flight still reaches its callback
        // after this.
        handler.removeCallbacks(searchVehicleRunnable);
        handler.removeCallbacks(jobStatusRunnable);
        handler.removeCallbacks(jobProgressRunnable);
        super.onDestroy();
    }

    /**
     * Making Courier request
     */
    public void requestCourier(CourierRequestBody requestBody) {
        // When offline nothing is sent, no polling starts and no message is shown.
        if (app.isOnline()) {
            // The same body, method and path as the request are handed to the client builder; the
            // path carries the requester id, as the endpoint call does.
            RestAdapter restAdapter = app.getRetrofitClient(requestBody, "POST", String.format("/passenger/request-courier/%s", requestBody.getRequesterId()));

            CourierEndPoints courierEndPoints = restAdapter.create(CourierEndPoints.class);
            courierEndPoints.requestCourier(requestBody, requestBody.getRequesterId(), new Callback<CourierRequestResponse>() {
                @Override
                public void success(CourierRequestResponse courierRequestResponse, Response response) {
                    // A success with null data stores no job id and starts no polling.
                    if (courierRequestResponse.getData() != null) {
                        Log.d(getPackageName(), "CourierRequestResponse: " + courierRequestResponse.getData().getJobId());
                        // Stored before polling starts because checkJobStatus reads the job id
                        // from the app object, not from this response.
                        app.setCourierJobId(courierRequestResponse.getData().getJobId());

                        // Removing first keeps a single polling chain: run() checks at once and
                        // queues the next check in 10 s, so without the removal a second request
                        // would leave two chains running.
                        handler.removeCallbacks(jobStatusRunnable);
                        jobStatusRunnable.run();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d(getPackageName(), "CourierRequestResponse Hire1Error : " + error.getMessage());
                    Crashlytics.log(Log.ERROR, "CourierRequestResponse", error.getMessage());
                    // The requesting dialog is dismissed so a failed request does not leave it on
                    // screen.
                    Fragment prev = fm.findFragmentByTag("dialog");
                    if (prev != null) {
                        DialogFragment dialogFragment = (DialogFragment) prev;
                        dialogFragment.dismiss();
                    }

                    // The 401 check rests on the status alone, whatever the body holds.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        logOutUser();
                    }
                    try {
                        // A network failure has no response, so this line throws and control goes
                        // to the catch. The same happens for a body that is not a TypedByteArray,
                        // for unparsable JSON, or for an empty error list.
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);

                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Keeps centerLocation filled from the map camera and reschedules itself every NEARBY_TIMER ms
     * until removed.
     */
    private Runnable searchVehicleRunnable = new Runnable() {
        @Override
        public void run() {
            // A latitude of exactly 0 is taken as unset and replaced by the current camera target.
            if (centerLocation == null || centerLocation.latitude == 0) {

                if (mapFragment == null) {
                    mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
                }
                GoogleMap map = mapFragment.getMap();
                centerLocation = map.getCameraPosition().target;
            }

            handler.postDelayed(this, NEARBY_TIMER);
        }
    };

    /**
     * Check for job status
     */
    private Runnable jobStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // The next post is queued right away, before the async response arrives, so a response
            // that calls removeCallbacks cancels that pending tick.
            checkJobStatus();
            handler.postDelayed(this, JOB_TIMER);
        }
    };

    private void checkJobStatus() {
        if (app.isOnline()) {
            // GET calls pass an empty string as the body; both ids come from the app object, so
            // the job id must already be set.
            RestAdapter restAdapter = app.getRetrofitClient("", "GET", String.format("/passenger/job-status/%s/%s", app.getPassenger().getId(), app.getCourierJobId()));
            PassengerEndPointsV19 passengerEndPoints = restAdapter.create(PassengerEndPointsV19.class);
            passengerEndPoints.checkJobStatus(app.getPassenger().getId(), app.getCourierJobId(), new Callback<JobStatusResponse>() {
                @Override
                public void success(JobStatusResponse jobStatusResponse, Response response) {
                    if (jobStatusResponse.getData() != null) {

                        Log.d(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());

                        // Arrival time is posted on every successful poll, even when the status
                        // has not changed.
                        Hire1EventBus.post(new CourierEvents.UpdateArrivalTimeEvent(jobStatusResponse.getData().getDriverArrivalTime()));

                        // The switch runs only on a change: two QUEUED replies in a row give one
                        // dialog, and the second reply skips to the next tick.
                        if(!jobStatusResponse.getData().getJobStatus().equals(app.getCourierJobStatus())){
                            app.setCourierJobStatus(jobStatusResponse.getData().getJobStatus());
                            // Both copies are updated so status and progress polling agree on the
                            // current value.
                            courierJobStatus=jobStatusResponse.getData().getJobStatus();

                            Log.wtf(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());

                            switch (jobStatusResponse.getData().getJobStatus()) {
                                case QUEUED:
                                    // Any dialog already shown is dismissed first so only one
                                    // requesting dialog stays up.
                                    Fragment prev = fm.findFragmentByTag("dialog");
                                    if (prev != null) {
                                        DialogFragment dialogFragment = (DialogFragment) prev;
                                        dialogFragment.dismiss();
                                    }

                                    DialogFragment fragment = RequestingFragment.newInstance(app.getCourierType(), "Courier", "Courier");
                                    ft = fm.beginTransaction();
                                    fragment.show(ft, "dialog");


                                    // Drops the pending tick and checks again at once; since the
                                    // stored status is now QUEUED, that check only enters the
                                    // switch if the server reports something else.
                                    handler.removeCallbacks(jobStatusRunnable);
                                    jobStatusRunnable.run();

                                    break;

                                case DRIVER_ACCEPTED:
                                    // Status polling ends once a driver accepts, and progress
                                    // polling takes over.
                                    handler.removeCallbacks(jobStatusRunnable);
                                    handler.removeCallbacks(jobProgressRunnable);
                                    jobProgressRunnable.run();
                                    // The ride is saved before the event is posted, so
                                    // app.getRide() hands listeners the driver and vehicle from
                                    // this reply.
                                    Driver driver = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicle = jobStatusResponse.getData().getVehicle();
                                    app.saveRide(new Ride(driver, vehicle));


                                    //courier driver accepted
                                    Hire1EventBus.post(new CourierEvents.CourierEnRouteEvent(app.getRide()));
                                    break;

                                // Unlike accept, this branch leaves both timers as they are and
                                // only saves the ride and posts the event.
                                case DRIVER_ARRIVED:
                                    Driver driverArrived = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicleArrived = jobStatusResponse.getData().getVehicle();
                                    app.saveRide(new Ride(driverArrived, vehicleArrived));

                                    //courier arrived
                                    Hire1EventBus.post(new CourierEvents.CourierArrivedEvent(app.getRide()));
                                    break;

                                case IN_PROGRESS:
                                    Driver driverStarted = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicleStarted = jobStatusResponse.getData().getVehicle();
                                    app.saveRide(new Ride(driverStarted, vehicleStarted));

                                    // Status polling stops when the job is in progress, and
                                    // progress polling starts again from now.
                                    handler.removeCallbacks(jobStatusRunnable);
                                    handler.removeCallbacks(jobProgressRunnable);
                                    jobProgressRunnable.run();
                                    //ride in progress
                                    Hire1EventBus.post(new CourierEvents.CourierInProgressEvent(app.getRide()));
                                    break;

                                // With no break, control falls through into CANCELLED_NO_DRIVERS,
                                // so a passenger cancel also stops polling and dismisses the
                                // dialog.
                                case PASSENGER_CANCELLED:
                                    // Clearing the stored status means a later job's first poll
                                    // differs from it and enters the switch.
                                    app.setCourierJobStatus(null);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                case CANCELLED_NO_DRIVERS:
                                    //end map update
                                    app.setCourierJobStatus(null);
                                    // Stops the search and status chains; progress polling is not
                                    // touched here.
                                    handler.removeCallbacks(searchVehicleRunnable);
                                    handler.removeCallbacks(jobStatusRunnable);

                                    Fragment shownDialog = fm.findFragmentByTag("dialog");
                                    if (shownDialog != null) {
                                        DialogFragment dialogFragment = (DialogFragment) shownDialog;
                                        dialogFragment.dismiss();
                                    }

                                    break;

                                // Other statuses only update the stored copies above.
                                default:
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(getPackageName(), "JobStatusResponse Hire1Error : " + error.getMessage());

                    // A 401 is handled before parsing, so it logs out even when the body cannot be
                    // read.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        logOutUser();
                    }
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                        // The first server error message goes to Crashlytics; a failure with no
                        // response or an unreadable body ends in the catch and logs nothing there.
                        Crashlytics.log(Log.ERROR,"JobStatusResponse",hire1Error.getMessage());

                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Checking and updating job progress
     */
    private Runnable jobProgressRunnable = new Runnable() {
        @Override
        public void run() {
            checkJobProgress();

            handler.postDelayed(this, JOB_TIMER);
        }
    };

    private void checkJobProgress() {
        // Runs on every progress tick, even offline, so a requesting dialog never survives once
        // progress polling has started.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            DialogFragment dialogFragment = (DialogFragment) prev;
            dialogFragment.dismiss();
        }

        if (app.isOnline()) {
            // After CLOSED no more requests go out; the stored app status is only reset, and ticks
            // continue only if getJobSummary could not remove the runnable.
            if(courierJobStatus == JobStatus.CLOSED){
                app.setCourierJobStatus(null);
            }else{

                RestAdapter restAdapter = app.getRetrofitClient("", "GET", String.format("/passenger/job-progress/%s/%s", app.getPassenger().getId(), app.getCourierJobId()));
                PassengerEndPointsV19 passengerEndPoints = restAdapter.create(PassengerEndPointsV19.class);
                passengerEndPoints.checkJobProgress(app.getPassenger().getId(), app.getCourierJobId(), new Callback<JobProgressResponse>() {
                    @Override
                    public void success(JobProgressResponse jobProgressResponse, Response response) {
                        if (jobProgressResponse.getData() != null) {
                            Log.d(getPackageName(), "JobProgressResponse : " + jobProgressResponse.getData().getJobStatus());

                            // update time
                            Hire1EventBus.post(new TaxiEvents.UpdateArrivalTimeEvent(jobProgressResponse.getData().getDriverArrivalTime()));

                            switch (jobProgressResponse.getData().getJobStatus()) {

                                //courier driver accepted
                                case DRIVER_ACCEPTED:
                                    // The centre pin overlay is hidden, the vehicle marker is
                                    // drawn, and the stored pickup point gets its own map marker
                                    // instead.
                                    pinView.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    showPin(app.getPickUpLocation());
                                    break;

                                //courier arrived
                                case DRIVER_ARRIVED:

                                    // Guard against repeats: polls every 10 s while arrived post
                                    // the event once, yet still move the marker each time.
                                    if (fragmentStatus != JobStatus.DRIVER_ARRIVED) {
                                        Hire1EventBus.post(new CourierEvents.CourierArrivedEvent(app.getRide()));
                                        fragmentStatus = JobStatus.DRIVER_ARRIVED;
                                    }

                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    break;

                                //ride in progress
                                case COMPLETED:
                                // COMPLETED shares this branch; passing true removes the pickup
                                // pin marker because pickup is over.
                                case IN_PROGRESS:
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), true);

                                    if (fragmentStatus != JobStatus.IN_PROGRESS) {
                                        Hire1EventBus.post(new CourierEvents.CourierInProgressEvent(app.getRide()));
                                        fragmentStatus = JobStatus.IN_PROGRESS;
                                    }

                                    break;

                                case CLOSED:
                                    //end map update
                                    getJobSummary(app.getPassenger().getId(), app.getCourierJobId());
                                    break;

                                default:

                                    break;
                            }

                            // Stored after the switch, so a CLOSED reply is recorded only once the
                            // summary call has been started.
                            app.setCourierJobStatus(jobProgressResponse.getData().getJobStatus());
                            courierJobStatus=jobProgressResponse.getData().getJobStatus();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(getPackageName(), "JobProgressResponse Hire1Error : " + error.getMessage());

                        // Here the 401 check sits after parsing, so a 401 whose body cannot be
                        // parsed does not log the user out.
                        try {
                            String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            Log.e(TAG, "Hire1Error JSON : " + json);
                            Gson gson = new Gson();
                            ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                            Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                            Crashlytics.log(Log.ERROR,"JobProgressResponse",hire1Error.getMessage());

                            if (error.getResponse().getStatus() == 401) {
                                logOutUser();
                            }

                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the pickup marker and writes the point back as both centerLocation and the app's
     * pickup location; it uses the map synchronously, unlike updateMap.
     */
    private void showPin(LatLng latLng) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }

        if (pinMarker != null) {
            pinMarker.remove();
        }

        centerLocation = latLng;
        GoogleMap map = mapFragment.getMap();

        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.pin);
        pinMarker = map.addMarker(new MarkerOptions().position(latLng).icon(descriptor));

        app.setPickUpLocation(latLng);
    }


    /**
     * Update map with icon and moving course
     *
     * @param location
     */
    private void updateMap(Hire1Location location, boolean hidePin) {

        // A null driver location leaves the map as it is, including the previous vehicle marker.
        if (location != null) {

            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            // The default pin icon stays for any courier type other than BIKE, BIKE_BOX and VAN.
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.pin);

            switch (app.getCourierType()) {
                case BIKE:
                    descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike);
                    break;
                case BIKE_BOX:
                    descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike_box);
                    break;
                case VAN:
                    descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.map_van);
                    break;
            }

            // A final copy is needed for the anonymous map callback to capture the chosen icon.
            final BitmapDescriptor finalPin = descriptor;

            if (mapFragment == null) {
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            }

            // The pickup pin is removed right away, while the vehicle marker changes only once the
            // map is ready.
            if (hidePin && pinMarker != null) {
                pinMarker.remove();
            }

            // The old vehicle marker is removed inside the callback, so at most one vehicle marker
            // shows even when updates arrive in quick succession.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (marker != null) {
                        marker.remove();
                    }

                    googleMap.setMyLocationEnabled(true);
                    // Padding from the app's top and bottom heights makes the camera centre the
                    // vehicle in the map area left between the panels.
                    googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
                    marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(finalPin));
                    // Zoom 17 is a fixed street-level view around the vehicle on each update.
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 17);
                    googleMap.animateCamera(update);

                }
            });
        }
    }

    /**
     * Get job summary
     *
     * @param passengerId
     * @param jobId
     */
    private void getJobSummary(String passengerId, String jobId) {
        if (app.isOnline()) {
            // Progress polling stops only when online; offline, no summary is asked for and the
            // progress runnable keeps ticking.
            handler.removeCallbacks(jobProgressRunnable);

            RestAdapter restAdapter = app.getRetrofitClient("", "GET", String.format("/passenger/job/summary/%s/%s", passengerId, jobId));
            PassengerEndPointsV19 passengerEndPoints = restAdapter.create(PassengerEndPointsV19.class);
            passengerEndPoints.getJobSummery(passengerId, jobId, new Callback<JobSummaryResponse>() {
                @Override
                public void success(JobSummaryResponse jobSummaryResponse, Response response) {
                    if (jobSummaryResponse.getData() != null) {

                        // Relies on a ride saved earlier by the accept, arrive or in-progress
                        // branches; the fare is set on that shared ride object.
                        Ride ride = app.getRide();
                        ride.setJobFare(jobSummaryResponse.getData().getJobFare());

                        CourierSummary summary = jobSummaryResponse.getData().getCourierJobSummary();
                        // Listeners get the ride with its fare plus the courier summary in one
                        // event.
                        Hire1EventBus.post(new CourierEvents.CourierCompletedEvent(ride, summary));
                        Log.d(getPackageName(), "JobSummaryResponse : " + jobSummaryResponse.getData().getJobFare());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(getPackageName(), "JobSummaryResponse Hire1Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                        Crashlytics.log(Log.ERROR,"JobSummeryFailure",hire1Error.getMessage());

                        // As in progress polling, the 401 check runs only when the error body
                        // parses.
                        if (error.getResponse().getStatus() == 401) {
                            logOutUser();
                        }

                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Login data is deleted at once; two seconds later the sign-in screen starts and this activity
     * finishes.
     */
    private void logOutUser() {
        app.deleteLoginData();

        // A new local Handler shadows the field, so onDestroy's removeCallbacks do not cancel this
        // delayed switch to sign-in.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplication(), AuthActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }
}
