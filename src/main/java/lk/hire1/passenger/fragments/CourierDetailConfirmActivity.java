/*
 * Reads the courier saved in Hire1App and the fare estimate passed as a Parcelable, then fills the
 * summary. Confirming builds a CourierRequestBody from the courier, app state and the typed
 * corporate code. Pressing Enter in the code field checks that code on its own. Both network calls
 * get a client from app.getRetrofitClient and run asynchronously; they share one progress dialog
 * field. On success the job id is stored in Hire1App and CourierEnRouteActivity is started.
 */
package lk.hire1.passenger.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.R;
import lk.hire1.passenger.api.CourierEndPoints;
import lk.hire1.passenger.courier.CourierEnRouteActivity;
import lk.hire1.passenger.data.CorporateCodeBody;
import lk.hire1.passenger.data.CorporateCodeResponse;
import lk.hire1.passenger.data.CourierRequestBody;
import lk.hire1.passenger.data.CourierRequestResponse;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.FairEstimationData;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.Person;
import lk.hire1.passenger.models.Courier;
import lk.hire1.passenger.types.PaymentType;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.util.CustomTypefaceSpan;
import lk.hire1.passenger.util.FontUtil;
import lk.hire1.passenger.util.OauthUtil;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Shows the saved courier and its fare estimate (extra "data"), and sends the courier request once
 * the terms are accepted. The courier twin of ShopDetailConfirmActivity.
 */
public class CourierDetailConfirmActivity extends Activity {

    private static final String ARG_PARAM = "data";

