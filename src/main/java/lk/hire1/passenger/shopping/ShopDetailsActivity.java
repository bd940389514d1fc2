/*
 * Collects a shopping-delivery request (recipient, pickup address, items to buy, estimated cost
 * and drop-off place), validates it, stores it as a Shopping record in the shared Hire1App, and
 * then asks the server for a fare estimate. The pickup address and coordinates come from app
 * state. The drop-off is chosen in PlacesPickerActivity, and onActivityResult writes it both into
 * the fields and into the app's drop-off coordinates. The static isback flag decides whether
 * onCreate resets the drop-off to the current location. The estimate request and the saved record
 * read the same app pickup and drop-off locations, so whatever app state holds when Next is
 * pressed is what gets priced. A successful estimate opens ShopDetailConfirmActivity with the
 * returned data.
 */
package lk.hire1.passenger.shopping;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.model.LatLng;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.PlacesPickerActivity;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.FairEstimateBody;
import lk.hire1.passenger.data.FairEstimationData;
import lk.hire1.passenger.data.FairEstimationResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.models.Contact;
import lk.hire1.passenger.models.Shopping;
import lk.hire1.passenger.rest.APIAsyncResult;
import lk.hire1.passenger.rest.Hire1BaseOperation;
import lk.hire1.passenger.util.CustomTypefaceSpan;
import lk.hire1.passenger.util.OauthUtil;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

public class ShopDetailsActivity extends Activity {


