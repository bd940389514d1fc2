/*
 * Lets a passenger pick a courier vehicle type and a pickup point on a map, keeps asking the
 * server for nearby vehicles, and opens the courier detail screen once the choice is confirmed. A
 * Google API client connects and streams location fixes. The first fix centres the map, and each
 * camera move then starts an address look-up service and restarts a repeating nearby-vehicle
 * search. Search answers are posted as event-bus events, which this same activity receives to
 * update its labels and enable its buttons. The activity, the event handlers and the repeating
 * search share centerLocation, the flags onResult and isSearchedResults, the progress dialog, and
 * the courier type and pickup data kept on the application object. Events arrive only between
 * onResume and onPause, because those two register and unregister the activity with the bus.
 */
package lk.hire1.passenger.courier;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import lk.hire1.passenger.AuthActivity;
import lk.hire1.passenger.FetchAddressIntentService;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.MixPanelHelper;
import lk.hire1.passenger.R;
import lk.hire1.passenger.SearchActivity;
import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.ShowNearByResponse;
import lk.hire1.passenger.events.CourierEvents;
import lk.hire1.passenger.events.LocationEvents;
import lk.hire1.passenger.fragments.CourierDetailActivity;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.util.CustomTypefaceSpan;
import lk.hire1.passenger.views.RobotoTextView;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is its own radio, Google client, location and camera listener, so all of these
 * callbacks run on it and reach its fields directly.
 */
@SuppressWarnings("deprecation")
public class BookCourierActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnCameraChangeListener

{

	/**
	 * Request code given to the search screen and matched again in onActivityResult.
	 */
	public static final int PLACES_SEARCH_RESULT = 1014;

	private RadioGroup packageType;
	private RobotoTextView btnNext, pickUpLocation, minTime;
	private RadioButton bike, bikeBox, van;
	private ImageView pinView;
	private Hire1App app;
	private GoogleApiClient mGoogleApiClient;
	private LatLng centerLocation;
	private SupportMapFragment mapFragment;

	public static final int JOB_TIMER = 10 * 1000;
	/**
	 * Delay in milliseconds, 15000, between repeated runs of searchVehicleRunnable.
	 */
	public static final int NEARBY_TIMER = 15 * 1000;

	/**
	 * Static, so it is shared by every instance. It is set when the search screen opens and read
	 * by onCameraChange, which skips the address look-up for the camera move caused by a chosen
	 * place, because that place's own name and address are posted instead.
	 */
	public static boolean isSearchedResults = false;

	/**
	 * Read from the application in onResume. While it is non-null, camera moves are ignored and
	 * polling is not started.
	 */
	private JobStatus courierJobStatus;
	private ProgressDialog dialog;
	private Marker marker, pinMarker;
	/**
	 * Markers from the last vehicle list, removed before a new list is drawn.
	 */
	private ArrayList<Marker> markerArrayList;


	public final String TAG = "lk.hire1.passenger";

	/**
	 * Sent both as a path segment and as a request value in every nearby-vehicle search.
	 */
	private RideType rideType = RideType.COURIER;
	private boolean onResult = false;
	/**
	 * Created with the activity, so it posts to the UI thread. It schedules searchVehicleRunnable,
	 * and each restart first removes pending runs so that only one polling loop exists.
	 */
	private Handler handler = new Handler();

	public static BookCourierActivity newInstance() {
		return new BookCourierActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_courier);

		app = Hire1App.getHire1App();
		new MixPanelHelper().MixPanelCall(this, "View Courier");

		buildGoogleApiClient();

		pinView = (ImageView) findViewById(R.id.pinView);
		app = (Hire1App) getApplication();
		// Clearing the location makes onLocationChanged treat the next fix as the first one, so
		// the map is centred once per launch.
		app.setCurrentLocation(null);
		markerArrayList = new ArrayList<>();

