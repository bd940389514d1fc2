package lk.hire1.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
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

import lk.hire1.passenger.courier.JobCompletedActivity;
import lk.hire1.passenger.shopping.BookShopActivity;
import lk.hire1.passenger.shopping.ShopDetailConfirmActivity;
import lk.hire1.passenger.shopping.ShopDetailsActivity;
import lk.hire1.passenger.shopping.ShopEndRoutActivity;
import lk.hire1.standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Geocoding.class)
public class ShopTest {

    /**
     * Set by details and by the tests that open the map directly; the wait lambdas read it.
     */
    private BookShopActivity map;

    @Before
    public void setUp() {
        Host.loggedIn();
        // Each registered point geocodes to a place name and an area; screens show them joined by
        // a space, so 6.9271, 79.8449 becomes "Galle Face Green Colombo 03".
        Host.Geocoding.at(6.9271, 79.8449, "Galle Face Green", "Colombo 03");
        Host.Geocoding.at(6.8940, 79.8547, "Majestic City", "Colombo 04");
        Host.Geocoding.at(7.2906, 80.6413, "Kandy Lake", "Kandy");
        // Registered before any screen starts, so the map screen can reach the address service
        // when it first needs an address.
        Host.bindable(FetchAddressIntentService.class);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Throws a ClassCastException or NullPointerException if the id is not a TextView on that
     * screen, which makes a wrong id fail loudly.
     */
    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks the shop on the map where the device is, and fills the details. */
    private ShopDetailsActivity details(double latitude, double longitude, String shopAddress, String items) {
        // The device position is set before the map opens, so the first location fix puts the shop
        // pin on the given coordinates.
        Host.deviceAt(latitude, longitude);
        map = Host.start(BookShopActivity.class, new Intent(Host.app(), BookShopActivity.class));
        // A welcome dialog covers the map when it opens, and it has to be dismissed before the
        // buttons below are used.
        Dialog welcome = ShadowDialog.getLatestDialog();
        welcome.findViewById(R.id.btn_dfshopping_dismiss).performClick();
        // Next is ignored until the shop address is known (see nextWaitsForTheShopAddress), and
        // the nearest-rider line leaves its waiting_taxi placeholder only after the rider search
        // has answered.
        Host.waitFor("the shop address", () -> text(map, R.id.shopPickUpLocation).equals(shopAddress));
        Host.waitFor("the riders near", () -> !text(map, R.id.nearest).equals(map.getString(R.string.waiting_taxi)));
        map.findViewById(R.id.btnNext).performClick();
        ShopDetailsActivity details = (ShopDetailsActivity) Host.next(map);

        details.findViewById(R.id.openDropPlacePicker).performClick();
        // The place picker is started for a result; nothing reaches the details screen until
        // returnResult hands the picker's result back below.
        PlacesPickerActivity picker = (PlacesPickerActivity) Host.nextForResult(details);
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(6.8940, 79.8547), 17));
        // Moving the picker's camera onto Majestic City's coordinates triggers the look-up, which
        // yields the registered name plus area.
        Host.waitFor("the drop-off address", () -> text(picker, R.id.dropLocation).equals("Majestic City Colombo 04"));
        picker.findViewById(R.id.btnSelect).performClick();
        Host.returnResult(details, picker);

