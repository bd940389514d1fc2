/*
 * Runs the courier booking screen. The user sets a pickup point by panning a map or searching for
 * a place, then picks a drop-off place, sender and receiver contacts, an item description and a
 * vehicle type. A Google API client delivers location fixes. The first fix centres the map, and
 * after that each camera move looks up the address of the map centre through a bound service and
 * restarts a vehicle search that a Handler repeats every 15 seconds. Search results fill the
 * nearest-vehicle text, redraw vehicle markers and enable the type buttons and the Next button.
 * Next validates the form, stores a Courier object and the pickup and drop-off points in the
 * shared application object, asks for a fare estimate and opens the confirmation screen with it.
 */
package lk.hire1.passenger.courier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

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

import lk.hire1.passenger.AuthActivity;
import lk.hire1.passenger.FetchAddressIntentService;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.MixPanelHelper;
import lk.hire1.passenger.PickContactActivity;
import lk.hire1.passenger.PlacesPickerActivity;
import lk.hire1.passenger.R;
import lk.hire1.passenger.SearchActivity;
import lk.hire1.passenger.data.FairEstimateBody;
import lk.hire1.passenger.data.FairEstimationData;
import lk.hire1.passenger.data.FairEstimationResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.ShowNearByResponse;
import lk.hire1.passenger.events.CourierEvents;
import lk.hire1.passenger.events.LocationEvents;
import lk.hire1.passenger.fragments.CourierDetailConfirmActivity;
import lk.hire1.passenger.models.Courier;
import lk.hire1.passenger.rest.APIAsyncResult;
import lk.hire1.passenger.rest.Hire1BaseOperation;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.util.CustomTypefaceSpan;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

/**
 * Listens to the Google API client, fused location updates, map camera moves, the vehicle-type
 * radio group and the address service, all as this same object. Most state that outlives the
 * screen, such as vehicle type, pickup and drop-off points, fares and any courier job in progress,
 * lives in the application object rather than in fields here.
 */
public class BookCourierDetailActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener, FetchAddressIntentService.OnAddressReceivedListener {

    /**
     * NEARBY_TIMER serves twice: it is the repeat delay of searchVehicleRunnable and the interval
     * of the location request in onConnected.
     */
    public final static int
            NEARBY_TIMER = 15 * 1000,
            PLACES_SEARCH_RESULT = 1014;
    /**
     * Static, so it is shared by every instance of the screen. It is set to true just before the
     * place search opens, and onCameraChange consumes it on the next camera move. That move then
     * restarts the vehicle search without a reverse address look-up, because the address already
     * came from the chosen place.
     */
    public static boolean isSearchedResults = false;

    public final String TAG = "lk.hire1.passenger";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must
     * stay distinct from the others and from PLACES_SEARCH_RESULT.
     */
    private final static int SENDER_CONTACT_PICKER_RESULT = 1001;
    private final static int RECEIVER_CONTACT_PICKER_RESULT = 1002;
    private final static int PICKUP_PLACES_PICKER_RESULT = 1003;
    private final static int DROPOFF_PLACES_PICKER_RESULT = 1004;

    private Hire1App app;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Taken from the application object in onResume. While it is non-null, onCameraChange does
     * nothing and onResume starts no search.
     */
    private JobStatus courierJobStatus;
    private SupportMapFragment mapFragment;
    /**
     * Point that vehicles are searched around: the camera target after a pan or search, or read
     * back from the map when still unset.
     */
    private LatLng centerLocation;
    private RideType rideType = RideType.COURIER;
    /**
     * Set to true by every onActivityResult, whatever the result code, and nothing in this class
     * sets it back to false. From then on onResume no longer restarts the search when
     * centerLocation is known, so searching resumes only through camera moves.
     */
    private boolean onResult = false;
    private Handler handler;
    /**
     * One field shared by the vehicle-search and fare-estimate progress dialogs; each response
     * dismisses whichever dialog it currently holds.
     */
    private ProgressDialog dialog;
    /**
     * Markers currently drawn for nearby vehicles, kept so that addMarkers can remove them before
     * drawing a new set.
     */
    private ArrayList<Marker> markerArrayList;
    private ImageView pinView;
    private RobotoEditText pickUpAddressDetailClick, pickUpLocation, pickupDetails, dropOffAddressDetailClick, dropOffLocation, pickUpExactAddress, dropOffExactAddress, dropOffDetails, itemDetails;
    private RobotoEditText recipientName;
    private RobotoTextView minTime;
    private LinearLayout lLayPickupCompanyHeader, lLayPickupComany, lLayExactPickup;
    private RobotoTextView btnNext;
    private ScrollView mainScrollView;

    private RadioGroup packageType;
    private RadioButton bike, bikeBox, van, smalltruck;
    private LinearLayout lLayExactDropOff, lLayDropOffComanyHeader, lLayDropOffComany;
    private RobotoEditText senderName;
    /**
     * Raw contact values. Sender values start from the logged-in passenger and receiver values
     * stay null until a contact is picked. Both validators treat null, empty or the literal text
     * "null" as missing.
     */
    private String strSendername, strSenderNumber, strRecipientName, strRecipientNumber;