		init();
	}

	private void init() {

		// On every layout pass, the bottom padding is set to half the pin's height so that the
		// pin's tip sits on the view centre, which is the camera target. For example, a height of
		// 96 gives a bottom padding of 48.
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
		bike = (RadioButton) findViewById(R.id.btnBike);
		bikeBox = (RadioButton) findViewById(R.id.btnBikeBox);
		van = (RadioButton) findViewById(R.id.btnVan);

		packageType = (RadioGroup) findViewById(R.id.packageType);

		// The stored type is preselected before the listener is attached below, so this
		// preselection fires no change event.
		switch (app.getCourierType()) {
			case BIKE:
				bike.setChecked(true);
				break;
			case BIKE_BOX:
				bikeBox.setChecked(true);
				break;
			case VAN:
				van.setChecked(true);
				break;
		}

		// These stay disabled until the first search answer or failure, so the type cannot change
		// before a search has replied.
		bike.setEnabled(false);
		bikeBox.setEnabled(false);
		van.setEnabled(false);

		packageType.setOnCheckedChangeListener(this);
		pickUpLocation = (RobotoTextView) findViewById(R.id.place);
		pickUpLocation.setText(getString(R.string.waiting_for_location));

		minTime = (RobotoTextView) findViewById(R.id.nearest);
		minTime.setText(getString(R.string.waiting_taxi));

		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				isSearchedResults = true;
				// Construct an intent for the search activity
				Intent intent = new Intent(BookCourierActivity.this, SearchActivity.class);
				intent.putExtra("PICKUPLOCATION", "PICKUP LOCATION");
				intent.putExtra("SELECTPICKUPLOCATION", "Select Pickup Location");

				// Start the search activity, asking it to pick you a new location
				BookCourierActivity.this.startActivityForResult(intent, PLACES_SEARCH_RESULT);
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		btnNext = (RobotoTextView) findViewById(R.id.btnNext);

		// Enabled by onMinimumTimeReceived once any search answer arrives.
		btnNext.setEnabled(false);
		btnNext.setAlpha(0.5f);

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The shown pickup label is the only check: its text is compared with the
				// no-location string.
				if (pickUpLocation.getText().toString().equals(getString(R.string.no_location))) {

					Crouton.makeText(BookCourierActivity.this, "Please select a valid address.", Style.ALERT).show();
				} else {
					// This activity receives the event itself in onConfirmPackageType. It carries
					// the chosen type and the vehicle-time label text.
					Hire1EventBus.post(new CourierEvents.PackageTypeConfirmEvent(app.getCourierType(), minTime
							                                                                                  .getText()
							                                                                                  .toString()));
				}
			}
		});

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// An unknown id leaves the type unchanged, but the change event is still posted and
		// handled by onPackageTypeChanged, which re-centres the map and searches again.
		switch (checkedId) {
			case R.id.btnBike:
				app.setCourierType(VehicleType.BIKE);
				break;
			case R.id.btnBikeBox:
				app.setCourierType(VehicleType.BIKE_BOX);
				break;
			case R.id.btnVan:
				app.setCourierType(VehicleType.VAN);
				break;
		}

		Hire1EventBus.post(new CourierEvents.PackageTypeChangeEvent(app.getCourierType()));
	}

	@Subscribe
	public void onAddressReceived(final LocationEvents.LocationAddressReceivedEvent event)
	{
		// The bus delivers on the posting thread, so the label update is moved to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Set the Pick up location button to the resolved address.
				app.setPickUpLocationAddress(event.getAddress());
				pickUpLocation.setText(event.getAddress());
			}
		});
	}


	@Subscribe
	public void onMinimumTimeReceived(final LocationEvents.MinimumTimeReceivedEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Codes from showNearByVehicles: -99 means no vehicles, so the request will be
				// queued; -1 means vehicles but no arrival time, so the count is shown; 0 and 1
				// both show 1. Any other value is shown as it is, so 5 fills the nearest string
				// with 5.
				if (event.getTime() == -99)
				{
					minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
					btnNext.setEnabled(true);
					btnNext.setAlpha(1.0f);
				} else
					 if (event.getTime() == -1) {
					btnNext.setEnabled(true);
					btnNext.setAlpha(1.0f);
					// A size of 1 picks the singular text, and any other size picks the plural
					// one.
					if (event.getSize() == 1)
					{
						// Set the vehicle count.
						minTime.setText(String.format(getString(R.string.around1), event.getSize()));
					} else
						 {
						minTime.setText(String.format(getString(R.string.around), event.getSize()));
					}
				} else if (event.getTime() == 0 || event.getTime() == 1)
					 {
					btnNext.setEnabled(true);
					btnNext.setAlpha(1.0f);
					minTime.setText(String.format(getString(R.string.nearest1), 1));
				} else {
					btnNext.setEnabled(true);
					btnNext.setAlpha(1.0f);
					minTime.setText(String.format(getString(R.string.nearest), event.getTime()));
				}
				bike.setEnabled(true);
				bikeBox.setEnabled(true);
				van.setEnabled(true);
			}
		});
	}

	@Subscribe
	public void onRequestFailed(final LocationEvents.RequestFailedEvent event) {
		// Unlike the no-vehicle case, a failed request leaves Next disabled, while the type
		// buttons are freed so that another search can be started.
		bike.setEnabled(true);
		bikeBox.setEnabled(true);
		van.setEnabled(true);
		minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
		btnNext.setEnabled(false);
		btnNext.setAlpha(0.5f);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Hire1EventBus.register(this);

		// When offline, the activity neither polls nor connects the client.
		if (!app.isOnline()) {
			Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
		} else {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showNoGPSError();
			} else {
				// An existing courier job status only gets logged, and polling is not restarted.
				// On return from the search screen with a place (onResult true), polling is not
				// restarted here either. The place callback moves the camera, and onCameraChange
				// restarts it. The flag serves that one resume.
				courierJobStatus = app.getCourierJobStatus();
				if (courierJobStatus != null) {
					Log.v(getPackageName(), "Courier In Progress : Status : " + courierJobStatus.toString());
				} else if (centerLocation != null && !onResult) {
					// The search is restarted at once for the known centre, which keeps a single
					// polling loop.
					handler.removeCallbacks(searchVehicleRunnable);
					searchVehicleRunnable.run();
				} else if (centerLocation == null) {
					// With no centre yet, a waiting dialog is shown and the client is connected.
					// The first fix then moves the camera, and that move starts polling.
					Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
					SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.gettingvehiclesnearyou));
					s.setSpan(new CustomTypefaceSpan(getApplicationContext(), "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// One still waiting from an earlier resume is closed, as the field keeps only
					// the newest.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					dialog = ProgressDialog.show(this, null, s, true, false);
					mGoogleApiClient.connect();
				}
				// Cleared after whichever branch ran.
				onResult = false;
			}
		}
	}

	@Override
	protected void onPause() {

		Hire1EventBus.unregister(this);
		// Polling stops whenever the screen leaves the foreground, and onResume or a camera move
		// starts it again.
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
	 * Receive the result from a previous call to
	 * {@link #startActivityForResult(android.content.Intent, int)}.  This method
	 * is invoked by the activity manager to deliver the result.
	 *
	 * @param requestCode The request code originally supplied to startActivityForResult(),
	 *                    allowing you to identify who this result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller (various
	 *                    data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Set for a chosen place, so the next onResume does not restart polling on its own: the
		// camera move to the place does. That onResume, or onSearchResume, clears it.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode) {
				case PLACES_SEARCH_RESULT:
					onResult = true;
					// The place id comes back under the "id" extra and is resolved through the
					// Places API.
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

								// The label becomes the place name, a space, then the address, and
								// onAddressReceived also stores it as the pickup address.
								Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(place.getName()
										                                                                   .toString()
										                                                                   + " "
										                                                                   + place
												                                                                     .getAddress()));

								// The map may not be looked up yet when no location fix has come.
								if (mapFragment == null)
									mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
								// The camera move reaches onCameraChange with isSearchedResults
								// set, which restarts polling without a new address look-up.
								showPickUpLocation(mapFragment.getMap(), new LatLng(place.getLatLng().latitude, place.getLatLng().longitude));
							}
							// The buffer is released whether or not it held a place.
							if (places != null) places.release();
						}
					});
					break;
			}
		} else {
			Log.w(getPackageName(), "Warning: activity result not ok");
			// A search closed without a place moves no camera, so the next pan looks its address up.
			isSearchedResults = false;
		}
	}

	// If GPS disabled, show an error dialog box.
	private void showNoGPSError()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed without a choice: Enable opens location settings, and the
		// check runs again on the next onResume, while Cancel closes the activity.
		builder.setMessage("Please enable GPS to continue.").setCancelable(false)
				.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				finish();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Subscribe
	public void onSearchResume(CourierEvents.ResumeSearchEvent event)
	{
		// Unregistering first means the onResume call below registers the activity once again.
		Hire1EventBus.unregister(this);
		// Pops the top back-stack entry, the one that addFragment pushes.
		getSupportFragmentManager().popBackStack();
		onResult = false;
		// Starts the address service for the stored pickup point, so the label is refreshed.
		Intent intent = new Intent(this, FetchAddressIntentService.class);
		intent.putExtra("LOCATION", app.getPickUpLocation());
		startService(intent);
		onResume();
	}

	@Subscribe
	public void onPackageTypeChanged(CourierEvents.PackageTypeChangeEvent event)
	{
		// The dialog is closed by the search answer that follows the camera move.
		dialog = ProgressDialog.show(this, null, "Getting vehicles near you...");

		if (mapFragment == null)
		{
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		}
		GoogleMap googleMap = mapFragment.getMap();
		// The current target is saved, then the camera moves to the stored pickup point. That move
		// reaches onCameraChange, which searches again with the new type.
		centerLocation = googleMap.getCameraPosition().target;
		showPickUpLocation(googleMap, app.getPickUpLocation());
	}

	protected synchronized void buildGoogleApiClient()
	{
		// All connection callbacks go to this activity, and the client is auto-managed under
		// client id 0.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.enableAutoManage(this, 0, this)
				.addApi(Places.GEO_DATA_API)
				.addApi(LocationServices.API)
				.build();
	}

	@Override
	public void onConnectionSuspended(int i) {
		Crashlytics.log(Log.WARN, "GoogleAPIClient", "ConnectionSuspended : " + i);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Crashlytics.log(Log.ERROR, "GoogleAPIClient", "ConnectionFailed");
	}

	/** START OF GOOGLE SERVICE API METHOD OVERRIDES **/

	@Override
	public void onLocationChanged(Location location) {

		// Fixes are used only while online, and only while no current location is stored. Later
		// fixes are therefore ignored, while an offline fix leaves the slot empty for a later one.
		if (app.isOnline()) {
			if (location != null && app.getCurrentLocation() == null) {
				Log.d(getPackageName(), "Courier LastLocation : Lat " + location.getLatitude());
				Log.d(getPackageName(), "Courier LastLocation : Lon " + location.getLongitude());
				app.setCurrentLocation(location);
				setUpMapIfNeeded(new LatLng(location.getLatitude(), location.getLongitude()));
			}
		}
	}

	private void setUpMapIfNeeded(LatLng location)
	{
		if (mapFragment == null)
		{
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		}
		GoogleMap googleMap = mapFragment.getMap();

		// Padding from the application keeps the camera target between the top and bottom
		// overlays.
		googleMap.setMyLocationEnabled(true);
		googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());

		showPickUpLocation(googleMap, location);
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition)
	{
		if (courierJobStatus == null)
		{
			// A pan by the user shows the waiting text, looks up the address of the new target and
			// restarts polling there.
			if (!isSearchedResults)
			{
				centerLocation = cameraPosition.target;
				Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(getString(R.string.waiting_for_location)));
				Intent intent = new Intent(this, FetchAddressIntentService.class);
				intent.putExtra("LOCATION", cameraPosition.target);
				startService(intent);
				handler.removeCallbacks(searchVehicleRunnable);
				searchVehicleRunnable.run();
			} else {
				// A move caused by a chosen place clears the flag and only restarts polling, so
				// the next pan looks up its address again.
				isSearchedResults = false;
				centerLocation = cameraPosition.target;
				handler.removeCallbacks(searchVehicleRunnable);
				searchVehicleRunnable.run();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {

		// Asks for high-accuracy fixes every 15 seconds, and no faster than every 5 seconds,
		// delivered to onLocationChanged.
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(15000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}

	private void showPickUpLocation(GoogleMap googleMap, LatLng location)
	{
		if (googleMap == null) {
			if (mapFragment == null)
			{
				mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			}
			googleMap = mapFragment.getMap();
		}

		MapsInitializer.initialize(this);
		// Moves to zoom 17 at once. From then on, camera changes reach onCameraChange, which looks
		// up the address and searches around the new target.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17.0f));
		googleMap.setOnCameraChangeListener(this);

	}

	private void showNearByVehicles(final VehicleType packageType, LatLng latlng) {

		if (!app.isOnline()) {
			Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
			// No search runs, so nothing else would close the waiting dialog.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} else {
			// The searched point is stored as the pickup location before the request is sent.
			app.setPickUpLocation(latlng);
			// The path contains the passenger id, the ride type and the vehicle type name, for
			// example /passenger/show-nearby-vehicles/<id>/COURIER/BIKE, and it is passed to
			// getRetrofitClient together with the method.
			String endPoint = String.format("/passenger/show-nearby-vehicles/%s/%s/%s", app
					                                                                            .getPassenger()
					                                                                            .getId(),
					rideType, packageType.name());
			RestAdapter client = app.getRetrofitClient("", "GET", endPoint);

			PassengerEndPointsV19 passengerRestClient = client.create(PassengerEndPointsV19.class);

			passengerRestClient.showNearByVehicles(app.getPassenger().getId(), rideType.toString(), packageType
					.name(), latlng.latitude, latlng.longitude, new Callback<ShowNearByResponse>() {
				@Override
				public void success(ShowNearByResponse nearbyResponse, Response response) {
					Log.w(getPackageName(), "ShowNearByResponse : " + response.getStatus());

					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					// With no data, nothing is posted, the old markers stay and the buttons keep
					// their state.
					if (nearbyResponse.getData() != null) {
						app.setFixedFair(nearbyResponse.getData().getFixedFare());
						app.setAdditionalFair(nearbyResponse.getData().getAdditionalFare());

						ArrayList<Hire1Location> taxis = nearbyResponse.getData().getLocations();

						Log.v(getPackageName(), "No of " + "Taxis" + " available : " + taxis.size());

						// An empty list posts -99, a missing arrival time posts -1 with the list,
						// and otherwise the arrival time is stored and posted.
						// onMinimumTimeReceived reads all three.
						if (taxis.size() == 0) {
							// Set the event to no taxis available.
							Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(-99));
						} else if (nearbyResponse.getData().getDriverArrivalTime() == null) {
							// Set the event to the number of taxis available.
							Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(-1, taxis));
						} else {
							// Set the event to the minimum time.
							app.setMinTime(nearbyResponse.getData().getDriverArrivalTime());
							Hire1EventBus.post(new LocationEvents.MinimumTimeReceivedEvent(app.getMinTime()));
						}
						addMarkers(taxis, packageType);
					}
				}

				@Override public void failure(RetrofitError retrofitError) {
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					Crashlytics.log(Log.ERROR, "showNearByVehicles", retrofitError.getMessage());
					Hire1EventBus.post(new LocationEvents.RequestFailedEvent());
					if (retrofitError.getResponse() != null) {
						// A 401 answer also logs the passenger out.
						if (retrofitError.getResponse().getStatus() == 401) {
							logOutUser();
						}
					}
				}
			});

		}
	}

	private void addMarkers(final ArrayList<Hire1Location> list, VehicleType type) {

		// Other types keep the default pin.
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
		// Old markers are removed here, and the new ones are added once the map is ready.
		if (markerArrayList.size() > 0) {
			for (Marker marker : markerArrayList) {
				marker.remove();
			}
		}
		if (mapFragment == null) {
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		}
		final BitmapDescriptor finalPin = pin;
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				googleMap.setMyLocationEnabled(true);
				googleMap.setPadding(0, app.getTopHeightCourier(), 0, app
						                                                      .getBottomHeightCourier());

				for (Hire1Location taxi : list) {
					Marker m = googleMap.addMarker(new MarkerOptions()
							                               .position(new LatLng(taxi.getLatitude(), taxi
									                                                                        .getLongitude()))
							                               .icon(finalPin));
					markerArrayList.add(m);
				}

			}
		});

	}

	private Runnable searchVehicleRunnable = new Runnable() {
		public void run() {
			// A missing centre, or one with a latitude of exactly 0, is replaced by the current
			// camera target.
			if (centerLocation == null || centerLocation.latitude == 0) {
				if (mapFragment == null) {
					mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
				}
				GoogleMap googleMap = mapFragment.getMap();
				centerLocation = googleMap.getCameraPosition().target;
			}
			showNearByVehicles(app.getCourierType(), centerLocation);
			// It reschedules itself, so a run at 0 s is followed by one at 15 s, and so on, until
			// removeCallbacks stops it.
			handler.postDelayed(this, NEARBY_TIMER);
		}
	};

	// Logout user operation.
	private void logOutUser()
	{
		// Delete the login data and move to Authentication Activity.
		app.deleteLoginData();

		// This local handler shadows the field, so the polling handler is left alone. After 2000
		// ms it opens the login screen and closes this one.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent(BookCourierActivity.this, AuthActivity.class);
				startActivity(intent);
				finish();
			}
		}, 2000);
	}

	@Subscribe
	public void onConfirmPackageType(CourierEvents.PackageTypeConfirmEvent event) {
		// Polling and location updates stop before the detail screen opens.
		handler.removeCallbacks(searchVehicleRunnable);

		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		// Continue to the courier detail screen.
		Intent myIntent = new Intent(this, CourierDetailActivity.class);
		startActivity(myIntent);

	}

	@SuppressLint("CommitTransaction")
	private void addFragment(final Fragment fragment)
	{
		Handler handler = new Handler();
		// Posting defers the commit until the current message has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The fragment replaces the map container, tagged with its class name, and is
				// added to the back stack so that onSearchResume can pop it.
				ft.replace(R.id.mapContainer, fragment, fragment.getClass().getSimpleName());
				ft.addToBackStack(null);
				ft.commit();

			}
		});
	}

}
