/*
 * Runs a passenger's taxi booking on one map screen, from choosing a pickup point through request,
 * driver approach, ride and feedback. Fragments post event-bus events that this activity handles
 * by swapping the screen in mapContainer and starting REST calls. Three Handler runnables poll the
 * server: a nearby-vehicle search every 15 s while the passenger chooses a pickup, a job-status
 * check every 4 s after a request, and a job-progress check every 4 s once a driver is assigned.
 * The job status is stored both in the application object and in hireJobStatus. That status
 * decides what onResume restores, whether camera moves start searches and which poller runs.
 * Failed calls that return HTTP 401 delete the login data and move to AuthActivity.
 */
package lk.hire1.passenger;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import lk.hire1.passenger.data.Driver;
import lk.hire1.passenger.data.DriverRequestBody;
import lk.hire1.passenger.data.DriverRequestResponse;
import lk.hire1.passenger.data.ErrorResponse;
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
import lk.hire1.passenger.fragments.BookTaxiFragment;
import lk.hire1.passenger.fragments.BookingDetailsFragment;
import lk.hire1.passenger.fragments.ConfirmFragment;
import lk.hire1.passenger.fragments.EnRouteFragment;
import lk.hire1.passenger.fragments.RequestingFragment;
import lk.hire1.passenger.fragments.RideCompletedFragment;
import lk.hire1.passenger.fragments.RideInProgressFragment;
import lk.hire1.passenger.fragments.SearchFragment;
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

public class TaxiActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnCameraChangeListener {

    /**
     * Poll period in milliseconds for job progress and job status (4 s).
     */
    public static final int JOB_TIMER = 4000;
    /**
     * Re-run period in milliseconds for the nearby-vehicle search (15 s).
     */
    public static final int NEARBY_TIMER = 15000;
    /**
     * Built in onCreate and used for Places look-ups and fused location updates, which arrive in
     * onLocationChanged once it connects.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Log tag used when dumping error response bodies.
     */
    public final String TAG = "lk.hire1.passenger";
    /**
     * Looked up by R.id.map the first time a method needs it; every user repeats the same null
     * check first, so any method may be the first.
     */
    private SupportMapFragment mapFragment;
    /**
     * Markers for nearby vehicles from the last search; addMarkers removes each of them from the
     * map before drawing a new batch.
     */
    private ArrayList<Marker> markerArrayList;
    /**
     * marker is the driver's position during a job and is replaced on each progress poll;
     * pinMarker is the pickup pin drawn once a driver has accepted.
     */
    private Marker marker, pinMarker;
    /**
     * Fixed to HIRE here; it goes into the nearby-search path and query and into the driver
     * request body.
     */
    private RideType rideType = RideType.HIRE;
    /**
     * Map point used for the nearby search. It is set by camera changes, by showPin, by
     * onTaxiTypeChanged and onMapChange, and, when missing or at latitude 0, by the search
     * runnable itself.
     */
    private LatLng centerLocation;
    /**
     * Fixed overlay marking the map centre, which is where the pickup is chosen; it is hidden once
     * a driver is on the way.
     */
    private ImageView pinView;
    private FragmentManager fm;
    /**
     * Reassigned before every commit, because a FragmentTransaction can be committed only once.
     */
    private FragmentTransaction ft;
    /**
     * Created on the main thread with the activity, so all three pollers and the delayed finishes
     * run there.
     */
    private Handler handler = new Handler();
    /**
     * Application object holding the state shared across screens and restarts: passenger, job id,
     * job status, ride, pickup location and address, taxi type.
     */
    private Hire1App app;
    /**
     * Single slot shared by the search, feedback and corporate-code progress dialogs; the
     * callbacks ending each flow dismiss whichever dialog is current.
     */
    private ProgressDialog dialog;
    private Intent intent;
    /**
     * hireJobStatus is null when there is no active job, which lets camera moves search and
     * location fixes recentre; fragmentStatus is the status implied by the last screen passed to
     * addFragment.
     */
    private JobStatus hireJobStatus, fragmentStatus;

