/*
 * Collects the details of a shopping courier order (recipient, pickup shop address, items,
 * estimated cost and drop-off) and hands them on through the event bus. onCreateView pre-fills the
 * recipient from the signed-in passenger and the pickup text from Hire1App, and sets the app's
 * drop-off coordinates to the current position. Tapping the drop-off field launches
 * PlacesPickerActivity, and onActivityResult writes the chosen address into the form and the
 * chosen coordinates into Hire1App. The Next button validates the form, then posts a fare-estimate
 * body built from the app's pickup and drop-off coordinates together with a Shopping that holds
 * the typed text.
 */
package lk.hire1.passenger.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.PlacesPickerActivity;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.FairEstimateBody;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.events.ShopEvents;
import lk.hire1.passenger.models.Contact;
import lk.hire1.passenger.models.Shopping;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

public class ShopDetailFragment extends BaseFragment {

    /**
     * The three request codes are distinct so onActivityResult can tell which started activity is
     * answering.
     */
    private static final int PLACES_PICKER_RESULT = 1003;
    private static final int SENDER_CONTACT_PICKER_RESULT = 1001;
    private static final int RECEIVER_CONTACT_PICKER_RESULT = 1002;


    private String TAG = "lk.hire1.passenger";
    // for UI views
    private RobotoEditText pickUpLocation, itemsToby, dropOffLocation, dropOffExact, dropOffDetails, recipientName, recipientNumber, estimatedCost;
    private RobotoTextView btnNext;

    private Hire1App app;

    public ShopDetailFragment() {
        // Required empty public constructor
    }

    /**
     * No arguments are needed, because all starting values come from Hire1App in onCreateView.
     */
    public static ShopDetailFragment newInstance() {
        return new ShopDetailFragment();
    }