        ((EditText) details.findViewById(R.id.itemsToby)).setText(items);
        ((EditText) details.findViewById(R.id.estimatedCost)).setText("1500");
        return details;
    }

    /** Sends the details, accepts the terms, and opens the tracking screen. */
    private ShopEndRoutActivity request(ShopDetailsActivity details) {
        // Next sends the details for an estimate; the confirm screen only starts once the answer
        // arrives, hence the wait.
        details.findViewById(R.id.btnNext).performClick();
        Host.waitFor("the estimate", () -> shadowOf(details).peekNextStartedActivity() != null);
        ShopDetailConfirmActivity confirm = (ShopDetailConfirmActivity) Host.next(details);
        ((CheckBox) confirm.findViewById(R.id.courierTOS)).setChecked(true);
        confirm.findViewById(R.id.btnConfirmRequest).performClick();
        Host.waitFor("the request", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        return (ShopEndRoutActivity) Host.next(confirm);
    }

    private World.Job onlyJob() {
        // Fails the test unless exactly one job exists, so it is only called where a single
        // request was made.
        assertEquals(1, Host.server().world().jobs().size());
        return Host.server().world().jobs().get(0);
    }

    @Test
    public void aShoppingRunFromTheMapToRating() {
        ShopEndRoutActivity tracking = request(details(6.9271, 79.8449, "Galle Face Green Colombo 03", "Rice 5kg, milk powder"));

        // request is the JSON body the app sent; the shop is the first entry of pickupList, and
        // dropOff holds the picker's choice.
        JsonObject sent = onlyJob().request;
        JsonObject shop = sent.getAsJsonArray("pickupList").get(0).getAsJsonObject();
        assertEquals("Galle Face Green Colombo 03", shop.get("exactAddress").getAsString());
        // A delta of 1e-9 means the coordinates must come through essentially unchanged from the
        // device position.
        assertEquals(6.9271, shop.getAsJsonObject("geoLocation").get("latitude").getAsDouble(), 1e-9);
        assertEquals("Rice 5kg, milk powder", shop.get("shopList").getAsString());
        assertEquals("1500", shop.get("estimatedCost").getAsString());
        assertEquals("Majestic City Colombo 04", sent.getAsJsonObject("dropOff").get("approxAddress").getAsString());
        assertEquals(79.8547, sent.getAsJsonObject("dropOff").getAsJsonObject("geoLocation").get("longitude").getAsDouble(), 1e-9);

        Host.waitFor("the rider", () -> text(tracking, R.id.driverName).equals("Chaminda Rajapaksha"));
        // The tracking screen opens the completion screen on its own when the run ends, so a
        // started activity marks the end.
        Host.waitFor("the run to end", () -> shadowOf(tracking).peekNextStartedActivity() != null);
        JobCompletedActivity done = (JobCompletedActivity) Host.next(tracking);
        // The fare on screen must be the server job's fare string exactly, with no reformatting.
        assertEquals(onlyJob().getFare(), text(done, R.id.rideCost));
        assertEquals(done.getString(R.string.shop_completed), text(done, R.id.compleated_header));

        ((RatingBar) done.findViewById(R.id.rating)).setRating(3);
        done.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor("home", () -> shadowOf(done).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, onlyJob().getFeedback().get("rating").getAsInt());
    }

    @Test
    public void aShopFoundBySearchKeepsItsName() {
        Host.deviceAt(6.9271, 79.8449);
        map = Host.start(BookShopActivity.class, new Intent(Host.app(), BookShopActivity.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dfshopping_dismiss).performClick();
        Host.waitFor("the shop address", () -> text(map, R.id.shopPickUpLocation).equals("Galle Face Green Colombo 03"));
        map.findViewById(R.id.btnSearch).performClick();
        Activity search = Host.nextForResult(map);
        ((EditText) search.findViewById(R.id.place)).setText("Keells");
        final android.widget.ListView list = (android.widget.ListView) search.findViewById(R.id.nearbyList);
        Host.waitFor("the suggestion", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A ListView only has child views after measure and layout, so without these getChildAt(0)
        // would be null and the click would have no row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The search screen's result is handed back to the map by hand, as there is no real
        // activity stack.
        Host.returnResult(map, search);
        // A deadline one second ahead on the wall clock gives the map time to settle, since no
        // view change marks the end.
        final long settled = System.currentTimeMillis() + 1000;
        Host.waitFor("the map to settle", () -> System.currentTimeMillis() > settled);
        // The field must keep the full suggestion text instead of being replaced by a
        // reverse-geocoded address of the new map position.
        assertEquals("Keells Super Havelock City Havelock Road, Colombo 05, Sri Lanka", text(map, R.id.shopPickUpLocation));
    }

    @Test
    public void nextWaitsForTheShopAddress() {
        Host.deviceAt(6.9271, 79.8449);
        map = Host.start(BookShopActivity.class, new Intent(Host.app(), BookShopActivity.class));
        // With no address resolved yet, the field still shows the waiting_for_location
        // placeholder, and the Next click below must start nothing.
        assertEquals(map.getString(R.string.waiting_for_location), text(map, R.id.shopPickUpLocation));
        map.findViewById(R.id.btnNext).performClick();
        assertNull(shadowOf(map).peekNextStartedActivity());
    }

    @Test
    public void aClosedShopMapStopsLookingForRiders() {
        Host.deviceAt(6.9271, 79.8449);
        map = Host.start(BookShopActivity.class, new Intent(Host.app(), BookShopActivity.class));
        Host.waitFor("the riders near", () -> !text(map, R.id.nearest).equals(map.getString(R.string.waiting_taxi)));
        // The map is closed after its rider search has answered once; the pickup location is then
        // changed by hand.
        Host.close(map);
        LatLng elsewhere = new LatLng(7.2906, 80.6413);
        Host.app().setPickUpLocation(elsewhere);
        // After 1.5 seconds the app's pickup location must still be the one set here, so nothing
        // from the closed map overwrote it.
        final long later = System.currentTimeMillis() + 1500;
        Host.waitFor("a search period to pass", () -> System.currentTimeMillis() > later);
        assertEquals(elsewhere, Host.app().getPickUpLocation());
    }

    @Test
    public void aSearchedShopBeforeAnyLocationFix() {
        LocationManager gps = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is reported enabled, but no device position is set, so no location fix ever arrives.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map = Host.start(BookShopActivity.class, new Intent(Host.app(), BookShopActivity.class));
        map.findViewById(R.id.btnSearch).performClick();
        // The search screen is not run; its intent is taken and answered straight away with a
        // chosen place id.
        Intent asked = shadowOf(map).getNextStartedActivityForResult().intent;
        // A place the look-up no longer knows changes nothing.
        shadowOf(map).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", "pl-closed-down"));
        Host.waitFor("the look-up", () -> true);
        // An unknown place id leaves the placeholder as it was, even with no location to fall back
        // on.
        assertEquals(map.getString(R.string.waiting_for_location), text(map, R.id.shopPickUpLocation));
        map.findViewById(R.id.btnSearch).performClick();
        asked = shadowOf(map).getNextStartedActivityForResult().intent;
        // A known id then sets the shop even though there is still no location fix.
        shadowOf(map).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", "pl-majestic"));
        Host.waitFor("the shop", () -> text(map, R.id.shopPickUpLocation).startsWith("Majestic City"));
    }

    @Test
    public void aShopRequestAnsweredWithoutAJobShowsWhyAndFreesTheScreen() {
        ShopDetailsActivity details = details(6.9271, 79.8449, "Galle Face Green Colombo 03", "Soap");
        // An HTTP 200 reply that carries only an errors array and no job, queued for the next shop
        // request.
        Host.server().answerNext("/customer/shop/request", 200,
                "{\"errors\":[{\"message\":\"Shops are closed for the day.\",\"code\":1060,\"httpCode\":200}]}", 0);
        details.findViewById(R.id.btnNext).performClick();
        Host.waitFor("the estimate", () -> shadowOf(details).peekNextStartedActivity() != null);
        ShopDetailConfirmActivity confirm = (ShopDetailConfirmActivity) Host.next(details);
        ((CheckBox) confirm.findViewById(R.id.courierTOS)).setChecked(true);
        confirm.findViewById(R.id.btnConfirmRequest).performClick();
        // The server's message must appear on the confirm screen, the progress dialog must be
        // gone, and no tracking screen may start.
        Host.waitFor("the message", () -> Host.visibleTexts(confirm).contains("Shops are closed for the day."));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(confirm).peekNextStartedActivity());
    }

    @Test
    public void aFailedCancelFreesTheTrackingScreen() {
        ShopEndRoutActivity tracking = request(details(6.9271, 79.8449, "Galle Face Green Colombo 03", "Eggs"));
        Host.waitFor("the rider", () -> text(tracking, R.id.driverName).equals("Chaminda Rajapaksha"));
        // A 500 reply with an error body is queued for the next cancel call, so the cancel fails
        // after the user confirms it.
        Host.server().answerNext("/passenger/job/cancel/", 500,
                "{\"errors\":[{\"message\":\"Couldn't cancel the job.\",\"code\":1101,\"httpCode\":500}]}", 0);
        tracking.findViewById(R.id.cancel).performClick();
        // android.R.id.button1 is the positive button of the cancel question, so this confirms the
        // cancel.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.waitFor("the answer", () -> Host.visibleTexts(tracking).contains("Couldn't cancel the job."));
        // After the failure the error text is visible and no dialog is left showing to block the
        // screen.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEmptyItemsListShowsTheErrorAndSendsNothing() {
        // With an empty items list, Next must set the field error, start no screen and send
        // nothing, so the server world has no job.
        ShopDetailsActivity details = details(6.9271, 79.8449, "Galle Face Green Colombo 03", "");
        details.findViewById(R.id.btnNext).performClick();
        assertEquals("Enter Valid Items", ((EditText) details.findViewById(R.id.itemsToby)).getError().toString());
        assertNull(shadowOf(details).peekNextStartedActivity());
        assertTrue(Host.server().world().jobs().isEmpty());
    }

    @Test
    public void cancelWhileWaitingForARider() {
        // The run starts from Kandy Lake. The test waits until the server job is QUEUED and the
        // app holds a shop job status, which is when the waiting dialog is up.
        ShopEndRoutActivity tracking = request(details(7.2906, 80.6413, "Kandy Lake Kandy", "Tea"));
        Host.waitFor("the job to wait", () -> "QUEUED".equals(onlyJob().getStatus())
                && Host.app().getShopJobStatus() != null);
        // The waiting dialog is a framework DialogFragment, not a support one, found by its
        // "dialog" tag.
        android.app.DialogFragment waiting = (android.app.DialogFragment) tracking.getFragmentManager().findFragmentByTag("dialog");
        // The back-to-menu button asks whether to cancel, and button1 on the following dialog
        // confirms it.
        waiting.getDialog().findViewById(R.id.imgbtnBacktoMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.waitFor("the cancel", () -> "PASSENGER_CANCELLED".equals(onlyJob().getStatus()));
        // After the cancel is recorded on the server, the tracking screen must send the user home.
        Host.waitFor("home", () -> shadowOf(tracking).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingBeforeTheFirstStatusIsKnown() {
        ShopDetailsActivity details = details(6.9271, 79.8449, "Galle Face Green Colombo 03", "Milk");
        // The first status poll is answered REQUESTED after a wait, so the cancel below happens
        // before the app has seen any status.
        Host.server().answerNext("/passenger/job-status/", 200, Host.status("REQUESTED"), 1500);
        ShopEndRoutActivity tracking = request(details);
        Host.waitingDialog(tracking).getDialog().findViewById(R.id.imgbtnBacktoMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.waitFor("the cancel", () -> "PASSENGER_CANCELLED".equals(onlyJob().getStatus()));
    }

    @Test
    public void noRiderFoundClosesTheTrackingScreen() {
        ShopDetailsActivity details = details(6.9271, 79.8449, "Galle Face Green Colombo 03", "Milk");
        // The status poll reports that no rider was found, and the tracking screen is expected to
        // finish.
        Host.server().answerNext("/passenger/job-status/", 200, Host.status("CANCELLED_NO_DRIVERS"), 500);
        ShopEndRoutActivity tracking = request(details);
        android.app.DialogFragment waiting = Host.waitingDialog(tracking);
        Host.waitFor("the screen to close", tracking::isFinishing);
        // Once its fragment is dismissed, getDialog may be null, so either null or a hidden dialog
        // counts as closed.
        assertTrue(waiting.getDialog() == null || !waiting.getDialog().isShowing());
    }

    @Test
    public void resumingARunningShoppingJobFromHome() {
        ShopEndRoutActivity tracking = request(details(6.9271, 79.8449, "Galle Face Green Colombo 03", "Bread"));
        Host.waitFor("the rider", () -> text(tracking, R.id.driverName).equals("Chaminda Rajapaksha"));
        // The menu button leaves tracking while the job runs; home must then offer a shop row that
        // reopens tracking with the same rider.
        tracking.findViewById(R.id.menu).performClick();
        HomeActivity home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        Host.waitFor("the shop row", () -> home.findViewById(R.id.shopGroup) != null);
        home.findViewById(R.id.shopGroup).performClick();
        ShopEndRoutActivity resumed = (ShopEndRoutActivity) Host.next(home);
        Host.waitFor("the rider again", () -> text(resumed, R.id.driverName).equals("Chaminda Rajapaksha"));
    }
}