    @Override
    @SuppressLint("CommitTransaction")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi);
        buildGoogleApiClient();
        pinView = (ImageView) findViewById(R.id.pinView);
        app = (Hire1App) getApplication();
        // Clearing the stored fix makes the next onLocationChanged treat its fix as the first and
        // centre the map on it.
        app.setCurrentLocation(null);
        markerArrayList = new ArrayList<>();
        // After layout, bottom padding of half the view's height pushes the pin image upward, so
        // the pin's point, not its middle, sits over the map centre.
        final ViewTreeObserver viewTreeObserver = pinView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int height = pinView.getHeight();
                    pinView.setPadding(12, 0, 0, (height / 2));
                }
            });
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Zero elevation removes the action bar shadow over the map.
            actionBar.setElevation(0);
        }
        // The booking screen is the first content of mapContainer; every later screen replaces it
        // in the same container.
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        ft.replace(R.id.mapContainer, BookTaxiFragment.newInstance());
        ft.commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so fragment events are handled only while
        // the activity is in the foreground.
        Hire1EventBus.register(this);
        mGoogleApiClient.connect();
        // When offline, nothing else in this method runs: no screen is restored and no search
        // starts.
        if (!app.isOnline()) {
            Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // With GPS off, the dialog either opens location settings, returning here through
            // onResume to check again, or finishes the activity.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showNoGPSError();
            } else {
                // A job status that outlived the activity brings back the matching screen and
                // restarts its poller, because onPause stopped them all.
                hireJobStatus = app.getHireJobStatus();
                if (hireJobStatus != null) {
                    Log.v(getPackageName(), "Ride In Progress : Status : " + hireJobStatus.toString());
                    switchFragments(hireJobStatus);
                } else {
                    // With no job, the dialog waits for the first search result. The search starts
                    // at once only if a centre is already known; otherwise it waits for a camera
                    // change to start it.
                    dialog = ProgressDialog.show(TaxiActivity.this, null, "Getting vehicles near you...");
                    if (centerLocation != null) {
                        // The runnable re-posts itself, so removing any pending copy before
                        // running it keeps exactly one polling chain; without that, each call
                        // would add a parallel chain.
                        handler.removeCallbacks(searchVehicleRunnable);
                        searchVehicleRunnable.run();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // All three pollers stop on pause; onResume restarts only the one that fits the stored
        // status.
        Hire1EventBus.unregister(this);
        handler.removeCallbacks(jobStatusRunnable);
        handler.removeCallbacks(jobProgressRunnable);
        handler.removeCallbacks(searchVehicleRunnable);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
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
     * super is not called, so the back key neither finishes the activity nor pops the search
     * screen's back stack entry.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The dialog cannot be dismissed by touching outside it or by Back: the passenger must either
     * open settings or leave.
     */
    private void showNoGPSError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please enable GPS to continue.")
                .setCancelable(false)
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(@Nullable final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressLint("CommitTransaction")
    private void switchFragments(JobStatus jobStatus) {
        switch (jobStatus) {
            case REQUESTED:
            case AWAITING_JOB_CONFIRMATION:
                // The "dialog" tag is how the request, status and progress paths find and dismiss
                // this fragment later; one still showing from before a pause is kept.
                if (fm.findFragmentByTag("dialog") == null) {
                    final DialogFragment requestTaxiFragment = RequestingFragment.newInstance(app.getTaxiType());
                    ft = fm.beginTransaction();
                    requestTaxiFragment.show(ft, "dialog");
                }
                handler.removeCallbacks(jobStatusRunnable);
                jobStatusRunnable.run();
                break;
            case DRIVER_ACCEPTED:
                // The centre overlay goes away because the progress poll draws the pickup as a map
                // marker from now on.
                pinView.setVisibility(View.GONE);
                // A requesting dialog left over from before the pause is dismissed once a driver
                // has accepted.
                final Fragment requestingDialog = fm.findFragmentByTag("dialog");
                if (requestingDialog != null) {
                    final DialogFragment df = (DialogFragment) requestingDialog;
                    df.dismiss();
                }
                addFragment(EnRouteFragment.newInstance(app.getRide(), R.string.waiting_taxi));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            case DRIVER_ARRIVED:
                pinView.setVisibility(View.GONE);
                addFragment(TaxiArrivedFragment.newInstance(app.getRide(), R.string.title_taxi_arrived, R.string.taxiHere));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            case IN_PROGRESS:
            case COMPLETED:
                pinView.setVisibility(View.GONE);
                addFragment(RideInProgressFragment.newInstance(app.getRide(), R.string.title_taxi_in_progress));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            case CLOSED:
                // The summary call stops progress polling and, on success, posts
                // RideCompletedEvent, which shows the completed screen.
                getJobSummary(app.getPassenger().getId(), app.getTaxiJobId());
                break;
            case CANCELLED_NO_DRIVERS:
                Toast.makeText(TaxiActivity.this, "Sorry, No taxis available in your area.", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onTaxiTypeChanged(TaxiEvents.TaxiTypeChangeEvent taxiTypeChangeEvent) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        final GoogleMap googleMap = mapFragment.getMap();
        // The current camera target becomes the search centre. Recentring on the stored pickup
        // then gives a camera change, which searches again with the new type from app, and that
        // search's callback closes the dialog.
        centerLocation = googleMap.getCameraPosition().target;
        showPickUpLocation(googleMap, app.getPickUpLocation());
        dialog = ProgressDialog.show(TaxiActivity.this, null, "Getting vehicles near you...");
    }

    @Subscribe
    public void onConfirmTaxiType(TaxiEvents.TaxiTypeConfirmEvent taxiTypeConfirmEvent) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        final GoogleMap googleMap = mapFragment.getMap();
        // Freezes the map for confirmation: camera moves no longer search or look up addresses,
        // scrolling is off and the nearby poller stops.
        googleMap.setOnCameraChangeListener(null);
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        handler.removeCallbacks(searchVehicleRunnable);
        // The confirm screen receives the chosen type, the last resolved pickup address and the
        // event's text.
        final Fragment fragment = ConfirmFragment.newInstance(taxiTypeConfirmEvent.getType(), app.getPickUpLocationAddress(), taxiTypeConfirmEvent.getText());
        addFragment(fragment);
    }

    @Subscribe
    @SuppressLint("CommitTransaction")
    public void onTaxiConfirmed(TaxiEvents.TaxiConfirmedEvent taxiConfirmedEvent) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        final GoogleMap googleMap = mapFragment.getMap();
        // The request uses the camera target at the moment of confirmation as the pickup point;
        // the stored pickup location is not used.
        final CameraPosition cameraPosition = googleMap.getCameraPosition();
        googleMap.setOnCameraChangeListener(null);
        // Clears every marker, including the nearby vehicles, before the request goes out.
        googleMap.clear();
        // On success requestDriver stores the job id and starts status polling; on failure it
        // dismisses the requesting dialog shown below.
        requestDriver(new DriverRequestBody(new Hire1Location(cameraPosition.target), app.getPickUpLocationAddress(), app.getPassenger().getId(), rideType, app.getTaxiType(), taxiConfirmedEvent.getCorporateCode()));
        handler.removeCallbacks(searchVehicleRunnable);
        // Shown as non-cancelable so the passenger cannot close it while the request is pending;
        // the "dialog" tag lets later code find and dismiss it.
        final DialogFragment requestTaxiFragment = RequestingFragment.newInstance(taxiConfirmedEvent.getType());
        requestTaxiFragment.setCancelable(false);
        ft = fm.beginTransaction();
        requestTaxiFragment.show(ft, "dialog");
    }

    @Subscribe
    public void onSearchLocation(TaxiEvents.SearchLocationEvent searchLocationEvent) {
        // The search screen uses the platform FragmentManager, not the support one, so
        // onSuggestionSelected must pop it through getFragmentManager as well.
        final SearchFragment fragment = SearchFragment.newInstance();
        final android.app.FragmentManager fm = getFragmentManager();
        final android.app.FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(
                R.anim.slide_up, R.anim.slide_down,
                R.anim.slide_up, R.anim.slide_down
        );
        ft.replace(R.id.mapContainer, fragment);
        // Added to the back stack by class name; in this activity only onSuggestionSelected pops
        // it, since the Back key is swallowed.
        ft.addToBackStack(fragment.getClass().getSimpleName());
        ft.commit();
    }

    @Subscribe
    public void onMapChange(TaxiEvents.MapChangeEvent mapChangeEvent) {

        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        final GoogleMap googleMap = mapFragment.getMap();

        // Undoes what onConfirmTaxiType froze: scrolling and the camera listener come back, so
        // panning searches again.
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.setOnCameraChangeListener(this);

        // The address field shows a waiting text until FetchAddressIntentService resolves the
        // camera target passed under "LOCATION".
        Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(getString(R.string.waiting_for_location)));
        intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("LOCATION", googleMap.getCameraPosition().target);
        startService(intent);

        // The search restarts at once from the current centre instead of waiting up to 15 s, then
        // the booking screen returns.
        centerLocation = googleMap.getCameraPosition().target;
        handler.removeCallbacks(searchVehicleRunnable);
        searchVehicleRunnable.run();

        addFragment(BookTaxiFragment.newInstance());
    }

    @Subscribe
    public void onTaxiEnRoute(TaxiEvents.TaxiEnRouteEvent taxiEnRouteEvent) {
        final Fragment requestingDialog = fm.findFragmentByTag("dialog");
        if (requestingDialog != null) {
            final DialogFragment df = (DialogFragment) requestingDialog;
            df.dismiss();
        }
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        final GoogleMap googleMap = mapFragment.getMap();
        // Scrolling and the listener are restored, but onCameraChange ignores moves, because
        // checkJobStatus set hireJobStatus before posting this event.
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.setOnCameraChangeListener(this);
        // Progress polling takes over, since checkJobStatus stopped status polling on
        // DRIVER_ACCEPTED.
        handler.removeCallbacks(jobProgressRunnable);
        jobProgressRunnable.run();
        final Fragment fragment = EnRouteFragment.newInstance(taxiEnRouteEvent.getRide(), R.string.waiting_taxi);
        addFragment(fragment);
    }

    @Subscribe
    public void onTaxiArrived(TaxiEvents.TaxiArrivedEvent taxiArrivedEvent) {
        final Fragment requestingDialog = fm.findFragmentByTag("dialog");
        if (requestingDialog != null) {
            final DialogFragment df = (DialogFragment) requestingDialog;
            df.dismiss();
        }
        // Removing before running keeps one progress chain, even though the progress poll itself
        // can post this event while already running.
        handler.removeCallbacks(jobProgressRunnable);
        jobProgressRunnable.run();
        final Fragment fragment = TaxiArrivedFragment.newInstance(taxiArrivedEvent.getRide(), R.string.title_taxi_arrived, R.string.taxiHere);
        addFragment(fragment);
    }

    @Subscribe
    public void onTaxiInProgress(TaxiEvents.RideInProgressEvent rideInProgressEvent) {
        final Fragment requestingDialog = fm.findFragmentByTag("dialog");
        if (requestingDialog != null) {
            final DialogFragment df = (DialogFragment) requestingDialog;
            df.dismiss();
        }
        handler.removeCallbacks(jobProgressRunnable);
        jobProgressRunnable.run();
        final Fragment fragment = RideInProgressFragment.newInstance(rideInProgressEvent.getRide(), R.string.title_taxi_in_progress);
        addFragment(fragment);
    }

    @Subscribe
    public void onTaxiCompleted(TaxiEvents.RideCompletedEvent rideCompletedEvent) {
        // addFragment records CLOSED as fragmentStatus for this screen; progress polling was
        // already stopped by getJobSummary.
        final Fragment fragment = RideCompletedFragment.newInstance(rideCompletedEvent.getRide());
        addFragment(fragment);
    }

    @Subscribe
    public void onSubmitFeedback(TaxiEvents.SubmitFeedbackEvent submitFeedbackEvent) {
        // rateRide's success and failure callbacks both dismiss this dialog.
        dialog = ProgressDialog.show(TaxiActivity.this, null, "Submitting your feedback...");
        rateRide(submitFeedbackEvent.getBody(), app.getPassenger().getId(), app.getTaxiJobId());
    }

    @Subscribe
    public void onHistoryItemClicked(TaxiEvents.HistoryItemClickEvent historyItemClickEvent) {
        final Fragment fragment = BookingDetailsFragment.newInstance(historyItemClickEvent.getJob());
        addFragment(fragment);
    }

    @Subscribe
    public void onSuggestionSelected(final TaxiEvents.SuggestionSelectEvent suggestionSelectEvent) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        // The dialog is closed by the search that follows the camera move to the chosen place.
        dialog = ProgressDialog.show(TaxiActivity.this, null, "Getting vehicles near you...");
        mapFragment.getMap().clear();
        // Pops the search screen from the platform back stack, revealing the screen underneath.
        getFragmentManager().popBackStack();
        final Suggestion suggestion = suggestionSelectEvent.getSuggestion();
        // The suggestion's place id is resolved to full place details through the Places API on
        // the activity's client.
        final PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                .getPlaceById(mGoogleApiClient, suggestion.getPlaceId());
        placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(@NonNull final PlaceBuffer places) {
                // An empty buffer, from a failed look-up, changes nothing.
                if (places != null && places.getCount() > 0) {
                    final Place place = places.get(0);
                    Log.w(getPackageName(), "Place ID : " + place.getId());
                    Log.w(getPackageName(), "Place Address : " + place.getAddress());
                    Log.w(getPackageName(), "Place Latitude : " + place.getLatLng().latitude);
                    Log.w(getPackageName(), "Place Longitude : " + place.getLatLng().longitude);
                    Log.w(getPackageName(), "Place Name : " + place.getName());
                    Log.w(getPackageName(), "Place Locale : " + place.getLocale().toString());
                    // Stores the full address for the request and confirm screens, shows the place
                    // name in the address field, then centres the map on the place at zoom 17.
                    app.setPickUpLocationAddress(place.getAddress().toString());
                    Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(place.getName().toString()));
                    showPickUpLocation(mapFragment.getMap(), new LatLng(place.getLatLng().latitude, place.getLatLng().longitude));
                }
                // The PlaceBuffer holds resources until it is released, so it is released whether
                // or not it had a result.
                if (places != null) places.release();
            }
        });
    }

    @Subscribe
    public void onRideCancel(TaxiEvents.CancelRideEvent cancelRideEvent) {
        new AlertDialog.Builder(this)
                .setTitle("CANCEL TAXI")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the current passenger and job id; the result, success or error
                        // message, appears in cancelRide's callbacks.
                        cancelRide(app.getPassenger().getId(), app.getTaxiJobId());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Subscribe
    public void onActivityFinish(TaxiEvents.FinishEvent finishEvent) {
        // Dismissed before finishing so the dialog is not left attached to a finishing activity.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        finish();
    }

    @Subscribe
    public void onCorporateCodeValidate(TaxiEvents.ValidateCorporateCodeEvent validateCorporateCodeEvent) {
        // Validation runs here, and its outcome goes back to the screens as an event.
        validateCorporateCode(validateCorporateCodeEvent.getCorporateCodeBody());
    }

    @Subscribe
    public void onTopHeightReceived(TaxiEvents.TopViewHeightReceivedEvent topViewHeightReceivedEvent) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        final GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        // Top and bottom padding both take the top height, so the visible map centre stays at the
        // view centre where pinView sits; this also turns on the my-location layer.
        googleMap.setPadding(0, app.getTopHeightTaxi(), 0, app.getTopHeightTaxi());
    }

    @Subscribe
    public void onBottomHeightReceived(TaxiEvents.BottomViewHeightReceivedEvent bottomViewHeightReceivedEvent) {
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        final GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        // Applies the same padding as onTopHeightReceived, so whichever event arrives first sets
        // it.
        googleMap.setPadding(0, app.getTopHeightTaxi(), 0, app.getTopHeightTaxi());
    }

    @SuppressLint("CommitTransaction")
    private void addFragment(final Fragment fragment) {
        // The replace runs on a later pass of the main loop, not inside the caller, so
        // fragmentStatus below is set before the screen actually changes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                fm = getSupportFragmentManager();
                ft = fm.beginTransaction();
                // Tagged with the class's simple name; the same name is then compared below.
                ft.replace(R.id.mapContainer, fragment, fragment.getClass().getSimpleName());
                ft.commit();
            }
        });
        // Maps the new screen to the status it stands for. For example, adding TaxiArrivedFragment
        // sets DRIVER_ARRIVED, so the next progress poll reporting DRIVER_ARRIVED posts no repeat
        // event. Booking, confirm and details screens leave fragmentStatus unchanged.
        final String top = fragment.getClass().getSimpleName();
        if (top.equals(EnRouteFragment.class.getSimpleName())) {
            fragmentStatus = JobStatus.DRIVER_ACCEPTED;
        }
        if (top.equals(TaxiArrivedFragment.class.getSimpleName())) {
            fragmentStatus = JobStatus.DRIVER_ARRIVED;
        }
        if (top.equals(RideInProgressFragment.class.getSimpleName())) {
            fragmentStatus = JobStatus.IN_PROGRESS;
        }
        if (top.equals(RideCompletedFragment.class.getSimpleName())) {
            fragmentStatus = JobStatus.CLOSED;
        }
    }

    protected synchronized void buildGoogleApiClient() {
        // enableAutoManage ties connecting and disconnecting to the activity lifecycle, and
        // reports unresolved failures to onConnectionFailed; both the Places and Location APIs are
        // added.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Asks for high-accuracy fixes about every 15 s, and no more often than every 5 s,
        // delivered to onLocationChanged.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(15000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        // Only logged; nothing here reconnects or restarts location updates.
        Crashlytics.log(Log.WARN, "GoogleAPIClient", "ConnectionSuspended : " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; place look-ups and location updates do not work until the client connects.
        Crashlytics.log(Log.ERROR, "GoogleAPIClient", "ConnectionFailed");
    }

    /**
     * Resolves the map fragment if needed and centres the camera on the location at zoom 17.
     */
    private void setUpMapIfNeeded(final LatLng location) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        }
        final GoogleMap googleMap = mapFragment.getMap();
        showPickUpLocation(googleMap, location);
    }

    private void showPickUpLocation(GoogleMap googleMap, final LatLng location) {
        // A null map is replaced by the one from the map fragment, looked up first if needed.
        if (googleMap == null) {
            if (mapFragment == null)
                mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map));
            googleMap = mapFragment.getMap();
        }
        // Initialises the Maps library so that CameraUpdateFactory can be used even before the map
        // has been shown.
        MapsInitializer.initialize(this);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
        // The listener is attached again because the confirm and request paths detach it; later
        // camera moves then resume address look-ups and searches.
        googleMap.setOnCameraChangeListener(this);
    }

    private void showNearByVehicles(final VehicleType vehicleType, final LatLng location) {
        if (!app.isOnline()) {
            Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
            // No search runs, so nothing else would close the waiting dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            // The searched point becomes the stored pickup location, so the progress pin and later
            // screens use the last searched centre.
            app.setPickUpLocation(location);
            String endPoint = String.format("/passenger/show-nearby-vehicles/%s/%s/%s", app.getPassenger().getId(), rideType, vehicleType.name());
            // getRetrofitClient receives an empty body, the method and the same path the call
            // targets, then builds the adapter for it.
            RestAdapter restAdapter = app.getRetrofitClient("", "GET", endPoint);
            PassengerEndPointsV19 api = restAdapter.create(PassengerEndPointsV19.class);
            api.showNearByVehicles(app.getPassenger().getId(), rideType.toString(), vehicleType.name(), location.latitude, location.longitude, new Callback<ShowNearByResponse>() {
                @Override
                public void success(ShowNearByResponse showNearByResponse, Response response) {
                    Log.w(getPackageName(), "ShowNearByResponse : " + response.getStatus());
                    // The waiting dialog is dismissed on both success and failure, so it closes
                    // after the first answer.
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    if (showNearByResponse.getData() != null) {
                        // Fares from each search are stored in app for the booking and confirm
                        // screens.
                        app.setFixedFair(showNearByResponse.getData().getFixedFare());
                        app.setAdditionalFair(showNearByResponse.getData().getAdditionalFare());
                        final ArrayList<Hire1Location> listOfLocations = showNearByResponse.getData().getLocations();
                        Log.v(getPackageName(), "No of Taxis available : " + listOfLocations.size());
                        // Three outcomes: no vehicles posts -99; vehicles with no arrival time
                        // post -1 along with the list; otherwise the arrival time is stored in app
                        // and posted. For example, 3 vehicles and a null arrival time give the
                        // event (-1, list).
                        if (listOfLocations.size() == 0) {
                            Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(-99));
                        } else {
                            if (showNearByResponse.getData().getDriverArrivalTime() == null) {
                                Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(-1, listOfLocations));
                            } else {
                                app.setMinTime(showNearByResponse.getData().getDriverArrivalTime());
                                Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(app.getMinTime()));
                            }
                        }
                        // Runs even for an empty list, which just clears the previous markers.
                        addMarkers(listOfLocations, vehicleType);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    Crashlytics.log(Log.ERROR, "showNearByVehicles", error.getMessage());
                    // The failure event lets the screens stop waiting; a 401 response also logs
                    // the user out.
                    Hire1EventBus.post(new LocationEvents.RequestFailedEvent());
                    if (error.getResponse() != null) {
                        if (error.getResponse().getStatus() == 401) {
                            logOutUser();
                        }
                    }

                }
            });
        }
    }

    private void showPin(final LatLng location) {

        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));

        // One pickup pin at a time: the previous one is removed first. During DRIVER_ACCEPTED this
        // runs on every progress poll.
        if (pinMarker != null) {
            pinMarker.remove();
        }
        // Storing the pin position as centerLocation keeps the search fallback aligned with the
        // pickup.
        centerLocation = location;
        final GoogleMap googleMap = mapFragment.getMap();
        final BitmapDescriptor pinIcon = BitmapDescriptorFactory
                .fromResource(R.mipmap.pin);
        pinMarker = googleMap.addMarker(new MarkerOptions()
                .position(location)
                .icon(pinIcon));
    }

    private void addMarkers(final ArrayList<Hire1Location> list, final VehicleType vehicleType) {

        // The generic pin icon is kept for any vehicle type other than REGULAR, TUK and MINI.
        BitmapDescriptor pinIcon = BitmapDescriptorFactory
                .fromResource(R.mipmap.pin);

        switch (vehicleType) {
            case REGULAR:
                pinIcon = BitmapDescriptorFactory.fromResource(R.mipmap.car_black);
                break;
            case TUK:
                pinIcon = BitmapDescriptorFactory.fromResource(R.mipmap.tuk_black);
                break;
            case MINI:
                pinIcon = BitmapDescriptorFactory.fromResource(R.mipmap.nano_black);
                break;
        }

        // Old vehicle markers are removed at once; the new ones appear only when getMapAsync
        // delivers the map.
        if (markerArrayList.size() > 0) {
            for (final Marker m : markerArrayList) {
                m.remove();
            }
        }
        if (mapFragment == null)
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));

        final BitmapDescriptor finalPinIcon = pinIcon;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                Marker m;
                for (final Hire1Location location : list) {
                    m = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(finalPinIcon));
                    // New markers are appended so the next search can remove them.
                    markerArrayList.add(m);
                }
            }
        });
    }

    private void requestDriver(DriverRequestBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            final RestAdapter restAdapter = app.getRetrofitClient(body, "POST", "/passenger/request-driver/" + body.getPassengerId());
            PassengerEndPointsV19 api = restAdapter.create(PassengerEndPointsV19.class);
            api.requestDriver(body, body.getPassengerId(), new Callback<DriverRequestResponse>() {
                @Override
                public void success(DriverRequestResponse driverRequestResponse, Response response) {
                    // With no data in the response, no job id is stored and no polling starts, and
                    // the requesting dialog stays up.
                    if (driverRequestResponse.getData() != null) {
                        Log.d(getPackageName(), "DriverRequestResponse: " + driverRequestResponse.getData().getJobId());
                        // The job id is stored before polling starts because checkJobStatus reads
                        // it from app on every poll.
                        app.setTaxiJobId(driverRequestResponse.getData().getJobId());
                        handler.removeCallbacks(jobStatusRunnable);
                        jobStatusRunnable.run();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d(getPackageName(), "DriverRequestResponse Hire1Error : " + error.getMessage());
                    Crashlytics.log(Log.ERROR, "DriverRequestResponse", error.getMessage());
                    // The requesting dialog is closed so the passenger can try again from the
                    // confirm screen.
                    final Fragment requestingDialog = fm.findFragmentByTag("dialog");
                    if (requestingDialog != null) {
                        final DialogFragment df = (DialogFragment) requestingDialog;
                        df.dismiss();
                    }
                    // The first server error message is shown to the passenger. With no response,
                    // a body of another type or an empty error list, the exception is caught and
                    // no message appears.
                    try {
                        final TypedByteArray responseBody = (TypedByteArray) error.getResponse().getBody();
                        final String json = new String(responseBody.getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        final Gson gson = new Gson();
                        final ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                        Crouton.makeText(TaxiActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    // Checked outside the try block, so a 401 logs the user out even when the body
                    // cannot be parsed.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        logOutUser();
                    }
                }
            });
        }
    }

    private void checkJobStatus() {
        if (!app.isOnline()) {
            Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            // Both the path and the call arguments use the passenger id and the job id from
            // requestDriver.
            final RestAdapter restAdapter = app.getRetrofitClient("", "GET", String.format("/passenger/job-status/%s/%s", app.getPassenger().getId(), app.getTaxiJobId()));
            PassengerEndPointsV19 api = restAdapter.create(PassengerEndPointsV19.class);

            api.checkJobStatus(app.getPassenger().getId(), app.getTaxiJobId(), new Callback<JobStatusResponse>() {
                @Override
                public void success(final JobStatusResponse jobStatusResponse, Response response) {
                    if (jobStatusResponse.getData() != null) {
                        Log.d(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                        // The driver's arrival time is posted on every poll, even when the status
                        // has not changed.
                        Hire1EventBus.post(new TaxiEvents.UpdateArrivalTimeEvent(jobStatusResponse.getData().getDriverArrivalTime()));
                        // Only a status that differs from app's stored one acts. For example,
                        // stored REQUESTED and server REQUESTED give just the arrival-time update.
                        if (!jobStatusResponse.getData().getJobStatus().equals(app.getHireJobStatus())) {
                            // Both copies are updated before the events below are posted, so
                            // subscribers and onCameraChange already see the new status.
                            app.setHireJobStatus(jobStatusResponse.getData().getJobStatus());
                            hireJobStatus = jobStatusResponse.getData().getJobStatus();
                            Log.wtf(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                            switch (jobStatusResponse.getData().getJobStatus()) {
                                case DRIVER_ACCEPTED:
                                    // Status polling ends here; onTaxiEnRoute starts progress
                                    // polling for the rest of the job.
                                    handler.removeCallbacks(jobStatusRunnable);
                                    final Driver driver = jobStatusResponse.getData().getDriver();
                                    final Vehicle vehicle = jobStatusResponse.getData().getVehicle();
                                    // The driver and vehicle from this response become the saved
                                    // ride that every later screen shows.
                                    app.saveRide(new Ride(driver, vehicle));
                                    Hire1EventBus.post(new TaxiEvents.TaxiEnRouteEvent(app.getRide()));
                                    break;
                                // Status polling is not stopped in this branch; onTaxiArrived also
                                // starts the progress poll.
                                case DRIVER_ARRIVED:
                                    final Driver driverArrived = jobStatusResponse.getData().getDriver();
                                    final Vehicle vehicleArrived = jobStatusResponse.getData().getVehicle();
                                    app.saveRide(new Ride(driverArrived, vehicleArrived));
                                    Hire1EventBus.post(new TaxiEvents.TaxiArrivedEvent(app.getRide()));
                                    break;
                                // Status polling stops and progress polling starts here, and
                                // onTaxiInProgress restarts it again with the same remove-then-run
                                // step.
                                case IN_PROGRESS:
                                    final Driver driverStarted = jobStatusResponse.getData().getDriver();
                                    final Vehicle vehicleStarted = jobStatusResponse.getData().getVehicle();
                                    app.saveRide(new Ride(driverStarted, vehicleStarted));
                                    Hire1EventBus.post(new TaxiEvents.RideInProgressEvent(app.getRide()));
                                    handler.removeCallbacks(jobStatusRunnable);
                                    handler.removeCallbacks(jobProgressRunnable);
                                    jobProgressRunnable.run();
                                    break;
                                // Only app's copy is cleared; hireJobStatus keeps
                                // PASSENGER_CANCELLED.
                                case PASSENGER_CANCELLED:
                                    app.setHireJobStatus(null);
                                    break;
                                case CANCELLED_NO_DRIVERS:
                                    app.setHireJobStatus(null);
                                    // Clearing the local copy too lets camera moves search again
                                    // once the booking screen returns.
                                    hireJobStatus = null;
                                    handler.removeCallbacks(searchVehicleRunnable);
                                    handler.removeCallbacks(jobStatusRunnable);
                                    // This local Fragment shadows the progress dialog field; it is
                                    // the tagged requesting dialog.
                                    final Fragment dialog = fm.findFragmentByTag("dialog");
                                    if (dialog != null) {
                                        final DialogFragment df = (DialogFragment) dialog;
                                        df.dismiss();
                                    }
                                    Crouton.makeText(TaxiActivity.this, "Sorry couldn't find a driver :( Working hard to add more.", Style.ALERT).show();
                                    // After 3 s, so the message can be read, the vehicle search
                                    // restarts and the booking screen comes back, with the map
                                    // panning again as the request had stopped it.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mapFragment == null)
                                                mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                                                        .findFragmentById(R.id.map));
                                            mapFragment.getMap().getUiSettings().setScrollGesturesEnabled(true);
                                            mapFragment.getMap().setOnCameraChangeListener(TaxiActivity.this);
                                            searchVehicleRunnable.run();
                                            fm = getSupportFragmentManager();
                                            ft = fm.beginTransaction();
                                            ft.replace(R.id.mapContainer, BookTaxiFragment.newInstance());
                                            ft.commit();
                                        }
                                    }, 3000);
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(getPackageName(), "JobStatusResponse Hire1Error : " + error.getMessage());
                    // The 401 check rests on the status alone, so a body that cannot be parsed
                    // still logs the user out.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        logOutUser();
                    }
                    try {
                        // The parsed message only goes to the Crashlytics log; nothing is shown to
                        // the passenger.
                        final TypedByteArray responseBody = (TypedByteArray) error.getResponse().getBody();
                        final String json = new String(responseBody.getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        final Gson gson = new Gson();
                        final ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        Crashlytics.log(Log.ERROR, "JobStatusResponse", errorResponse.getHire1Errors().get(0).getMessage());
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });
        }
    }

    private void checkJobProgress() {
        // Dismisses a requesting dialog on each poll, which also covers one restored after a
        // pause.
        final Fragment requestingDialog = fm.findFragmentByTag("dialog");
        if (requestingDialog != null) {
            final DialogFragment df = (DialogFragment) requestingDialog;
            df.dismiss();
        }
        if (!app.isOnline()) {
            // Posted to the UI thread, so the toast is shown there whichever thread this poll runs
            // on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
                }
            });
        } else {
            // Once a poll has seen CLOSED, no further progress request is sent; only app's status
            // is cleared.
            if (hireJobStatus == JobStatus.CLOSED) {
                app.setHireJobStatus(null);
            } else {
                final RestAdapter restAdapter = app.getRetrofitClient("", "GET", String.format("/passenger/job-progress/%s/%s", app.getPassenger().getId(), app.getTaxiJobId()));
                PassengerEndPointsV19 api = restAdapter.create(PassengerEndPointsV19.class);
                api.checkJobProgress(app.getPassenger().getId(), app.getTaxiJobId(), new Callback<JobProgressResponse>() {
                    @Override
                    public void success(final JobProgressResponse jobProgressResponse, Response response) {
                        if (jobProgressResponse.getData() != null) {

                            Log.d(getPackageName(), "JobProgressResponse : " + jobProgressResponse.getData().getJobStatus());
                            Hire1EventBus.post(new TaxiEvents.UpdateArrivalTimeEvent(jobProgressResponse.getData().getDriverArrivalTime()));
                            switch (jobProgressResponse.getData().getJobStatus()) {
                                case DRIVER_ACCEPTED:
                                    // The driver marker follows the driver with the camera, and
                                    // the pickup pin is redrawn from the stored pickup location.
                                    pinView.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    showPin(app.getPickUpLocation());
                                    break;
                                case DRIVER_ARRIVED:
                                    // The fragmentStatus check keeps a 4 s poll from posting the
                                    // same screen change again and again.
                                    if (fragmentStatus != JobStatus.DRIVER_ARRIVED) {
                                        Hire1EventBus.post(new TaxiEvents.TaxiArrivedEvent(app.getRide()));
                                    }
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    break;
                                case IN_PROGRESS:
                                case COMPLETED:
                                    // true removes the pickup pin, since the passenger is now in
                                    // the car.
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), true);
                                    if (fragmentStatus != JobStatus.IN_PROGRESS) {
                                        Hire1EventBus.post(new TaxiEvents.RideInProgressEvent(app.getRide()));
                                    }
                                    break;
                                case CLOSED:
                                    // Fetching the summary also removes the pending progress poll,
                                    // so polling ends here.
                                    getJobSummary(app.getPassenger().getId(), app.getTaxiJobId());
                                    break;
                            }
                            // The status is stored after the switch, so the CLOSED branch takes
                            // effect on the next run of checkJobProgress.
                            app.setHireJobStatus(jobProgressResponse.getData().getJobStatus());
                            hireJobStatus = jobProgressResponse.getData().getJobStatus();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(getPackageName(), "JobProgressResponse Hire1Error : " + error.getMessage());
                        try {
                            // The 401 check sits after the body is parsed here, so it runs only
                            // when parsing succeeds.
                            final TypedByteArray responseBody = (TypedByteArray) error.getResponse().getBody();
                            final String json = new String(responseBody.getBytes());
                            Log.e(TAG, "Hire1Error JSON : " + json);
                            final Gson gson = new Gson();
                            final ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                            Crashlytics.log(Log.ERROR, "JobProgressResponse", errorResponse.getHire1Errors().get(0).getMessage());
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

    private void updateMap(final Hire1Location hire1Location, final boolean hidePin) {
        // With no driver location in the response, the map is left unchanged.
        if (hire1Location != null) {
            final LatLng latLng = new LatLng(hire1Location.getLatitude(), hire1Location.getLongitude());
            BitmapDescriptor pinIcon = BitmapDescriptorFactory
                    .fromResource(R.mipmap.pin);
            // The icon follows app's taxi type; any type other than the three listed keeps the
            // generic pin.
            switch (app.getTaxiType()) {
                case REGULAR:
                    pinIcon = BitmapDescriptorFactory.fromResource(R.mipmap.car_black);
                    break;
                case TUK:
                    pinIcon = BitmapDescriptorFactory.fromResource(R.mipmap.tuk_black);
                    break;
                case MINI:
                    pinIcon = BitmapDescriptorFactory.fromResource(R.mipmap.nano_black);
                    break;
            }

            if (mapFragment == null)
                mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map));
            // The pickup pin is removed only during IN_PROGRESS and COMPLETED.
            if (hidePin) {
                if (pinMarker != null) {
                    pinMarker.remove();
                }
            }
            final BitmapDescriptor finalPinIcon = pinIcon;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // Only one driver marker is kept: the old one is removed before the new
                    // position is added.
                    if (marker != null) {
                        marker.remove();
                    }
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(finalPinIcon));
                    // The camera follows the driver at zoom 17 with an animated move on every
                    // poll.
                    final CameraUpdate center =
                            CameraUpdateFactory.newLatLngZoom(latLng, 17);
                    googleMap.animateCamera(center);
                }
            });
        }
    }

    private void getJobSummary(String passengerId, String jobId) {
        // Progress polling stops before the network check, so it stops even when offline.
        handler.removeCallbacks(jobProgressRunnable);
        if (!app.isOnline()) {
            Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            final RestAdapter restAdapter = app.getRetrofitClient("", "GET", String.format("/passenger/job/summary/%s/%s", passengerId, jobId));
            PassengerEndPointsV19 api = restAdapter.create(PassengerEndPointsV19.class);

            api.getJobSummery(passengerId, jobId, new Callback<JobSummaryResponse>() {
                @Override
                public void success(JobSummaryResponse jobSummaryResponse, Response response) {
                    if (jobSummaryResponse.getData() != null) {
                        // The fare is added to the saved ride, and the completed screen then shows
                        // that ride.
                        final Ride ride = app.getRide();
                        ride.setJobFare(jobSummaryResponse.getData().getJobFare());
                        Hire1EventBus.post(new TaxiEvents.RideCompletedEvent(ride));
                        Log.d(getPackageName(), "JobSummaryResponse : " + jobSummaryResponse.getData().getJobFare());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(getPackageName(), "JobSummaryResponse Hire1Error : " + error.getMessage());
                    try {
                        final TypedByteArray responseBody = (TypedByteArray) error.getResponse().getBody();
                        final String json = new String(responseBody.getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        final Gson gson = new Gson();
                        final ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        // A 401 logs the user out only when the error body parses.
                        Crashlytics.log(Log.ERROR, "JobSummeryFailure", errorResponse.getHire1Errors().get(0).getMessage());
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

    private void rateRide(RateRideRequestBody body, String passengerId, String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            final RestAdapter restAdapter = app.getRetrofitClient(body, "POST", String.format("/passenger/job/feedback/%s/%s", passengerId, jobId));
            PassengerEndPointsV19 api = restAdapter.create(PassengerEndPointsV19.class);

            api.rateRide(body, passengerId, jobId, new Callback<RateRideResponse>() {
                @Override
                public void success(RateRideResponse rateRideResponse, Response response) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    if (rateRideResponse.getData() != null) {
                        // Clearing the job status and id means a later return to this activity
                        // starts a new booking.
                        app.setHireJobStatus(null);
                        app.setTaxiJobId(null);
                        startActivity(new Intent(TaxiActivity.this, HomeActivity.class));
                        finish();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    Log.e(TAG, "RateRideResponse Hire1Error : " + error.getMessage());
                    // Both the logout and the move home sit inside the try, so if the error body
                    // cannot be parsed the passenger stays on this screen.
                    try {
                        final TypedByteArray responseBody = (TypedByteArray) error.getResponse().getBody();
                        final String json = new String(responseBody.getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        final Gson gson = new Gson();
                        final ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                        Crouton.makeText(TaxiActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        if (error.getResponse().getStatus() == 401) {
                            logOutUser();
                        } else {
                            startActivity(new Intent(TaxiActivity.this, HomeActivity.class));
                            finish();
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });
        }
    }

    private void cancelRide(String passengerId, String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            final RideCancelRequestBody requestBody = new RideCancelRequestBody(jobId, passengerId);
            final RestAdapter restAdapter = app.getRetrofitClient(requestBody, "POST", String.format("/passenger/job/cancel/%s", jobId));
            PassengerEndPointsV19 api = restAdapter.create(PassengerEndPointsV19.class);

            api.cancelRide(requestBody, jobId, new Callback<CancelRideResponse>() {
                @Override
                public void success(CancelRideResponse cancelRideResponse, Response response) {
                    // Only a 200 status counts as cancelled; anything else does nothing.
                    if (response.getStatus() == 200) {
                        app.setHireJobStatus(null);
                        app.setTaxiJobId(null);
                        Crouton.makeText(TaxiActivity.this, "Taxi Cancelled", Style.INFO).show();
                        // Status and progress polling stop; the nearby search, if one is pending,
                        // is removed by onPause as the activity finishes 2 s later.
                        handler.removeCallbacks(jobStatusRunnable);
                        handler.removeCallbacks(jobProgressRunnable);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "CancelRideResponse Hire1Error : " + error.getMessage());
                    try {
                        final TypedByteArray responseBody = (TypedByteArray) error.getResponse().getBody();
                        final String json = new String(responseBody.getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        final Gson gson = new Gson();
                        final ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                        Crouton.makeText(TaxiActivity.this, hire1Error.getMessage(), Style.ALERT).show();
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


    private void logOutUser() {
        // Login data is deleted at once; the move to AuthActivity and finish follow 2 s later on
        // the handler.
        app.deleteLoginData();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(TaxiActivity.this, AuthActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }


    private void validateCorporateCode(CorporateCodeBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(TaxiActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            dialog = ProgressDialog.show(TaxiActivity.this, null, "Validating Corporate Code ...");
            final RestAdapter restAdapter = app.getRetrofitClient(body, "POST", String.format("/passenger/corp-code/%s", app.getPassenger().getId()));
            // The corporate-code call uses CourierEndPoints, posted to the passenger's corp-code
            // path.
            CourierEndPoints api = restAdapter.create(CourierEndPoints.class);
            api.validateCorporateCode(app.getPassenger().getId(), body, new Callback<CorporateCodeResponse>() {
                @Override
                public void success(CorporateCodeResponse corporateCodeResponse, Response response) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    if (corporateCodeResponse.getData() != null) {
                        // Only the data "OK" shows the confirmation, but any non-null data posts a
                        // positive result.
                        if (corporateCodeResponse.getData().equals("OK")) {
                            Crouton.makeText(TaxiActivity.this, "Corporate Code Validated.", Style.CONFIRM).show();
                        }
                        // Success posts the CourierEvents result class, while failure posts the
                        // TaxiEvents one, so a listener for both outcomes must subscribe to both
                        // types.
                        Hire1EventBus.post(new CourierEvents.CorporateCodeValidatedResult(true));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    Log.e(getPackageName(), "Corporate Code Validation Error : " + error.getMessage());

                    // A 401 logs the user out whether or not the body parses; the negative result
                    // event is posted only when it parses.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        logOutUser();
                    }
                    try {
                        final TypedByteArray responseBody = (TypedByteArray) error.getResponse().getBody();
                        final String json = new String(responseBody.getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        final Gson gson = new Gson();
                        final ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                        Crouton.makeText(TaxiActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        Hire1EventBus.post(new TaxiEvents.CorporateCodeValidatedResult(false));
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });
        }
    }


    private Runnable searchVehicleRunnable = new Runnable() {
        @Override
        public void run() {
            // A missing centre, or a latitude of exactly 0, falls back to the current camera
            // target.
            if (centerLocation == null || centerLocation.latitude == 0) {
                if (mapFragment == null) {
                    mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map));
                }
                final GoogleMap googleMap = mapFragment.getMap();
                centerLocation = googleMap.getCameraPosition().target;
            }
            // Each run searches with the taxi type currently in app, so a type change takes effect
            // on the next run.
            showNearByVehicles(app.getTaxiType(), centerLocation);
            // Re-posts itself every 15 s until removed. For example, a camera change at 0 s
            // searches at once and again at 15 s; another change at 5 s drops the pending run,
            // searches, and the next search is at 20 s.
            handler.postDelayed(this, NEARBY_TIMER);
        }
    };

    private Runnable jobProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posted every 4 s until removed by onPause, getJobSummary or cancelRide.
            checkJobProgress();
            handler.postDelayed(this, JOB_TIMER);
        }
    };

    /**
     * Status poll, every JOB_TIMER (4 s).
     */
    private Runnable jobStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled without waiting for this response, so a reply slower than
            // 4 s can overlap the next request.
            checkJobStatus();
            handler.postDelayed(this, JOB_TIMER);
        }
    };

    /**
     * Only the first fix, or a move of at least 50 m from the stored fix, recentres the map. For
     * example, a fix 30 m away changes nothing and one 60 m away does. Once a driver has accepted,
     * the camera follows the driver and fixes leave it alone.
     */
    @Override
    public void onLocationChanged(final Location location) {
        // Fixes that arrive while offline are ignored, and the stored fix stays as it was.
        if (app.isOnline()) {
            if (location != null && app.getCurrentLocation() == null) {
                Log.d(getPackageName(), "Taxi LastLocation : Lat " + location.getLatitude());
                Log.d(getPackageName(), "Taxi LastLocation : Lon " + location.getLongitude());
                app.setCurrentLocation(location);
                setUpMapIfNeeded(new LatLng(location.getLatitude(), location.getLongitude()));
            } else if (location != null && location.distanceTo(app.getCurrentLocation()) >= 50) {
                if (hireJobStatus == null) {
                    Log.d(getPackageName(), "Taxi LastLocation : Lat " + location.getLatitude());
                    Log.d(getPackageName(), "Taxi LastLocation : Lon " + location.getLongitude());
                    app.setCurrentLocation(location);
                    setUpMapIfNeeded(new LatLng(location.getLatitude(), location.getLongitude()));
                } else if (hireJobStatus == JobStatus.REQUESTED || hireJobStatus == JobStatus.AWAITING_JOB_CONFIRMATION) {
                    setUpMapIfNeeded(app.getPickUpLocation());
                }
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Camera moves count only with no active job. Each one sets the search centre, shows a
        // waiting address, starts reverse geocoding of the new target and restarts the nearby
        // search at once.
        if (hireJobStatus == null) {
            centerLocation = cameraPosition.target;
            Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(getString(R.string.waiting_for_location)));
            intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("LOCATION", cameraPosition.target);
            startService(intent);
            handler.removeCallbacks(searchVehicleRunnable);
            searchVehicleRunnable.run();
        }
    }
}
