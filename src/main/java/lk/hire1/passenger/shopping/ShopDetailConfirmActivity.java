/*
 * Shows a confirmation screen for a shopping delivery job and sends the job to the server when the
 * user confirms. It fills the summary views from the Shopping object held by Hire1App and from
 * fare data passed in the launching intent. Confirming needs the terms checkbox ticked and a
 * network connection, and a progress dialog stays up while Hire1BaseOperation runs the request. A
 * reply with data stores the job id on the app object and opens ShopEndRoutActivity. A 401 failure
 * clears login data and returns to AuthActivity after a delay.
 */
package lk.hire1.passenger.shopping;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import lk.hire1.passenger.AuthActivity;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.FairEstimationData;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.ShopDropOffRequest;
import lk.hire1.passenger.data.ShopPickupRequest;
import lk.hire1.passenger.data.ShopRequestBody;
import lk.hire1.passenger.data.ShopRequestResponse;
import lk.hire1.passenger.models.Shopping;
import lk.hire1.passenger.rest.APIAsyncResult;
import lk.hire1.passenger.rest.Hire1BaseOperation;
import lk.hire1.passenger.types.PaymentType;
import lk.hire1.passenger.util.CustomTypefaceSpan;
import lk.hire1.passenger.util.FontUtil;
import lk.hire1.passenger.views.RobotoTextView;

public class ShopDetailConfirmActivity extends Activity {

    /**
     * Key under which the launching intent must put the FairEstimationData parcelable.
     */
    private static final String ARG_PARAM = "data";

