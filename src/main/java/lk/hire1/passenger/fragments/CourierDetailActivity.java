/*
 * Collects a courier request (sender, recipient, item, and pickup and drop-off text) and prefills
 * parts of it from the shared Hire1App state: the logged-in passenger, the pickup address and the
 * current location. Contact-picker and places-picker results come back through onActivityResult,
 * which fills the form fields and updates the drop-off coordinates held in the app object.
 * Pressing Next validates the form, builds a Courier and saves it in the app, then requests a fare
 * estimate using the app's pickup and drop-off coordinates. On success the estimate data is sent
 * to CourierDetailConfirmActivity. On failure the first server error is shown, and a 401 status
 * clears the login and moves to AuthActivity after a delay.
 */
package lk.hire1.passenger.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import lk.hire1.passenger.AuthActivity;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.MixPanelHelper;
import lk.hire1.passenger.PlacesPickerActivity;
import lk.hire1.passenger.R;
import lk.hire1.passenger.api.CourierEndPoints;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.FairEstimateBody;
import lk.hire1.passenger.data.FairEstimationData;
import lk.hire1.passenger.data.FairEstimationResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.Passenger;
import lk.hire1.passenger.models.Contact;
import lk.hire1.passenger.models.Courier;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class CourierDetailActivity extends Activity {

    /**
     * Request codes that tell onActivityResult which picker returned; the three values must stay
     * distinct or one picker's result would be handled as another's.
     */
    private static final int SENDER_CONTACT_PICKER_RESULT = 1001;
    private static final int RECEIVER_CONTACT_PICKER_RESULT = 1002;
    private static final int PLACES_PICKER_RESULT = 1003;

    /**
     * Bundle key under which the Parcelable estimate data is passed to the confirm screen.
     */
    private static final String ARG_PARAM = "data";

    private RelativeLayout rl_dropOffPlaceClick;
    private RobotoTextView btnNext;

    private RobotoEditText senderNumber, senderName, recipientNumber, recipientName;
    private RobotoEditText itemDetails, pickUpLocation, pickUpExact, pickUpDetails, dropOffLocation, dropOffExact, dropOffDetails;

    /**
     * Used only by the error-body log in the estimate failure callback; the other logs use the
     * package name as their tag.
     */
    private String TAG = "lk.hire1.passenger";

    private Hire1App app;
    /**
     * Shown while the fare request is running, and dismissed at the start of both the success and
     * failure callbacks.
     */
    private ProgressDialog dialog;


    public static CourierDetailActivity newInstance() {
        return new CourierDetailActivity();
    }

    //Retrieving contact details

    public static Contact getContact(int reqCode, int resultCode, Intent data, Activity activity) {

        // Returns null when the cursor has no row or the raw number is empty. The cursor is closed
        // on every path. The stored number is the normalized one, or the raw one without it.
        Uri contactUri = data.getData();
        // Created before the cursor is read; it is replaced with null on both failure paths, so
        // callers only have to check for null.
        Contact contact = new Contact();

        // The query() code to retrieve the contact.
        Cursor c = activity.getContentResolver().query(contactUri, null, null, null, null);

        // Make sure the cursor is not empty and move to the first row.
        if (c.moveToFirst()) {

            // Get the column indices for the data we want.
            int nameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            // Get the contact name.
            String name = c.getString(nameIndex);
            contact.setName(name);

            // These Phone columns resolve because launchContactPicker asks for a phone item, so
            // the returned URI points at a phone data row rather than a contact.
            int normalizedPhoneNumberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            int phoneNumberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phoneNumber = c.getString(phoneNumberIndex);
            String normalizedPhoneNumber = c.getString(normalizedPhoneNumberIndex);

            Log.d("GetContact", "Phone number: " + phoneNumber + " norm: " + normalizedPhoneNumber);

            // If there is no phone number, log the error.
            if (phoneNumber.isEmpty()) {

                Log.e("GetContact", "Got no phone numbers for contact: " + name);
                c.close();
                // A null result makes onActivityResult leave the name and number fields unchanged.
                contact = null;
            } else {

                // Store the number.
                contact.setName(name);
                // The normalized form carries a leading + country code, for example a 12-character
                // +94 number, which validation and updateNumber then handle.
                contact.setNumber(normalizedPhoneNumber != null ? normalizedPhoneNumber : phoneNumber);

                // Close the cursor.
                c.close();
            }
        } else {

            // If the cursor was empty, there is no contact.

            c.close();
            contact = null;
        }

        // Return the contact name and number.
        return contact;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_courier_detail);
        app = ((Hire1App) getApplication());

        MixPanelHelper mixPanelHelper = new MixPanelHelper();
        // The analytics event for opening the form is sent before any views are wired.
        mixPanelHelper.MixPanelCall(this, "View Courier Form");

        // Must run after setContentView, because init and baseFunctions look up views in this
        // layout.
        init();

    }

    private void init() {

        senderNumber = (RobotoEditText) findViewById(R.id.senderPhoneNumber);
        senderName = (RobotoEditText) findViewById(R.id.senderName);
        recipientNumber = (RobotoEditText) findViewById(R.id.recipientNumber);
        recipientName = (RobotoEditText) findViewById(R.id.recipientName);
        itemDetails = (RobotoEditText) findViewById(R.id.itemDetails);
        pickUpLocation = (RobotoEditText) findViewById(R.id.pickUpPlace);
        pickUpExact = (RobotoEditText) findViewById(R.id.pickUpExactAddress);
        pickUpDetails = (RobotoEditText) findViewById(R.id.pickUpAddressDetail);
        dropOffLocation = (RobotoEditText) findViewById(R.id.dropOffPlace);
        dropOffExact = (RobotoEditText) findViewById(R.id.dropOffExactAddress);
        dropOffDetails = (RobotoEditText) findViewById(R.id.dropOffDetails);

        // Runs after every field above is assigned, because it writes prefilled text into them.
        baseFunctions();

    }

    private void baseFunctions() {

        // Both this row and openDropPlacePicker below open the same places picker with the same
        // request code, so their results are handled identically.
        rl_dropOffPlaceClick = (RelativeLayout) findViewById(R.id.rl_dropOffPlaceClick);
        rl_dropOffPlaceClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CourierDetailActivity.this, PlacesPickerActivity.class);
                startActivityForResult(intent, PLACES_PICKER_RESULT);
            }
        });

        Passenger passenger = app.getPassenger();
        // The approximate and exact pickup fields both start with the same app-held address, and
        // the user can then refine the exact one.
        pickUpLocation.setText(app.getPickUpLocationAddress());
        pickUpExact.setText(app.getPickUpLocationAddress());
        // Drop-off coordinates start at the current location. If the user types the drop-off text
        // instead of using the picker, these coordinates stay in effect for the estimate and the
        // saved courier.
        app.setDropOffLocation(new LatLng(app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude()));
        // Sender details are prefilled from the logged-in passenger and can still be edited or
        // replaced from contacts.
        senderName.setText(passenger.getName());
        senderNumber.setText(passenger.getPhone());

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnNext = (RobotoTextView) findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String senderNameTxt = senderName.getText().toString();
                String senderNumberTxt = senderNumber.getText().toString();
                String receiverNameTxt = recipientName.getText().toString();
                String receiverNumberTxt = recipientNumber.getText().toString();
                String itemDetailsTxt = itemDetails.getText().toString();
                String pickUpLocationTxt = pickUpLocation.getText().toString();
                String pickUpExactTxt = pickUpExact.getText().toString();
                // The pickup and drop-off detail texts are read here but not passed to validation,
                // so they may be left empty.
                String pickUpDetailsTxt = pickUpDetails.getText().toString();
                String dropOffLocationTxt = dropOffLocation.getText().toString();
                String dropOffExactTxt = dropOffExact.getText().toString();
                String dropOffDetailsTxt = dropOffDetails.getText().toString();

                boolean validated = validateCourierDetails(senderNameTxt, senderNumberTxt, receiverNameTxt, receiverNumberTxt,
                        itemDetailsTxt, pickUpLocationTxt, pickUpExactTxt, dropOffLocationTxt, dropOffExactTxt);

                if(validated) {

                    // The fare body uses the coordinates held in the app object, not the typed
                    // address text, so editing the address fields alone does not change the
                    // estimate.
                    FairEstimateBody body = new FairEstimateBody(app.getCourierType(), new Hire1Location(app.getPickUpLocation()),
                            new Hire1Location(app.getDropOffLocation()));

                    Courier courier = new Courier();
                    courier.setSenderName(senderNameTxt);
                    // Numbers in +94 form are stored in local 0-prefixed form; see updateNumber.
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

                    // The courier is saved before the estimate request, so it stays stored even
                    // when the device is offline or the request fails.
                    app.saveCourier(courier);
                    getFairEstimate(body);

                }
            }
        });

        findViewById(R.id.openContactSender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchContactPicker(SENDER_CONTACT_PICKER_RESULT);
            }
        });

        findViewById(R.id.openContactRecipient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchContactPicker(RECEIVER_CONTACT_PICKER_RESULT);
            }
        });

        findViewById(R.id.openDropPlacePicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CourierDetailActivity.this, PlacesPickerActivity.class);
                startActivityForResult(intent, PLACES_PICKER_RESULT);
            }
        });
    }

    public String getAddressFromLanLat(double latitude, double longitude) {

        // Returns the fixed fallback text when the geocoder throws or finds no address. Otherwise
        // it joins all address lines of the first match with single spaces.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        String finalAddress = "unable to find location";

        try {

            // Asks for at most one result, so only the best match is used.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() != 0)  // length of the list is the number of found addresses
        {
            Address address = addresses.get(0);

            StringBuilder sb = new StringBuilder();
            // getMaxAddressLineIndex() is the index of the last line, so it is included
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                sb.append(address.getAddressLine(i)).append(" ");
            }
            finalAddress = sb.toString().trim();
        }

        return finalAddress;
    }

    //contacts

    public void launchContactPicker(int requestCode) {

        // setType clears the Contacts URI set on the line above, so the picker is driven by the
        // phone item type alone and returns a phone data row, as getContact expects.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        startActivityForResult(contactPickerIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Contact contact;
        Uri results;

        // A cancelled picker only logs a warning, and every field keeps its previous value.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case SENDER_CONTACT_PICKER_RESULT:
                    results = data.getData();
                    Log.v(getPackageName(), "Got a result: "
                            + results.toString());
                    contact = getContact(requestCode, resultCode, data, this);
                    if ( contact != null ) {
                        senderNumber.setText(contact.getNumber());
                        senderName.setText(contact.getName());
                        // Clears error markers left by an earlier failed Next press, because the
                        // fields now hold picked values.
                        senderNumber.setError(null);
                        senderName.setError(null);
                    }
                    break;
                case RECEIVER_CONTACT_PICKER_RESULT :
                    results = data.getData();
                    Log.v(getPackageName(), "Got a result: "
                            + results.toString());
                    contact = getContact(requestCode, resultCode, data, this);
                    if (contact != null) {
                        recipientNumber.setText(contact.getNumber());
                        recipientName.setText(contact.getName());
                        recipientName.setError(null);
                        recipientNumber.setError(null);
                    }
                    break;
                case PLACES_PICKER_RESULT :
                    // The picker returns the address text and lat and lng extras; a missing
                    // coordinate extra defaults to 0.
                    String address = data.getStringExtra("address");
                    dropOffLocation.setText(address);
                    dropOffExact.setText(address);
                    app.setDropOffLocationAddress(address);
                    // Updating the app's drop-off coordinates here is what the fare request reads
                    // later, not the text set above.
                    app.setDropOffLocation(new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)));
                    dropOffLocation.setError(null);
                    dropOffExact.setError(null);
                    // Focus moves to the optional drop-off details, the next field the user would
                    // fill.
                    dropOffDetails.requestFocus();
                    break;
                default:
                    break;

            }

        } else {

            Log.w(getPackageName(), "Warning: activity result not ok");
        }
    }


    private boolean validateCourierDetails(String senderNameTxt, String senderNumberTxt, String receiverNameTxt,
                                           String receiverNumberTxt, String itemDetailsTxt, String pickUpLocationTxt,
                                           String pickUpExactTxt, String dropOffLocationTxt, String dropOffExactTxt) {
        // Every check runs without stopping at the first failure, so all errors are marked at
        // once. focusView ends up on the last failing field in check order: with an empty sender
        // name and an empty drop-off exact, focus goes to drop-off exact.
        boolean isError = false;
        View focusView = null;

        // Check for a valid name.
        if (senderNameTxt.isEmpty()) {
            isError = true;
            senderName.setError("Enter Valid Name");
            focusView = senderName;
        } else {
            senderName.setError(null);
        }

        // Sender number rules: a number starting with + must be 12 characters and one starting
        // with 0 must be 10. Any other non-empty text passes, so a 9-digit number without a prefix
        // is accepted.
        if (senderNumberTxt.isEmpty()) {
            isError = true;
            senderNumber.setError("Phone number should not be empty");
            focusView = senderNumber;
        } else if (senderNumberTxt.startsWith("+") && senderNumberTxt.length() != 12) {
            isError = true;
            senderNumber.setError("Invalid Phone number");
            focusView = senderNumber;
        } else if (senderNumberTxt.startsWith("0") && senderNumberTxt.length() != 10) {
            isError = true;
            senderNumber.setError("Invalid Phone number");
            focusView = senderNumber;
        } else {
            senderNumber.setError(null);
        }

        // Check for a valid name.
        if (receiverNameTxt.isEmpty()) {
            isError = true;
            recipientName.setError("Enter Valid Name");
            focusView = recipientName;
        } else {
            recipientName.setError(null);
        }
        // Recipient rules are stricter: only 10 or 12 characters are allowed. A 12-character
        // number must start with +947 and a 10-character one must start with 0, so an 11-character
        // number, or a 12-character one starting +941, is rejected.
        if (receiverNumberTxt.isEmpty()) {
            isError = true;
            recipientNumber.setError("Phone number should not be empty");
            focusView = recipientNumber;
        } else if (receiverNumberTxt.length() != 12 && receiverNumberTxt.length() !=10) {
            isError = true;
            recipientNumber.setError("Invalid mobile number");
            focusView = recipientNumber;
        } else if ( receiverNumberTxt.length() == 12 && !receiverNumberTxt.startsWith("+947")) {
            isError = true;
            recipientNumber.setError("Invalid mobile number");
            focusView = recipientNumber;
        } else if ( receiverNumberTxt.length() == 10 && !receiverNumberTxt.startsWith("0")) {
            isError = true;
            recipientNumber.setError("Invalid mobile number");
            focusView = recipientNumber;
        }else {
            recipientNumber.setError(null);
        }

        if (itemDetailsTxt.isEmpty()) {
            isError = true;
            itemDetails.setError("Enter Valid description");
            focusView = itemDetails;
        } else {
            itemDetails.setError(null);
        }

        if(pickUpLocationTxt.isEmpty()) {
            isError = true;
            pickUpLocation.setError("Enter Valid address");
            focusView = pickUpLocation;
        } else {
            pickUpLocation.setError(null);
        }

        if(pickUpExactTxt.isEmpty()) {
            isError = true;
            pickUpExact.setError("Enter Valid address");
            focusView = pickUpExact;
        } else {
            pickUpExact.setError(null);
        }

        if(dropOffLocationTxt.isEmpty()) {
            isError = true;
            dropOffLocation.setError("Enter Valid address");
            focusView = dropOffLocation;
        } else {
            dropOffLocation.setError(null);
        }

        if(dropOffExactTxt.isEmpty()) {
            isError = true;
            dropOffExact.setError("Enter Valid address");
            focusView = dropOffExact;
        } else {
            dropOffExact.setError(null);
        }


        if (isError) {
            // focusView is non-null whenever isError is true, because each failing branch assigns
            // both.
            focusView.requestFocus();
        }
        return !isError;

    }

    private String updateNumber(String no) {

        // A + number that is not 10 characters has +94 replaced by 0. For example, a 12-character
        // +94 mobile number becomes a 10-character number starting with 0. A + number without +94
        // is returned unchanged, because replace finds nothing to swap.
        if(no.length() != 10 && no.startsWith("+")) {
            return no.replace("+94", "0");
        } else {
            return no;
        }
    }

    private void getFairEstimate(FairEstimateBody body) {

        // When offline, only the alert is shown and no request is made; the courier saved earlier
        // remains in the app.
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {

            dialog = ProgressDialog.show(this, null, "Fetching courier estimate...");

            // A client is built for this call from an empty string, the GET verb and a path that
            // embeds the package type. The same package type is also the first argument of
            // getFairEstimates.
            CourierEndPoints api = app.getRetrofitClient("", "GET",
                    String.format("/passenger/courier/fare-estimate/%s", body.getPackageType())).create(CourierEndPoints.class);

            api.getFairEstimates(body.getPackageType(), body.getPickupLocation().getLatitude(),
                    body.getPickupLocation().getLongitude(),
                    body.getDropLocation().getLatitude(),
                    body.getDropLocation().getLongitude(),
                    new Callback<FairEstimationResponse>() {
                        @Override
                        public void success(FairEstimationResponse fairEstimationResponse, Response response) {

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            FairEstimationData data = fairEstimationResponse.getData();
                            Log.d(getPackageName(), "Estimation : " + data.getCourierFare());

                            Bundle bundle = new Bundle();
                            // putParcelable requires FairEstimationData to be Parcelable; the
                            // confirm screen receives it under ARG_PARAM.
                            bundle.putParcelable(ARG_PARAM, data);
                            Intent intent = new Intent(CourierDetailActivity.this, CourierDetailConfirmActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);

                        }

                        @Override
                        public void failure(RetrofitError error) {

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.e(getPackageName(), "Estimation Error : " + error.getMessage());
                            ErrorResponse errorResponse;
                            Hire1Error hire1Error;

                            try {
                                // The error body is read as raw bytes and parsed as ErrorResponse
                                // JSON. A missing HTTP response on a network error, a body of
                                // another type, unparsable JSON or an empty error list all end in
                                // the catch below, and then no message is shown.
                                String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                                Log.e(TAG, "Hire1Error JSON : " + json );
                                Gson gson = new Gson();
                                errorResponse = gson.fromJson(json, ErrorResponse.class);
                                // Only the first error's message is shown, even when the server
                                // returns several.
                                hire1Error = errorResponse.getHire1Errors().get(0);
                                Crouton.makeText(CourierDetailActivity.this, hire1Error.getMessage(), Style.ALERT).show();

                                // The 401 check runs after the alert is shown, so the user sees
                                // the server message before being logged out.
                                if (error.getResponse().getStatus() == 401) {
                                    logOutUser();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }



                        }
                    });
        }
    }

    private void logOutUser() {

        // Login data is cleared at once, while the switch to AuthActivity waits.
        app.deleteLoginData();

        //Starting a new Intent
        Handler handler = new Handler();
        // During the 2000 ms delay the alert stays visible on this screen. AuthActivity then
        // starts and this activity finishes, so back navigation does not return to the form.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent nextScreen = new Intent(CourierDetailActivity.this, AuthActivity.class);

                startActivity(nextScreen);
                CourierDetailActivity.this.finish();
            }
        }, 2000);
    }
}
