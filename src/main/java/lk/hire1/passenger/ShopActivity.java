/*
 * Runs a passenger's shopping job on a map screen, from picking a pickup point to rating the
 * finished job. While no job exists, the first location fix and every later camera move set the
 * search center, and searchVehicleRunnable polls nearby bikes at that point every 15 seconds. Bus
 * events from the fragments move the user through details, fare estimate and submission. After
 * that, jobStatusRunnable polls job status every 10 seconds until a driver accepts, then
 * jobProgressRunnable polls progress and swaps fragments until the summary and feedback steps end
 * the job. All three polls share one handler; each start is preceded by removeCallbacks, onPause
 * stops them, and onResume restarts the right one from the job status stored on the app.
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
import lk.hire1.passenger.data.ShopNearByResponse;
import lk.hire1.passenger.data.ShopRequestBody;
import lk.hire1.passenger.data.ShopRequestResponse;
import lk.hire1.passenger.data.Suggestion;
import lk.hire1.passenger.data.Vehicle;
import lk.hire1.passenger.events.LocationEvents;
import lk.hire1.passenger.events.ShopEvents;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.fragments.BookShopFragment;
import lk.hire1.passenger.fragments.CourierCompletedFragment;
import lk.hire1.passenger.fragments.EnRouteFragment;
import lk.hire1.passenger.fragments.RequestingFragment;
import lk.hire1.passenger.fragments.RideCompletedFragment;
import lk.hire1.passenger.fragments.RideInProgressFragment;
import lk.hire1.passenger.fragments.ShopDetailConfirmFragment;
import lk.hire1.passenger.fragments.ShopDetailFragment;
import lk.hire1.passenger.fragments.TaxiArrivedFragment;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Acts as its own Google API connection listener, fused-location listener and camera-change
 * listener. Fragments reach it only through the event bus, which it joins in onResume and leaves
 * in onPause, so subscriber methods fire only while the screen is in the foreground.
 */
public class ShopActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnCameraChangeListener {

    public final String TAG = "lk.hire1.passenger";
    /**
     * Request code that onActivityResult matches to handle a place picked in a search screen.
     */
    public static final int PLACES_SEARCH_RESULT = 1014;
    /**
     * Delay in milliseconds between job status or job progress polls, so each re-posts itself 10
     * seconds after it runs.
     */
    public static final int JOB_TIMER = 10000;
    /**
     * Delay in milliseconds between nearby-vehicle searches, so searchVehicleRunnable repeats
     * every 15 seconds until it is removed.
     */
    public static final int NEARBY_TIMER = 15000;
    /**
     * When true, the next camera change skips the address lookup and clears this flag. Because the
     * field is static, its value outlives this activity instance.
     */
    public static boolean isSearchedResults = false;
    public static boolean isCancel = false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Map point used for nearby-vehicle searches, set by camera moves, showPin and package-type
     * changes. A null value or a latitude of exactly 0 makes searchVehicleRunnable read the camera
     * target instead.
     */
    private LatLng centerLocation;
    private SupportMapFragment mapFragment;
    /**
     * Fixed pin drawn over the map center while the user picks a pickup point. It is hidden once a
     * driver has accepted, because showPin then marks the pickup with a real map marker.
     */
    private ImageView pinView;
    /**
     * Map marker at the pickup point. showPin replaces it, and updateMap removes it once the job
     * is in progress.
     */
    private Marker pinMarker;
    private Hire1App app;
    private FragmentManager fm;
    /**
     * Reassigned to a fresh transaction before each fragment change or dialog show, since a
     * committed transaction cannot be reused.
     */
    private FragmentTransaction ft;
    /**
     * Markers from the last nearby-vehicle search; addMarkers removes them from the map before it
     * draws the next batch.
     */
    private ArrayList<Marker> markerArrayList;
    /**
     * Single driver marker during tracking, removed and redrawn on every progress update.
     */
    private Marker marker;
    /**
     * Shared progress dialog for searches, estimates, feedback and code checks. Each result
     * handler dismisses it only if it is still showing.
     */
    private ProgressDialog dialog;
    /**
     * Status of the last tracking fragment queued by addFragment. checkJobProgress compares
     * against it so each arrival or in-progress event is posted once and not on every poll.
     */
    private JobStatus fragmentStatus;
    private Intent intent;
    private RideType rideType = RideType.SHOP;
    /**
     * Local copy of the job status. Null means no active job, and that is the only case in which
     * camera moves trigger address lookups and vehicle searches.
     */
    private JobStatus shopJobStatus;
    /**
     * Set by onActivityResult so the onResume that follows a returned activity does not restart
     * the nearby search; onSearchResume clears it.
     */
    private boolean onResult = false;
    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the UI
     * thread. That lets the polls touch views and fragments directly.
     */
    private Handler handler = new Handler();

    /**
     * Builds the API client before onStart connects it, and clears the app's current location so
     * the first fix in onLocationChanged centers the map again. The map fragment must already be
     * in the layout, because getMap is used synchronously right here.
     */
    @SuppressLint("CommitTransaction")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        buildGoogleApiClient();
        pinView = (ImageView) findViewById(R.id.pinView);
        app = (Hire1App) getApplication();
        app.setCurrentLocation(null);

        markerArrayList = new ArrayList<>();

