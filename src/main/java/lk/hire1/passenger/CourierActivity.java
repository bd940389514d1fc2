/*
 * Runs the passenger's side of a courier booking. It follows the device location and the map
 * camera to set a pick-up point, polls the server for nearby vehicles, sends the courier request,
 * and then polls the job until it is summarised, rated or cancelled. Fragments report user actions
 * through event-bus subscriptions, and server answers come back as events or fragment swaps. Three
 * self-reposting Runnables on one main-thread Handler do the polling. The job status is kept both
 * in the application object and in a field, and onResume uses it to rebuild the right screen.
 */
package lk.hire1.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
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
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import lk.hire1.passenger.api.CourierEndPoints;
import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.data.CancelRideResponse;
import lk.hire1.passenger.data.CorporateCodeBody;
import lk.hire1.passenger.data.CorporateCodeResponse;
import lk.hire1.passenger.data.CourierRequestBody;
import lk.hire1.passenger.data.CourierRequestResponse;
import lk.hire1.passenger.data.CourierSummary;
import lk.hire1.passenger.data.Driver;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.FairEstimateBody;
import lk.hire1.passenger.data.FairEstimationData;
import lk.hire1.passenger.data.FairEstimationResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.JobProgressResponse;
import lk.hire1.passenger.data.JobStatusResponse;
import lk.hire1.passenger.data.JobSummaryResponse;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.data.RateRideResponse;
import lk.hire1.passenger.data.RideCancelRequestBody;
import lk.hire1.passenger.data.ShowNearByResponse;
import lk.hire1.passenger.data.Suggestion;
import lk.hire1.passenger.data.Vehicle;
import lk.hire1.passenger.events.CourierEvents;
import lk.hire1.passenger.events.LocationEvents;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.fragments.BookCourierFragment;
import lk.hire1.passenger.fragments.CourierCompletedFragment;
import lk.hire1.passenger.fragments.EnRouteFragment;
import lk.hire1.passenger.fragments.RequestingFragment;
import lk.hire1.passenger.fragments.RideCompletedFragment;
import lk.hire1.passenger.fragments.RideInProgressFragment;
import lk.hire1.passenger.fragments.TaxiArrivedFragment;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class CourierActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnCameraChangeListener {

    /**
     * Log tag used when the Retrofit failure handlers print an error body; most other log lines
     * use the package name instead.
     */
    public final String TAG = "lk.hire1.passenger";

    /**
     * Request code matched in onActivityResult for the place search; a result carrying any other
     * code is ignored.
     */
    public static final int PLACES_SEARCH_RESULT = 1014;

    /**
     * Static, so code outside this class can set it. When true, the next camera change skips the
     * address look-up and only restarts the vehicle search, then clears the flag.
     */
    public static boolean isSearchedResults = false;
    /**
     * Static flag read by cancelRide to decide whether to show the cancelling progress dialog; the
     * confirm button in onCourierCancel sets it to true.
     */
    public static boolean isCancel = false;
    /**
     * Application object holding the shared booking state: passenger, job id, job status, pick-up
     * point, ride, vehicle type and overlay heights.
     */
    private Hire1App app;
    /**
     * Ride type sent with the nearby-vehicle search, both in the endpoint string given to
     * getRetrofitClient and as an argument to the API call.
     */
    private RideType rideType = RideType.COURIER;
    /**
     * Set by onActivityResult so the following onResume does not restart the vehicle search;
     * onSearchResume clears it again.
     */
    private boolean onResult = false;

    //Google Play Services
    private GoogleApiClient mGoogleApiClient;

    //Add Fragments
    private FragmentManager fm;
    /**
     * Transaction used for the last fragment change; each use begins a fresh one from fm rather
     * than reusing an earlier one.
     */
    private FragmentTransaction ft;

    //Google Map
    private SupportMapFragment mapFragment;
    /**
     * marker is the driver's current position and is redrawn by updateMap. dropMarker is the
     * drop-off pin placed when the request is submitted.
     */
    private Marker marker, dropMarker;
    /**
     * Map point used for the nearby-vehicle search. It is set by camera moves and showPin, and
     * read from the camera when it is still null or its latitude is exactly 0.0.
     */
    private LatLng centerLocation;

    //Progress Bar
    private ProgressDialog dialog;

    //Intent
    private Intent intent;

    /**
     * Fixed centre pin drawn over the map while the pick-up is being chosen; it is hidden once a
     * driver is assigned.
     */
    private ImageView pinView;
    /**
     * Vehicle markers from the last nearby search; each one is removed from the map before the
     * next batch is drawn.
     */
    private ArrayList<Marker> markerArrayList;
    /**
     * Marker at the pick-up point while the driver is on the way; updateMap removes it once the
     * job is in progress.
     */
    private Marker pinMarker;

    //Job Status
    private JobStatus courierJobStatus, fragmentStatus;
    /**
     * One main-thread Handler carries all three polling Runnables, so removeCallbacks on it can
     * cancel any of them. The 2-second finish after a cancel is posted on it too.
     */
    private Handler handler = new Handler();
    /**
     * Delays in milliseconds. Job status and job progress are polled every 10 s and nearby
     * vehicles every 15 s; 15 s is also the location update interval.
     */
    public static final int JOB_TIMER = 10000;
    public static final int NEARBY_TIMER = 15000;

    /**
     * Builds the Play Services client before anything can connect, clears the stored current
     * location so the first fix recentres the map, and shows the booking fragment in the map
     * container.
     */
    @SuppressLint("CommitTransaction")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courier);
        buildGoogleApiClient();

        pinView = (ImageView) findViewById(R.id.pinView);
        app = (Hire1App) getApplication();
        // With no stored location, onLocationChanged treats the next fix as the first one and
        // calls setUpMapIfNeeded.
        app.setCurrentLocation(null);


        markerArrayList = new ArrayList<Marker>();
        // The listener is never removed, so the padding is recomputed on every layout pass.
        // Example: a pin 80 px tall gets 12 px left padding and 40 px bottom padding.
        ViewTreeObserver viewTreeObserver = pinView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = pinView.getHeight();
                    pinView.setPadding(12, 0, 0, (height / 2));
                }
            });
        }

        // Zero elevation removes the action bar's shadow over the map area.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setElevation(0);

        fm = getSupportFragmentManager();
        // This first transaction is not added to the back stack, so popBackStack calls made later
        // can at most return to the booking fragment.
        ft = fm.beginTransaction();
        ft.replace(R.id.mapContainer, BookCourierFragment.newInstance());
        ft.commit();
    }


    /**
     * Polls nearby vehicles every 15 s. When no centre is known yet, or its latitude is exactly
     * 0.0, it first takes the current camera target. showNearByVehicles then stores that point as
     * the pick-up location.
     */
    private Runnable searchVehicleRunnable = new Runnable() {
        @Override
        public void run() {
            if (centerLocation == null || centerLocation.latitude == 0.0) {
                if (mapFragment == null)
                    mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
                GoogleMap map = mapFragment.getMap();
                centerLocation = map.getCameraPosition().target;
            }
            showNearByVehicles(app.getCourierType(), centerLocation);
            // Reposts itself. Every direct call of run() in this class first removes the pending
            // copy, so only one search loop is ever queued.
            handler.postDelayed(this, NEARBY_TIMER);
        }
    };


    //Periodically check job status
    private Runnable jobProgressRunnable = new Runnable() {
        // Runs while a driver is assigned: it fetches job progress now and then every 10 s, until
        // a removeCallbacks stops it.
        @Override
        public void run() {
            checkJobProgress();
            handler.postDelayed(this, JOB_TIMER);
        }
    };

    //check job status when searching for driver
    private Runnable jobStatusRunnable = new Runnable() {
        // Runs while waiting for a driver: it fetches job status now and then every 10 s.
        // checkJobStatus stops it when a driver accepts, when the job starts, or when the job is
        // cancelled.
        @Override
        public void run() {
            checkJobStatus();
            handler.postDelayed(this, JOB_TIMER);
        }
    };


    /**
     * Registers for events, then picks one start-up path. With no network or no GPS it only shows
     * a message or dialog. With a stored job status it rebuilds the matching screen. Otherwise it
     * restarts the vehicle search, or, when no centre is known yet, shows a waiting dialog while
     * the client connects.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Hire1EventBus.register(this);

        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            //If GPS is not enabled, it open GPS setting
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showNoGPSError();
            } else {

                // The status comes from the application object, so a job started in an earlier
                // instance of this activity is picked up again here.
                courierJobStatus = app.getCourierJobStatus();
                if (courierJobStatus != null) {
                    Log.v(getPackageName(), "Courier In Progress : Status : " + courierJobStatus.toString());
                    switchFragments(courierJobStatus);
                } else if (centerLocation != null && !onResult) {
                    handler.removeCallbacks(searchVehicleRunnable);
                    searchVehicleRunnable.run();
                } else if (centerLocation == null) {
                    // showNearByVehicles dismisses this dialog once a search answers, fails, or
                    // finds no network.
                    dialog = ProgressDialog.show(this, null, "Getting vehicles near you...");
                    // Connecting leads to onConnected and location updates; the first fix then
                    // centres the map and the camera change starts the search.
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregisters and stops all three loops, so no request and no event handling runs while
        // paused. onResume starts whichever loop the stored status needs.
        Hire1EventBus.unregister(this);
        handler.removeCallbacks(jobStatusRunnable);
        handler.removeCallbacks(jobProgressRunnable);
        handler.removeCallbacks(searchVehicleRunnable);//Remove Handler onPause
        super.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // enableAutoManage in buildGoogleApiClient also ties the client to this lifecycle.
        // onResume calls connect again when no centre is known yet.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Left empty, so the back key neither leaves the activity nor pops booking fragments. The
     * activity is left only through the finish calls elsewhere.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Handles the result of the place search screen. The look-up by place id is asynchronous. When
     * it returns a place, the name and address are posted to the fragments and the camera moves
     * there at zoom 17.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every result. onActivityResult runs before the onResume that follows, so that
        // onResume does not restart the vehicle search.
        onResult = true;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PLACES_SEARCH_RESULT:
                    // The search screen returns the chosen place id under the extra key "id".
                    String placeId = data.getStringExtra("id");


                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                            .getPlaceById(mGoogleApiClient, placeId);
                    placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(PlaceBuffer places) {
                            // An empty buffer, from a failed look-up, changes nothing.
                            if (places != null && places.getCount() > 0) {
                                Place place = places.get(0);

                                Log.w(getPackageName(), "Place ID : " + place.getId());
                                Log.w(getPackageName(), "Place Address : " + place.getAddress());
                                Log.w(getPackageName(), "Place Latitude : " + place.getLatLng().latitude);
                                Log.w(getPackageName(), "Place Longitude : " + place.getLatLng().longitude);
                                Log.w(getPackageName(), "Place Name : " + place.getName());
                                Log.w(getPackageName(), "Place Locale : " + place.getLocale().toString());

                                // The label joins the name and address with one space; a place
                                // named Station at 1 Main Road gives "Station 1 Main Road".
                                Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(place.getName().toString() + " " + place.getAddress()));
                                showPickUpLocation(mapFragment.getMap(), new LatLng(place.getLatLng().latitude, place.getLatLng().longitude));
                            }
                            // Released whether or not it held a place, so the buffer is freed on
                            // every answer.
                            if (places != null) places.release();
                        }
                    });

                    break;
                default:
                    break;
            }
        } else {
            Log.w(getPackageName(), "Warning: activity result not ok");
            // A search closed without a place moves no camera, so the next pan looks its address up.
            if (requestCode == PLACES_SEARCH_RESULT) isSearchedResults = false;
        }
    }


    //region:-GPS
    private void showNoGPSError() {
        // Blocking prompt: back and outside taps cannot dismiss it. Enable opens the system
        // location settings, and Cancel closes the activity. Returning from the settings screen
        // runs onResume again, which checks GPS once more.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please enable GPS to continue.")
                .setCancelable(false)
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    //endregion

    @SuppressLint("CommitTransaction")
    private void switchFragments(JobStatus status) {
        // Rebuilds the screen for a stored status during onResume. Waiting states show the
        // requesting dialog and poll job status. Driver states add the matching fragment and poll
        // progress. CLOSED fetches the summary, and CANCELLED_NO_DRIVERS ends the activity. Any
        // status not listed, such as PASSENGER_CANCELLED, changes nothing.
        switch (status) {
            case REQUESTED:
            case AWAITING_JOB_CONFIRMATION:
                // Shown under the tag "dialog", which the other handlers use to find and dismiss
                // it.
                DialogFragment fragment = RequestingFragment.newInstance(app.getCourierType());
                ft = fm.beginTransaction();
                fragment.show(ft, "dialog");
                handler.removeCallbacks(jobStatusRunnable);
                // Removing and then running restarts the loop with an immediate check and exactly
                // one pending copy.
                jobStatusRunnable.run();
                break;
            case DRIVER_ACCEPTED:
                pinView.setVisibility(View.GONE);
                // The local named dialog is a fragment looked up by tag; it is separate from the
                // ProgressDialog field of the same name.
                Fragment dialog = fm.findFragmentByTag("dialog");
                if (dialog != null) {
                    DialogFragment df = (DialogFragment) dialog;
                    df.dismiss();
                }
                // addFragment also records DRIVER_ACCEPTED in fragmentStatus, and checkJobProgress
                // compares against that value.
                addFragment(EnRouteFragment.newInstance(app.getRide(), R.string.waiting_for_courier));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();

                break;
            case DRIVER_ARRIVED:
                pinView.setVisibility(View.GONE);
                addFragment(TaxiArrivedFragment.newInstance(app.getRide(), R.string.courier_arrived, R.string.courierHere));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            case IN_PROGRESS:
            case COMPLETED:
                pinView.setVisibility(View.GONE);
                addFragment(RideInProgressFragment.newInstance(app.getRide(), R.string.courier_in_progress));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            case CLOSED:
                // The summary callback posts CourierCompletedEvent, and onCourierCompleted adds
                // the completed screen.
                getJobSummary(app.getPassenger().getId(), app.getCourierJobId());
                break;
            case CANCELLED_NO_DRIVERS:
                Toast.makeText(this, "Sorry, No courier riders available in your area.", Toast.LENGTH_LONG).show();
                finish();
                break;
            case QUEUED:
                // The three-argument form of the requesting dialog is used for the QUEUED state,
                // both here and in checkJobStatus.
                DialogFragment queueFragment = RequestingFragment.newInstance(app.getCourierType(), "Courier", "Courier");
                ft = fm.beginTransaction();
                queueFragment.show(ft, "dialog");
                handler.removeCallbacks(jobStatusRunnable);
                jobStatusRunnable.run();
                break;
        }

    }

    /**
     * Returns from a later step to the pick-up search. It pops the top fragment, clears onResult
     * so the search may restart, asks FetchAddressIntentService for the pick-up address, and
     * reruns onResume. Unregistering first pairs with the register call inside onResume.
     */
    @Subscribe
    public void onSearchResume(CourierEvents.ResumeSearchEvent event) {
        Hire1EventBus.unregister(this);
        getSupportFragmentManager().popBackStack();

        onResult = false;
        intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("LOCATION", app.getPickUpLocation());
        startService(intent);

        onResume();
    }


    /**
     * Re-centres on the saved pick-up point after a package type change. It shows a waiting
     * dialog, which a later showNearByVehicles callback dismisses.
     */
    @Subscribe
    public void onPackageTypeChanged(CourierEvents.PackageTypeChangeEvent event) {
        dialog = ProgressDialog.show(this, null, "Getting vehicles near you...");

        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        GoogleMap googleMap = mapFragment.getMap();
        // centerLocation is read before the camera moves, so a search that runs before the camera
        // settles uses the old view centre.
        centerLocation = googleMap.getCameraPosition().target;
        showPickUpLocation(googleMap, app.getPickUpLocation());

    }

    /**
     * Once the package type is confirmed the pick-up is fixed, so the vehicle search and the
     * location updates stop. Updates start again only when onConnected runs again.
     */
    @Subscribe
    public void onConfirmPackageType(CourierEvents.PackageTypeConfirmEvent event) {
        handler.removeCallbacks(searchVehicleRunnable);
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Stores the courier details in the application object before asking for an estimate with the
     * body built by the fragment.
     */
    @Subscribe
    public void onCourierDetailConfirmFragment(CourierEvents.CourierDetailFragmentEvent event) {
        app.saveCourier(event.getCourier());

        getFairEstimate(event.getFairEstimateBody());
    }


    /**
     * Clears the map, sends the request and stops the nearby search. The requesting dialog shows
     * at once, before the server answers. A failed request dismisses it by its tag; a successful
     * one starts status polling.
     */
    @Subscribe
    public void onCourierSubmitted(CourierEvents.CourierRequestEvent event) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        GoogleMap map = mapFragment.getMap();
        // clear removes every marker, including the vehicle markers still held in markerArrayList.
        map.clear();

        requestCourier(event.getRequestBody());
        handler.removeCallbacks(searchVehicleRunnable);
        DialogFragment fragment = RequestingFragment.newInstance(app.getCourierType());
        // Not cancelable, so back and outside taps cannot hide it while the request is pending.
        fragment.setCancelable(false);
        ft = fm.beginTransaction();
        fragment.show(ft, "dialog");


        // The drop-off pin is drawn after map.clear, so it stays on the map until the next clear.
        double latitude = event.getRequestBody().getDropOffLocation().getLatitude();
        double longitude = event.getRequestBody().getDropOffLocation().getLongitude();
        LatLng droplatLng = new LatLng(latitude, longitude);
        BitmapDescriptor drop = BitmapDescriptorFactory.fromResource(R.mipmap.drop_pin);
        dropMarker = map.addMarker(new MarkerOptions().position(droplatLng).icon(drop));
    }


    /**
     * Posted by checkJobStatus on DRIVER_ACCEPTED. Dismisses the requesting dialog, pops one
     * back-stack entry, restarts progress polling and shows the en-route screen.
     */
    @Subscribe
    public void onCourierEnRoute(CourierEvents.CourierEnRouteEvent event) {
        Fragment dialog = fm.findFragmentByTag("dialog");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }
        fm.popBackStack();
        handler.removeCallbacks(jobProgressRunnable);
        jobProgressRunnable.run();
        Fragment fragment = EnRouteFragment.newInstance(event.getRide(), R.string.waiting_for_courier);
        addFragment(fragment);
    }

    /**
     * Posted by checkJobProgress on DRIVER_ARRIVED. Dismisses any requesting dialog, restarts
     * progress polling and adds the arrived screen.
     */
    @Subscribe
    public void onCourierArrived(CourierEvents.CourierArrivedEvent event) {
        Fragment dialog = fm.findFragmentByTag("dialog");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }
        handler.removeCallbacks(jobProgressRunnable);
        jobProgressRunnable.run();
        Fragment fragment = TaxiArrivedFragment.newInstance(event.getRide(), R.string.courier_arrived, R.string.courierHere);
        addFragment(fragment);
    }

    /**
     * Posted by checkJobStatus when the job starts, and by checkJobProgress while fragmentStatus
     * is not IN_PROGRESS. Restarting the progress loop here resumes the polling that
     * checkJobStatus stopped.
     */
    @Subscribe
    public void onCourierInProgress(CourierEvents.CourierInProgressEvent event) {
        Fragment dialog = fm.findFragmentByTag("dialog");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }
        handler.removeCallbacks(jobProgressRunnable);
        jobProgressRunnable.run();
        Fragment fragment = RideInProgressFragment.newInstance(event.getRide(), R.string.courier_in_progress);
        addFragment(fragment);
    }

    /**
     * Reached from getJobSummary. The completed screen gets the ride, now carrying its fare, plus
     * the courier summary. addFragment leaves fragmentStatus unchanged for this fragment class.
     */
    @Subscribe
    public void onCourierCompleted(CourierEvents.CourierCompletedEvent event) {
        Fragment fragment = CourierCompletedFragment.newInstance(event.getRide(), event.getSummery(), "COURIER");
        addFragment(fragment);
    }

    /**
     * Sends the rating for the stored job id; on success rateRide clears the job and opens the
     * home screen.
     */
    @Subscribe
    public void onSubmitFeedback(CourierEvents.SubmitFeedbackEvent event) {
        rateRide(event.getBody(), app.getPassenger().getId(), app.getCourierJobId());
    }


    /**
     * Moves the pick-up to a suggestion picked from the list. It clears the map, pops the back
     * stack, and looks the place id up. When a place comes back, it stores the address, posts the
     * label and moves the camera.
     */
    @Subscribe
    public void onSuggestionSelected(CourierEvents.SuggestionSelectEvent event)
    {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        mapFragment.getMap().clear();

        // getFragmentManager returns the platform fragment manager, which is separate from the
        // support manager fm used everywhere else.
        getFragmentManager().popBackStack();

        Suggestion suggestion = event.getSuggestion();
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                .getPlaceById(mGoogleApiClient, suggestion.getPlaceId());

        placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                if(places != null && places.getCount() > 0)
                {
                    Place place = places.get(0);

                    Log.w(getPackageName(), "Place ID : " + place.getId());
                    Log.w(getPackageName(), "Place Address : " + place.getAddress());
                    Log.w(getPackageName(), "Place Latitude : " + place.getLatLng().latitude);
                    Log.w(getPackageName(), "Place Longitude : " + place.getLatLng().longitude);
                    Log.w(getPackageName(), "Place Name : " + place.getName());
                    Log.w(getPackageName(), "Place Locale : " + place.getLocale().toString());

                    // Only the address is stored here, while the label posted below also puts the
                    // place name in front.
                    app.setPickUpLocationAddress(place.getAddress().toString());

                    Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(place.getName().toString() + " " + place.getAddress()));
                    showPickUpLocation(mapFragment.getMap(), new LatLng(place.getLatLng().latitude, place.getLatLng().longitude));

                }
                if (places != null) places.release();
            }
        });
    }




    /**
     * Asks for confirmation before cancelling. Only Yes sends the cancel request for the stored
     * job id and records the job status at that moment as an event value.
     */
    @Subscribe
    public void onCourierCancel(TaxiEvents.CancelRideEvent event) {

        new AlertDialog.Builder(this).setTitle(R.string.cancelcouriertitle).setMessage("Are you sure?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                cancelRide(app.getPassenger().getId(), app.getCourierJobId());
                isCancel = true;
                dialogInterface.dismiss();
                MixPanelHelper mph= new MixPanelHelper();
                mph.MixPanelCallWithVal(CourierActivity.this, "Cancel Courier", "Job State", String.valueOf(app.getCourierJobStatus()));


            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();


            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Hands the code body to validateCorporateCode, which posts a CorporateCodeValidatedResult
     * back.
     */
    @Subscribe
    public void onCorporateCodeValidate(CourierEvents.ValidateCorporateCodeEvent event)
    {
        validateCorporateCode(event.getCorporateCodeBody());
    }

    /**
     * Both heights come from the application object, not from the event. Each handler therefore
     * applies the latest pair of overlay heights as map padding.
     */
    @Subscribe
    public void onTopHeightReceived(CourierEvents.TopViewHeightReceivedEvent event) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
    }

    /**
     * Same work as the top handler, so the padding is correct whichever height arrives last.
     */
    @Subscribe
    public void onBottomHeightReceived(CourierEvents.BottomViewHeightReceivedEvent event) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
    }


    /**
     * Queues the replace on a new Handler, so the commit runs after the current event or callback
     * returns. The fragment goes on the back stack, tagged with its class name. fragmentStatus is
     * set at once from that class name; a TaxiArrivedFragment, for example, gives DRIVER_ARRIVED
     * even before the commit runs.
     */
    @SuppressLint("CommitTransaction")
    private void addFragment(final Fragment fragment) {
        // A Handler created with no arguments binds to the looper of the calling thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                fm = getSupportFragmentManager();
                ft = fm.beginTransaction();
                ft.replace(R.id.mapContainer, fragment, fragment.getClass().getSimpleName());
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Any class name not matched below, such as CourierCompletedFragment, leaves
        // fragmentStatus as it was.
        final String top = fragment.getClass().getSimpleName();

        if (top.equals(EnRouteFragment.class.getSimpleName()))
            fragmentStatus = JobStatus.DRIVER_ACCEPTED;

        if (top.equals(TaxiArrivedFragment.class.getSimpleName()))
            fragmentStatus = JobStatus.DRIVER_ARRIVED;

        if (top.equals(RideInProgressFragment.class.getSimpleName()))
            fragmentStatus = JobStatus.IN_PROGRESS;

        if (top.equals(RideCompletedFragment.class.getSimpleName()))
            fragmentStatus = JobStatus.CLOSED;
    }


    //------------------------------------------------------------------------------------------------------------------


    protected synchronized void buildGoogleApiClient() {
        // Needs the Places GeoData API for look-ups by place id and LocationServices for fused
        // updates. enableAutoManage with client id 0 makes the client follow this activity's start
        // and stop.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Starts fused location updates every 15 s, at most every 5 s, at high accuracy.
     * onLocationChanged uses only the first fix after onCreate to centre the map.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(NEARBY_TIMER);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged, with the cause code; nothing else changes here.
        Crashlytics.log(Log.WARN, "GoogleAPIClient", "ConnectionSuspended : " + cause);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; the contents of the connection result are not read.
        Crashlytics.log(Log.ERROR, "GoogleAPIClient", "ConnectionFailed");
    }

    /**
     * Called for the first location fix. It turns on the my-location layer, pads the map around
     * the overlays, and centres on the fix through showPickUpLocation.
     */
    private void setUpMapIfNeeded(LatLng location) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
        showPickUpLocation(googleMap, location);
    }


    /**
     * Uses the map from the map fragment when the given map is null. Moves the camera to zoom 17
     * without animation, then makes this activity the camera listener. Later camera changes then
     * drive the address look-up and the vehicle search.
     */
    private void showPickUpLocation(GoogleMap googleMap, LatLng latLng) {
        if (googleMap == null) {
            if (mapFragment == null)
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            googleMap = mapFragment.getMap();
        }

        // Initialises the maps library so CameraUpdateFactory can be used even if the map has not
        // loaded it yet.
        MapsInitializer.initialize(this);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        googleMap.setOnCameraChangeListener(this);
    }


    /**
     * Saves the point as the pick-up location and asks the server for vehicles of the chosen type
     * near it. On success it stores the fixed and additional fares, posts a
     * MinimumTimeReceivedEvent and redraws the vehicle markers. On failure it posts
     * RequestFailedEvent and logs out on a 401.
     */
    private void showNearByVehicles(VehicleType packageType, final LatLng latLng) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
            // No search runs, so nothing else would close the waiting dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            app.setPickUpLocation(latLng);

            // The same path goes to getRetrofitClient as the request's endpoint, together with the
            // method and an empty body.
            String endPoint = String.format("/passenger/show-nearby-vehicles/%s/%s/%s", app.getPassenger().getId(), rideType, packageType.name());
            RestAdapter client = app.getRetrofitClient("", "GET", endPoint);
            PassengerEndPointsV19 api = client.create(PassengerEndPointsV19.class);
            api.showNearByVehicles(app.getPassenger().getId(), rideType.toString(), packageType.name(), latLng.latitude, latLng.longitude, new Callback<ShowNearByResponse>() {
                @Override
                public void success(ShowNearByResponse showNearByResponse, Response response) {
                    Log.w(getPackageName(), "ShowNearByResponse : " + response.getStatus());
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    if (showNearByResponse.getData() != null) {
                        app.setFixedFair(showNearByResponse.getData().getFixedFare());
                        app.setAdditionalFair(showNearByResponse.getData().getAdditionalFare());

                        ArrayList<Hire1Location> list = showNearByResponse.getData().getLocations();
                        Log.v(getPackageName(), "No of Taxis available : " + list.size());
                        // Three outcomes for the arrival event: no vehicles gives -99; vehicles
                        // but no arrival time gives -1 with the list; otherwise the event carries
                        // the server's arrival time, which is stored in the application object
                        // first.
                        if (list.size() == 0) {
                            Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(-99));

                        } else {
                            if (showNearByResponse.getData().getDriverArrivalTime() == null) {
                                Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(-1, list));
                            } else {
                                app.setMinTime(showNearByResponse.getData().getDriverArrivalTime());
                                Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(app.getMinTime()));
                            }
                        }

                        // Runs even for an empty list, so the markers from the previous search are
                        // still removed.
                        addMarkers(list, packageType);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    Crashlytics.log(Log.ERROR, "showNearByVehicles", error.getMessage());
                    Hire1EventBus.post(new LocationEvents.RequestFailedEvent());
                    // The null check is needed because a network failure has no response.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        logOutUser();
                    }
                }
            });
        }
    }

    /**
     * Replaces the pick-up marker with one at the given point. That point becomes both the search
     * centre and the stored pick-up location.
     */
    private void showPin(LatLng latLng) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

        if (pinMarker != null)
            pinMarker.remove();

        centerLocation = latLng;
        GoogleMap map = mapFragment.getMap();
        BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.mipmap.pin);
        pinMarker = map.addMarker(new MarkerOptions().position(latLng).icon(pin));
        app.setPickUpLocation(latLng);
    }


    /**
     * Chooses the icon by vehicle type; any other type keeps the plain pin. Old markers are
     * removed at once, but the new ones are added only when getMapAsync delivers the map.
     */
    private void addMarkers(final ArrayList<Hire1Location> list, VehicleType type) {
        BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.mipmap.pin);

        switch (type) {
            case BIKE:
                pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike);
                break;
            case BIKE_BOX:
                pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike_box);
                break;
            case VAN:
                pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_van);
                break;
        }

        if (markerArrayList.size() > 0) {
            for (Marker marker : markerArrayList) {
                marker.remove();
            }
        }

        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

        final BitmapDescriptor finalPin = pin;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setMyLocationEnabled(true);
                googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
                for (Hire1Location location : list) {
                    Marker m = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(finalPin));
                    markerArrayList.add(m);
                }
            }
        });

    }


    /**
     * Posts the request for the requester named in the body. A success with data stores the job id
     * and starts status polling. A failure dismisses the requesting dialog and shows the server's
     * first error message.
     */
    private void requestCourier(CourierRequestBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            RestAdapter client = app.getRetrofitClient(body, "POST", String.format("/passenger/request-courier/%s", body.getRequesterId()));
            CourierEndPoints api = client.create(CourierEndPoints.class);
            api.requestCourier(body, body.getRequesterId(), new Callback<CourierRequestResponse>() {
                @Override
                public void success(CourierRequestResponse courierRequestResponse, Response response) {
                    if (courierRequestResponse.getData() != null) {
                        Log.d(getPackageName(), "CourierRequestResponse: " + courierRequestResponse.getData().getJobId());
                        app.setCourierJobId(courierRequestResponse.getData().getJobId());
                        handler.removeCallbacks(jobStatusRunnable);
                        jobStatusRunnable.run();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d(getPackageName(), "CourierRequestResponse Hire1Error : " + error.getMessage());
                    Crashlytics.log(Log.ERROR, "CourierRequestResponse", error.getMessage());
                    Fragment dialog = fm.findFragmentByTag("dialog");
                    if (dialog != null) {
                        DialogFragment df = (DialogFragment) dialog;
                        df.dismiss();
                    }

                    // Any exception while reading the error body goes to the catch, which shows no
                    // message and skips the 401 check. Examples are a missing response or an empty
                    // error list.
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(CourierActivity.this, hire1Error.getMessage(), Style.ALERT).show();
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
     * Polled while waiting for a driver. Every answer with data posts the driver arrival time. The
     * status switch runs only when the status differs from the stored one, so each change is acted
     * on once.
     */
    private void checkJobStatus() {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            RestAdapter client = app.getRetrofitClient("", "GET", String.format("/passenger/job-status/%s/%s", app.getPassenger().getId(), app.getCourierJobId()));
            PassengerEndPointsV19 api = client.create(PassengerEndPointsV19.class);
            api.checkJobStatus(app.getPassenger().getId(), app.getCourierJobId(), new Callback<JobStatusResponse>() {
                @Override
                public void success(JobStatusResponse jobStatusResponse, Response response) {
                    if (jobStatusResponse.getData() != null) {
                        Log.d(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());

                        Hire1EventBus.post(new CourierEvents.UpdateArrivalTimeEvent(jobStatusResponse.getData().getDriverArrivalTime()));

                        // The application object and the field both take the new status before the
                        // switch, so the next poll with the same status skips it.
                        if (!jobStatusResponse.getData().getJobStatus().equals(app.getCourierJobStatus())) {
                            app.setCourierJobStatus(jobStatusResponse.getData().getJobStatus());
                            courierJobStatus = jobStatusResponse.getData().getJobStatus();

                            Log.wtf(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                            switch (jobStatusResponse.getData().getJobStatus()) {
                                case REQUESTED:

                                    break;
                                // On entering QUEUED, the requesting dialog is replaced with the
                                // queued form and polling restarts at once.
                                case QUEUED:


                                    Fragment mdialog = fm.findFragmentByTag("dialog");
                                    if (mdialog != null) {
                                        DialogFragment df = (DialogFragment) mdialog;
                                        df.dismiss();
                                    }

                                    MixPanelHelper mph= new MixPanelHelper();
                                    mph.MixPanelCall(CourierActivity.this,"Courier Queued");

                                    DialogFragment fragment = RequestingFragment.newInstance(app.getCourierType(), "Courier", "Courier");
                                    ft = fm.beginTransaction();
                                    fragment.show(ft, "dialog");
                                    handler.removeCallbacks(jobStatusRunnable);
                                    jobStatusRunnable.run();
                                    break;
                                case DRIVER_ACCEPTED:
                                    // run() has already queued the next check by the time this
                                    // answer arrives, so this removal ends the status loop. The
                                    // en-route handler then starts progress polling.
                                    handler.removeCallbacks(jobStatusRunnable);

                                    Driver driver = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicle = jobStatusResponse.getData().getVehicle();

                                    app.saveRide(new Ride(driver, vehicle));

                                    Hire1EventBus.post(new CourierEvents.CourierEnRouteEvent(app.getRide()));
                                    break;
                                // Status polling is not stopped here, so it keeps running
                                // alongside the progress loop that the arrived handler starts.
                                case DRIVER_ARRIVED:

                                    Driver driverArrived = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicleArrived = jobStatusResponse.getData().getVehicle();

                                    app.saveRide(new Ride(driverArrived, vehicleArrived));

                                    Hire1EventBus.post(new CourierEvents.CourierArrivedEvent(app.getRide()));
                                    break;
                                case IN_PROGRESS:

                                    Driver driverStarted = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicleStarted = jobStatusResponse.getData().getVehicle();

                                    app.saveRide(new Ride(driverStarted, vehicleStarted));

                                    // Both loops stop here. Later progress updates depend on the
                                    // in-progress event posted below, whose handler restarts them.
                                    handler.removeCallbacks(jobStatusRunnable);
                                    handler.removeCallbacks(jobProgressRunnable);
                                    Hire1EventBus.post(new CourierEvents.CourierInProgressEvent(app.getRide()));

                                    break;
                                case PASSENGER_CANCELLED:
                                    app.setCourierJobStatus(null);
                                    if (dialog != null)
                                        dialog.dismiss();
                                    // falls through to the no-driver handling
                                case CANCELLED_NO_DRIVERS:
                                    // Clearing the stored status means a later onResume finds no
                                    // job to restore.
                                    app.setCourierJobStatus(null);


                                    // Both the vehicle search and the status loop stop, leaving
                                    // only the message on screen.
                                    handler.removeCallbacks(searchVehicleRunnable);
                                    handler.removeCallbacks(jobStatusRunnable);
                                    Fragment idialog = fm.findFragmentByTag("dialog");
                                    if (idialog != null) {
                                        DialogFragment df = (DialogFragment) idialog;
                                        df.dismiss();
                                    }

                                    Crouton.makeText(CourierActivity.this, "Sorry couldn't find a courier driver :( Working hard to add more.", Style.ALERT).show();
                                    break;
                            }
                        }
                    }
                }

                // Only logs. The next check is already queued by run(), so polling goes on unless
                // a 401 logs the user out.
                @Override
                public void failure(RetrofitError error) {
                    Log.e(getPackageName(), "JobStatusResponse Hire1Error : " + error.getMessage());

                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Crashlytics.log(Log.ERROR, "JobStatusResponse", response.getHire1Errors().get(0).getMessage());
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
     * Polled while a driver is assigned. First dismisses any fragment tagged "dialog". Then,
     * unless the last status seen was CLOSED, it fetches the job progress, moves the driver
     * marker, and posts the screen changes that fragmentStatus shows are still needed.
     */
    private void checkJobProgress() {
        Fragment fragment = fm.findFragmentByTag("dialog");
        if (fragment != null) {
            DialogFragment df = (DialogFragment) fragment;
            df.dismiss();
        }
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            // With CLOSED already seen, no request is made and the stored status is cleared, so
            // onResume will not restore this job.
            if (courierJobStatus == JobStatus.CLOSED) {
                app.setCourierJobStatus(null);
            } else {
                RestAdapter client = app.getRetrofitClient("", "GET", String.format("/passenger/job-progress/%s/%s", app.getPassenger().getId(), app.getCourierJobId()));
                PassengerEndPointsV19 api = client.create(PassengerEndPointsV19.class);
                api.checkJobProgress(app.getPassenger().getId(), app.getCourierJobId(), new Callback<JobProgressResponse>() {
                    @Override
                    public void success(JobProgressResponse jobProgressResponse, Response response) {
                        if (jobProgressResponse.getData() != null) {
                            Log.d(getPackageName(), "JobProgressResponse : " + jobProgressResponse.getData().getJobStatus());

                            Hire1EventBus.post(new TaxiEvents.UpdateArrivalTimeEvent(jobProgressResponse.getData().getDriverArrivalTime()));

                            switch (jobProgressResponse.getData().getJobStatus()) {
                                case DRIVER_ACCEPTED:

                                    // While the driver is coming, the driver marker moves but the
                                    // pick-up pin stays; it is redrawn on each poll.
                                    pinView.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);

                                    //show where it should be picked
                                    showPin(app.getPickUpLocation());
                                    break;
                                case DRIVER_ARRIVED:

                                    // addFragment sets fragmentStatus as soon as the arrived
                                    // screen is added, so later polls with the same status only
                                    // move the marker.
                                    if (fragmentStatus != JobStatus.DRIVER_ARRIVED) {
                                        Hire1EventBus.post(new CourierEvents.CourierArrivedEvent(app.getRide()));
                                    }
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    break;
                                case IN_PROGRESS:
                                case COMPLETED:
                                    // Passing true removes the pick-up pin once the job is under
                                    // way.
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), true);

                                    if (fragmentStatus != JobStatus.IN_PROGRESS) {
                                        Hire1EventBus.post(new CourierEvents.CourierInProgressEvent(app.getRide()));
                                    }
                                    break;
                                case CLOSED:
                                    //get job summery
                                    getJobSummary(app.getPassenger().getId(), app.getCourierJobId());
                                    break;
                                case AWAITING_JOB_CONFIRMATION:

                                    break;
                                case CANCELLED_NO_DRIVERS:

                                    break;

                            }
                            // Stored after the switch for every status, including those the switch
                            // ignores.
                            app.setCourierJobStatus(jobProgressResponse.getData().getJobStatus());
                            courierJobStatus = jobProgressResponse.getData().getJobStatus();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Like the status poll, the next tick is already queued, so a failed
                        // progress request does not stop the loop.
                        Log.e(getPackageName(), "JobProgressResponse Hire1Error : " + error.getMessage());

                        try {
                            String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            Log.e(TAG, "Hire1Error JSON : " + json);
                            Gson gson = new Gson();
                            ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                            Crashlytics.log(Log.ERROR, "JobProgressResponse", response.getHire1Errors().get(0).getMessage());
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
     * Draws the driver at the given location with the vehicle-type icon and animates the camera
     * there at zoom 17; a null location changes nothing. The pick-up pin is removed at once when
     * hidePin is true. The old driver marker is removed inside the map callback, just before the
     * new one is added.
     */
    private void updateMap(Hire1Location location, final boolean hidePin) {
        if (location != null) {
            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.mipmap.pin);

            switch (app.getCourierType()) {
                case BIKE:
                    pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike);
                    break;
                case BIKE_BOX:
                    pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike_box);
                    break;
                case VAN:
                    pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_van);
                    break;
            }

            if (mapFragment == null)
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

            if (hidePin && pinMarker != null)
                pinMarker.remove();

            final BitmapDescriptor finalPin = pin;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (marker != null)
                        marker.remove();

                    googleMap.setMyLocationEnabled(true);
                    googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
                    marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(finalPin));
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17);
                    googleMap.animateCamera(cameraUpdate);
                }
            });
        }
    }

    /**
     * Fetches the fare and courier summary of a closed job. Progress polling stops before the
     * request. A success sets the fare on the stored ride and posts CourierCompletedEvent.
     */
    private void getJobSummary(String passengerId, String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            // Needed because the CLOSED answer in checkJobProgress arrives after run() has already
            // queued the next tick.
            handler.removeCallbacks(jobProgressRunnable);
            RestAdapter client = app.getRetrofitClient("", "GET", String.format("/passenger/job/summary/%s/%s", passengerId, jobId));
            PassengerEndPointsV19 api = client.create(PassengerEndPointsV19.class);
            api.getJobSummery(passengerId, jobId, new Callback<JobSummaryResponse>() {
                @Override
                public void success(JobSummaryResponse jobSummaryResponse, Response response) {
                    if (jobSummaryResponse.getData() != null) {
                        // The ride comes from the application object, where checkJobStatus saved
                        // it when a driver first appeared.
                        Ride ride = app.getRide();
                        ride.setJobFare(jobSummaryResponse.getData().getJobFare());
                        CourierSummary summary = jobSummaryResponse.getData().getCourierJobSummary();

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
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Crashlytics.log(Log.ERROR, "JobSummeryFailure", response.getHire1Errors().get(0).getMessage());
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
     * Posts the feedback under a progress dialog. A success with data clears the stored job id and
     * status and opens HomeActivity. A failure shows the server message and also goes home, unless
     * the answer is a 401, which logs out.
     */
    private void rateRide(RateRideRequestBody body, String passengerId, String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            dialog = ProgressDialog.show(this, null, "Submitting your feedback...");
            RestAdapter client = app.getRetrofitClient(body, "POST", String.format("/passenger/job/feedback/%s/%s", passengerId, jobId));
            PassengerEndPointsV19 api = client.create(PassengerEndPointsV19.class);
            api.rateRide(body, passengerId, jobId, new Callback<RateRideResponse>() {
                @Override
                public void success(RateRideResponse rateRideResponse, Response response) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    if (rateRideResponse.getData() != null) {
                        app.setCourierJobStatus(null);
                        app.setCourierJobId(null);

                        Log.d(getPackageName(), "RateRideResponse : " + rateRideResponse.getData());

                        startActivity(new Intent(CourierActivity.this, HomeActivity.class));
                        finish();

                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    Log.e(TAG, "RateRideResponse Hire1Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(CourierActivity.this, hire1Error.getMessage(), Style.ALERT).show();

                        if (error.getResponse().getStatus() == 401) {
                            logOutUser();
                        } else {
                            startActivity(new Intent(CourierActivity.this, HomeActivity.class));
                            finish();
                        }

                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Sends the cancel request, showing a progress dialog only when isCancel is true. On HTTP 200
     * it clears the stored job and stops both job loops; after 2 s it finishes the activity and
     * dismisses the dialog. Any other success code changes nothing. A failure shows the server
     * message and dismisses the dialog.
     */
    private void cancelRide(String passengerId, String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            if (isCancel) {
                dialog = ProgressDialog.show(this, null, "Canceling Job...");
            }

            RideCancelRequestBody body = new RideCancelRequestBody(jobId, passengerId);

            RestAdapter client = app.getRetrofitClient(body, "POST", String.format("/passenger/job/cancel/%s", jobId));
            PassengerEndPointsV19 api = client.create(PassengerEndPointsV19.class);
            api.cancelRide(body, jobId, new Callback<CancelRideResponse>() {
                @Override
                public void success(CancelRideResponse cancelRideResponse, Response response) {
                    if (response.getStatus() == 200) {
                        app.setCourierJobStatus(null);
                        app.setCourierJobId(null);

                        Crouton.makeText(CourierActivity.this, "Courier Cancelled", Style.INFO).show();

                        handler.removeCallbacks(jobStatusRunnable);
                        handler.removeCallbacks(jobProgressRunnable);
                        // Until this delayed finish runs, the "Courier Cancelled" message stays on
                        // this screen.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        }, 2000);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "CancelCourierResponse Hire1Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(CourierActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        if (error.getResponse().getStatus() == 401) {
                            logOutUser();
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
        }
    }

    /**
     * Asks for a fare estimate for the package type between the body's pick-up and drop points,
     * under a progress dialog. A success only logs the courier fare. A failure shows the server's
     * first error message and logs out on a 401.
     */
    private void getFairEstimate(FairEstimateBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            dialog = ProgressDialog.show(this, null, "Fetching courier estimate...");
            RestAdapter client = app.getRetrofitClient("", "GET", String.format("/passenger/courier/fare-estimate/%s", body.getPackageType()));
            CourierEndPoints api = client.create(CourierEndPoints.class);
            api.getFairEstimates(body.getPackageType(), body.getPickupLocation().getLatitude(), body.getPickupLocation().getLongitude(),
                    body.getDropLocation().getLatitude(), body.getDropLocation().getLongitude(), new Callback<FairEstimationResponse>() {
                        @Override
                        public void success(FairEstimationResponse fairEstimationResponse, Response response) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();

                            FairEstimationData data = fairEstimationResponse.getData();
                            Log.d(getPackageName(), "Estimation : " + data.getCourierFare());
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            Log.e(getPackageName(), "Estimation Error : " + error.getMessage());
                            try {
                                String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                                Log.e(TAG, "Hire1Error JSON : " + json);
                                Gson gson = new Gson();
                                ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                                Hire1Error hire1Error = response.getHire1Errors().get(0);
                                Crouton.makeText(CourierActivity.this, hire1Error.getMessage(), Style.ALERT).show();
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
     * Deletes the stored login at once, then after 2 s opens AuthActivity and finishes. It uses
     * its own local Handler, so the removeCallbacks calls on the field handler in onPause do not
     * cancel it.
     */
    private void logOutUser() {
        app.deleteLoginData();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(CourierActivity.this, AuthActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    /**
     * Posts the code for the passenger. Any success with non-null data posts a true result, but
     * the confirmation message shows only when the data equals "OK". A failure logs out on a 401
     * before the body is read, and posts a false result only when the error body parses.
     */
    private void validateCorporateCode(CorporateCodeBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            dialog = ProgressDialog.show(this, null, "Validating Corporate Code ...");
            RestAdapter client = app.getRetrofitClient(body, "POST", String.format("/passenger/corp-code/%s", app.getPassenger().getId()));
            CourierEndPoints api = client.create(CourierEndPoints.class);
            api.validateCorporateCode(app.getPassenger().getId(),body, new Callback<CorporateCodeResponse>() {
                @Override
                public void success(CorporateCodeResponse corporateCodeResponse, Response response) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    if(corporateCodeResponse.getData() != null) {
                        if(corporateCodeResponse.getData().equals("OK")){
                            Crouton.makeText(CourierActivity.this, "Corporate Code Validated.", Style.CONFIRM).show();
                        }
                        Hire1EventBus.post(new CourierEvents.CorporateCodeValidatedResult(true));

                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        logOutUser();
                    }
                    Log.e(getPackageName(), "Estimation Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(CourierActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        Hire1EventBus.post(new CourierEvents.CorporateCodeValidatedResult(false));
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }


                }
            });
        }
    }

    /**
     * Uses a fix only when online and when no current location is stored. Because onCreate clears
     * the stored location, the first fix centres the map and later fixes change nothing here.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (app.isOnline()) {
            if (location != null) {
                if (app.getCurrentLocation() == null) {
                    Log.d(getPackageName(), "Courier LastLocation : Lat " + location.getLatitude());
                    Log.d(getPackageName(), "Courier LastLocation : Lon " + location.getLongitude());

                    app.setCurrentLocation(location);
                    setUpMapIfNeeded(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        }
    }

    /**
     * Acts only while courierJobStatus is null, so panning during a job moves neither the pick-up
     * nor the search. Normally the new centre gets a placeholder label, an address look-up through
     * FetchAddressIntentService and a fresh vehicle search. After isSearchedResults has been set,
     * one change skips the look-up and clears the flag.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        if (courierJobStatus == null) {
            if (!isSearchedResults) {
                centerLocation = cameraPosition.target;
                Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(getString(R.string.waiting_for_location)));
                intent = new Intent(this, FetchAddressIntentService.class);
                intent.putExtra("LOCATION", cameraPosition.target);
                startService(intent);
                handler.removeCallbacks(searchVehicleRunnable);
                searchVehicleRunnable.run();
            } else {
                isSearchedResults = false;
                centerLocation = cameraPosition.target;
                handler.removeCallbacks(searchVehicleRunnable);
                searchVehicleRunnable.run();
            }

        }
    }


}
