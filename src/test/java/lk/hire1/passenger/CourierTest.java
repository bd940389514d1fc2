/*
 * Runs courier bookings under Robolectric, from the form through tracking to the completed screen
 * and the rating. Geocoding is replaced by Host.Geocoding with two fixed places, and the device
 * sits at the first one. The drop-off comes from the place picker and the recipient from the
 * contact screen. fillForm and request carry a booking up to the tracking screen. The server's
 * World records each job's request JSON, status, fare and feedback, which the tests then check.
 * Host.server().answerNext scripts chosen job-status answers to test cancelling, no drivers and
 * queued jobs.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import lk.hire1.passenger.courier.BookCourierDetailActivity;
import lk.hire1.passenger.courier.CourierEnRouteActivity;
import lk.hire1.passenger.courier.JobCompletedActivity;
import lk.hire1.passenger.fragments.CourierDetailConfirmActivity;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Geocoding.class)
public class CourierTest {

    private BookCourierDetailActivity form;

    @Before
    public void setUp() {
        Host.loggedIn();
        // Each place has a name and an area. The screens show them joined by a space, for example
        // "Galle Face Green Colombo 03".
        Host.Geocoding.at(6.9271, 79.8449, "Galle Face Green", "Colombo 03");
        Host.Geocoding.at(6.8940, 79.8547, "Majestic City", "Colombo 04");
        Host.bindable(FetchAddressIntentService.class);
        // The device's location equals the first registered place, so the pickup resolves to that
        // place's address.
        Host.deviceAt(6.9271, 79.8449);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Fills the courier form: pickup from the map, drop-off picked on the map, a recipient. */
    private void fillForm(int vehicle, String items) {
        form = Host.start(BookCourierDetailActivity.class, new Intent(Host.app(), BookCourierDetailActivity.class));
        // The pickup is filled in from the device location asynchronously, so the test waits for
        // the text.
        Host.waitFor("the pickup address", () -> text(form, R.id.pickUpPlace).equals("Galle Face Green Colombo 03"));
        ((RadioButton) form.findViewById(vehicle)).setChecked(true);

        form.findViewById(R.id.btnSearchDropoffPlace).performClick();
        // nextForResult gives the picker started with startActivityForResult, so its result can be
        // passed back later.
        PlacesPickerActivity picker = (PlacesPickerActivity) Host.nextForResult(form);
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(6.8940, 79.8547), 17));
        // Moving the picker's camera to the second place's coordinates makes the picker look up
        // and show that place.
        Host.waitFor("the drop-off address", () -> text(picker, R.id.dropLocation).equals("Majestic City Colombo 04"));
        picker.findViewById(R.id.btnSelect).performClick();
        // The picker's result is handed back to the form, which sets the drop-off from it.
        Host.returnResult(form, picker);

        form.findViewById(R.id.openContactRecipient).performClick();
        PickContactActivity contact = (PickContactActivity) Host.nextForResult(form);
        ((EditText) contact.findViewById(R.id.contact_Name)).setText("Ruwani Peris");
        ((EditText) contact.findViewById(R.id.contact_Number)).setText("0719876543");
        contact.findViewById(R.id.btnDONE).performClick();
        Host.returnResult(form, contact);

        ((EditText) form.findViewById(R.id.itemDetails)).setText(items);
        // Next must be enabled before it is tapped. The empty-items test shows that the
        // description is checked only when Next is tapped.
        Host.waitFor("Next to be enabled", () -> form.findViewById(R.id.btnNext).isEnabled());
    }

    /** Sends the filled form, confirms it, and opens the tracking screen. */
    private CourierEnRouteActivity request() {
        form.findViewById(R.id.btnNext).performClick();
        // The confirm screen starts only after the estimate is answered, so the wait is for a
        // started activity.
        Host.waitFor("the estimate", () -> shadowOf(form).peekNextStartedActivity() != null);
        CourierDetailConfirmActivity confirm = (CourierDetailConfirmActivity) Host.next(form);
        ((CheckBox) confirm.findViewById(R.id.courierTOS)).setChecked(true);
        confirm.findViewById(R.id.btnConfirmRequest).performClick();
        Host.waitFor("the request", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        return (CourierEnRouteActivity) Host.next(confirm);
    }

    private World.Job onlyJob() {
        // Exactly one job must exist, so get(0) is the job this test created.
        assertEquals(1, Host.server().world().jobs().size());
        return Host.server().world().jobs().get(0);
    }

    @Test
    public void aDeliveryFromTheFormToRating() {
        fillForm(R.id.btnBikeBox, "Two books");
        CourierEnRouteActivity tracking = request();

        // request is the JSON body the app sent, as the server received it.
        JsonObject sent = onlyJob().request;
        assertEquals("Galle Face Green Colombo 03", sent.get("approxPickupAddress").getAsString());
        assertEquals("Majestic City Colombo 04", sent.get("approxDropOffAddress").getAsString());
        // The coordinate is compared as a double with a 1e-9 tolerance.
        assertEquals(6.8940, sent.getAsJsonObject("dropOffLocation").get("latitude").getAsDouble(), 1e-9);
        assertEquals("Nimal Perera", sent.getAsJsonObject("sender").get("name").getAsString());
        assertEquals("Ruwani Peris", sent.getAsJsonObject("recipient").get("name").getAsString());
        assertEquals("0719876543", sent.getAsJsonObject("recipient").get("phone").getAsString());
        assertEquals("Two books", sent.get("deliveryItems").getAsString());
        // The BIKE_BOX radio chosen in fillForm must arrive as the BIKE_BOX vehicle type, with
        // COURIER as the job type.
        assertEquals("BIKE_BOX", sent.get("vehicleType").getAsString());
        assertEquals("COURIER", sent.get("jobType").getAsString());

        Host.waitFor("the driver", () -> text(tracking, R.id.driverName).equals("Chaminda Rajapaksha"));
        // The tracking screen labels a BIKE_BOX job with the small_pkg string.
        assertEquals(tracking.getString(R.string.small_pkg), text(tracking, R.id.taxiTypeTxt));
        // The delivery runs through its statuses until the tracking screen starts the completed
        // screen.
        Host.waitFor("the delivery to end", () -> shadowOf(tracking).peekNextStartedActivity() != null);
        JobCompletedActivity done = (JobCompletedActivity) Host.next(tracking);
        // The fare shown must be exactly the fare the server holds for the job.
        assertEquals(onlyJob().getFare(), text(done, R.id.rideCost));
        assertEquals("Ruwani Peris", text(done, R.id.receivedBy));

        ((RatingBar) done.findViewById(R.id.rating)).setRating(5);
        // Offline, the rating waits for another tap.
        ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline tap.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app see the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        done.findViewById(R.id.btnSubmit).performClick();
        // Submit stays enabled so the same rating can be sent on a second tap.
        assertTrue(done.findViewById(R.id.btnSubmit).isEnabled());
        shadowOf(network).setActiveNetworkInfo(online);
        done.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor("home", () -> shadowOf(done).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        // The server must have received the rating of 5 as feedback.
        assertEquals(5, onlyJob().getFeedback().get("rating").getAsInt());
    }

    private void openForm() {
        form = Host.start(BookCourierDetailActivity.class, new Intent(Host.app(), BookCourierDetailActivity.class));
    }

    @Test
    public void aVehicleTypeChosenOfflineLeavesNoWaitingDialog() {
        openForm();
        // The wait ends once the nearest-rider text no longer shows waiting_taxi, which means the
        // first lookup has been answered.
        Host.waitFor("the riders near", () -> !text(form, R.id.nearest).equals(form.getString(R.string.waiting_taxi)));
        ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes offline before the vehicle changes, so the lookup for the new type
        // cannot be made.
        shadowOf(network).setActiveNetworkInfo(null);
        ((RadioButton) form.findViewById(R.id.btnVan)).setChecked(true);
        Host.waitFor("the map to move", () -> true);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSearchedPickupBeforeAnyLocationFix() {
        LocationManager gps = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // With no last known GPS fix, the pickup has no location to resolve.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        openForm();
        // Leaving and returning pauses and resumes the form while it still waits for a location.
        Host.leaveAndReturn(form);
        form.findViewById(R.id.btnSearch).performClick();
        Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
        // A place the look-up no longer knows changes nothing.
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", "pl-closed-down"));
        Host.waitFor("the look-up", () -> true);
        // After the unknown place, the pickup still shows waiting_for_location.
        assertEquals(form.getString(R.string.waiting_for_location), text(form, R.id.pickUpPlace));
        form.findViewById(R.id.btnSearch).performClick();
        asked = shadowOf(form).getNextStartedActivityForResult().intent;
        // A place id the look-up knows sets the pickup even though no location fix exists.
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", "pl-majestic"));
        Host.waitFor("the pickup", () -> text(form, R.id.pickUpPlace).startsWith("Majestic City"));
        Host.waitFor("the riders near", () -> !text(form, R.id.nearest).equals(form.getString(R.string.waiting_taxi)));
        // Each resume's waiting dialog has closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertTrue(!dialog.isShowing());
    }

    @Test
    public void aMissingItemDescriptionShowsTheErrorAndSendsNothing() {
        // The items description is left empty while every other field is filled.
        fillForm(R.id.btnBike, "");
        form.findViewById(R.id.btnNext).performClick();
        // The error is set on the description field when Next is tapped.
        assertEquals("Enter Valid description", ((EditText) form.findViewById(R.id.itemDetails)).getError().toString());
        // No estimate or confirm screen starts, and the server gets no job.
        assertNull(shadowOf(form).peekNextStartedActivity());
        assertTrue(Host.server().world().jobs().isEmpty());
    }

    @Test
    public void cancelWhileTracking() {
        fillForm(R.id.btnBike, "Documents");
        CourierEnRouteActivity tracking = request();
        // The driver name confirms that tracking has loaded the job's assigned driver.
        Host.waitFor("the driver", () -> text(tracking, R.id.driverName).equals("Ajith Bandara"));
        tracking.findViewById(R.id.cancel).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        // android.R.id.button1 is the positive button of the confirmation AlertDialog.
        question.findViewById(android.R.id.button1).performClick();
        // The server's status for the job becomes PASSENGER_CANCELLED, and then tracking starts
        // home.
        Host.waitFor("the cancel", () -> "PASSENGER_CANCELLED".equals(onlyJob().getStatus()));
        Host.waitFor("home", () -> shadowOf(tracking).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingBeforeTheFirstStatusIsKnown() {
        fillForm(R.id.btnBike, "Keys");
        // The first job-status answer is REQUESTED, given 1500 as its last argument. The cancel
        // below then happens while the tracking screen still shows its waiting dialog.
        Host.server().answerNext("/passenger/job-status/", 200, Host.status("REQUESTED"), 1500);
        CourierEnRouteActivity tracking = request();
        // The cancel is started from the waiting dialog's back button instead of the tracking
        // screen's cancel control, and is then confirmed.
        Host.waitingDialog(tracking).getDialog().findViewById(R.id.imgbtnBacktoMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.waitFor("the cancel", () -> "PASSENGER_CANCELLED".equals(onlyJob().getStatus()));
    }

    @Test
    public void noCourierDriverFoundClosesTheTrackingScreen() {
        fillForm(R.id.btnBike, "Keys");
        // The scripted status CANCELLED_NO_DRIVERS must close the tracking screen.
        Host.server().answerNext("/passenger/job-status/", 200, Host.status("CANCELLED_NO_DRIVERS"), 500);
        CourierEnRouteActivity tracking = request();
        android.app.DialogFragment waiting = Host.waitingDialog(tracking);
        Host.waitFor("the screen to close", tracking::isFinishing);
        // The waiting dialog may already be gone or only hidden. Either counts as closed.
        assertTrue(waiting.getDialog() == null || !waiting.getDialog().isShowing());
    }

    @Test
    public void aJobWithNoVehicleNearIsQueued() {
        // The form shows before sending that a small-truck job with no truck near will be queued.
        fillForm(R.id.btnSmallTruck, "A fridge");
        assertEquals(form.getString(R.string.no_taxi_request_will_be_queued), text(form, R.id.nearest));
        CourierEnRouteActivity tracking = request();
        // The app keeps the courier job's status, and the wait ends when that status becomes
        // QUEUED.
        Host.waitFor("the queued status", () -> JobStatus.QUEUED == Host.app().getCourierJobStatus());
        assertEquals("QUEUED", onlyJob().getStatus());
        // The waiting dialog is the framework DialogFragment with the tag "dialog". Its header
        // shows courierJobQueued.
        android.app.DialogFragment waiting = (android.app.DialogFragment) tracking.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(waiting.getDialog().isShowing());
        assertEquals(tracking.getString(R.string.courierJobQueued),
                ((TextView) waiting.getDialog().findViewById(R.id.txthdr)).getText().toString());
    }

    @Test
    public void resumingARunningDeliveryFromHome() {
        fillForm(R.id.btnVan, "Boxes");
        CourierEnRouteActivity tracking = request();
        Host.waitFor("the driver", () -> text(tracking, R.id.driverName).equals("Nuwan Dissanayake"));
        // The menu control leaves tracking while the delivery keeps running.
        tracking.findViewById(R.id.menu).performClick();
        HomeActivity home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        // The courier row appears on home once it knows of the running job.
        Host.waitFor("the courier row", () -> home.findViewById(R.id.courierGroup) != null);
        home.findViewById(R.id.courierGroup).performClick();
        CourierEnRouteActivity resumed = (CourierEnRouteActivity) Host.next(home);
        Host.waitFor("the driver again", () -> text(resumed, R.id.driverName).equals("Nuwan Dissanayake"));
        // Resuming restores the vehicle label as well as the driver.
        assertEquals(resumed.getString(R.string.van), text(resumed, R.id.taxiTypeTxt));
    }
}
