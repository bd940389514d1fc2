/*
 * Shows a map screen where the user picks a shop location for a shopping ride, then moves on to
 * the shop details screen. A Google API client gives location updates, and the first fix centres
 * the map. Each camera move, or a place picked in search, sets the map centre, shows that point's
 * address and restarts a nearby-vehicle search that repeats every 15 seconds. Search results store
 * fares on the app object, update the arrival label and Next button, and redraw vehicle markers.
 * The static isSearchedResults flag lets the camera move caused by a picked place skip the address
 * look-up, because the place's name and address are already shown.
 */
package lk.hire1.passenger.shopping;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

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

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import lk.hire1.passenger.FetchAddressIntentService;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.SearchActivity;
import lk.hire1.passenger.ShopActivity;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.ShowNearByResponse;
import lk.hire1.passenger.dialogAlerts.ShoppingLoadingDialogFragment;
import lk.hire1.passenger.rest.APIAsyncResult;
import lk.hire1.passenger.rest.Hire1BaseOperation;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.util.OauthUtil;
import lk.hire1.passenger.views.RobotoTextView;

public class BookShopActivity extends FragmentActivity implements
         LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
           GoogleMap.OnCameraChangeListener, FetchAddressIntentService.OnAddressReceivedListener {
    /**
     * Set true when search opens. The next onCameraChange consumes it and resets it, and a search
     * closed without a result also resets it. Being static, it outlives this activity instance.
     */
    public static boolean isSearchedResults = false;
    /**
     * Request code for SearchActivity, matched in onActivityResult.
     */
    public static final int PLACES_SEARCH_RESULT = 1020;
    /**
     * Delay in milliseconds between repeated nearby searches: 15 s.
     */
    public static final int NEARBY_TIMER = 15 * 1000;
    private RobotoTextView pickUpLocation;
    /**
     * Always SHOP on this screen; it is sent with every nearby-vehicle request.
     */
    private RideType rideType = RideType.SHOP;
    private RobotoTextView minTime;
    private GoogleApiClient mGoogleApiClient;
    private Hire1App app;
    private SupportMapFragment mapFragment;
    /**
     * Markers now drawn for nearby vehicles. Each successful search replaces the whole set.
     */
    private ArrayList<Marker> markerArrayList;
    /**
     * Map centre used for the nearby search. It is set by camera moves and falls back to the
     * camera target when unset.
     */
    private LatLng centerLocation;
    private Marker pinMarker;
    private RobotoTextView btnNext;
    /**
     * True from onServiceConnected until disconnect or unbind; onDestroy only unbinds while it is
     * set.
     */
    private boolean bound = false;

    /**
     * Runs the repeating nearby search on the thread that created the activity.
     */
    private Handler handler = new Handler();

    /**
     * Searches around centerLocation and then reposts itself after NEARBY_TIMER, so one call
     * starts a loop that runs until its callbacks are removed. Callers remove pending posts before
     * calling run, which keeps one loop alive at a time.
     */
    private Runnable searchVehicleRunnable = new Runnable() {
        @Override
        public void run() {
            // A null centre or one with latitude exactly 0 counts as unset, and the camera's
            // current target is used instead.
            if (centerLocation == null || centerLocation.latitude == 0) {
                if (mapFragment == null)
                    mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map));
                GoogleMap googleMap = mapFragment.getMap();
                centerLocation = googleMap.getCameraPosition().target;
            }
            // The courier type is forced to BIKE_BOX before each search, so addMarkers always
            // picks the bike-box icon on this screen.
            app.setCourierType(VehicleType.BIKE_BOX);
            showNearByVehicles(app.getCourierType(), centerLocation);

            handler.postDelayed(this, NEARBY_TIMER);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_shop);
        // Views are bound and given their waiting texts before anything can call back into them.
        init();
        // A recreated screen gets its welcome dialog back restored.
        if (savedInstanceState == null)
            showWelcomeDialog();
        app = Hire1App.getHire1App();
        // The client connects later with the activity lifecycle, so its location callbacks arrive
        // after onCreate ends.
        buildGoogleApiClient();
        app = (Hire1App) getApplication();
        // Clearing the current location lets onLocationChanged treat the next fix as the first one
        // and centre the map on it.
        app.setCurrentLocation(null);
        // addMarkers reads this list, so it must exist before any search result arrives.
        markerArrayList = new ArrayList<>();
    }

    private void init() {

        // The waiting text shown here also blocks Next until a real address replaces it.
        pickUpLocation = (RobotoTextView) findViewById(R.id.shopPickUpLocation);
        pickUpLocation.setText(getString(R.string.waiting_for_location));
        minTime = (RobotoTextView) findViewById(R.id.nearest);
        minTime.setText(getString(R.string.waiting_taxi));

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving so the camera move triggered by the chosen place skips
                // reverse geocoding.
                isSearchedResults = true;
                Intent intent=new Intent(BookShopActivity.this,SearchActivity.class);
                // These two extras set the labels shown on the search screen.
                intent.putExtra("PICKUPLOCATION","SHOP LOCATION");
                intent.putExtra("SELECTPICKUPLOCATION","Select Shop Location");
                startActivityForResult(intent,PLACES_SEARCH_RESULT);
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnNext = (RobotoTextView) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-location and the waiting texts block Next. Any other label passes.
                if (pickUpLocation.getText().toString().equals(getString(R.string.no_location))
                        || pickUpLocation.getText().toString().equals(getString(R.string.waiting_for_location))) {
                    Crouton.makeText(BookShopActivity.this, "Please select a valid address.", Style.ALERT).show();
                } else {
                    // Location updates stop before the details screen opens. No later fix is used,
                    // because only the first one centres the map.
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, BookShopActivity.this);
                    Intent ic = new Intent(BookShopActivity.this, ShopDetailsActivity.class);
                    startActivity(ic);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Hire1EventBus.register(this);
        // GPS is checked on every resume, so coming back from settings with it still off shows the
        // dialog again.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean hasGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!hasGPS) {
            showNoGPSError();
        }
    }

    private void showWelcomeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ShoppingLoadingDialogFragment welcomeFragment = new ShoppingLoadingDialogFragment();
        welcomeFragment.show(fm, "Dialog Fragment");
    }

    private void showNoGPSError() {
        // The dialog can't be dismissed by Back or by tapping outside. Enable opens the system
        // location settings, and Cancel closes this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please enable GPS to continue.")
                .setCancelable(false)
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        BookShopActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts to the UI thread so it can be called from any thread. It stores the address on the app
     * object as the pickup address and shows it in the label.
     */
    private void setReceivedAddress(final String address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.setPickUpLocationAddress(address);
                pickUpLocation.setText(address);
            }
        });
    }

    /**
     * -99: no vehicles nearby, -1: vehicles nearby but no arrival time.
     */
    private void onMinimumTimeReceived(final int time, final ArrayList<Hire1Location> list) {
        // Every branch enables Next; only a failed search disables it. For example, time 0 or 1
        // shows the singular nearest text with 1, time 7 shows the nearest text with 7, and -1
        // with a list of 3 shows the around text with 3.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (time == -99) {
                    minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                } else if (time == -1) {
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    // The list is non-null here because the caller passes it only with -1.
                    if (list.size() == 1) {
                        minTime.setText(String.format(getString(R.string.around1), list.size()));
                    } else
                        minTime.setText(String.format(getString(R.string.around), list.size()));
                } else {
                    switch (time) {
                        case 0:
                        case 1:
                            btnNext.setEnabled(true);
                            btnNext.setAlpha(1.0f);
                            minTime.setText(String.format(getString(R.string.nearest1), 1));
                            break;
                        default:
                            btnNext.setEnabled(true);
                            btnNext.setAlpha(1.0f);
                            minTime.setText(String.format(getString(R.string.nearest), time));
                            break;
                    }
                }

            }
        });
    }

    @Override
    protected void onActivityResult(
            final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned intent is read only on RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PLACES_SEARCH_RESULT:
                    // The search screen returns a place id, which is resolved to full place
                    // details through the Places Geo Data API on an asynchronous callback.
                    String placeId = data.getStringExtra("id");
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
                    placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(PlaceBuffer places) {
                            // An empty buffer, from a failed look-up, changes nothing.
                            if (places != null && places.getCount() > 0) {
                                Place myPlace = places.get(0);
                                Log.w(getPackageName(), "Place ID : " + myPlace.getId());
                                Log.w(getPackageName(), "Place Address : " + myPlace.getAddress());
                                Log.w(getPackageName(), "Place Latitude : " + myPlace.getLatLng().latitude);
                                Log.w(getPackageName(), "Place Longitude : " + myPlace.getLatLng().longitude);
                                Log.w(getPackageName(), "Place Name : " + myPlace.getName());
                                Log.w(getPackageName(), "Place Locale : " + myPlace.getLocale().toString());

                                // The label becomes the place name, a space, then its address;
                                // Next accepts this because it is neither waiting text.
                                setReceivedAddress(myPlace.getName().toString()+" "+myPlace.getAddress().toString());
                                System.out.println(" LOGS DISPLAY onActivityResult "+ myPlace.getName().toString()
                                + " "+ myPlace.getAddress().toString());
                                // Moving the camera here fires onCameraChange, which starts a new
                                // vehicle search at this point. The map may not be looked up yet
                                // when no location fix has come.
                                if (mapFragment == null)
                                    mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                                            .findFragmentById(R.id.map));
                                showPickUpLocation(mapFragment.getMap(), new LatLng(myPlace.getLatLng().latitude, myPlace.getLatLng().longitude));
                            }
                            // The buffer is released after use, as PlaceBuffer requires, whether
                            // or not it held a place.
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
            isSearchedResults = false;
        }
    }

    protected synchronized void buildGoogleApiClient() {
        // enableAutoManage with client id 0 connects and disconnects the client with the activity
        // lifecycle and sends unresolved failures to onConnectionFailed.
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
        // Fixes are asked for every 15 s and no faster than every 5 s at high accuracy, although
        // onLocationChanged acts only on the first one.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(15 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Crashlytics.log(Log.WARN, "GoogleAPIClient", "ConnectionSuspended : " + i);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Offline fixes are ignored. Once the first fix is stored as the current location, later
        // fixes change nothing, so the map is centred only once per screen.
        if (app.isOnline()) {
            if (location != null && app.getCurrentLocation() == null) {
                Log.d(getPackageName(), "Courier LastLocation : Lat " + location.getLatitude());
                Log.d(getPackageName(), "Courier LastLocation : Lon " + location.getLongitude());
                app.setCurrentLocation(location);
                setUpMapIfNeeded(new LatLng(location.getLatitude(), location.getLongitude()));

            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // On a user pan, the centre is saved and the label goes back to waiting text, which blocks
        // Next. The address service is started with the target and bound, so it can report back
        // through onAddressReceive. Then the nearby search is restarted at once.
        if(!isSearchedResults) {
            centerLocation = cameraPosition.target;
            // setReceivedAddress also writes the waiting text to the app's pickup address, while
            // the direct setText updates the label at once.
            setReceivedAddress(getString(R.string.waiting_for_location));
            pickUpLocation.setText(getString(R.string.waiting_for_location));
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("LOCATION", cameraPosition.target);
            this.startService(intent);
            bindService(new Intent(this, FetchAddressIntentService.class), mConnection, Context.BIND_AUTO_CREATE);

            handler.removeCallbacks(searchVehicleRunnable);
            searchVehicleRunnable.run();
        } else { isSearchedResults = false;
            centerLocation = cameraPosition.target;
            handler.removeCallbacks(searchVehicleRunnable);
            searchVehicleRunnable.run();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Crashlytics.log(Log.ERROR, "GoogleAPIClient", "ConnectionFailed");
    }

    private void setUpMapIfNeeded(LatLng location) {
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
        }

        // Map lookup is synchronous here and expects the map fragment already attached.
        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);

        // inJustDecodeBounds reads only the pin image's size, without building a bitmap. Its
        // height becomes top padding, which moves the camera centre down by half that height; for
        // example, a 120 px pin gives a 60 px shift.
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.mipmap.pin, option);
        googleMap.setPadding(0, option.outHeight, 0, 0);

        showPickUpLocation(googleMap, location);
    }

    private void showPickUpLocation(GoogleMap googleMap, LatLng location) {
        if (googleMap == null) {
            if (mapFragment == null)
                mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map));
            googleMap = mapFragment.getMap();
        }
        // Maps is initialized before CameraUpdateFactory is used, since the factory needs it.
        MapsInitializer.initialize(this);

        // Zoom 17 is used for both the first fix and picked places. The camera change listener is
        // attached on every call.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
        googleMap.setOnCameraChangeListener(this);
    }

    private void showNearByVehicles(final VehicleType packageType, final LatLng centerLocation) {
        // Offline, only an alert shows and no request is sent, but the runnable still reposts, so
        // the search retries after 15 s.
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            // The searched centre becomes the app's pickup location on each attempt.
            app.setPickUpLocation(centerLocation);
            Hire1BaseOperation.getInstance()
                    .showNearByVehicles(packageType, centerLocation, rideType
                            , new APIAsyncResult<ShowNearByResponse>() {
                                @Override
                                public void onSuccessfulResponse(int resultCode, ShowNearByResponse shopNearByResponse) {
                                    // A response without data leaves the labels, button and
                                    // markers unchanged.
                                    if (shopNearByResponse.getData() != null) {
                                        app.setFixedFair(shopNearByResponse.getData().getFixedFare());
                                        app.setAdditionalFair(shopNearByResponse.getData().getAdditionalFare());

                                        ArrayList<Hire1Location> list = shopNearByResponse.getData().getLocations();
                                        Log.v(getPackageName(), "No of shops available : " + list.size());
                                        // An empty list maps to -99, a missing arrival time to -1
                                        // with the list, and otherwise the arrival time is stored
                                        // on the app and shown.
                                        if (list.size() == 0) {
                                            onMinimumTimeReceived(-99, null);
                                        } else if (shopNearByResponse.getData().getDriverArrivalTime() == null) {
                                            onMinimumTimeReceived(-1, list);
                                        } else {
                                            app.setMinTime(shopNearByResponse.getData().getDriverArrivalTime());
                                            onMinimumTimeReceived(app.getMinTime(), null);
                                        }

                                        // Markers are redrawn on every successful response; an
                                        // empty list just clears the old ones.
                                        addMarkers(list, packageType);
                                    }
                                }

                                @Override
                                public void onFailureResponse(int resultCode, Hire1Error error) {
                                    Crashlytics.log(Log.ERROR, "showNearByVehicles", error.getMessage());
                                    // This is the only place Next is disabled and dimmed to half
                                    // alpha; the next successful search enables it again.
                                    minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
                                    btnNext.setEnabled(false);
                                    btnNext.setAlpha(0.5f);

                                    if (error != null) {
                                        // A 401 code signs the user out through OauthUtil.
                                        if (error.getCode() == 401) {
                                            OauthUtil.logOutUser(app, BookShopActivity.this);
                                        }
                                    }

                                }
                            });
        }
    }

    private void addMarkers(final ArrayList<Hire1Location> list, VehicleType type) {
        // The generic pin is the fallback for types other than BIKE_BOX and BIKE.
        BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.mipmap.pin);
        switch (type) {
            case BIKE_BOX:
                pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike_box);
                break;
            case BIKE:
                pin = BitmapDescriptorFactory.fromResource(R.mipmap.map_bike);
                break;
            default:
                break;
        }
        // Old markers are taken off the map and out of the list before the new set is added.
        if (markerArrayList.size() > 0) {
            for (Marker marker : markerArrayList) {
                marker.remove();
            }
            markerArrayList.clear();
        }

        if (mapFragment == null)
            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

        final BitmapDescriptor finalPin = pin;
        // Old markers are removed at once, but new ones are added only when the map is ready.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setMyLocationEnabled(true);
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        Log.e("ssss", "sssss");

                        // Returning true consumes the click. This skips the default info window
                        // and the camera move to the marker, which would otherwise fire
                        // onCameraChange.
                        return true;
                    }
                });
                // This padding comes from app values and replaces the pin-height top padding set
                // in setUpMapIfNeeded.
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

    @Override
    public void onAddressReceive(String address) {
        setReceivedAddress(address);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The nearby search repeats on its own; it ends with the screen.
        handler.removeCallbacks(searchVehicleRunnable);
        if (mConnection != null) {
            // unbindService is called only while bound, and bound is then cleared so a second call
            // does nothing.
            if (bound) {
                unbindService(mConnection);
                bound = false;
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is the service's local binder, which gives direct access to the service
            // instance in this process.
            FetchAddressIntentService.LocalBinder binder = (FetchAddressIntentService.LocalBinder) service;
            FetchAddressIntentService mService = binder.getServiceInstance(); // get service instance
            // Registering this activity as the client is what routes address results to
            // onAddressReceive.
            mService.registerClient(BookShopActivity.this); // pass the activity context
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag here stops onDestroy from unbinding a connection that is already
            // gone.
            bound = false;
        }
    };
}