    private Hire1App app;
    /**
     * Shared with other screens through Hire1App; this screen only reads from it.
     */
    private Shopping shopping;
    /**
     * Kept in a field so the asynchronous callbacks can dismiss the dialog that requestShop
     * opened.
     */
    private ProgressDialog dialog;
    private FairEstimationData fairEstimationData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_shop_detail_confirm);

        app = (Hire1App) getApplication();
        shopping = app.getShopping();
        // Each creation of this screen sets the shared payment type to cash on delivery, replacing
        // any earlier choice held by the app object.
        app.setPaymentType(PaymentType.CASH_ON_DELIVERY);

        Bundle extras = getIntent().getExtras();
        System.out.println(" extras " + extras);
        if (extras != null) {
            // init reads this object without a null check, so callers must supply it under
            // ARG_PARAM.
            fairEstimationData = extras.getParcelable(ARG_PARAM);
        }

        // Must run after shopping and fairEstimationData are assigned, because init reads both.
        init();
    }

    private void init() {


        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag is set before finish so it is already in place when the previous
                // screen comes back.
                ShopDetailsActivity.isback = true;
                finish();
            }
        });

        final View confirmBtn = findViewById(R.id.btnConfirmRequest);
        final CheckBox courierTOS = (CheckBox) findViewById(R.id.courierTOS);
        courierTOS.setTypeface(FontUtil.getRobotoRegularTypeface(this));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request is built and sent only when the terms box is ticked; otherwise an
                // alert asks for acceptance and nothing is sent.
                if (courierTOS.isChecked()) {

                    // The body is assembled from the shared Shopping object: one pickup carrying
                    // the shop address, item list and estimated cost, and one drop-off.
                    ShopRequestBody requestBody = new ShopRequestBody();
                    ShopPickupRequest pickupRequest = new ShopPickupRequest();
                    ShopDropOffRequest dropOffRequest = new ShopDropOffRequest();

                    requestBody.setCustomerId(shopping.getCustomerId());

                    pickupRequest.setGeoLocation(shopping.getPickUpLocation());
                    pickupRequest.setExactAddress(shopping.getExactAddressPickup());
                    pickupRequest.setShopList(shopping.getShopList());
                    pickupRequest.setEstimatedCost(shopping.getEstimatedCost());

                    // The body takes a list of pickups, but this screen always sends a
                    // single-element list.
                    List<ShopPickupRequest> shopPickupRequestList = new ArrayList<>();
                    shopPickupRequestList.add(pickupRequest);
                    requestBody.setPickupList(shopPickupRequestList);

                    dropOffRequest.setGeoLocation(shopping.getDropOffLocation());
                    dropOffRequest.setApproxAddress(shopping.getApproxAddressDropOff());
                    dropOffRequest.setExactAddress(shopping.getExactAddressDropOff());
                    dropOffRequest.setAddressDetail(shopping.getAddressDetailDropOff());

                    requestBody.setDropOff(dropOffRequest);
                    // Records where the device is at the moment of confirmation, read from the app
                    // object once for latitude and once for longitude.
                    requestBody.setRequestGeoLocation(new Hire1Location(app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude()));

                    requestShop(requestBody);

                } else {
                    Crouton.makeText(ShopDetailConfirmActivity.this, "Please accept Terms & Conditions to proceed.", Style.ALERT).show();
                }
            }
        });

        RobotoTextView shopAddress = (RobotoTextView) findViewById(R.id.shopAddress);
        RobotoTextView shopListPrice = (RobotoTextView) findViewById(R.id.shopListPrice);
        RobotoTextView shopList = (RobotoTextView) findViewById(R.id.shopList);

        RobotoTextView dropOffLocation = (RobotoTextView) findViewById(R.id.dropOffLocation);
        RobotoTextView receiverName = (RobotoTextView) findViewById(R.id.receiverName);
        RobotoTextView receiverNumber = (RobotoTextView) findViewById(R.id.receiverNumber);

        RobotoTextView purchaseEstimate = (RobotoTextView) findViewById(R.id.purchaseEstimate);
        RobotoTextView distance = (RobotoTextView) findViewById(R.id.distance);
        RobotoTextView DeliveryReimbursement = (RobotoTextView) findViewById(R.id.DeliveryReimbursement);
        RobotoTextView EstimatedTotal = (RobotoTextView) findViewById(R.id.EstimatedTotal);

        // Makes links inside the checkbox text tappable.
        courierTOS.setMovementMethod(LinkMovementMethod.getInstance());

        shopAddress.setText(shopping.getExactAddressPickup());
        shopListPrice.setText(String.format("Rs. %s", shopping.getEstimatedCost()));
        shopList.setText(shopping.getShopList());

        // Shows the exact drop-off address and the entered detail on separate lines, using
        // setAddressCon.
        dropOffLocation.setText(setAddressCon(shopping.getExactAddressDropOff(), shopping.getAddressDetailDropOff()));
        // Name and number are shown together here, so the separate number view is filled but then
        // hidden.
        receiverName.setText(shopping.getCustomerName() + " (" + shopping.getCustomerContactNumber() + ")");
        receiverNumber.setText(shopping.getCustomerContactNumber());
        receiverNumber.setVisibility(View.GONE);

        purchaseEstimate.setText(String.format("Rs. %s", shopping.getEstimatedCost()));
        distance.setText(String.format("%s km", fairEstimationData.getCourierDistance()));
        DeliveryReimbursement.setText(String.format("Rs. %s", fairEstimationData.getCourierFare()));

        // The total is the courier fare plus the purchase estimate, both parsed from strings. For
        // example, a fare of "350" and a cost of "1200" give 1550.0, displayed as "Rs. 1550.0". A
        // non-numeric string throws NumberFormatException.
        Double tot = Double.parseDouble(fairEstimationData.getCourierFare()) + Double.parseDouble(shopping.getEstimatedCost());
        EstimatedTotal.setText(String.format("Rs. %s", String.valueOf(tot)));
    }

    /**
     * Joins the fetched and entered address parts with a newline and skips any part that is null
     * or empty. ("12 Main St", "Flat 3") gives "12 Main St\nFlat 3", (null, "Flat 3") gives "Flat
     * 3", and two empty inputs return null.
     */
    private String setAddressCon(String fetched, String entered) {

        String address = null;

        if (fetched != null && !fetched.isEmpty()) {
            address = fetched;
        }
        if (entered != null && !entered.isEmpty()) {
            address = address == null ? entered : address + "\n" + entered;
        }

        return address;
    }

    private void requestShop(final ShopRequestBody body) {
        // When offline, only an alert is shown: no dialog opens and no request is sent.
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        } else {
            final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            // The dialog message comes from a string resource, with the Roboto font applied across
            // its whole length through a span.
            SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.requestingshopping));
            s.setSpan(new CustomTypefaceSpan(getApplicationContext(), "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Indeterminate and not cancelable, so the user cannot dismiss it while the request is
            // in flight; both callbacks dismiss it.
            dialog = ProgressDialog.show(ShopDetailConfirmActivity.this,
                    null, s, true, false);

            final Hire1BaseOperation hire1BaseOperation = Hire1BaseOperation.getInstance();
            hire1BaseOperation.requestShop(body, new APIAsyncResult<ShopRequestResponse>() {

                @Override
                public void onSuccessfulResponse(int resultCode, ShopRequestResponse shopRequestResponse) {

                    // The app only moves on when the response carries data. The job id is stored
                    // on the application object before the next screen starts. A reply without
                    // data shows its first error instead.
                    if (dialog != null) dialog.dismiss();
                    if (shopRequestResponse.getData() != null) {
                        Log.d(getPackageName(), "ShopRequestResponse: " + shopRequestResponse.getData().getJobId());

                        app.setShopJobId(shopRequestResponse.getData().getJobId());

                        startActivity(new Intent(ShopDetailConfirmActivity.this, ShopEndRoutActivity.class));
                    } else if (shopRequestResponse.getErrors() != null && !shopRequestResponse.getErrors().isEmpty()) {
                        Crouton.makeText(ShopDetailConfirmActivity.this, shopRequestResponse.getErrors().get(0).getMessage(), Style.ALERT).show();
                    }
                }

                @Override
                public void onFailureResponse(int resultCode, Hire1Error error) {
                    // On failure, the error is logged to logcat and Crashlytics, the dialog is
                    // closed and the server message is shown to the user.
                    Log.d(getPackageName(), "ShopRequestResponse Hire1Error : " + error.getMessage());
                    Crashlytics.log(Log.ERROR, "ShopRequestResponse", error.getMessage());
                    if (dialog != null) dialog.dismiss();

                    Crouton.makeText(ShopDetailConfirmActivity.this, error.getMessage(), Style.ALERT).show();

                    // A 401 code clears the stored login and sends the user back to sign in.
                    if (error.getCode() == 401) {
                        logOutUser();
                    }
                }
            });
        }
    }

    /**
     * Login data is deleted at once, while the switch to AuthActivity runs later on a Handler tied
     * to the calling thread's looper.
     */
    private void logOutUser() {
        app.deleteLoginData();
        // Return to the sign-in screen after 2 seconds
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ShopDetailConfirmActivity.this, AuthActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so pressing back on the sign-in screen does not
                // return here.
                finish();
            }
        }, 2000);
    }
}