    /**
     * Key under which the FairEstimationData is put into the Intent extras that start the confirm
     * screen.
     */
    private static final String ARG_PARAM = "data";
    /**
     * Request codes that tell results apart in onActivityResult; they must stay distinct from each
     * other.
     */
    private static final int SENDER_CONTACT_PICKER_RESULT = 1001;
    private static final int RECEIVER_CONTACT_PICKER_RESULT = 1002;
    private static final int PLACES_PICKER_RESULT = 1003;
    private RobotoEditText recipientNumber;
    private RobotoEditText recipientName;
    private RobotoEditText pickUpLocation;
    private RobotoEditText dropOffDetails;
    private ProgressDialog dialog;
    private RobotoTextView btnNext;
    /**
     * Static, so it is shared by every instance of this activity; onCreate reads it to decide
     * whether to keep the existing drop-off, and touching the drop-off field clears it.
     */
    public static boolean isback = false;
    private RobotoEditText itemsToby;
    private RobotoEditText estimatedCost;
    private RobotoEditText dropOffLocation;
    private RobotoEditText dropOffExact;
    private Hire1App app;
    private String TAG = "lk.hire1.passenger";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_shoping_detail);
        app = Hire1App.getHire1App();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        recipientNumber = (RobotoEditText) findViewById(R.id.recipientNumber);
        // Prefills the recipient with the passenger's own phone and name, so by default the
        // passenger receives the delivery.
        recipientNumber.setText(app.getPassenger().getPhone());
        recipientName = (RobotoEditText) findViewById(R.id.recipientName);
        recipientName.setText(app.getPassenger().getName());
        pickUpLocation = (RobotoEditText) findViewById(R.id.pickUpPlace);
        pickUpLocation.setTypeface(pickUpLocation.getTypeface(), Typeface.BOLD);
        itemsToby = (RobotoEditText) findViewById(R.id.itemsToby);
        estimatedCost = (RobotoEditText) findViewById(R.id.estimatedCost);
        dropOffLocation = (RobotoEditText) findViewById(R.id.dropOffPlace);
        dropOffExact = (RobotoEditText) findViewById(R.id.dropOffExactAddress);
        dropOffDetails = (RobotoEditText) findViewById(R.id.dropOffDetails);
        // make drop off location textview non editable
        dropOffLocation.setKeyListener(null);
        // Because the key listener was removed above, touching the field is the way to set the
        // drop-off from it; the picker result comes back in the PLACES_PICKER_RESULT branch of
        // onActivityResult.
        dropOffLocation.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isback = false;
                boolean used = false;
                // Reacting only to ACTION_DOWN opens one picker per touch instead of one for each
                // move and up event; returning true consumes that down event, so the field's own
                // touch handling does not run for it.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    Intent i = new Intent(ShopDetailsActivity.this, PlacesPickerActivity.class);
                    startActivityForResult(i, PLACES_PICKER_RESULT);
                    used = true;
                }

                return used;
            }
        });
        // get the pickup address from hire1 app
        pickUpLocation.setText(app.getPickUpLocationAddress());
        // default the drop off location to the current location unless coming back
        if(!isback)
            app.setDropOffLocation(new LatLng(app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude()));


        // Leaves without saving anything typed here; the app state already set, such as the
        // drop-off location, stays as it is.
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
                // get the information from the ui
                String receiverNameTxt = recipientName.getText().toString();
                String receiverNumberTxt = recipientNumber.getText().toString();
                String pickUpLocationTxt = pickUpLocation.getText().toString();
                String ItemsTxt = itemsToby.getText().toString();
                String estimatedCostTxt = estimatedCost.getText().toString();
                String dropOffLocationTxt = dropOffLocation.getText().toString();
                String dropOffExactTxt = dropOffExact.getText().toString();
                String dropOffDetailsTxt = dropOffDetails.getText().toString();
                // validate the entered details
                boolean validated = validateCourierDetails(receiverNameTxt, receiverNumberTxt, pickUpLocationTxt, ItemsTxt, estimatedCostTxt, dropOffLocationTxt, dropOffExactTxt);
                if (validated) {
                    // Prices the trip from the app's stored pickup and drop-off coordinates, not
                    // from the typed address text, so the drop-off priced is the last one the
                    // picker or onCreate stored.
                    FairEstimateBody body = new FairEstimateBody(app.getCourierType(), new Hire1Location(app.getPickUpLocation()), new Hire1Location(app.getDropOffLocation()));
                    Shopping shopping = new Shopping();
                    shopping.setCustomerId(app.getPassenger().getId());
                    shopping.setPickUpLocation(new Hire1Location(app.getPickUpLocation()));
                    shopping.setDropOffLocation(new Hire1Location(app.getDropOffLocation()));
                    shopping.setExactAddressPickup(pickUpLocationTxt);
                    shopping.setShopList(ItemsTxt);
                    shopping.setEstimatedCost(estimatedCostTxt);
                    shopping.setCustomerName(recipientName.getText().toString());
                    shopping.setCustomerContactNumber(recipientNumber.getText().toString());
                    shopping.setApproxAddressDropOff(dropOffLocationTxt);
                    shopping.setExactAddressDropOff(dropOffExactTxt);
                    shopping.setAddressDetailDropOff(dropOffDetailsTxt);
                    // The record is saved before the estimate request, so it is in app state even
                    // when there is no connection or the request fails.
                    app.saveShopping(shopping);
                    getFairEstimate(body);

                }

            }
        });
        findViewById(R.id.openContactRecipient).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.e(TAG, "onClick: funtion will be implemented in near future");
            }

        });
        // A second way into the same picker; it uses the same request code, so its result goes
        // through the same branch as the touch on the drop-off field.
        findViewById(R.id.openDropPlacePicker).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println(" PLACES_PICKER_RESULT ");
                Intent i = new Intent(ShopDetailsActivity.this, PlacesPickerActivity.class);
                startActivityForResult(i, PLACES_PICKER_RESULT);
            }
        });
    }
    /**
     * Returns null when the picked URI yields no row or the contact has an empty phone number. The
     * cursor is closed on every path. The stored number is the normalized one when there is one,
     * else the raw number that was checked for emptiness.
     */
    public static Contact getContact(int reqCode, int resultCode, Intent data, Activity activity) {
        Uri contactUri = data.getData();
        Contact contact = new Contact();
        Cursor c = activity.getContentResolver().query(contactUri, null, null, null, null);
        // Only the first row of the picked URI is read.
        if (c.moveToFirst()) {

            int nameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            String name = c.getString(nameIndex);
            contact.setName(name);
            int normalizedPhoneNumberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            int phoneNumberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phoneNumber = c.getString(phoneNumberIndex);
            String normalizedPhoneNumber = c.getString(normalizedPhoneNumberIndex);
            Log.d("GetContact", "Phone number: " + phoneNumber + " norm: " + normalizedPhoneNumber);
            if (phoneNumber.isEmpty()) {
                Log.e("GetContact", "Got no phone numbers for contact: " + name);
                c.close();
                contact = null;
            } else {
                contact.setName(name);
                contact.setNumber(normalizedPhoneNumber != null ? normalizedPhoneNumber : phoneNumber);
                c.close();
            }
        } else {
            c.close();
            contact = null;
        }
        return contact;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK only logs, so backing out of the picker leaves the
        // fields and the app's drop-off unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SENDER_CONTACT_PICKER_RESULT:
                    Uri pickCurrentContact = data.getData();
                    Log.v(getPackageName(), "Got a result: "
                            + pickCurrentContact.toString());
                    getContact(requestCode, resultCode, data, this);
                    break;
                case RECEIVER_CONTACT_PICKER_RESULT:
                    Uri pickedContact = data.getData();
                    Log.v(getPackageName(), "Got a result: "
                            + pickedContact.toString());
                    // A null contact (no row, or an empty number) leaves the current recipient
                    // fields as they were.
                    Contact receiver = getContact(requestCode, resultCode, data, this);
                    if (receiver != null) {
                        recipientNumber.setText(receiver.getNumber());
                        recipientName.setText(receiver.getName());
                        // Clears errors left by an earlier failed validation, since the fields now
                        // hold picked values.
                        recipientName.setError(null);
                        recipientNumber.setError(null);
                    }
                    break;

                case PLACES_PICKER_RESULT:
                    // Reads the extras "address", "lat" and "lng" from the picker result; missing
                    // coordinates default to 0, which gives the point (0, 0).
                    String address = data.getStringExtra("address");
                    dropOffLocation.setText(address);
                    // The picked address fills both the approximate and the exact field, and the
                    // user can then refine the exact one.
                    dropOffExact.setText(address);
                    app.setDropOffLocationAddress(address);
                    // Updating app state here is what makes the next fare estimate and the saved
                    // Shopping record use the picked point.
                    app.setDropOffLocation(new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)));
                    dropOffLocation.setError(null);
                    dropOffExact.setError(null);
                    // Moves the cursor to the details field, the one left to fill after a place is
                    // picked.
                    dropOffDetails.requestFocus();
                    break;
            }
        } else {
            Log.w(getPackageName(), "Warning: activity result not ok");
        }
    }

    /**
     * Checks every field, not stopping at the first failure, and sets an error on each bad field
     * while clearing it on good ones, so errors from an earlier attempt disappear. Each failure
     * overwrites focusView, so the last failing field in check order gets focus: with an empty
     * name and an empty exact drop-off, focus goes to dropOffExact. The drop-off details text is
     * not checked, so it may be empty.
     */
    private boolean validateCourierDetails(String receiverNameTxt, String receiverNumberTxt, String pickUpLocationTxt,
                                           String ItemsTxt, String estimatedCostTxt, String dropOffLocationTxt, String dropOffExactTxt) {
        boolean invalid = false;
        View focusView = null;
        if (receiverNameTxt.isEmpty()) {
            invalid = true;
            recipientName.setError("Enter Valid Name");
            focusView = recipientName;
        } else {
            recipientName.setError(null);
        }
        if (receiverNumberTxt.isEmpty()) {
            invalid = true;
            recipientNumber.setError("Phone number should not be empty");
            focusView = recipientNumber;
        } else if (receiverNumberTxt.length() != 12 && receiverNumberTxt.length() != 10) {
            invalid = true;
            recipientNumber.setError("Invalid mobile number");
            focusView = recipientNumber;
        } else if (receiverNumberTxt.length() == 12 && !receiverNumberTxt.startsWith("+947")) {
            invalid = true;
            recipientNumber.setError("Invalid mobile number");
            focusView = recipientNumber;
        } else if (receiverNumberTxt.length() == 10 && !receiverNumberTxt.startsWith("07")) {
            invalid = true;
            recipientNumber.setError("Invalid mobile number");
            focusView = recipientNumber;
        } else {
            recipientNumber.setError(null);
        }
        if (pickUpLocationTxt.isEmpty()) {
            invalid = true;
            pickUpLocation.setError("Enter Valid address");
            focusView = pickUpLocation;
        } else {
            pickUpLocation.setError(null);
        }
        if (ItemsTxt.isEmpty()) {
            invalid = true;
            itemsToby.setError("Enter Valid Items");
            focusView = itemsToby;
        } else {
            itemsToby.setError(null);
        }
        if (estimatedCostTxt.isEmpty()) {
            invalid = true;
            estimatedCost.setError("Enter Valid Cost");
            focusView = estimatedCost;
        } else {
            estimatedCost.setError(null);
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
            dropOffExact.setError("Enter Valid address");
            focusView = dropOffExact;
        } else {
            dropOffExact.setError(null);
        }
        // Every branch that sets invalid also sets focusView, so focusView is non-null here.
        if (invalid)
            focusView.requestFocus();
        return !invalid;
    }

    /**
     * A number that is not 10 characters long and starts with "+" has every "+94" replaced by "0",
     * so "+94771234567" becomes "0771234567". A 10-character number, or one without a leading "+",
     * is returned unchanged.
     */
    private String updateNumber(String no) {

        return no.length() != 10 && no.startsWith("+") ? no.replace("+94", "0") : no;
    }

    // get the fair estimate
    private void getFairEstimate(FairEstimateBody body) {
        // stop if the internet is not connected
        if (!app.isOnline()) {
            // Returns before the progress dialog is created, so no dialog is left showing when
            // offline.
            Crouton.makeText(ShopDetailsActivity.this, "No internet connection.", Style.ALERT).show();
            return;
        }
        // Builds the dialog message as a span in the Roboto regular font loaded from assets.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.gettingdeliveryestimate));
        s.setSpan(new CustomTypefaceSpan(getApplicationContext(), "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Indeterminate and not cancelable: the user cannot dismiss it, so only the two callbacks
        // below close it.
        dialog = ProgressDialog.show(this, null, s, true, false);
        Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
        hire1BaseOperation.getFairEstimates(body, new APIAsyncResult<FairEstimationResponse>() {
            @Override
            public void onSuccessfulResponse(int resultCode, FairEstimationResponse fairEstimationResponse) {

                // Both callbacks dismiss the dialog before acting on the response, so it is gone
                // before the next screen opens or the error is shown.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                FairEstimationData data = fairEstimationResponse.getData();
                Log.d(getPackageName(), "Estimation : " + data.getCourierFare());
                Bundle bundle = new Bundle();
                // The estimate data goes to the confirm screen as a Parcelable under ARG_PARAM.
                bundle.putParcelable(ShopDetailsActivity.ARG_PARAM, data);
                Intent intent = new Intent(ShopDetailsActivity.this, ShopDetailConfirmActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onFailureResponse(int resultCode, Hire1Error error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Log.e(getPackageName(), "Estimation Error : " + error.getMessage());
                Crouton.makeText(ShopDetailsActivity.this, error.getMessage(), Style.ALERT).show();
                // A 401 code leads to a logout through OauthUtil, after the error message has been
                // shown.
                if (error.getCode() == 401) {
                    OauthUtil.logOutUser(app, ShopDetailsActivity.this);
                }
            }
        });
    }

}
