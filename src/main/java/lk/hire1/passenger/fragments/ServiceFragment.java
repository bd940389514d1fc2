/*
 * Shows the passenger's list of services, built from a self-check request that is sent on each
 * resume while the device is online. onResume shows a progress dialog that the user cannot dismiss
 * and calls selfCheck. Its success callback closes the dialog, may show an update prompt, then
 * adds one row to servicesList for each service type named in the reply and keeps that type's
 * service object in a field. onClick later reads those fields, copies job details into the shared
 * app object when a job is in progress, and opens the matching tracking or booking screen. A 401
 * failure posts a forced-logout event on the event bus, which this fragment is registered with
 * only between onResume and onPause.
 */
package lk.hire1.passenger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.TaxiActivity;
import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.courier.BookCourierDetailActivity;
import lk.hire1.passenger.courier.CourierEnRouteActivity;
import lk.hire1.passenger.data.CourierService;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.HireService;
import lk.hire1.passenger.data.SelfCheckResponse;
import lk.hire1.passenger.data.SelfCheckResponseData;
import lk.hire1.passenger.data.ShoppingService;
import lk.hire1.passenger.events.HomeEvents;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.shopping.BookShopActivity;
import lk.hire1.passenger.shopping.ShopEndRoutActivity;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.util.CustomTypefaceSpan;
import lk.hire1.passenger.views.RobotoTextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ServiceFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = "lk.hire1.passenger";

    /**
     * Shared application object, set in onCreate. onClick writes job ids, statuses, the ride and
     * locations into it for the activities it starts, and the self-check callback clears job
     * statuses in it.
     */
    private Hire1App app;
    /**
     * Holds the progress dialog from the latest onResume. The self-check callbacks and onDestroy
     * only close it when it is still showing.
     */
    private ProgressDialog dialog;
    /**
     * Set in onAttach, and only when the context is an Activity. Toasts, inflation and intents all
     * use it, so it stays null if the fragment is attached to a plain Context.
     */
    private Activity mActivity;

    /**
     * Assigned in onCreateView. The success callback checks it for null, so a reply that arrives
     * before the view exists adds no rows.
     */
    private LinearLayout servicesList;
    /**
     * Each of these three fields is set only when the reply lists that service type. Its row's
     * click listener is attached right after the field is set, so onClick never reaches a case
     * whose field the reply left unset.
     */
    private HireService hireService;
    private CourierService courierService;
    private ShoppingService shoppingService;

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    public ServiceFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app object is fetched here so it is ready before onResume calls isOnline and
        // getPassenger on it.
        app = getHire1App();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service, container, false);
        servicesList = (LinearLayout) rootView.findViewById(R.id.services);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so bus events such as the
        // forced logout are only delivered while the fragment is resumed.
        Hire1EventBus.register(this);

        getActionBar().setTitle("");

        // When offline, only a Crouton alert is shown and no request is sent. Rows built on an
        // earlier resume stay on screen, because only a successful reply clears the list.
        if (!app.isOnline()) {
            Crouton.makeText(mActivity, "No internet connection.", Style.ALERT).show();
        } else {
            // The loading text gets a Roboto span from 0 to its full length. Because the span is
            // INCLUSIVE_EXCLUSIVE, text inserted at the start also takes the font, while text
            // appended at the end does not.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
            SpannableStringBuilder s = new SpannableStringBuilder(getResources().getString(R.string.loading));
            s.setSpan(new CustomTypefaceSpan(getContext(), "fonts/Roboto-Regular.ttf", font), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Indeterminate and not cancelable: the user cannot dismiss it, so only the self-check
            // callbacks or onDestroy close it. One still waiting from an earlier resume is closed
            // first, as the field only keeps the newest.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The arguments mean: no title, the styled message, indeterminate true and cancelable
            // false.
            dialog = ProgressDialog.show(mActivity, null, s, true, false);

            selfCheck(app.getPassenger().getId());
        }
        // These three calls run whether or not the device is online. They hide the standard title,
        // which was already set to empty, and show the custom view from getCustomActionBar in its
        // place.
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(getCustomActionBar());
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the fragment is destroyed is closed here, so it is not left
        // attached to a window that is going away.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistering happens before super.onPause, so no bus event reaches the fragment once it
        // starts pausing.
        Hire1EventBus.unregister(this);
        super.onPause();
    }

    /**
     * Makes the status label visible, then sets its text from the hire job status. REQUESTED and
     * AWAITING_JOB_CONFIRMATION share a text, as do CLOSED and COMPLETED. Any status without a
     * case, QUEUED among them, leaves the label visible with whatever text the layout gave it.
     */
    private void updateRideStatus(View view, JobStatus status) {
        RobotoTextView rideStatus = (RobotoTextView) view;
        rideStatus.setVisibility(View.VISIBLE);
        switch (status) {
            case REQUESTED:
            case AWAITING_JOB_CONFIRMATION:
                rideStatus.setText(R.string.taxiRequested);
                break;
            case DRIVER_ACCEPTED:
                rideStatus.setText(R.string.waitingForTaxi);
                break;
            case DRIVER_ARRIVED:
                rideStatus.setText(R.string.taxiIsHere);
                break;
            case IN_PROGRESS:
                rideStatus.setText(R.string.taxiInProgress);
                break;
            case CLOSED:
            case COMPLETED:
                rideStatus.setText(R.string.taxiCompleted);
                break;
        }
    }

    /**
     * Same mapping as updateRideStatus, using courier texts. It also has a case for QUEUED.
     */
    private void updateCourierStatus(View view, JobStatus status) {
        RobotoTextView rideStatus = (RobotoTextView) view;
        rideStatus.setVisibility(View.VISIBLE);
        switch (status) {
            case REQUESTED:
            case AWAITING_JOB_CONFIRMATION:
                rideStatus.setText(R.string.courierRequested);
                break;
            case DRIVER_ACCEPTED:
                rideStatus.setText(R.string.waitingForCourier);
                break;
            case DRIVER_ARRIVED:
                rideStatus.setText(R.string.courierIsHere);
                break;
            case QUEUED:
                rideStatus.setText(R.string.courier_queued);
                break;
            case IN_PROGRESS:
                rideStatus.setText(R.string.courierInProgress);
                break;
            case CLOSED:
            case COMPLETED:
                rideStatus.setText(R.string.courier_completed);
                break;
        }
    }

    /**
     * Mirrors updateCourierStatus, with shopping texts, including the QUEUED case.
     */
    private void updateShoppingStatus(View view, JobStatus status) {
        RobotoTextView rideStatus = (RobotoTextView) view;
        rideStatus.setVisibility(View.VISIBLE);
        switch (status) {
            case REQUESTED:
            case AWAITING_JOB_CONFIRMATION:
                rideStatus.setText(R.string.shoppingRequested);
                break;
            case DRIVER_ACCEPTED:
                rideStatus.setText(R.string.waitingForShopping);
                break;
            case DRIVER_ARRIVED:
                rideStatus.setText(R.string.shoppingIsHere);
                break;
            case QUEUED:
                rideStatus.setText(R.string.Shopping_queued);
                break;
            case IN_PROGRESS:
                rideStatus.setText(R.string.shoppingInProgress);
                break;
            case CLOSED:
            case COMPLETED:
                rideStatus.setText(R.string.shoppingCompleted);
                break;

        }
    }
    /**
     * Builds a Retrofit client from three arguments: an empty first argument, the method "GET",
     * and the request path. For an id of 42 the path is "/passenger/self-check/42". The same id is
     * also passed to the endpoint call, and the reply arrives later in one of the two callbacks
     * below.
     */
    private void selfCheck(String passengerId) {
        PassengerEndPointsV19 api = app
                .getRetrofitClient("", "GET",String.format("/passenger/self-check/%s", passengerId))
                .create(PassengerEndPointsV19.class);
        api.selfCheck(passengerId, new Callback<SelfCheckResponse>() {
            @Override
            public void success(SelfCheckResponse selfCheckResponse, Response response) {
                // The dialog is closed before the data is checked, so a reply with no data still
                // closes it and simply leaves the list unchanged.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (selfCheckResponse.getData() != null) {
                    SelfCheckResponseData data = selfCheckResponse.getData();
                    // The version check runs before the rows are built. If the app is out of date,
                    // the update dialog appears over the new list.
                    appValidationDailog(data.getAppVersion().getCustomerAndroid());

                    if (servicesList != null) {
                        // Old rows are cleared so that each resume rebuilds the list instead of
                        // adding to it.
                        servicesList.removeAllViews();

                        // Rows follow the order of the reply's service names, and names other than
                        // HIRE, COURIER and SHOP add nothing. A name that appears twice adds a
                        // second row and replaces the stored service object.
                        for (String type : data.getServices()) {
                            if (type.equals("HIRE")) {
                                // Each row is inflated with no parent and added to the list
                                // afterwards. Only the group view inside it listens for clicks.
                                View hire = mActivity.getLayoutInflater().inflate(R.layout.item_service_hire, null, false);
                                hire.findViewById(R.id.taxiGroup).setOnClickListener(ServiceFragment.this);
                                // Only the first entry of the hire list is kept, and onClick acts
                                // on it.
                                hireService = data.getHire().get(0);
                                if (hireService.isRideInProgress()) {
                                    updateRideStatus(hire.findViewById(R.id.rideStatus), hireService.getJobStatus());
                                } else {
                                    // When no ride is in progress, any hire job status stored in
                                    // the app object is cleared.
                                    app.setHireJobStatus(null);
                                }
                                servicesList.addView(hire);
                            } else if (type.equals("COURIER")) {
                                View courier = mActivity.getLayoutInflater().inflate(R.layout.item_service_courier, null, false);
                                courier.findViewById(R.id.courierGroup).setOnClickListener(ServiceFragment.this);
                                courierService = data.getCourier().get(0);
                                if (courierService.isCourierInProgress()) {
                                    updateCourierStatus(courier.findViewById(R.id.rideStatus), courierService.getJobStatus());
                                } else {
                                    app.setCourierJobStatus(null);
                                }
                                servicesList.addView(courier);
                            } else if (type.equals("SHOP")) {
                                View shopping = mActivity.getLayoutInflater().inflate(R.layout.item_service_shop, null, false);
                                shopping.findViewById(R.id.shopGroup).setOnClickListener(ServiceFragment.this);
                                shoppingService = data.getShop().get(0);
                                if (shoppingService.isShopInProgress()) {
                                    updateShoppingStatus(shopping.findViewById(R.id.rideStatus), shoppingService.getJobStatus());
                                } else {
                                    app.setShopJobStatus(null);
                                }
                                servicesList.addView(shopping);
                            }
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure is logged both to Crashlytics and to logcat before the dialog is
                // closed.
                Crashlytics.log(Log.ERROR, "SelfCheckResponse", error.getMessage());
                Log.e(TAG, "SelfCheckResponse Hire1Error : " + error.getMessage());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The forced logout rests on the status alone, whatever the body holds.
                if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    Hire1EventBus.post(new HomeEvents.ForceLogOutEvent());
                }
                try {
                    // Reads the error body as bytes and parses it with Gson. Any exception on this
                    // path ends in the catch below. That includes a network error with no
                    // response, a body that is not a TypedByteArray, JSON that does not match
                    // ErrorResponse, or an empty error list.
                    String body = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    Log.e(TAG, "Hire1Error JSON : " + body);
                    ErrorResponse errorResponse = new Gson().fromJson(body, ErrorResponse.class);
                    Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);

                    hire1Error.getCode().equals("1050");
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
        });
    }

    /**
     * Hands back navigation to the host activity's own onBackPressed.
     */
    public void callParentMethod() {

        getActivity().onBackPressed();
    }

    public void onBackPressed() {

    }

    /**
     * Dispatches on the id of the row's group view. Each case reads the service object that the
     * last successful self-check stored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.taxiGroup:
                // For hire, the job data is copied into the app object only when a ride is in
                // progress. Either way, TaxiActivity opens, and the RideType key is set in both
                // cases.
                if (hireService.isRideInProgress()) {
                    app.setHireJobStatus(hireService.getJobStatus());
                    app.saveRide(new Ride(hireService.getDriver(), hireService.getVehicle()));
                    app.setTaxiType(hireService.getVehicle().getVehicleType());
                    app.setTaxiJobId(hireService.getJobId());
                    app.setDriverLocation(hireService.getDriverLocation());
                    // The pickup point is the location where the job was requested, turned into a
                    // LatLng from its latitude and longitude.
                    app.setPickUpLocation(new LatLng(hireService.getJobRequestedLocation().getLatitude(), hireService.getJobRequestedLocation().getLongitude()));
                    app.setPickUpLocationAddress(hireService.getJobRequestedLocationDescription());
                    Crashlytics.setString("JobStatus", hireService.getJobStatus().toString());
                }
                Crashlytics.setString("RideType", RideType.HIRE.toString());
                startActivity(new Intent(mActivity, TaxiActivity.class));
                break;
            case R.id.courierGroup:
                // For a courier in progress, the job id and status are always stored. A
                // CourierEnRouteActivity opens, whereas with no job in progress
                // BookCourierDetailActivity opens and the RideType key is set.
                if (courierService.isCourierInProgress()) {
                    app.setCourierJobId(courierService.getJobId());
                    app.setCourierJobStatus(courierService.getJobStatus());
                    // For a QUEUED job, only the id and status are stored. Driver, vehicle,
                    // courier type and pickup data are copied for every other status.
                    if (courierService.getJobStatus() != JobStatus.QUEUED) {
                        app.saveRide(new Ride(courierService.getDriver(), courierService.getVehicle()));
                        app.setCourierType(courierService.getVehicle().getVehicleType());
                        app.setDriverLocation(courierService.getDriverLocation());
                        app.setPickUpLocation(new LatLng(
                                courierService.getPickupLocation().getLatitude(),
                                courierService.getPickupLocation().getLongitude()));
                        app.setPickUpLocationAddress(courierService.getPickupAddress());
                    }
                    Crashlytics.setString("JobStatus", courierService.getJobStatus().toString());
                    startActivity(new Intent(mActivity, CourierEnRouteActivity.class));
                } else {
                    Crashlytics.setString("RideType", RideType.COURIER.toString());
                    startActivity(new Intent(mActivity, BookCourierDetailActivity.class));
                }
                break;
            case R.id.shopGroup:
                // For a shop job in progress, the job data is copied and ShopEndRoutActivity
                // opens. Otherwise BookShopActivity opens and the RideType key is set.
                if (shoppingService.isShopInProgress()) {
                    app.setShopJobId(shoppingService.getJobId());
                    app.setShopJobStatus(shoppingService.getJobStatus());
                    app.setShopJobStatus(shoppingService.getJobStatus());
                    app.saveRide(new Ride(shoppingService.getDriver(), shoppingService.getVehicle()));
                    // The courier type is always set to BIKE_BOX here, rather than read from the
                    // shop job's vehicle.
                    app.setCourierType(VehicleType.BIKE_BOX);
                    app.setShopJobId(shoppingService.getJobId());
                    app.setDriverLocation(shoppingService.getDriverLocation());
                    app.setPickUpLocation(new LatLng(
                            shoppingService.getPickupLocation().getLatitude(),
                            shoppingService.getPickupLocation().getLongitude()));
                    app.setPickUpLocationAddress(shoppingService.getPickupAddress());
                    Crashlytics.setString("JobStatus", shoppingService.getJobStatus().toString());
                    startActivity(new Intent(mActivity, ShopEndRoutActivity.class));
                } else {
                    Crashlytics.setString("RideType", RideType.SHOP.toString());
                    startActivity(new Intent(mActivity, BookShopActivity.class));
                }
                break;

        }
    }

    /**
     * Shows a dialog that back presses and outside taps cannot close. Its only button, Update,
     * closes it and opens the store listing. It is shown only when isAppLatest returns false.
     */
    private void appValidationDailog(String mVersionName) {
        // A reply that comes after the fragment left its activity has nowhere to show the dialog.
        if (!isAppLatest(mVersionName) && isAdded()) {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(getContext());
            myAlertDialog.setCancelable(false);
            myAlertDialog.setTitle(R.string.app_name);
            myAlertDialog.setMessage(R.string.pleaseUpdate);
            myAlertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    getContext().getPackageName();
                    try {
                        // Tries the store app's market scheme first. If no activity handles it,
                        // ActivityNotFoundException is thrown and the web listing opens in a
                        // browser instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lk.hire1.passenger")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=lk.hire1.passenger&hl=en")));
                    }
                }
            });
            myAlertDialog.show();

        }
    }

    // Compares dotted version numbers; false when the server reports a newer version.
    public static boolean isAppLatest(String versionFromAPI) {
        // The app version is a fixed string. Anything after the first hyphen is dropped, so
        // "3.3.0-beta" would be compared as "3.3.0".
        String appVersion = "3.3.0".trim();
        if (appVersion.contains("-")) {
            String[] appVersions = appVersion.split("-", 2);
            appVersion = appVersions[0].trim();
        }

        // An empty or null server version also returns false, so the update dialog still appears.
        if (TextUtils.isEmpty(appVersion) || TextUtils.isEmpty(versionFromAPI)) {
            return false;
        }
        int i = 0;
        String[] appVersionVals = appVersion.split("\\.");
        String[] versionFromAPIVals = versionFromAPI.split("\\.");
        // Skips the leading parts that are equal as strings. Comparing "3.3.0" with "3.3.1", the
        // loop stops at the third part.
        while (i < appVersionVals.length && i < versionFromAPIVals.length && appVersionVals[i].equals(versionFromAPIVals[i]))
            i++;
        if (i < appVersionVals.length && i < versionFromAPIVals.length) {

            // The first differing part is compared as integers. For 0 against 1 the sign is
            // negative, so the result is false. For "3.3.0" against "3.2.9", 3 beats 2 and the
            // result is true. For "3.03" against "3.3", the parts differ as strings but are equal
            // as numbers, so the result is true.
            int diff = Integer.valueOf(appVersionVals[i]).compareTo(Integer.valueOf(versionFromAPIVals[i]));
            return Integer.signum(diff) >= 0;
        } else {

            // All shared parts are equal, so the longer version counts as newer. "3.3.0" against
            // "3.3" returns true, "3.3" against "3.3.0" returns false, and equal lengths return
            // true.
            return Integer.signum(appVersionVals.length - versionFromAPIVals.length) >= 0;
        }
    }
    /**
     * Inflates the action bar layout with no parent and sets its text view to the home title
     * string. onResume installs the result as the action bar's custom view.
     */
    private View getCustomActionBar() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customActionBarView = inflater.inflate(
                R.layout.custome_action_bar_raw, null, false);
        TextView actionBarTitleView = (TextView) customActionBarView
                .findViewById(R.id.custom_actbar_txt);
        actionBarTitleView.setText(R.string.title_activity_home);
        return customActionBarView;
    }

}