        // The listener stays attached, so it recomputes the padding on every layout pass.
        ViewTreeObserver viewTreeObserver = pinView.getViewTreeObserver();

        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = pinView.getHeight();
                    // A bottom padding of half the height lifts the image so its tip, not its
                    // middle, sits on the map center. For example, a height of 80 px gives 40 px
                    // of bottom padding. The 12 px left padding nudges the image sideways.
                    pinView.setPadding(12, 0, 0, height / 2);
                }
            });
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }

        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        // The booking fragment is added without a back-stack entry, so each popBackStack in the
        // later flow returns to it.
        ft.replace(R.id.mapContainer, BookShopFragment.newInstance());
        ft.commit();

        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }

        mapFragment.getMap().getUiSettings().setZoomControlsEnabled(false);
    }

    @Override
    protected void onResume() {
        // Registers on the bus first, so events posted while the screen restarts reach this
        // activity. The checks run in order: no network shows an alert, GPS off shows the enable
        // dialog, a stored job resumes its screen, a known center restarts the search, and an
        // unknown center waits for a location fix. If the center is known and onResult is true,
        // nothing restarts here.
        super.onResume();
        Hire1EventBus.register(this);

        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showNoGPSError();
            } else {
                // The job status lives on the app, so a recreated activity still finds a job that
                // is under way.
                shopJobStatus = app.getShopJobStatus();
                if (shopJobStatus != null) {
                    Log.v(getPackageName(), "Shopping In Progress : Status : " + shopJobStatus.toString());
                    switchFragments(shopJobStatus);
                } else if (centerLocation != null && !onResult) {
                    // Removing pending callbacks before running directly keeps a single search
                    // chain alive and avoids two interleaved 15-second loops.
                    handler.removeCallbacks(searchVehicleRunnable);
                    searchVehicleRunnable.run();
                } else if (centerLocation == null) {
                    // This dialog stays up until a nearby search answers or finds the device
                    // offline.
                    dialog = ProgressDialog.show(ShopActivity.this, null, "Getting vehicles near you...");
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Leaving the bus and removing all three chains stops every poll while the screen is
        // hidden; onResume decides which one to restart.
        Hire1EventBus.unregister(this);
        handler.removeCallbacks(jobStatusRunnable);
        handler.removeCallbacks(jobProgressRunnable);
        handler.removeCallbacks(searchVehicleRunnable);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting on each start leads to onConnected, which subscribes to location updates
        // again.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting only when connected avoids acting on a client that never finished
        // connecting.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // onResult is set for every result, including cancelled ones, so the following onResume
        // never restarts the search by itself.
        super.onActivityResult(requestCode, resultCode, data);
        onResult = true;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PLACES_SEARCH_RESULT:
                    // The picked place arrives only as an id in the "id" extra; its details come
                    // from an async Places lookup.
                    final String placeId = data.getStringExtra("id");

                    PendingResult<PlaceBuffer> placeResult =
                            Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);

                    placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(final PlaceBuffer places) {
                            // An empty buffer, from a failed look-up, changes nothing.
                            if (places != null && places.getCount() > 0) {
                                final Place place = places.get(0);
                                Log.w(getPackageName(), "Place ID : " + place.getId());
                                Log.w(getPackageName(), "Place Address : " + place.getAddress());
                                Log.w(getPackageName(), "Place Latitude : " + place.getLatLng().latitude);
                                Log.w(getPackageName(), "Place Longitude : " + place.getLatLng().longitude);
                                Log.w(getPackageName(), "Place Name : " + place.getName());
                                Log.w(getPackageName(), "Place Locale : " + place.getLocale().toString());
                                // Posts name plus address as one line for the address field,
                                // unlike onSuggestionSelected, which posts the name only.
                                Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(place.getName().toString()
                                        + " " + place.getAddress().toString()));
                                // Moves the camera to the picked place; once the camera listener
                                // set in showPickUpLocation fires, the search point follows the
                                // new center.
                                showPickUpLocation(mapFragment.getMap(), new LatLng(place.getLatLng().latitude, place.getLatLng().longitude));
                            }
                            // The buffer is released whether or not it held a place, because a
                            // PlaceBuffer holds native data until it is released.
                            if (places != null) places.release();
                        }
                    });
                    break;
            }
        } else {
            Log.w(getPackageName(), "Warning: activity result not ok");
            // A search closed without a place moves no camera, so the next pan looks its address up.
            if (requestCode == PLACES_SEARCH_RESULT) isSearchedResults = false;
        }
    }

    /**
     * Blocks the screen until the user chooses. Enable opens the location settings and leaves this
     * activity running, so onResume checks GPS again on return; Cancel closes the activity.
     */
    private void showNoGPSError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.this);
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
                        ShopActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds the screen for a job that already existed when the activity resumed. Each status
     * maps to the fragment and poll it needs: requesting states restart the status poll, tracking
     * states restart the progress poll, and CLOSED fetches the summary.
     */
    @SuppressLint("CommitTransaction")
    private void switchFragments(JobStatus shopJobStatus) {
        switch (shopJobStatus) {
            // Its empty block has no break, so REQUESTED runs the same code as
            // AWAITING_JOB_CONFIRMATION below.
            case REQUESTED: {
            }
            case AWAITING_JOB_CONFIRMATION: {
                // Shown under the "dialog" tag, so later handlers can find and dismiss it by that
                // tag.
                DialogFragment fragment = RequestingFragment.newInstance(app.getCourierType());
                ft = fm.beginTransaction();
                fragment.show(ft, "dialog");
                handler.removeCallbacks(jobStatusRunnable);
                jobStatusRunnable.run();
                break;
            }
            // Hides the center pin, dismisses any requesting dialog, shows the en-route screen and
            // starts the progress poll that moves the driver marker.
            case DRIVER_ACCEPTED: {
                pinView.setVisibility(View.GONE);
                Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
                if (dialog != null) {
                    DialogFragment df = (DialogFragment) dialog;
                    df.dismiss();
                }
                addFragment(EnRouteFragment.newInstance(app.getRide(), R.string.waiting_for_courier));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            }
            case DRIVER_ARRIVED: {
                pinView.setVisibility(View.GONE);
                addFragment(TaxiArrivedFragment.newInstance(app.getRide(), R.string.courier_arrived, R.string.courierHere));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            }
            // A completed job shares the in-progress screen until a progress poll reports CLOSED
            // and the summary loads.
            case IN_PROGRESS:
            case COMPLETED: {
                pinView.setVisibility(View.GONE);
                addFragment(RideInProgressFragment.newInstance(app.getRide(), R.string.courier_in_progress));
                handler.removeCallbacks(jobProgressRunnable);
                jobProgressRunnable.run();
                break;
            }
            case CLOSED: {
                // The summary's success posts ShopCompletedEvent, and that handler shows the
                // completed screen.
                getJobSummary(app.getPassenger().getId(), app.getShopJobId());
                break;
            }
            case CANCELLED_NO_DRIVERS: {
                Toast.makeText(this, "Sorry, No shops available in your area.", Toast.LENGTH_LONG).show();
                finish();
                break;
            }
            case QUEUED: {
                // The three-argument form gives the queued state its own requesting dialog, built
                // with "shopping" for both extra arguments.
                DialogFragment queueFragment = RequestingFragment.newInstance(app.getCourierType(), "shopping", "shopping");
                ft = fm.beginTransaction();
                queueFragment.show(ft, "dialog");
                handler.removeCallbacks(jobStatusRunnable);
                jobStatusRunnable.run();
                break;
            }
        }
    }

    /**
     * Returns from a detail screen to picking a pickup point. It unregisters first because the
     * direct onResume call registers again. Clearing onResult lets that onResume restart the
     * search, and the address service is started for the stored pickup point so the address field
     * refreshes.
     */
    @Subscribe
    public void onSearchResume(final ShopEvents.ResumeSearchEvent event) {
        Hire1EventBus.unregister(this);
        getSupportFragmentManager().popBackStack();
        onResult = false;
        intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("LOCATION", app.getPickUpLocation());
        startService(intent);
        onResume();
    }

    @Subscribe
    public void onPackageTypeChanged(final ShopEvents.PackageTypeChangeEvent event) {
        // Keeps the camera's current target as the search center, then recenters on the stored
        // pickup point. The dialog closes when the next nearby search answers.
        dialog = ProgressDialog.show(ShopActivity.this, null,
                getApplicationContext().getResources().getString(R.string.waiting_for_loaction));

        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }

        GoogleMap googleMap = mapFragment.getMap();
        centerLocation = googleMap.getCameraPosition().target;

        showPickUpLocation(googleMap, app.getPickUpLocation());

    }

    @Subscribe
    public void onConfirmPackageType(final ShopEvents.ShopingTypeConfirmEvent event) {
        // Stops the nearby search and location updates before the detail screen, so neither moves
        // markers or the map while the user fills in details.
        handler.removeCallbacks(searchVehicleRunnable);
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        ShopDetailFragment fragment = ShopDetailFragment.newInstance();
        addFragment(fragment);

    }

    @Subscribe
    public void onCourierDetailConfirmFragment(final ShopEvents.ShopDetailConfirmFragment event) {
        // The shopping details are saved on the app first; the fare estimate request then runs,
        // and its success opens the confirmation screen.
        app.saveShopping(event.getShopping());
        getFairEstimate(event.getFairEstimateBody());
    }

    /**
     * Clears every marker, sends the request and stops searching. It then shows a requesting
     * dialog that the user cannot dismiss, which stays until a status change or a failed request
     * closes it. The dialog is shown right after the async call starts, not after it succeeds.
     */
    @Subscribe
    public void onCourierSubmitted(final ShopEvents.ShopRequestEvent event) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }
        GoogleMap map = mapFragment.getMap();
        map.clear();
        requestShop(event.getRequestBody());
        handler.removeCallbacks(searchVehicleRunnable);
        DialogFragment fragment = RequestingFragment.newInstance(app.getCourierType());
        fragment.setCancelable(false);
        ft = fm.beginTransaction();
        fragment.show(ft, "dialog");
    }

    /**
     * Called after a status poll sees a driver accept. It removes the requesting dialog and the
     * top back-stack entry, starts the progress poll and shows the en-route screen. checkJobStatus
     * has already stopped the status poll by then.
     */
    @Subscribe
    public void onShopEnRoute(final ShopEvents.ShopEnRouteEvent event) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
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

    @Subscribe
    public void onCourierArrived(final ShopEvents.CourierArrivedEvent event) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }
        handler.removeCallbacks(jobProgressRunnable);
        jobProgressRunnable.run();
        Fragment fragment = TaxiArrivedFragment.newInstance(event.getRide(), R.string.courier_arrived, R.string.courierHere);
        addFragment(fragment);
    }

    @Subscribe
    public void onShopInProgress(final ShopEvents.ShopInProgressEvent event) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }
        handler.removeCallbacks(jobProgressRunnable);
        jobProgressRunnable.run();
        Fragment fragment = RideInProgressFragment.newInstance(event.getRide(),
                R.string.courier_in_progress);
        addFragment(fragment);
    }

    @Subscribe
    public void onCourierCompleted(final ShopEvents.ShopCompletedEvent event) {
        // The "SHOP" argument tells the shared completed fragment which kind of job it shows.
        Fragment fragment = CourierCompletedFragment.newInstance(event.getRide(), event.getSummery(), "SHOP");
        addFragment(fragment);
    }

    @Subscribe
    public void onSubmitFeedback(final ShopEvents.SubmitFeedbackEvent event) {
        rateRide(event.getBody(), app.getPassenger().getId(), app.getShopJobId());
    }

    /**
     * Clears the map, pops the platform fragment manager's back stack, and looks up the chosen
     * suggestion's place by id. On a match it stores the full address on the app, posts only the
     * place name for display, and moves the camera there.
     */
    @Subscribe
    public void onSuggestionSelected(final ShopEvents.SuggestionSelectEvent event) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }
        mapFragment.getMap().clear();
        getFragmentManager().popBackStack();

        Suggestion suggestion = event.getSuggestion();
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                .getPlaceById(mGoogleApiClient, suggestion.getPlaceId());
        placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(final PlaceBuffer places) {
                if (places != null && places.getCount() > 0) {
                    final Place place = places.get(0);
                    Log.w(getPackageName(), "Place ID : " + place.getId());
                    Log.w(getPackageName(), "Place Address : " + place.getAddress());
                    Log.w(getPackageName(), "Place Latitude : " + place.getLatLng().latitude);
                    Log.w(getPackageName(), "Place Longitude : " + place.getLatLng().longitude);
                    Log.w(getPackageName(), "Place Name : " + place.getName());
                    Log.w(getPackageName(), "Place Locale : " + place.getLocale().toString());
                    app.setPickUpLocationAddress(place.getAddress().toString());
                    Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(place.getName().toString()));
                    showPickUpLocation(mapFragment.getMap(),
                            new LatLng(place.getLatLng().latitude, place.getLatLng().longitude));
                }
                if (places != null) places.release();
            }
        });
    }

    /**
     * Cancels only after the user confirms in an alert; "no" just closes the alert.
     */
    @Subscribe
    public void onShopCancel(final TaxiEvents.CancelRideEvent event) {
        new AlertDialog.Builder(this)
                .setTitle("CANCEL SHOPPING")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        cancelRide(app.getPassenger().getId(), app.getShopJobId());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Subscribe
    public void onCorporateCodeValidate(final ShopEvents.ValidateCorporateCodeEvent event) {
        validateCorporateCode(event.getCorporateCodeBody());
    }

    @Subscribe
    public void onTopHeightReceived(final ShopEvents.TopViewHeightReceivedEvent event) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }

        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
    }

    @Subscribe
    public void onBottomHeightReceived(final ShopEvents.BottomViewHeightReceivedEvent event) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }

        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
    }

    /**
     * The transaction is posted to a new handler, so it commits after the current callback
     * returns, whether that is a bus event or a network callback. Each fragment replaces the
     * container under its simple class name and adds a back-stack entry. fragmentStatus is set at
     * once, before the commit runs.
     */
    @SuppressLint("CommitTransaction")
    private void addFragment(final Fragment fragment) {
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

        // Maps a tracking fragment to its status by class name; any other fragment leaves
        // fragmentStatus unchanged. For example, adding TaxiArrivedFragment sets DRIVER_ARRIVED,
        // so the next DRIVER_ARRIVED progress poll posts no second arrival event.
        String top = fragment.getClass().getSimpleName();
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

    /**
     * Auto-management ties the client to this activity, and the Places and location APIs serve
     * lookups and fixes. It is also connected and disconnected explicitly in onStart and onStop.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(final Bundle bundle) {

        // Asks for high-accuracy fixes about every 15 seconds, and no more often than every 5.
        // onLocationChanged still acts only on the first fix. These updates are removed explicitly
        // only in onConfirmPackageType.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(15000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(final int i) {
        // A suspension is only logged; no retry is started here.
        Crashlytics.log(Log.WARN, "GoogleAPIClient", "ConnectionSuspended : " + i);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // A failed connection is only logged, so no location fix arrives and the progress dialog
        // from onResume closes only when a search answers.
        Crashlytics.log(Log.ERROR, "GoogleAPIClient", "ConnectionFailed");
    }

    /**
     * Turns on the my-location layer, pads the map to the current top and bottom panel heights,
     * then centers on the given point.
     */
    private void setUpMapIfNeeded(final LatLng location) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }
        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());
        showPickUpLocation(googleMap, location);
    }

    /**
     * Falls back to the fragment's map when none is given. It moves the camera at zoom 17, then
     * registers the camera listener, so camera moves start triggering searches only after the
     * first centering.
     */
    private void showPickUpLocation(GoogleMap googleMap, final LatLng latLng) {
        if (googleMap == null) {
            if (mapFragment == null) {
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            }
            googleMap = mapFragment.getMap();
        }

        MapsInitializer.initialize(this);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        googleMap.setOnCameraChangeListener(this);
    }

    /**
     * A center that is null or has a latitude of exactly 0 counts as unset and is replaced by the
     * camera target. The courier type is always set to BIKE_BOX before searching. The runnable
     * then re-posts itself, so the loop runs every 15 seconds until removeCallbacks stops it.
     */
    private Runnable searchVehicleRunnable = new Runnable() {
        @Override
        public void run() {
            if (centerLocation == null || centerLocation.latitude == 0) {
                if (mapFragment == null) {
                    mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
                }
                GoogleMap map = mapFragment.getMap();
                centerLocation = map.getCameraPosition().target;
            }

            app.setCourierType(VehicleType.BIKE_BOX);
            showNearByVehicles(app.getCourierType(), centerLocation);

            handler.postDelayed(this, NEARBY_TIMER);

        }
    };

    /**
     * Stores the searched point as the pickup location, then asks the server for nearby vehicles
     * at that point. The path string, method and empty body go to getRetrofitClient along with the
     * typed call's own arguments.
     */
    private void showNearByVehicles(final VehicleType packageType, final LatLng latLng) {

        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
            // No search runs, so nothing else would close the waiting dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {

            app.setPickUpLocation(latLng);

            String endPoint = String.format("/passenger/show-nearby-vehicles/%s/%s/%s",
                    app.getPassenger().getId(), rideType, packageType.name());
            PassengerEndPointsV19 api = app.getRetrofitClient("", "GET", endPoint)
                    .create(PassengerEndPointsV19.class);
            api.showNearByShoppingVehicles(app.getPassenger().getId(), rideType.toString(),
                    packageType.name(), latLng.latitude, latLng.longitude, new Callback<ShopNearByResponse>() {
                        @Override
                        public void success(final ShopNearByResponse shopNearByResponse, final Response response) {
                            Log.w(getPackageName(), "shopNearByResponse : " + response.getStatus());
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // Stores the fares, then posts the minimum-time event in one of three
                            // forms. An empty list posts -99, and a list with no arrival time
                            // posts -1 with the list. Otherwise the stored arrival time is posted.
                            // Markers are redrawn in every case, including an empty list, which
                            // just clears the old ones.
                            if (shopNearByResponse.getData() != null) {
                                app.setFixedFair(shopNearByResponse.getData().getFixedFare());
                                app.setAdditionalFair(shopNearByResponse.getData().getAdditionalFare());
                                ArrayList<Hire1Location> list = shopNearByResponse.getData().getLocations();
                                Log.v(getPackageName(), "No of shops available : " + list.size());
                                if (list.size() == 0) {
                                    Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(-99));
                                } else if (shopNearByResponse.getData().getDriverArrivalTime() == null) {
                                    Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(-1, list));
                                } else {
                                    app.setMinTime(shopNearByResponse.getData().getDriverArrivalTime());
                                    Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(app.getMinTime()));
                                }
                                addMarkers(list, packageType);
                            }

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Posts RequestFailedEvent for every failure, so the booking screen
                            // can react even when the error has no HTTP response.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                Toast.makeText(getApplication(), "fial", Toast.LENGTH_LONG).show();
                            }
                            Crashlytics.log(Log.ERROR, "showNearByVehicles", error.getMessage());
                            Hire1EventBus.post(new LocationEvents.RequestFailedEvent());
                            // A null response means the request never got an HTTP answer, so only
                            // a real 401 logs the user out.
                            if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                                logOutUser();
                            }
                        }
                    });
        }
    }

    /**
     * Replaces the pickup marker and makes the point both the search center and the stored pickup
     * location.
     */
    private void showPin(final LatLng latLng) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }
        if (pinMarker != null) {
            pinMarker.remove();
        }
        centerLocation = latLng;
        GoogleMap map = mapFragment.getMap();
        BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.mipmap.pin);
        pinMarker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(pin));

        app.setPickUpLocation(latLng);
    }

    /**
     * Acts only on the first fix after onCreate cleared the current location, and ignores later
     * fixes while offline or once a location is stored. So the map centers on the device once and
     * the user's panning is not overridden.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (app.isOnline() && location != null) {
            if (app.getCurrentLocation() == null) {
                Log.d(getPackageName(), "Courier LastLocation : Lat " + location.getLatitude());
                Log.d(getPackageName(), "Courier LastLocation : Lon " + location.getLongitude());
                app.setCurrentLocation(location);

                setUpMapIfNeeded(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
    }

    @Override
    public void onCameraChange(final CameraPosition cameraPosition) {
        if (shopJobStatus == null) {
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

    /**
     * Chooses the icon from the vehicle type, falling back to the plain pin for any other type. It
     * removes the previous batch, then adds one marker per location once the map is ready.
     */
    private void addMarkers(final ArrayList<Hire1Location> list, final VehicleType type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.mipmap.pin);
        switch (type) {
            case BIKE:
                pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike);
                break;
            case BIKE_BOX:
                pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike_box);
                break;
        }

        if (markerArrayList.size() > 0) {
            for (Marker aMarkerArrayList : markerArrayList) {
                aMarkerArrayList.remove();
            }
        }

        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }

        final BitmapDescriptor finalPin = pin;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setMyLocationEnabled(true);
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        Log.e("ssss","sssss");
                        return true;
                    }
                });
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
     * Sends a courier request and, on success, stores the returned job id and starts the status
     * poll. On failure it dismisses the requesting dialog and shows the first error from the JSON
     * body.
     */
    private void requestCourier(final CourierRequestBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            CourierEndPoints api = app.getRetrofitClient(body, "POST",
                    String.format("/passenger/request-courier/%s", body.getRequesterId()))
                    .create(CourierEndPoints.class);
            api.requestCourier(body, body.getRequesterId(), new Callback<CourierRequestResponse>() {
                @Override
                public void success(final CourierRequestResponse courierRequestResponse, final Response response) {
                    if (courierRequestResponse.getData() != null) {
                        Log.d(getPackageName(), "CourierRequestResponse: " + courierRequestResponse.getData().getJobId());
                        app.setShopJobId(courierRequestResponse.getData().getJobId());
                        handler.removeCallbacks(jobStatusRunnable);
                        jobStatusRunnable.run();
                    }
                }

                @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                @Override
                public void failure(RetrofitError error) {
                    Log.d(getPackageName(), "CourierRequestResponse Hire1Error : " + error.getMessage());
                    Crashlytics.log(Log.ERROR, "CourierRequestResponse", error.getMessage());
                    Fragment dialog = fm.findFragmentByTag("dialog");
                    if (dialog != null) {
                        DialogFragment df = (DialogFragment) dialog;
                        df.dismiss();
                    }
                    // Any exception while reading the error body, such as no response, a body that
                    // is not JSON or an empty error list, is caught. In that case no message
                    // appears and no 401 check runs.
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e("lk.hire1.passenger", "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(ShopActivity.this, hire1Error.getMessage(), Style.ALERT).show();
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
     * Checks first and then re-posts, so the first check runs at once and later ones follow every
     * 10 seconds.
     */
    private Runnable jobStatusRunnable = new Runnable() {
        @Override
        public void run() {
            checkJobStatus();
            handler.postDelayed(this, JOB_TIMER);
        }
    };

    /**
     * Each poll posts the latest arrival time, but it acts on the status only when it differs from
     * the one stored on the app. For example, if the app holds AWAITING_JOB_CONFIRMATION and the
     * server returns DRIVER_ACCEPTED, the new status is stored, the ride is saved with driver and
     * vehicle, and ShopEnRouteEvent is posted. The next poll would see no change.
     */
    private void checkJobStatus() {

        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            PassengerEndPointsV19 api;
            api = app.getRetrofitClient("", "GET",
                    String.format("/passenger/job-status/%s/%s", app.getPassenger().getId(), app.getShopJobId()))
                    .create(PassengerEndPointsV19.class);
            api.checkJobStatus(app.getPassenger().getId(), app.getShopJobId(), new Callback<JobStatusResponse>() {
                @Override
                public void success(final JobStatusResponse jobStatusResponse, final Response response) {
                    if (jobStatusResponse.getData() != null) {
                        Log.d(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                        Hire1EventBus.post(new ShopEvents.UpdateArrivalTimeEvent(jobStatusResponse.getData().getDriverArrivalTime()));

                        if (!jobStatusResponse.getData().getJobStatus().equals(app.getShopJobStatus())) {
                            app.setShopJobStatus(jobStatusResponse.getData().getJobStatus());
                            shopJobStatus = jobStatusResponse.getData().getJobStatus();
                            Log.wtf(getPackageName(), "JobStatusResponse : " + jobStatusResponse.getData().getJobStatus());
                            switch (jobStatusResponse.getData().getJobStatus()) {
                                case DRIVER_ACCEPTED:
                                    // The status poll stops here; the en-route handler starts the
                                    // progress poll.
                                    handler.removeCallbacks(jobStatusRunnable);
                                    Driver driver = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicle = jobStatusResponse.getData().getVehicle();
                                    app.saveRide(new Ride(driver, vehicle));
                                    Hire1EventBus.post(new ShopEvents.ShopEnRouteEvent(app.getRide()));
                                    break;
                                case DRIVER_ARRIVED:
                                    Driver driverArrived = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicleArrived = jobStatusResponse.getData().getVehicle();
                                    app.saveRide(new Ride(driverArrived, vehicleArrived));
                                    Hire1EventBus.post(new ShopEvents.CourierArrivedEvent(app.getRide()));
                                    break;
                                case IN_PROGRESS:
                                    Driver driverStarted = jobStatusResponse.getData().getDriver();
                                    Vehicle vehicleStarted = jobStatusResponse.getData().getVehicle();
                                    app.saveRide(new Ride(driverStarted, vehicleStarted));
                                    // Both polls stop; the in-progress handler then starts the
                                    // progress poll again.
                                    handler.removeCallbacks(jobStatusRunnable);
                                    handler.removeCallbacks(jobProgressRunnable);
                                    Hire1EventBus.post(new ShopEvents.ShopInProgressEvent(app.getRide()));
                                    break;
                                case PASSENGER_CANCELLED:
                                    // Only the app's stored status is cleared; shopJobStatus keeps
                                    // the new value.
                                    app.setShopJobStatus(null);
                                    break;
                                case CANCELLED_NO_DRIVERS:
                                    // No driver was found: the job is cleared, the search and
                                    // status polls stop, the requesting dialog closes and a
                                    // message shows. The activity finishes 3 seconds later so the
                                    // message can be read.
                                    app.setShopJobStatus(null);
                                    handler.removeCallbacks(searchVehicleRunnable);
                                    handler.removeCallbacks(jobStatusRunnable);
                                    Fragment dialog = fm.findFragmentByTag("dialog");
                                    if (dialog != null) {
                                        DialogFragment df = (DialogFragment) dialog;
                                        df.dismiss();
                                    }
                                    Crouton.makeText(ShopActivity.this, "Sorry couldn't find a courier driver :( Working hard to add more.", Style.ALERT).show();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShopActivity.this.finish();
                                        }
                                    }, 3000);
                                    break;
                                case QUEUED:

                                    // The current requesting dialog is swapped for the queued one,
                                    // and the status poll is restarted.
                                    Fragment mdialog = fm.findFragmentByTag("dialog");
                                    if (mdialog != null) {
                                        DialogFragment df = (DialogFragment) mdialog;
                                        df.dismiss();
                                    }
                                    DialogFragment fragment = RequestingFragment.newInstance(app.getCourierType(), "shopping", "shopping");
                                    ft = fm.beginTransaction();
                                    fragment.show(ft, "dialog");
                                    handler.removeCallbacks(jobStatusRunnable);
                                    jobStatusRunnable.run();
                                    break;
                            }
                        }
                    }
                }

                @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                @Override
                public void failure(RetrofitError error) {
                    // Failures only log; the runnable has already re-posted itself, so polling
                    // continues unless the status is 401, which logs the user out.
                    Log.e(getPackageName(), "JobStatusResponse Hire1Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e("lk.hire1.passenger", "Hire1Error JSON : " + json);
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
     * Same check-then-re-post cycle as the status poll, so progress is checked at once and then
     * every 10 seconds.
     */
    private Runnable jobProgressRunnable = new Runnable() {
        @Override
        public void run() {
            checkJobProgress();
            handler.postDelayed(this, JOB_TIMER);
        }
    };

    private void checkJobProgress() {

        // Any leftover requesting dialog is dismissed on every progress poll, since tracking has
        // begun.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }


        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            // A locally closed job only clears the app's status and makes no request.
            // getJobSummary has removed this poll's pending callbacks by then.
            if (shopJobStatus == JobStatus.CLOSED) {
                app.setShopJobStatus(null);
            } else {
                PassengerEndPointsV19 api = app.getRetrofitClient("", "GET",
                        String.format("/passenger/job-progress/%s/%s", app.getPassenger().getId(), app.getShopJobId()))
                        .create(PassengerEndPointsV19.class);
                api.checkJobProgress(app.getPassenger().getId(), app.getShopJobId(), new Callback<JobProgressResponse>() {
                    @Override
                    public void success(final JobProgressResponse jobProgressResponse, final Response response) {
                        if (jobProgressResponse.getData() != null) {
                            Log.d(getPackageName(), "JobProgressResponse : " + jobProgressResponse.getData().getJobStatus());
                            Hire1EventBus.post(new TaxiEvents.UpdateArrivalTimeEvent(jobProgressResponse.getData().getDriverArrivalTime()));
                            // Every poll moves the driver marker. The arrival and in-progress
                            // events are posted only when fragmentStatus shows that screen is not
                            // up yet. DRIVER_ACCEPTED also redraws the pickup marker, and
                            // IN_PROGRESS and COMPLETED remove it.
                            switch (jobProgressResponse.getData().getJobStatus()) {
                                case DRIVER_ACCEPTED: {
                                    pinView.setVisibility(View.GONE);
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    showPin(app.getPickUpLocation());
                                    break;
                                }
                                case DRIVER_ARRIVED: {
                                    if (fragmentStatus != JobStatus.DRIVER_ARRIVED) {
                                        Hire1EventBus.post(new ShopEvents.CourierArrivedEvent(app.getRide()));
                                    }
                                    updateMap(jobProgressResponse.getData().getDriverLocation(), false);
                                    break;
                                }
                                case IN_PROGRESS:
                                case COMPLETED: {

                                    updateMap(jobProgressResponse.getData().getDriverLocation(), true);
                                    if (fragmentStatus != JobStatus.IN_PROGRESS) {
                                        Hire1EventBus.post(new ShopEvents.ShopInProgressEvent(app.getRide()));
                                    }
                                    break;
                                }
                                case CLOSED: {
                                    getJobSummary(app.getPassenger().getId(), app.getShopJobId());
                                    break;
                                }
                            }
                            // The status is stored on the app and locally after every successful
                            // poll, even when it has not changed.
                            app.setShopJobStatus(jobProgressResponse.getData().getJobStatus());
                            shopJobStatus = jobProgressResponse.getData().getJobStatus();
                        }
                    }

                    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(getPackageName(), "JobProgressResponse Hire1Error : " + error.getMessage());
                        try {
                            String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            Log.e("lk.hire1.passenger", "Hire1Error JSON : " + json);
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
     * Ignores a missing driver location. Otherwise it replaces the single driver marker, using the
     * icon for the app's courier type, and animates the camera to the driver at zoom 17. When
     * hidePin is true it also removes the pickup marker.
     */
    private void updateMap(final Hire1Location location, final boolean hidePin) {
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
            }
            if (mapFragment == null) {
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            }

            if (hidePin && pinMarker != null) {
                pinMarker.remove();
            }

            final BitmapDescriptor finalPin = pin;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (marker != null) {
                        marker.remove();
                    }
                    googleMap.setMyLocationEnabled(true);
                    googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());

                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(finalPin));
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17);
                    googleMap.animateCamera(cameraUpdate);
                }
            });
        }
    }

    /**
     * Stops the progress poll before fetching, so no further polls run while the summary loads. On
     * success the fare is set on the saved ride, and ShopCompletedEvent carries that ride and the
     * courier summary to the completed screen.
     */
    private void getJobSummary(final String passengerId, final String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            handler.removeCallbacks(jobProgressRunnable);
            PassengerEndPointsV19 api = app.getRetrofitClient("", "GET",
                    String.format("/passenger/job/summary/%s/%s", passengerId, jobId))
                    .create(PassengerEndPointsV19.class);
            api.getJobSummery(passengerId, jobId, new Callback<JobSummaryResponse>() {
                @Override
                public void success(final JobSummaryResponse jobSummaryResponse, final Response response) {
                    if (jobSummaryResponse.getData() != null) {
                        Ride ride = app.getRide();
                        ride.setJobFare(jobSummaryResponse.getData().getJobFare());
                        CourierSummary summary = jobSummaryResponse.getData().getCourierJobSummary();
                        Hire1EventBus.post(new ShopEvents.ShopCompletedEvent(ride, summary));
                        Log.d(getPackageName(), "JobSummaryResponse : " + jobSummaryResponse.getData().getJobFare());
                    }
                }

                @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                @Override
                public void failure(RetrofitError error) {
                    Log.e(getPackageName(), "JobSummaryResponse Hire1Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e("lk.hire1.passenger", "Hire1Error JSON : " + json);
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
     * Shows a progress dialog while feedback is sent. On success with data it clears the job id
     * and status and opens the home screen. On a failure whose body parses, it shows the error and
     * goes home unless the status is 401, which logs out instead.
     */
    private void rateRide(final RateRideRequestBody body, final String passengerId, final String jobId) {
        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            dialog = ProgressDialog.show(ShopActivity.this, null, "Submitting your feedback...");
            PassengerEndPointsV19 api = app.getRetrofitClient(body, "POST",
                    String.format("/passenger/job/feedback/%s/%s", passengerId, jobId))
                    .create(PassengerEndPointsV19.class);
            api.rateRide(body, passengerId, jobId, new Callback<RateRideResponse>() {
                @Override
                public void success(final RateRideResponse rateRideResponse, final Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (rateRideResponse.getData() != null) {
                        app.setShopJobStatus(null);
                        app.setShopJobId(null);
                        Log.d(getPackageName(), "RateRideResponse : " + rateRideResponse.getData());
                        startActivity(new Intent(ShopActivity.this, HomeActivity.class));
                        finish();
                    }
                }

                @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                @Override
                public void failure(RetrofitError error) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Log.e(TAG, "RateRideResponse Hire1Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(ShopActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        if (error.getResponse().getStatus() == 401) {
                            logOutUser();
                        } else {
                            startActivity(new Intent(ShopActivity.this, HomeActivity.class));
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
     * Builds the cancel body from the job id and passenger id, and puts the job id in the path.
     * The job id passed in is the shop job id stored on the app.
     */
    private void cancelRide(final String passengerId, final String rideId) {
        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {

            RideCancelRequestBody body = new RideCancelRequestBody(rideId, passengerId);
            PassengerEndPointsV19 api = app.getRetrofitClient(body, "POST",
                    String.format("/passenger/job/cancel/%s", rideId))
                    .create(PassengerEndPointsV19.class);
            api.cancelRide(body, rideId, new Callback<CancelRideResponse>() {
                @Override
                public void success(final CancelRideResponse cancelRideResponse, final Response response) {
                    // Only an HTTP 200 clears the job and stops both polls. The activity then
                    // finishes after 2 seconds so the "Shopping Cancelled" message stays visible.
                    if (response.getStatus() == 200) {
                        app.setShopJobStatus(null);
                        app.setShopJobId(null);
                        Crouton.makeText(ShopActivity.this, "Shopping Cancelled", Style.INFO).show();
                        handler.removeCallbacks(jobStatusRunnable);
                        handler.removeCallbacks(jobProgressRunnable);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShopActivity.this.finish();
                            }
                        }, 2000);
                    }
                }

                @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "CancelCourierResponse Hire1Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(ShopActivity.this, hire1Error.getMessage(), Style.ALERT).show();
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
     * The package type goes in the path and the pickup and drop coordinates are sent as separate
     * arguments. On success the estimate data opens the confirmation screen through addFragment.
     */
    private void getFairEstimate(final FairEstimateBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            dialog = ProgressDialog.show(ShopActivity.this, null, "Getting delivery estimate...");
            CourierEndPoints api = app
                    .getRetrofitClient("", "GET",
                            String.format("/passenger/courier/fare-estimate/%s",
                                    body.getPackageType())).create(CourierEndPoints.class);
            api.getFairEstimates(body.getPackageType(), body.getPickupLocation().getLatitude(),
                    body.getPickupLocation().getLongitude(), body.getDropLocation().getLatitude(),
                    body.getDropLocation().getLongitude(), new Callback<FairEstimationResponse>() {
                        @Override
                        public void success(final FairEstimationResponse fairEstimationResponse,
                                            final Response response) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            FairEstimationData data = fairEstimationResponse.getData();
                            Log.d(getPackageName(), "Estimation : " + data.getCourierFare());
                            ShopDetailConfirmFragment fragment = ShopDetailConfirmFragment.newInstance(data);
                            addFragment(fragment);
                        }

                        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                        @Override
                        public void failure(final RetrofitError error) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.e(getPackageName(), "Estimation Error : " + error.getMessage());
                            try {
                                String json = new String(((TypedByteArray) error.getResponse().getBody())
                                        .getBytes());
                                Log.e("lk.hire1.passenger", "Hire1Error JSON : " + json);
                                Gson gson = new Gson();
                                ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                                Hire1Error hire1Error = response.getHire1Errors().get(0);
                                Crouton.makeText(ShopActivity.this, hire1Error.getMessage(), Style.ALERT).show();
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
     * Deletes the stored login, then after 2 seconds opens the sign-in screen and finishes. A
     * local handler is used, so onPause's removeCallbacks on the field handler does not cancel
     * this step.
     */
    private void logOutUser() {
        app.deleteLoginData();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ShopActivity.this, AuthActivity.class);
                startActivity(intent);
                ShopActivity.this.finish();
            }
        }, 2000);
    }

    /**
     * Any non-null data posts a true result, and the confirmation message shows only when the data
     * equals "OK". On failure a 401 logs out at once, before the body is read. A false result is
     * posted only if the error body parses.
     */
    private void validateCorporateCode(final CorporateCodeBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            dialog = ProgressDialog.show(ShopActivity.this, null,
                    "Validating Corporate Code ...");
            CourierEndPoints api = app
                    .getRetrofitClient(body, "POST",
                            String.format("/passenger/corp-code/%s", app.getPassenger().getId())).create(CourierEndPoints.class);
            api.validateCorporateCode(app.getPassenger().getId(), body, new Callback<CorporateCodeResponse>() {
                @Override
                public void success(final CorporateCodeResponse corporateCodeResponse, final Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (corporateCodeResponse.getData() != null) {
                        if (corporateCodeResponse.getData().equals("OK")) {
                            Crouton.makeText(ShopActivity.this, "Corporate Code Validated.", Style.CONFIRM).show();
                        }
                        Hire1EventBus.post(new ShopEvents.CorporateCodeValidatedResult(true));
                    }
                }

                @Override
                public void failure(final RetrofitError error) {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401)
                        logOutUser();
                    Log.e(getPackageName(), "Estimation Error : " + error.getMessage());
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody())
                                .getBytes());
                        Log.e("lk.hire1.passenger", "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(ShopActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        Hire1EventBus.post(new ShopEvents.CorporateCodeValidatedResult(false));
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Sends the shop request to a fixed path and, on success, stores the job id and starts the
     * status poll. The requesting dialog shown by onCourierSubmitted stays until a status change
     * dismisses it. On failure that dialog is dismissed and the first server error is shown.
     */
    private void requestShop(final ShopRequestBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(ShopActivity.this, "No internet connection.", Style.ALERT).show();
        } else {
            PassengerEndPointsV19 api = app.getRetrofitClient(body, "POST",
                    String.format("/customer/shop/request"))
                    .create(PassengerEndPointsV19.class);
            api.requestShop(body, new Callback<ShopRequestResponse>() {
                @Override
                public void success(final ShopRequestResponse shopRequestResponse,
                                    final Response response) {
                    if (shopRequestResponse.getData() != null) {
                        Log.d(getPackageName(),
                                "ShopRequestResponse: "
                                        + shopRequestResponse.getData().getJobId());
                        app.setShopJobId(shopRequestResponse.getData().getJobId());
                        handler.removeCallbacks(jobStatusRunnable);
                        jobStatusRunnable.run();
                    }
                }

                @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                @Override
                public void failure(RetrofitError error) {
                    Log.d(getPackageName(), "ShopRequestResponse Hire1Error : " + error.getMessage());
                    Crashlytics.log(Log.ERROR, "ShopRequestResponse", error.getMessage());
                    Fragment dialog = fm.findFragmentByTag("dialog");
                    if (dialog != null) {
                        DialogFragment df = (DialogFragment) dialog;
                        df.dismiss();
                    }
                    try {
                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e("lk.hire1.passenger", "Hire1Error JSON : " + json);
                        Gson gson = new Gson();
                        ErrorResponse response = gson.fromJson(json, ErrorResponse.class);
                        Hire1Error hire1Error = response.getHire1Errors().get(0);
                        Crouton.makeText(ShopActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        // A 401 logs out only when the error body also parses, because this check
                        // runs inside the same try block.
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