    /**
     * Reads the first row of the picked contact. Returns null when the cursor is empty or the raw
     * number is empty. Otherwise the contact holds the display name and the normalized number, or
     * the raw one when it has no normalized form. The cursor is closed on every path before returning.
     */
    public static Contact getContact(int reqCode, int resultCode, Intent data, Activity activity) {
        Uri contactUri = data.getData();
        Contact contact = new Contact();

        // The picked URI is queried with no projection, so every column is returned and the Phone
        // columns below are looked up by name.
        Cursor c = activity.getContentResolver().query(contactUri, null, null, null, null);

        if (c.moveToFirst()) {
            // Get the contact name
            int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String name = c.getString(nameIndex);
            contact.setName(name);

            // Check if this contact has a phone number
            int normalizedPhoneNumberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            int phoneNumberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phoneNumber = c.getString(phoneNumberIndex);
            String normalizedPhoneNumber = c.getString(normalizedPhoneNumberIndex);

            Log.d("GetContact", "Phone number: " + phoneNumber + " norm: " + normalizedPhoneNumber);

            // Only the raw number is checked for emptiness, while the normalized number is what
            // gets stored when there is one.
            if (phoneNumber.isEmpty()) {
                Log.e("GetContact", "Got no phone numbers for contact: " + name);
                c.close();
                contact = null;
            } else {
                contact.setName(name);
                // The raw number is non-empty on this path, so the stored number is never null: it
                // is the normalized form when present, else the raw one.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hire1App is cached here because onCreateView and the click handlers read and write the
        // shared pickup, drop-off and passenger state through it.
        app = ((Hire1App) getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_shoping_detail, container, false);

        recipientNumber = (RobotoEditText) rootView.findViewById(R.id.recipientNumber);
        // Recipient name and number default to the passenger's own, so an order for oneself needs
        // no typing.
        recipientNumber.setText(app.getPassenger().getPhone());
        recipientName = (RobotoEditText) rootView.findViewById(R.id.recipientName);
        recipientName.setText(app.getPassenger().getName());
        pickUpLocation = (RobotoEditText) rootView.findViewById(R.id.pickUpPlace);
        pickUpLocation.setTypeface(pickUpLocation.getTypeface(), Typeface.BOLD);
        itemsToby = (RobotoEditText) rootView.findViewById(R.id.itemsToby);
        estimatedCost = (RobotoEditText) rootView.findViewById(R.id.estimatedCost);
        dropOffLocation = (RobotoEditText) rootView.findViewById(R.id.dropOffPlace);
        dropOffExact = (RobotoEditText) rootView.findViewById(R.id.dropOffExactAddress);
        dropOffDetails = (RobotoEditText) rootView.findViewById(R.id.dropOffDetails);
        // Removing the key listener stops typing into the drop-off field, leaving the place picker
        // result as the way it gets filled.
        dropOffLocation.setKeyListener(null);

        dropOffLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isConsumed = false;
                // Returning true on the down event consumes the gesture, so the tap opens the
                // picker instead of reaching the field; every other action returns false and
                // passes through.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(getActivity(), PlacesPickerActivity.class);
                    startActivityForResult(intent, PLACES_PICKER_RESULT);

                    isConsumed = true;
                }
                return isConsumed;
            }
        });
        app.getPassenger();
        pickUpLocation.setText(app.getPickUpLocationAddress());
        // Drop-off coordinates start at the device's current position and are replaced only when
        // the place picker returns a result.
        app.setDropOffLocation(new LatLng(app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude()));

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does not pop the back stack here; it posts ResumeSearchEvent and leaves the
                // navigation to that event's subscriber.
                Hire1EventBus.post(new ShopEvents.ResumeSearchEvent());
            }
        });

        btnNext = (RobotoTextView) rootView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean validated = false;

                // Texts are read at click time, so any picker result or edit made before the tap
                // is included.
                String receiverNameTxt = recipientName.getText().toString();
                String receiverNumberTxt = recipientNumber.getText().toString();
                String pickUpLocationTxt = pickUpLocation.getText().toString();
                String itemsTxt = itemsToby.getText().toString();
                String estimatedCostTxt = estimatedCost.getText().toString();
                String dropOffLocationTxt = dropOffLocation.getText().toString();
                String dropOffExactTxt = dropOffExact.getText().toString();
                String dropOffDetailsTxt = dropOffDetails.getText().toString();

                // Estimated cost and drop-off details are not passed to validation, so either may
                // be empty when the Shopping is built, while the confirm screen later parses the
                // estimated cost as a number.
                validated = validateCourierDetails(receiverNameTxt, receiverNumberTxt, pickUpLocationTxt, itemsTxt, dropOffLocationTxt, dropOffExactTxt);

                if (validated) {
                    // The fare estimate uses the coordinates stored in Hire1App, not the address
                    // text, so it reflects the last picked drop-off or the current-position
                    // default.
                    FairEstimateBody body = new FairEstimateBody(app.getCourierType(), new Hire1Location(app.getPickUpLocation()), new Hire1Location(app.getDropOffLocation()));
                    Shopping shopping = new Shopping();
                    shopping.setCustomerId(app.getPassenger().getId());
                    shopping.setPickUpLocation(new Hire1Location(app.getPickUpLocation()));
                    shopping.setDropOffLocation(new Hire1Location(app.getDropOffLocation()));
                    shopping.setExactAddressPickup(pickUpLocationTxt);
                    shopping.setShopList(itemsTxt);
                    shopping.setEstimatedCost(estimatedCostTxt);
                    shopping.setCustomerName(recipientName.getText().toString());
                    shopping.setCustomerContactNumber(recipientNumber.getText().toString());
                    shopping.setApproxAddressDropOff(dropOffLocationTxt);
                    shopping.setExactAddressDropOff(dropOffExactTxt);
                    shopping.setAddressDetailDropOff(dropOffDetailsTxt);

                    // Posting this event is the only effect of a valid Next; this fragment neither
                    // navigates nor requests the fare itself.
                    Hire1EventBus.post(new ShopEvents.ShopDetailConfirmFragment(body, shopping));
                }

            }
        });

        rootView.findViewById(R.id.openContactRecipient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "onClick: funtion will be implemented in near future");
            }
        });

        rootView.findViewById(R.id.openDropPlacePicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PlacesPickerActivity.class);
            }
        });

        return rootView;
    }

    /**
     * Reverse-geocodes one coordinate pair into a single line of text. It asks for at most one
     * result; an IOException leaves the list null, and a null or empty list yields "unable to find
     * location". Otherwise the first address's lines are joined with spaces, so lines "12 Main St"
     * and "Town" give "12 Main St Town".
     */
    public String getAddressFromLanLat(double latitude, double longitude) {

        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        List<Address> addresses = null;
        try {

            addresses = geocoder
                    .getFromLocation(latitude,longitude, 1);

        } catch (IOException e) {
            // Catch network or other I/O problems.
            e.printStackTrace();
        }
        String addressText = "";

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {

            addressText = "unable to find location";

        } else {

            Address address = addresses.get(0);

            // getMaxAddressLineIndex() is the index of the last line, so include it
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                sb.append(address.getAddressLine(i));
                sb.append(" ");
            }

            // Trimming drops the space appended after the last line; an address with no lines has
            // a maximum index of -1, so the loop does not run and the result is empty.
            addressText = sb.toString().trim();

        }


        return addressText;
    }

    /**
     * The phone content type asks the picker for a phone-number row, which is what getContact
     * reads; the caller's request code decides how onActivityResult applies the result.
     */
    public void launchContactPicker(int requestCode) {
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, requestCode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the fragment's root view, which exists by now because
        // onCreateView returned it, and it is used to hide any keyboard left open when the screen
        // appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK only logs a warning and changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SENDER_CONTACT_PICKER_RESULT:
                    Uri result = data.getData();
                    Log.v(getActivity().getPackageName(), "Got a result: "
                            + result.toString());
                    Contact sender = getContact(requestCode, resultCode, data, getActivity());
                    break;
                case RECEIVER_CONTACT_PICKER_RESULT:
                    Uri receiverResult = data.getData();
                    Log.v(getActivity().getPackageName(), "Got a result: "
                            + receiverResult.toString());
                    // A null contact, from an empty cursor or an empty raw number, leaves the
                    // recipient fields as they were; otherwise both are replaced and their errors
                    // cleared.
                    Contact receiver = getContact(requestCode, resultCode, data, getActivity());
                    if (receiver != null) {
                        recipientNumber.setText(receiver.getNumber());
                        recipientName.setText(receiver.getName());

                        recipientName.setError(null);
                        recipientNumber.setError(null);
                    }
                    break;
                case PLACES_PICKER_RESULT:
                    // The picker returns the address and coordinates as extras, and a missing lat
                    // or lng falls back to 0. The same address fills both the approximate and
                    // exact drop-off fields and is stored in Hire1App with the new coordinates,
                    // then focus moves to the details field.
                    String address = data.getStringExtra("address");
                    dropOffLocation.setText(address);
                    dropOffExact.setText(address);
                    app.setDropOffLocationAddress(address);
                    app.setDropOffLocation(new LatLng(data.getDoubleExtra("lat", 0d), data.getDoubleExtra("lng", 0d)));
                    dropOffLocation.setError(null);
                    dropOffExact.setError(null);
                    dropOffDetails.requestFocus();

                    break;
                default:
                    break;
            }
        } else {
            Log.w(getActivity().getPackageName(), "Warning: activity result not ok");
        }
    }

    /**
     * Checks every field rather than stopping at the first failure, so all invalid fields show
     * their errors at once. Each failure overwrites focusView, so focus lands on the last failing
     * field in check order; a missing name plus an empty exact address puts focus on the exact
     * address. Returns true only when no check failed.
     */
    private boolean validateCourierDetails(String receiverNameTxt, String receiverNumberTxt, String pickUpLocationTxt, String itemsTxt, String dropOffLocationTxt, String dropOffExactTxt) {

        // flags
        boolean invalid = false;

        // flag for focus
        View focusView = null;

        // validate receiver name
        if (receiverNameTxt.isEmpty()) {
            invalid = true;
            recipientName.setError("Enter Valid Name");
            focusView = recipientName;
        } else {
            recipientName.setError(null);
        }

        // validate receiver mobile number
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

        // validate pick up location
        if (pickUpLocationTxt.isEmpty()) {
            invalid = true;
            pickUpLocation.setError("Enter Valid address");
            focusView = pickUpLocation;
        } else {
            pickUpLocation.setError(null);
        }
        // validate items to buy
        if (itemsTxt.isEmpty()) {
            invalid = true;
            itemsToby.setError("Enter Valid Items");
            focusView = itemsToby;
        } else {
            itemsToby.setError(null);
        }
        // validate drop off location
        if (dropOffLocationTxt.isEmpty()) {
            invalid = true;
            dropOffLocation.setError("Enter Valid address");
            focusView = dropOffLocation;
        } else {
            dropOffLocation.setError(null);
        }
        // validate drop off exact address
        if (dropOffExactTxt.isEmpty()) {
            invalid = true;
            dropOffExact.setError("Enter Valid address");
            focusView = dropOffExact;
        } else {
            dropOffExact.setError(null);
        }

        if (invalid) {
            focusView.requestFocus();
        }
        return !invalid;
    }

    /**
     * Turns an international number into a local one. A value whose length is not 10 and that
     * starts with "+" has every "+94" replaced by "0", so a 12-character "+947…" becomes a
     * 10-character "07…". Ten-character values and values without a leading "+" come back
     * unchanged.
     */
    private String updateNumber(String no) {
        if (no.length() != 10 && no.startsWith("+")) {
            return no.replace("+94", "0");
        } else return no;
    }
}
