/*
 * Lets the user choose a drop-off point by dragging the map under a fixed pin or by searching,
 * then returns the address text with the map's centre coordinates. The map opens on the app's
 * pick-up location at zoom 17, and every camera change that a search did not cause starts
 * FetchAddressIntentService with the new centre and binds to it; the service then calls
 * onAddressReceive, which writes the address into the label. A search result looks up its place
 * through GoogleApiClient, writes its name and address into the label and moves the camera, and a
 * one-shot flag stops that move from overwriting the label. Select returns only when the label
 * holds something other than a placeholder, and it also stores the address in the app.
 */
package lk.hire1.passenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.views.RobotoTextView;

public class PlacesPickerActivity extends AppCompatActivity 
        implements GoogleApiClient.ConnectionCallbacks, 
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapLoadedCallback, 
        GoogleMap.OnCameraChangeListener,
        FetchAddressIntentService.OnAddressReceivedListener {

    private RobotoTextView dropOffLocation;
    private ImageView pinView;

    private final static int PLACES_SEARCH_RESULT = 1004;

    private GoogleApiClient mGoogleApiClient;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private Hire1App app;
    private FetchAddressIntentService fetchAddressIntentService;
    /**
     * One-shot flag: set just before a search result moves the camera and cleared by the next
     * onCameraChange, so the searched name is not replaced by reverse-geocoded text.
     */
    private boolean isFromSearchResult;
    /**
     * Stays true once any bindService call has succeeded; the "|| bound" keeps it true even if a
     * later bind fails, so onDestroy still unbinds.
     */
    private boolean bound;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_picker);
        isFromSearchResult = false;

        // Create an instance of GoogleAPIClient.
        buildGoogleApiClient();
        pinView = (ImageView) findViewById(R.id.pinView);

        dropOffLocation = (RobotoTextView) findViewById(R.id.dropLocation);
        // The placeholder also marks that no address has arrived yet, and Select checks for it.
        dropOffLocation.setText(getString(R.string.waiting_for_location));
        app = (Hire1App)getApplication();


        findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any label text other than the two placeholder strings counts as a chosen
                // address.
                if(!dropOffLocation.getText().toString().equals(getString(R.string.waiting_for_location)) &&
                        !dropOffLocation.getText().toString().equals(getString(R.string.no_location))) {
                    app.setDropOffLocationAddress(dropOffLocation.getText().toString());
                    // The coordinates come from the camera target, the point under the pin, not
                    // from the address lookup.
                    finishWithData(dropOffLocation.getText().toString(),mapFragment.getMap().getCameraPosition().target);
                }else{
                    Crouton.makeText(PlacesPickerActivity.this, "Please Select Correct Address", Style.ALERT).show();
                }
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(PlacesPickerActivity.this,SearchActivity.class);
                startActivityForResult(intent, PLACES_SEARCH_RESULT);
            }
        });

        final ViewTreeObserver viewTreeObserver = pinView.getViewTreeObserver();
        if(viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Bottom padding of half the pin view's height lifts the drawn image inside
                    // the view; a 96-pixel-tall view gets 48 pixels, and the left padding is a
                    // fixed 12. This runs on every layout pass, since the listener is never
                    // removed.
                    int height    = pinView.getHeight();
                    pinView.setPadding(12,0,0,height/2);
                }
            });
        }

        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        }
        map = mapFragment.getMap();
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.setMyLocationEnabled(true);
        // The map opens centred on the stored pick-up location at zoom 17, the same zoom used for
        // search results.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(app.getPickUpLocation(), 17));
        map.setOnCameraChangeListener(this);

    }
    @Override
    protected void onStart() {
        super.onStart();
        // The client must be connected before a search result's place ID can be looked up in
        // onActivityResult.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case PLACES_SEARCH_RESULT:
                    String placeId = data.getStringExtra("id");
                    // The place ID sent back by SearchActivity is resolved to a name, address and
                    // position, which arrive in the callback.
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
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
                                // Set before the camera moves, so the camera change this move
                                // causes skips the address lookup and keeps the searched name.
                                isFromSearchResult = true;
                                dropOffLocation.setText(place.getName() + " " + place.getAddress());
                                // Passing false detaches the camera listener during the move;
                                // showPickUpLocation attaches it again afterwards.
                                showPickUpLocation(mapFragment.getMap(),
                                        new LatLng(place.getLatLng().latitude, place.getLatLng().longitude),false);
                            }
                            // The buffer is released whether or not it held a place.
                            if (places != null) places.release();
                        }
                    });
                    break;

            }
        } else {
            Log.w(getPackageName(), "Warning: activity result not ok");
        }
    }


    protected synchronized void buildGoogleApiClient() {
        // enableAutoManage with client ID 0 ties the client to this activity's lifecycle and sends
        // unresolved connection failures to onConnectionFailed; the Places geo data API is what
        // the search look-up uses.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();
    }
    /**
     * The address goes in as "address" and the position as the doubles "lat" and "lng"; when the
     * activity has a parent, the result is set on the parent instead.
     */
    private void finishWithData(String address, LatLng latlng) {
        Intent data = new Intent();
        data.putExtra("address", address);
        data.putExtra("lat", latlng.latitude);
        data.putExtra("lng", latlng.longitude);

        if (getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }

        finish();
    }
    @Override
    public void onConnected(Bundle bundle) {

    }
    @Override
    public void onConnectionSuspended(int i) {

    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    /**
     * With cameraListener false the listener is dropped during the move; either way it ends up set
     * to this activity, so later drags still trigger address lookups.
     */
    private void showPickUpLocation(GoogleMap googleMap , LatLng location,boolean cameraListener){
        if(!cameraListener)
            googleMap.setOnCameraChangeListener(null);

        if(googleMap ==null){
            if (mapFragment == null) {
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            }
            googleMap = mapFragment.getMap();
        }
        // Initialising Maps makes sure CameraUpdateFactory can be used on the next line.
        MapsInitializer.initialize(this);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
        googleMap.setOnCameraChangeListener(this);
    }
    @Override
    public void onMapLoaded() {
        if(map!=null){
            map.setOnCameraChangeListener(this);
        }
    }
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

            // The flag is consumed here, so only the first camera change after a search is
            // skipped.
            if (isFromSearchResult) {
                isFromSearchResult = false;
            } else {

                // The service receives the new centre as the "LOCATION" extra and works out its
                // address.
                Intent intentLocationService = new Intent(this, FetchAddressIntentService.class);
                intentLocationService.putExtra("LOCATION", cameraPosition.target);
                startService(intentLocationService);


                Intent intent = new Intent(this, FetchAddressIntentService.class);
                // Binding hands over the service instance through mConnection so this activity can
                // register for the address callback; this happens again on every camera change.
                bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE) || bound;

            }


    }
    @Override
    public void onAddressReceive(final String address) {
        // The callback may arrive off the main thread, so the label is updated on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dropOffLocation.setText(address);
            }
        });
    }
    /**
     * Once connected, the activity registers itself with the service so that later addresses reach
     * onAddressReceive.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            FetchAddressIntentService.LocalBinder b = (FetchAddressIntentService.LocalBinder) binder;
            fetchAddressIntentService = b.getServiceInstance(); //Get instance of your service!
            fetchAddressIntentService.registerClient(PlacesPickerActivity.this); //Activity register in the service as client for callbacks!
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a connection that was bound can be unbound.
        if (mConnection != null && bound) {
            unbindService(mConnection);
        }
    }
}