    private Hire1App app;
    private Courier courier;
    private ProgressDialog dialog;
    /**
     * Stays null when the intent has no extras, yet init reads it for distance and fare, so this
     * activity must be started with the extra.
     */
    private FairEstimationData fairEstimationData;
    private RobotoEditText corporateCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courier_detail_confirm);

        app = (Hire1App) getApplication();
        courier = app.getCourier();
        // The payment type is reset to cash on delivery on each creation; the request body later
        // reads it back from the app.
        app.setPaymentType(PaymentType.CASH_ON_DELIVERY);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fairEstimationData = extras.getParcelable(ARG_PARAM);
        }

        // init needs courier and fairEstimationData already set, so it runs last.
        init();
    }

    private void init() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final CheckBox courierTOS = (CheckBox) findViewById(R.id.courierTOS);
        courierTOS.setTypeface(FontUtil.getRobotoRegularTypeface(this));
        courierTOS.setMovementMethod(LinkMovementMethod.getInstance());
        corporateCode = (RobotoEditText) findViewById(R.id.corporateCode);

        corporateCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking ACTION_DOWN alone means one Enter press validates once, not on both
                // down and up. Returning true keeps the Enter key from reaching the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String coCode = corporateCode.getText().toString().trim();
                    if (coCode.isEmpty()) {
                        corporateCode.setError("Corporate Code should not be empty");
                        corporateCode.requestFocus();
                    } else {
                        // The code is checked against the courier ride type, so the same code may
                        // be judged on its own for other ride types.
                        validateCorporateCode(new CorporateCodeBody(coCode, RideType.COURIER.toString()));
                    }
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btnConfirmRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent only when the terms box is checked; otherwise an alert is
                // shown and nothing leaves the device.
                if (courierTOS.isChecked()) {
                    CourierRequestBody body = new CourierRequestBody();
                    body.setRequesterId(app.getPassenger().getId());
                    // The request location is the phone's current position, while the pickup
                    // location comes from the saved courier.
                    body.setRequestLocation(new Hire1Location(app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude()));
                    body.setPickupLocation(courier.getPickUpLocation());
                    body.setApproxPickupAddress(courier.getPickUpApproximate());
                    body.setExactPickupAddress(courier.getPickUpExact());
                    body.setPickupAddressDetail(courier.getPickUpDetails());
                    body.setDropOffLocation(courier.getDropOffLocation());
                    body.setApproxDropOffAddress(courier.getDropOffApproximate());
                    body.setExactDropOffAddress(courier.getDropOffExact());
                    body.setDropOffAddressDetail(courier.getDropOffDetails());
                    body.setDeliveryItems(courier.getItemDetails());
                    body.setSender(new Person(courier.getSenderName(), courier.getSenderNumber()));
                    body.setRecipient(new Person(courier.getReceiverName(), courier.getReceiverNumber()));
                    body.setPaymentMethod(app.getPaymentType().toString());
                    body.setVehicleType(app.getCourierType().toString());
                    body.setJobType(RideType.COURIER);
                    // The corporate code is sent as typed and trimmed, whether or not it was
                    // checked; an empty field sends an empty string.
                    body.setCorporateCode(corporateCode.getText().toString().trim());
                    requestCourier(body);
                } else {
                    Crouton.makeText(CourierDetailConfirmActivity.this, "Please accept Terms & Conditions to proceed.", Style.ALERT).show();
                }
            }
        });

        ((RobotoTextView) findViewById(R.id.pickUpPlace)).setText(setAddressCon(courier.getPickUpApproximate(), courier.getPickUpExact()));
        ((RobotoTextView) findViewById(R.id.dropOffPlace)).setText(setAddressCon(courier.getDropOffApproximate(), courier.getDropOffExact()));
        ((RobotoTextView) findViewById(R.id.senderName)).setText(courier.getSenderName() + " (" + courier.getSenderNumber() + ")");
        ((RobotoTextView) findViewById(R.id.recipientName)).setText(courier.getReceiverName() + " (" + courier.getReceiverNumber() + ")");
        ((RobotoTextView) findViewById(R.id.itemDetails)).setText(courier.getItemDetails());
        ((RobotoTextView) findViewById(R.id.taxiTypeTxt)).setText(app.getCourierType().toString());
        ((RobotoTextView) findViewById(R.id.distance)).setText(String.format("%s km", fairEstimationData.getCourierDistance()));
        ((RobotoTextView) findViewById(R.id.rideCost)).setText(String.format("Rs. %s", fairEstimationData.getCourierFare()));
    }

    /**
     * Joins the approximate and the exact address with a newline; a missing part is skipped.
     */
    private String setAddressCon(String approximate, String exact) {
        // Example: approximate "Main Road" and exact "No. 12" give "Main Road\nNo. 12"; null with
        // "No. 12" gives "No. 12"; both null or empty give null.
        String address = null;
        if (approximate != null && !approximate.isEmpty()) {
            address = approximate;
        }
        if (exact != null && !exact.isEmpty()) {
            address = address == null ? exact : address + "\n" + exact;
        }
        return address;
    }

    private ProgressDialog showProgress(int message) {
        // The font is loaded from assets on every call, and the span covers the whole message.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(message));
        s.setSpan(new CustomTypefaceSpan(getApplicationContext(), "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The dialog is indeterminate and cannot be cancelled by the user, so every callback must
        // dismiss it.
        return ProgressDialog.show(this, null, s, true, false);
    }

    /**
     * Shows the first error of a failed call, and signs out when the session was rejected.
     */
    private void showError(RetrofitError error) {
        // A failure with no response, such as a network error, shows nothing.
        if (error.getResponse() == null) return;
        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
        ErrorResponse response = new Gson().fromJson(json, ErrorResponse.class);
        // Only the first error in the response is shown.
        Hire1Error hire1Error = response.getHire1Errors().get(0);
        Crouton.makeText(this, hire1Error.getMessage(), Style.ALERT).show();
        // The message is shown first, then a 401 signs the passenger out.
        if (error.getResponse().getStatus() == 401) {
            OauthUtil.logOutUser(app, this);
        }
    }

    private void validateCorporateCode(CorporateCodeBody body) {
        // The online check comes before the dialog, so going offline never leaves a dialog open.
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
            return;
        }
        dialog = showProgress(R.string.please_wait);
        // getRetrofitClient takes the same body, method and path that the call sends, so these
        // must change together with the endpoint or they will disagree.
        CourierEndPoints api = app.getRetrofitClient(body, "POST", String.format("/passenger/corp-code/%s", app.getPassenger().getId())).create(CourierEndPoints.class);
        api.validateCorporateCode(app.getPassenger().getId(), body, new Callback<CorporateCodeResponse>() {
            @Override
            public void success(CorporateCodeResponse corporateCodeResponse, Response response) {
                if (dialog != null) dialog.dismiss();
                // Only the data "OK" shows a confirmation; any other value closes the dialog and
                // shows nothing.
                if ("OK".equals(corporateCodeResponse.getData())) {
                    Crouton.makeText(CourierDetailConfirmActivity.this, "Corporate Code Validated.", Style.CONFIRM).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (dialog != null) dialog.dismiss();
                Log.e(getPackageName(), "CorporateCodeResponse Error : " + error.getMessage());
                showError(error);
            }
        });
    }

    private void requestCourier(final CourierRequestBody body) {
        if (!app.isOnline()) {
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
            return;
        }
        dialog = showProgress(R.string.please_wait);
        // The path uses the requester id taken from the body, which is the logged-in passenger's
        // id.
        CourierEndPoints api = app.getRetrofitClient(body, "POST", String.format("/passenger/request-courier/%s", body.getRequesterId())).create(CourierEndPoints.class);
        api.requestCourier(body, body.getRequesterId(), new Callback<CourierRequestResponse>() {
            @Override
            public void success(CourierRequestResponse courierRequestResponse, Response response) {
                if (dialog != null) dialog.dismiss();
                // With null data the dialog closes and nothing else happens: no job is stored and
                // no screen opens.
                if (courierRequestResponse.getData() != null) {
                    Log.d(getPackageName(), "CourierRequestResponse: " + courierRequestResponse.getData().getJobId());
                    app.setCourierJobId(courierRequestResponse.getData().getJobId());
                    // The status is cleared so the en-route screen starts without the status of
                    // any earlier job.
                    app.setCourierJobStatus(null);
                    // This activity is not finished, so it stays in the back stack under the
                    // en-route screen.
                    startActivity(new Intent(CourierDetailConfirmActivity.this, CourierEnRouteActivity.class));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (dialog != null) dialog.dismiss();
                Log.d(getPackageName(), "CourierRequestResponse Hire1Error : " + error.getMessage());
                // The failure is also logged to Crashlytics before it is shown.
                Crashlytics.log(Log.ERROR, "CourierRequestResponse", error.getMessage());
                showError(error);
            }
        });
    }
}