    /**
     * True only between onServiceConnected and onServiceDisconnected; onDestroy unbinds only when
     * it is set.
     */
    private boolean bound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_courier_detail);

        /* Hidding the Actionbar*/
        getSupportActionBar().hide();
        this.mainScrollView = (ScrollView) findViewById(R.id.ScrollView);
        ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);

        // Lets the map under the scroll view be dragged. Down and move tell the scroll view not to
        // steal the gesture, and up hands scrolling back. Returning false for down and move leaves
        // the event unconsumed. Up and every other action return true.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean requestDisallow = false;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        //Disallow ScrollView to intercept touch events.
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        requestDisallow = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        mainScrollView.requestDisallowInterceptTouchEvent(false);
                        requestDisallow = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        requestDisallow = false;
                        break;

                    default:
                        return true;
                }

                return requestDisallow;
            }
        });

        // The tracking call runs once per creation of the screen. The API client must be built
        // here, before onStart calls connect on it.
        this.app = Hire1App.getHire1App();
        new MixPanelHelper().MixPanelCall(this, "View Courier");
        buildGoogleApiClient();

        handler = new Handler();
        pinView = (ImageView) findViewById(R.id.pinView);

        /* Clear the current location until a new fix arrives */
        app = (Hire1App) getApplication();
        // onLocationChanged acts only while the current location is null, so clearing it makes the
        // next fix, and only that fix, centre the map.
        app.setCurrentLocation(null);

        markerArrayList = new ArrayList<Marker>();

        ViewTreeObserver viewTreeObserver = pinView.getViewTreeObserver();

        if (viewTreeObserver.isAlive()) {
            // Runs on every layout pass and recomputes from the current height. For example, a pin
            // 80 px tall gets 12 px left padding and 40 px bottom padding, which lifts its image
            // within the view.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = pinView.getHeight();
                    pinView.setPadding(12, 0, 0, height / 2);
                }

            });
        }
        init();
    }

    private void init() {
        itemDetails = (RobotoEditText) findViewById(R.id.itemDetails);

        this.lLayExactPickup = (LinearLayout) findViewById(R.id.lLayExactPickup);
        // Hidden until setReceivedAddress has an address to show.
        this.lLayExactPickup.setVisibility(View.GONE);

        // Tapping the exact pickup row, or the field inside it, reveals the company header.
        // Tapping the header or the detail field then swaps it for the company section.
        lLayExactPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lLayPickupCompanyHeader.setVisibility(View.VISIBLE);
            }
        });
        /* Pick up (sender) details */
        this.lLayPickupCompanyHeader = (LinearLayout) findViewById(R.id.lLayPickupComanyHeader);
        this.lLayPickupCompanyHeader.setVisibility(View.GONE);
        this.lLayPickupComany = (LinearLayout) findViewById(R.id.lLayPickupComany);
        this.lLayPickupComany.setVisibility(View.GONE);
        pickUpExactAddress = (RobotoEditText) findViewById(R.id.pickUpExactAddress);
        pickUpExactAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lLayPickupCompanyHeader.setVisibility(View.VISIBLE);
            }
        });
        pickupDetails = (RobotoEditText) findViewById(R.id.pickUpDetails);
        pickUpAddressDetailClick = (RobotoEditText) findViewById(R.id.pickUpAddressDetailclick);
        pickUpAddressDetailClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookCourierDetailActivity.this.lLayPickupComany.setVisibility(View.VISIBLE);
                BookCourierDetailActivity.this.lLayPickupCompanyHeader.setVisibility(View.GONE);
            }
        });
        lLayPickupCompanyHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookCourierDetailActivity.this.lLayPickupComany.setVisibility(View.VISIBLE);
                BookCourierDetailActivity.this.lLayPickupCompanyHeader.setVisibility(View.GONE);
            }
        });
        /* Drop Off(Receiver) details */

        this.lLayExactDropOff = (LinearLayout) findViewById(R.id.lLayExactDropOff);
        this.lLayExactDropOff.setVisibility(View.GONE);
        this.lLayDropOffComanyHeader = (LinearLayout) findViewById(R.id.lLayDropOffComanyHeader);
        this.lLayDropOffComanyHeader.setVisibility(View.GONE);
        this.lLayDropOffComany = (LinearLayout) findViewById(R.id.lLayDropOffComany);
        this.lLayDropOffComany.setVisibility(View.GONE);
        lLayDropOffComanyHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookCourierDetailActivity.this.lLayDropOffComany.setVisibility(View.VISIBLE);
                BookCourierDetailActivity.this.lLayDropOffComanyHeader.setVisibility(View.GONE);
            }
        });
        dropOffAddressDetailClick = (RobotoEditText) findViewById(R.id.DropOffAddressDetailclick);
        dropOffAddressDetailClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookCourierDetailActivity.this.lLayDropOffComany.setVisibility(View.VISIBLE);
                BookCourierDetailActivity.this.lLayDropOffComanyHeader.setVisibility(View.GONE);
            }
        });
        dropOffLocation = (RobotoEditText) findViewById(R.id.dropOffPlace);
        // Opens the place picker for the drop-off. The exact drop-off row is shown now, and it is
        // filled when DROPOFF_PLACES_PICKER_RESULT returns. dropOffExactAddress is assigned
        // further down, which is fine because it is read only when the click happens.
        dropOffLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lLayExactDropOff.setVisibility(View.VISIBLE);
                lLayDropOffComanyHeader.setVisibility(View.VISIBLE);
                dropOffExactAddress.setVisibility(View.VISIBLE);
                Intent intent = new Intent(BookCourierDetailActivity.this, PlacesPickerActivity.class);
                startActivityForResult(intent, DROPOFF_PLACES_PICKER_RESULT);
            }
        });
        findViewById(R.id.btnSearchDropoffPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookCourierDetailActivity.this.lLayExactDropOff.setVisibility(View.VISIBLE);
                BookCourierDetailActivity.this.lLayDropOffComanyHeader.setVisibility(View.VISIBLE);
                dropOffExactAddress.setVisibility(View.VISIBLE);
                Intent intent = new Intent(BookCourierDetailActivity.this, PlacesPickerActivity.class);
                startActivityForResult(intent, DROPOFF_PLACES_PICKER_RESULT);
            }
        });
        dropOffExactAddress = (RobotoEditText) findViewById(R.id.dropOffExactAddress);
        dropOffDetails = (RobotoEditText) findViewById(R.id.dropOffDetails);

        recipientName = (RobotoEditText) findViewById(R.id.recipientName);
        // The picker is told which result code to return and which title to show. onActivityResult
        // reads RESULT_NAME and RESULT_NUMBER from its reply.
        recipientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookCourierDetailActivity.this, PickContactActivity.class);
                intent.putExtra("RESULT_CODE", RECEIVER_CONTACT_PICKER_RESULT);
                intent.putExtra("TITTLE", "Receiver");
                startActivityForResult(intent, RECEIVER_CONTACT_PICKER_RESULT);
            }
        });
        findViewById(R.id.openContactRecipient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookCourierDetailActivity.this, PickContactActivity.class);
                intent.putExtra("RESULT_CODE", RECEIVER_CONTACT_PICKER_RESULT);
                intent.putExtra("TITTLE", "Receiver");
                startActivityForResult(intent, RECEIVER_CONTACT_PICKER_RESULT);
            }
        });

        /* Package Type */
        this.bike = (RadioButton) findViewById(R.id.btnBike);
        bikeBox = (RadioButton) findViewById(R.id.btnBikeBox);
        van = (RadioButton) findViewById(R.id.btnVan);
        smalltruck = (RadioButton) findViewById(R.id.btnSmallTruck);
        packageType = (RadioGroup) findViewById(R.id.packageType);

        /* State the selected package type */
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
            case SMALL_TRUCK:
                smalltruck.setChecked(true);
                break;
            default:
                bike.setChecked(true);
                break;
        }

        /* Disable radio buttons until nearby vehicles are loaded */
        bike.setEnabled(false);
        bikeBox.setEnabled(false);
        van.setEnabled(false);
        smalltruck.setEnabled(false);

        // The listener is attached only after the initial setChecked calls above. Those calls
        // therefore do not trigger packageTypeChanged, which would open a dialog and touch the map
        // before it is set up.
        packageType.setOnCheckedChangeListener(this);

        this.pickUpLocation = (RobotoEditText) findViewById(R.id.pickUpPlace);
        // Shows a waiting text until setReceivedAddress replaces it with the address of the map
        // centre.
        pickUpLocation.setText(getString(R.string.waiting_for_location));
        lLayExactPickup.setVisibility(View.GONE);
        pickUpLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the next camera move as coming from a search, so that move skips the
                // reverse address look-up.
                isSearchedResults = true;
                Intent intent = new Intent(BookCourierDetailActivity.this, SearchActivity.class);
                intent.putExtra("PICKUPLOCATION", "PICKUP LOCATION");
                intent.putExtra("SELECTPICKUPLOCATION", "Select Pickup Location");
                startActivityForResult(intent, PLACES_SEARCH_RESULT);
            }
        });
        minTime = (RobotoTextView) findViewById(R.id.nearest);
        minTime.setText(getString(R.string.waiting_taxi));

        /* Search button */
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearchedResults = true;
                Intent intent = new Intent(BookCourierDetailActivity.this, SearchActivity.class);
                intent.putExtra("PICKUPLOCATION", "PICKUP LOCATION");
                intent.putExtra("SELECTPICKUPLOCATION", "Select Pickup Location");
                startActivityForResult(intent, PLACES_SEARCH_RESULT);
            }
        });

        senderName = (RobotoEditText) findViewById(R.id.senderName);
        // Prefills the sender as the passenger, displayed as "name (phone)". Picking a sender
        // contact replaces both the stored values and the text.
        strSendername = app.getPassenger().getName();
        strSenderNumber = app.getPassenger().getPhone();
        senderName.setText(strSendername + " (" + strSenderNumber + ")");
        senderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookCourierDetailActivity.this, PickContactActivity.class);
                intent.putExtra("RESULT_CODE", SENDER_CONTACT_PICKER_RESULT);
                intent.putExtra("TITTLE", "Sender");
                startActivityForResult(intent, SENDER_CONTACT_PICKER_RESULT);
            }
        });
        findViewById(R.id.openContactSender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookCourierDetailActivity.this, PickContactActivity.class);
                intent.putExtra("RESULT_CODE", SENDER_CONTACT_PICKER_RESULT);
                intent.putExtra("TITTLE", "Sender");
                startActivityForResult(intent, SENDER_CONTACT_PICKER_RESULT);
            }
        });


        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnNext = (RobotoTextView) findViewById(R.id.btnNext);
        // Disabled and dimmed until a search response from minimumTimeReceived enables it.
        btnNext.setEnabled(false);
        btnNext.setAlpha(.5f);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The field check runs first. Then a pickup field that still shows the no-location
                // text is rejected even though it is non-empty.
                if (validationCheck()) {
                    /* Check Pick Up Location is set properly */
                    if (pickUpLocation.getText().toString().equals(getString(R.string.no_location))) {
                        Crouton.makeText(BookCourierDetailActivity.this, "Please select a valid address.", Style.ALERT).show();
                    } else {
                        // The event is built from the stored vehicle type and the nearest-time
                        // text as it reads now.
                        confirmPackageType(new CourierEvents.PackageTypeConfirmEvent(app.getCourierType(), minTime.getText().toString()));
                    }
                }
            }
        });
    }


    /**
     * Stops the repeating search and the location updates before anything is validated, so both
     * stay stopped even when validation fails. If validation passes, the Courier is saved in the
     * application object before the estimate request goes out.
     */
    public void confirmPackageType(CourierEvents.PackageTypeConfirmEvent event) {
        /* Stop searching for vehicles */
        handler.removeCallbacks(searchVehicleRunnable);
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        String senderNameTxt = "",
                senderNumberTxt = "",
                receiverNameTxt = "",
                receiverNumberTxt = "";

        // The four contact values default to empty here, so a receiver that was never picked fails
        // validation and is flagged on the form.
        if (strSendername != null && !strSendername.isEmpty() && !strSendername.equals("null")) {
            senderNameTxt = strSendername.trim();
        }
        if (strSenderNumber != null && !strSenderNumber.isEmpty() && !strSenderNumber.equals("null")) {
            senderNumberTxt = strSenderNumber.trim();
        }
        if (strRecipientName != null && !strRecipientName.isEmpty() && !strRecipientName.equals("null")) {
            receiverNameTxt = strRecipientName.trim();
        }
        if (strRecipientNumber != null && !strRecipientNumber.isEmpty() && !strRecipientNumber.equals("null")) {
            receiverNumberTxt = strRecipientNumber.trim();
        }
        // Every form value is trimmed, so a field holding only spaces counts as empty.
        String itemDetailsTxt = itemDetails.getText().toString().trim();
        String pickUpLocationTxt = pickUpLocation.getText().toString().trim();
        String pickUpExactTxt = pickUpExactAddress.getText().toString().trim();
        String pickUpDetailsTxt = pickupDetails.getText().toString().trim();
        String dropOffLocationTxt = dropOffLocation.getText().toString().trim();
        String dropOffExactTxt = dropOffExactAddress.getText().toString().trim();
        String dropOffDetailsTxt = dropOffDetails.getText().toString().trim();

        boolean validated = validateCourierDetails(senderNameTxt, senderNumberTxt, receiverNameTxt, receiverNumberTxt, itemDetailsTxt, pickUpLocationTxt, pickUpExactTxt, dropOffLocationTxt, dropOffExactTxt);

        if (validated) {
            // Pickup and drop-off points come from the application object, not from the text
            // fields. The pickup is the last searched point and the drop-off is the last place
            // returned by the drop-off picker.
            FairEstimateBody body = new FairEstimateBody(app.getCourierType(), new Hire1Location(app.getPickUpLocation()), new Hire1Location(app.getDropOffLocation()));
            Courier courier = new Courier();
            courier.setSenderName(senderNameTxt);
            // Numbers are normalised before storing; see updateNumber.
            courier.setSenderNumber(updateNumber(senderNumberTxt));
            courier.setReceiverName(receiverNameTxt);
            courier.setReceiverNumber(updateNumber(receiverNumberTxt));
            courier.setItemDetails(itemDetailsTxt);
            courier.setPickUpLocation(new Hire1Location(app.getPickUpLocation()));
            courier.setDropOffLocation(new Hire1Location(app.getDropOffLocation()));
            courier.setPickUpApproximate(pickUpLocationTxt);
            courier.setPickUpExact(pickUpExactTxt);
            courier.setPickUpDetails(pickUpDetailsTxt);
            courier.setDropOffApproximate(dropOffLocationTxt);
            courier.setDropOffExact(dropOffExactTxt);
            courier.setDropOffDetails(dropOffDetailsTxt);

            app.saveCourier(courier);
            getFairEstimate(body);
        }
    }

    /**
     * Runs the same validator on the same fields as confirmPackageType but builds nothing. Its
     * only effect beyond the result is the error marks and focus it sets on the form.
     */
    private boolean validationCheck() {

        // These defaults are non-empty, so the sender and receiver name checks in
        // validateCourierDetails pass here even when no contact has been picked.
        // confirmPackageType repeats the check with empty defaults, and that check does flag them.
        String senderNameTxt = "null",
                senderNumberTxt = "null",
                receiverNameTxt = "nul",
                receiverNumberTxt = "null";
        if (strSendername != null && !strSendername.isEmpty() && !strSendername.equals("null")) {
            senderNameTxt = strSendername.trim();
        }
        if (strSenderNumber != null && !strSenderNumber.isEmpty() && !strSenderNumber.equals("null")) {
            senderNumberTxt = strSenderNumber.trim();
        }
        if (strRecipientName != null && !strRecipientName.isEmpty() && !strRecipientName.equals("null")) {
            receiverNameTxt = strRecipientName.trim();
        }
        if (strRecipientNumber != null && !strRecipientNumber.isEmpty() && !strRecipientNumber.equals("null")) {
            receiverNumberTxt = strRecipientNumber.trim();
        }
        String itemDetailsTxt = itemDetails.getText().toString().trim();
        String pickUpLocationTxt = pickUpLocation.getText().toString().trim();
        String pickUpExactTxt = pickUpExactAddress.getText().toString().trim();
        String pickUpDetailsTxt = pickupDetails.getText().toString().trim();
        String dropOffLocationTxt = dropOffLocation.getText().toString().trim();
        String dropOffExactTxt = dropOffExactAddress.getText().toString().trim();
        String dropOffDetailsTxt = dropOffDetails.getText().toString().trim();
        return validateCourierDetails(senderNameTxt, senderNumberTxt, receiverNameTxt, receiverNumberTxt, itemDetailsTxt, pickUpLocationTxt, pickUpExactTxt, dropOffLocationTxt, dropOffExactTxt);
    }

    /**
     * Build a Google API Client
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
    public void onCheckedChanged(RadioGroup group, int checkedId) {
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
            case R.id.btnSmallTruck:
                app.setCourierType(VehicleType.SMALL_TRUCK);
                break;
            default:
                break;
        }
        packageTypeChanged(new CourierEvents.PackageTypeChangeEvent(app.getCourierType()));
    }

    /**
     * Shows a blocking progress dialog and moves the camera back to the stored pickup point. The
     * new type is searched once onCameraChange restarts the search, and the search response closes
     * the dialog.
     */
    public void packageTypeChanged(final CourierEvents.PackageTypeChangeEvent event) {

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.gettingvehiclesnearyou));
        s.setSpan(new CustomTypefaceSpan(this, "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog = ProgressDialog.show(this, null, s, true, false);

        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        }
        GoogleMap googleMap = mapFragment.getMap();
        // Records the current camera target before the camera move, so the search has a point even
        // before a camera callback arrives.
        centerLocation = googleMap.getCameraPosition().target;
        showPickUpLocation(googleMap, app.getPickUpLocation());
    }

    /**
     * Runs on the main thread, either directly from the callers or through handler. Each run
     * searches once and schedules the next run.
     */
    private Runnable searchVehicleRunnable = new Runnable() {
        @Override
        public void run() {

            // A latitude of exactly 0 is treated as not set, and the point is read back from the
            // map's current camera target.
            if (centerLocation == null || centerLocation.latitude == 0) {
                if (mapFragment == null) {
                    mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                }
                GoogleMap googleMap = mapFragment.getMap();
                centerLocation = googleMap.getCameraPosition().target;
            }

            showNearByVehicles(app.getCourierType(), centerLocation);
            // Reposts itself, so searching repeats every NEARBY_TIMER ms (15 000 ms = 15 s) until
            // removeCallbacks is called in onPause, confirmPackageType or before a restart.
            handler.postDelayed(this, NEARBY_TIMER);
        }

    };

    @Override
    public void onConnected(Bundle bundle) {
        // Updates come at about NEARBY_TIMER (15 s) but no faster than every 5000 ms, and are
        // delivered to onLocationChanged until confirmPackageType removes them.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(NEARBY_TIMER);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Crashlytics.log(Log.WARN, "GoogleAPIClient", "ConnectionSuspended : " + i);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix while online is used. Later fixes find the current location already
        // set and neither move the map nor restart anything. A fix that arrives offline is dropped
        // and the location stays null, so the next online fix is used.
        if (app.isOnline() && (location != null) && (app.getCurrentLocation() == null)) {
            Log.d(getPackageName(), "Courier LastLocation : Lat " + location.getLatitude());
            Log.d(getPackageName(), "Courier LastLocation : Lon " + location.getLongitude());
            app.setCurrentLocation(location);
            setUpMapIfNeeded(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Enables the my-location layer and applies the screen's top and bottom padding before moving
     * the camera. The map treats the centre of the padded area as the camera target, so the
     * searched point is that centre.
     */
    private void setUpMapIfNeeded(LatLng location) {

        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        }

        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());

        showPickUpLocation(googleMap, location);
    }

    /**
     * Registered in showPickUpLocation, so pans before the first pickup is shown do nothing. While
     * no courier job is in progress, every camera move restarts the search at the new target at
     * once, and the pending delayed run is removed first so runs do not pile up.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        System.out.println(" onCameraChange " + courierJobStatus);
        if (courierJobStatus == null) {

            if (!isSearchedResults) {
                centerLocation = cameraPosition.target;
                // The target goes to the address service both as a started job and as a bound
                // connection. Binding is how the activity registers to receive the address through
                // onAddressReceive.
                Intent intent = new Intent(this, lk.hire1.passenger.FetchAddressIntentService.class);
                intent.putExtra("LOCATION", cameraPosition.target);
                startService(intent);
                Intent service = new Intent(this, lk.hire1.passenger.FetchAddressIntentService.class);
                bindService(service, mConnection, Context.BIND_AUTO_CREATE);
                handler.removeCallbacks(searchVehicleRunnable);
                searchVehicleRunnable.run();
            } else {
                // Consumes the search flag. This move came from a chosen place whose address
                // setReceivedAddress already applied, so only the vehicle search is restarted.
                isSearchedResults = false;
                centerLocation = cameraPosition.target;
                handler.removeCallbacks(searchVehicleRunnable);
                searchVehicleRunnable.run();
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service object, and registering this activity routes its
            // addresses to onAddressReceive.
            lk.hire1.passenger.FetchAddressIntentService.LocalBinder binder = (lk.hire1.passenger.FetchAddressIntentService.LocalBinder) service;
            lk.hire1.passenger.FetchAddressIntentService fetchAddressIntentService = binder.getServiceInstance();
            fetchAddressIntentService.registerClient(BookCourierDetailActivity.this);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };


    /**
     * Callers include the address service and the Places callback, so the views are updated on the
     * UI thread. The same address fills both the approximate and the exact pickup fields and is
     * stored in the application object, and the exact pickup row is then shown.
     */
    private void setReceivedAddress(final String address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.setPickUpLocationAddress(address);
                pickUpLocation.setText(address);
                pickUpExactAddress.setText(address);
                lLayExactPickup.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Crashlytics.log(Log.ERROR, "GoogleAPIClient", "ConnectionFailed");
    }

    /**
     * A null map is replaced by the fragment's map. MapsInitializer is called before the camera
     * update factory is used. The camera is moved to zoom 17 and this activity is set as the
     * camera listener, which starts the pan, look-up and search cycle.
     */
    private void showPickUpLocation(GoogleMap googleMap, LatLng latLng) {

        if (googleMap == null) {
            if (mapFragment == null) {
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            }
            googleMap = mapFragment.getMap();
        }

        MapsInitializer.initialize(this);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
        googleMap.setOnCameraChangeListener(this);
    }

    /**
     * Stores the searched point as the pickup location and asks the server for nearby vehicles of
     * the given type. The response updates fares, the nearest-time text, the buttons and the
     * markers.
     */
    private void showNearByVehicles(final VehicleType packageType, final LatLng latLng) {
        if (!app.isOnline()) {
            Crouton.makeText(BookCourierDetailActivity.this, "No internet connection.", Style.ALERT).show();
            // No search runs, so nothing else would close the waiting dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }
        // The searched point becomes the app's pickup location. confirmPackageType later sends
        // this location in the booking and the fare request. When offline, the early return leaves
        // the previous pickup unchanged.
        this.app.setPickUpLocation(latLng);

        Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
        // The callback may run after several searches have started. Each response dismisses
        // whatever dialog the field holds and redraws markers for its own type.
        hire1BaseOperation.showNearByVehicles(packageType, latLng, rideType, new APIAsyncResult<ShowNearByResponse>() {
            @Override
            public void onSuccessfulResponse(int resultCode, final ShowNearByResponse showNearByResponse) {
                Log.w(getPackageName(), "ShowNearByResponse : ");

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Fixed and additional fares are kept in the application object for later screens.
                // A response without data only closes the dialog.
                if (showNearByResponse.getData() != null) {
                    app.setFixedFair(showNearByResponse.getData().getFixedFare());
                    app.setAdditionalFair(showNearByResponse.getData().getAdditionalFare());

                    final ArrayList<Hire1Location> list = showNearByResponse.getData().getLocations();
                    Log.v(getPackageName(), "No of Taxis available : " + list.size());

                    /* No Taxis available */
                    if (list.size() == 0) {
                        // Sentinels for minimumTimeReceived: -99 means no vehicles, and -1 means
                        // vehicles without an arrival time (only then is the list passed). Any
                        // other value is minutes.
                        minimumTimeReceived(-99, null);
                    } else {
                        /* Taxis available, but time not available */
                        if (showNearByResponse.getData().getDriverArrivalTime() == null) {
                            minimumTimeReceived(-1, list);
                        } else {
                        /* Taxis available, and time is available */
                            app.setMinTime(showNearByResponse.getData().getDriverArrivalTime());
                            // The arrival time is stored in the application object, and
                            // minimumTimeReceived is given the value read back from it.
                            minimumTimeReceived(app.getMinTime(), null);
                        }
                    }
                    // Runs for empty lists too, so an empty result still clears the markers of the
                    // previous search.
                    addMarkers(list, packageType);
                }
            }

            @Override
            public void onFailureResponse(int resultCode, Hire1Error error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Crashlytics.log(Log.ERROR, "showNearByVehicles", error.getMessage());
                requestFailed(new LocationEvents.RequestFailedEvent());
                // A 401 is taken as a lost login: the user is logged out after the failure is
                // shown.
                if (error.getHttpCode() == 401) {
                    logOutUser();
                }
            }
        });
    }

    /**
     * Chooses the text for the nearest-vehicle line from the sentinel or minutes value and, in
     * every case, enables Next and the type buttons. Worked cases: -1 with 3 vehicles formats the
     * "around" text with 3, while time 0 and time 1 both format the singular text with 1. Time 7
     * formats the "nearest" text with 7.
     */
    public void minimumTimeReceived(final int time, final ArrayList<Hire1Location> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Next button is enabled even with no vehicles, since the request is queued.
                // Only requestFailed disables it.
                if (time == -99) { // no taxis available

                    minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);

                } else if (time == -1) {// Taxis available, but time not available
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    // A list of exactly one vehicle uses the singular form of the text.
                    if (list.size() == 1) {
                        minTime.setText(String.format(getString(R.string.around1), list.size()));
                    } else {
                        minTime.setText(String.format(getString(R.string.around), list.size()));
                    }
                } else if (time == 0 || time == 1) {
                    /* Taxis available, and time is available */
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);

                    minTime.setText(String.format(getString(R.string.nearest1), 1));
                } else {
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    minTime.setText(String.format(getString(R.string.nearest), time));
                }
                bike.setEnabled(true);
                bikeBox.setEnabled(true);
                van.setEnabled(true);
                smalltruck.setEnabled(true);
            }
        });
    }

    /**
     * Re-enables the type buttons so another type can be tried, but keeps Next disabled and
     * dimmed.
     */
    public void requestFailed(LocationEvents.RequestFailedEvent event) {
        bike.setEnabled(true);
        bikeBox.setEnabled(true);
        van.setEnabled(true);
        smalltruck.setEnabled(true);

        minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
        btnNext.setEnabled(false);
        btnNext.setAlpha(.5f);
    }


    /**
     * Picks the icon for the vehicle type, with the generic pin for any other type. It then
     * removes the previous markers right away and adds the new ones once the map is ready, one per
     * location. For example, a list of three locations leaves three markers in markerArrayList.
     */
    private void addMarkers(final ArrayList<Hire1Location> list, final VehicleType type) {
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
            case SMALL_TRUCK:
                pin = BitmapDescriptorFactory.fromResource(R.drawable.map_small_truck);
                break;
            default:
                break;
        }

        // The old markers are removed, from the map and the list, before the new ones are drawn.
        if (markerArrayList.size() > 0) {
            for (Marker marker : markerArrayList) {
                marker.remove();
            }
            markerArrayList.clear();
        }

        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        }

        final BitmapDescriptor finalPin = pin;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The my-location layer and padding are set again here, so they hold even if no
                // location fix has set up the map yet.
                googleMap.setMyLocationEnabled(true);
                googleMap.setPadding(0, app.getTopHeightCourier(), 0, app.getBottomHeightCourier());

                for (Hire1Location location : list) {
                    Marker m = googleMap.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).icon(finalPin));
                    markerArrayList.add(m);
                }
            }
        });

    }

    /**
     * Clears stored login data at once, then after 2000 ms opens the login screen and closes this
     * one.
     */
    private void logOutUser() {
        app.deleteLoginData();
        /* Post Delayed */
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(BookCourierDetailActivity.this, AuthActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Check if the internet connection is there before getting list of taxis */
        if (!app.isOnline()) {
            Crouton.makeText(BookCourierDetailActivity.this, "No internet connection.", Style.ALERT).show();
            return;
        }

        /* Check if GPS is enabled. If not Show dialog Box*/
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            showNoGPSError();
            return;
        }

        courierJobStatus = this.app.getCourierJobStatus();
        if (courierJobStatus != null) {
            Log.v(getPackageName(), "Courier In Progress : Status : " + courierJobStatus.toString());
        } else if ((centerLocation != null) && !onResult) {
            handler.removeCallbacks(searchVehicleRunnable);
            searchVehicleRunnable.run();
        } else if (centerLocation == null) {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

            SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.gettingvehiclesnearyou));
            s.setSpan(new CustomTypefaceSpan(getApplicationContext(), "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // One still waiting from an earlier resume is closed, as the field keeps only the
            // newest.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = ProgressDialog.show(this, null, s, true, false);
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        // Stops the repeating search while the screen is not visible; onResume or the next camera
        // move starts it again.
        handler.removeCallbacks(searchVehicleRunnable);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connect the client.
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
        super.onActivityResult(requestCode, resultCode, data);
        // Set before the result code is checked, so a cancelled picker also counts as a result.
        onResult = true;

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SENDER_CONTACT_PICKER_RESULT:
                    // The raw values are stored for the validators, and the field shows them as
                    // "name (number)".
                    strSendername = data.getStringExtra("RESULT_NAME");
                    strSenderNumber = data.getStringExtra("RESULT_NUMBER");
                    senderName.setText(data.getStringExtra("RESULT_NAME") + " (" + data.getStringExtra("RESULT_NUMBER") + ")");
                    break;
                case RECEIVER_CONTACT_PICKER_RESULT:
                    strRecipientName = data.getStringExtra("RESULT_NAME");
                    strRecipientNumber = data.getStringExtra("RESULT_NUMBER");
                    recipientName.setText(data.getStringExtra("RESULT_NAME") + " (" + data.getStringExtra("RESULT_NUMBER") + ")");
                    break;
                case PICKUP_PLACES_PICKER_RESULT:
                    String address = data.getStringExtra("address");
                    pickUpLocation.setText(address);
                    pickUpExactAddress.setText(address);
                    app.setPickUpLocationAddress(address);
                    // Missing coordinates default to 0, 0.
                    app.setPickUpLocation(new LatLng(data.getDoubleExtra("lat", 0d), data.getDoubleExtra("lng", 0d)));
                    pickUpLocation.setError(null);
                    break;
                case DROPOFF_PLACES_PICKER_RESULT:
                    String dropOffAddress = data.getStringExtra("address");
                    dropOffLocation.setText(dropOffAddress);
                    dropOffExactAddress.setText(dropOffAddress);
                    dropOffExactAddress.setVisibility(View.VISIBLE);
                    app.setDropOffLocationAddress(dropOffAddress);
                    // This is the only place in this class that sets the drop-off point used later
                    // by the estimate and the Courier.
                    app.setDropOffLocation(new LatLng(data.getDoubleExtra("lat", 0d), data.getDoubleExtra("lng", 0d)));
                    dropOffLocation.setError(null);
                    break;
                case PLACES_SEARCH_RESULT:
                    String placeId = data.getStringExtra("id");
                    // Looks up the chosen place through the Places API. Its name and address
                    // become the pickup text, and the camera move that follows triggers
                    // onCameraChange, which, with isSearchedResults set, restarts the search at
                    // the place.
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
                    placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(PlaceBuffer places) {
                            // An empty buffer, from a failed look-up, changes nothing.
                            if (places != null && places.getCount() > 0) {
                                final Place place = places.get(0);
                                Log.w(getPackageName(), "Place ID : " + place.getId());
                                Log.w(getPackageName(), "Place Address : " + place.getAddress());
                                Log.w(getPackageName(), "Place Latitude : " + place.getLatLng().latitude);
                                Log.w(getPackageName(), "Place Longitude : " + place.getLatLng().longitude);
                                Log.w(getPackageName(), "Place Name : " + place.getName());
                                Log.w(getPackageName(), "Place Locale : " + place.getLocale().toString());
                                setReceivedAddress(place.getName().toString() + " " + place.getAddress());
                                // The map may not be looked up yet when no location fix has come.
                                if (mapFragment == null) {
                                    mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                                }
                                showPickUpLocation(mapFragment.getMap(), new LatLng(place.getLatLng().latitude, place.getLatLng().longitude));
                            }
                            // The buffer is released whether or not it held a place.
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

    /* If GPS is not enabled user must be given a prompt to enable it */
    private void showNoGPSError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please enable GPS to continue.")
                .setCancelable(false)
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        BookCourierDetailActivity.this.startActivity(new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        BookCourierDetailActivity.this.finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressLint("CommitTransaction")
    private void addFragment(final Fragment fragment) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.mapContainer, fragment, fragment.getClass().getSimpleName());
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }


    /**
     * Returns true only when every checked field is non-empty. Inside, "invalid" is set to true
     * when a field fails, and the result is its negation. Sender and receiver numbers are not
     * checked here. Each passing field has its error cleared, so a second call removes marks left
     * by the first.
     */
    private boolean validateCourierDetails(String senderNameTxt, String senderNumberTxt, String receiverNameTxt, String receiverNumberTxt,
                                           String itemDetailsTxt, String pickUpLocationTxt, String pickUpExactTxt, String dropOffLocationTxt, String dropOffExactTxt) {
        boolean invalid = false;
        // Every failing check overwrites focusView, so focus lands on the last failing field in
        // check order. For example, with both the sender name and the exact drop-off empty, the
        // exact drop-off field gets focus.
        View focusView = null;

        if (senderNameTxt.isEmpty()) {
            invalid = true;
            senderName.setError("Enter Valid Name");
            focusView = senderName;
        } else {
            senderName.setError(null);
        }

        if (receiverNameTxt.isEmpty()) {
            invalid = true;
            recipientName.setError("Enter Valid Name");
            focusView = recipientName;
        } else {
            recipientName.setError(null);
        }

        if (itemDetailsTxt.isEmpty()) {
            invalid = true;
            itemDetails.setError("Enter Valid description");
            focusView = itemDetails;
        } else {
            itemDetails.setError(null);
        }

        if (pickUpLocationTxt.isEmpty()) {
            invalid = true;
            pickUpLocation.setError("Enter Valid address");
            focusView = pickUpLocation;
        } else {
            pickUpLocation.setError(null);
        }

        if (pickUpExactTxt.isEmpty()) {
            invalid = true;
            pickUpExactAddress.setError("Enter Valid address");
            focusView = pickUpExactAddress;
        } else {
            pickUpExactAddress.setError(null);
        }

        if (dropOffLocationTxt.isEmpty()) {
            invalid = true;
            dropOffLocation.setError("Enter Valid address");
            focusView = dropOffLocation;
        } else {
            dropOffLocation.setError(null);
        }

        if (dropOffExactTxt.isEmpty()) {
            invalid = true;
            dropOffExactAddress.setError("Enter Valid address");
            focusView = dropOffExactAddress;
        } else {
            dropOffExactAddress.setError(null);
        }

        /* If there is an error set the focus so the user could see the problem field */
        if (invalid) {
            // Non-null here, because every check that sets invalid also sets focusView.
            focusView.requestFocus();
        }

        return !invalid;
    }

    /**
     * Rewrites the "+94" prefix to "0" for numbers that start with "+" and are not 10 characters
     * long. For example, "+94123456789" (12 characters) becomes "0123456789". A 10-character
     * number, or one without "+", is returned as is.
     */
    private String updateNumber(String no) {
        if ((no.length() != 10) && no.startsWith("+")) {
            return no.replace("+94", "0");
        }
        return no;
    }

    /**
     * Offline, nothing is sent and no dialog is shown, though the Courier is already saved.
     * Otherwise a blocking dialog is shown while the estimate is requested, and on success the
     * estimate data goes to the confirmation screen as the parcelable "data".
     */
    private void getFairEstimate(FairEstimateBody body) {
        /* Check if the internet connection is there before fetching the estimate */
        if (!app.isOnline()) {
            Crouton.makeText(BookCourierDetailActivity.this, "No internet connection.", Style.ALERT).show();
            return;
        }

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.fetchingcourierestimate));
        s.setSpan(new CustomTypefaceSpan(getApplicationContext(), "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.dialog = ProgressDialog.show(this, null, s, true, false);

        Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
        hire1BaseOperation.getFairEstimates(body, new APIAsyncResult<FairEstimationResponse>() {
            @Override
            public void onSuccessfulResponse(int resultCode, FairEstimationResponse fairEstimationResponse) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                FairEstimationData data = fairEstimationResponse.getData();
                Log.d(getPackageName(), "Estimation : " + data.getCourierFare());
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", data);
                Intent intent = new Intent(BookCourierDetailActivity.this, CourierDetailConfirmActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onFailureResponse(int resultCode, Hire1Error error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Log.e(getPackageName(), "Estimation Error : " + error.getMessage());
                Crouton.makeText(BookCourierDetailActivity.this, error.getMessage(), Style.ALERT).show();
                // A 401 code is taken as a lost login: the error text is shown and the user is
                // logged out.
                if (error.getCode() == 401) {
                    logOutUser();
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
        // Unbinds only while a connection is held, so an unbound connection is never released.
        if (mConnection != null && bound) {
            unbindService(mConnection);
            bound = false;
        }
    }
}
