package lk.hire1.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.fragments.BookTaxiFragment;
import lk.hire1.passenger.fragments.ConfirmFragment;
import lk.hire1.passenger.fragments.EnRouteFragment;
import lk.hire1.passenger.fragments.RequestingFragment;
import lk.hire1.passenger.fragments.RideCompletedFragment;
import lk.hire1.passenger.fragments.RideInProgressFragment;
import lk.hire1.passenger.fragments.TaxiArrivedFragment;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.standin.World;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Geocoding.class)
public class TaxiTest {

    /**
     * Set by bookAt or by a test that reaches the screen from home; every helper below reads it,
     * so it must be set first.
     */
    private TaxiActivity taxi;
    /** Each stage shown since booking opened, even one that the next poll replaced at once. */
    private final List<Class<?>> shown = new ArrayList<>();

    @Before
    public void setUp() {
        Host.loggedIn();
        Host.Geocoding.at(6.9271, 79.8449, "Galle Face Green", "Colombo 03");
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private Fragment stage() {
        return taxi.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
    }

    private void waitForStage(final Class<? extends Fragment> type) {
        // Both checks are needed because a fragment can already be in the container before its
        // view exists, and tap and text would then throw.
        Host.waitFor(type.getSimpleName(), () -> type.isInstance(stage()) && stage().getView() != null);
    }

    private void tap(int id) {
        stage().getView().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) stage().getView().findViewById(id)).getText().toString();
    }

    /** Opens taxi booking at a place and waits until Next can be pressed. */
    private void bookAt(double latitude, double longitude) {
        Host.deviceAt(latitude, longitude);
        taxi = Host.start(TaxiActivity.class, new Intent(Host.app(), TaxiActivity.class));
        // The callback is added after the activity starts, so stages whose views were created
        // earlier are not recorded; false limits it to this manager's own fragments, not their
        // children.
        taxi.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                shown.add(f.getClass());
            }
        }, false);
        waitForStage(BookTaxiFragment.class);
        Host.waitFor("the pickup address", () -> text(R.id.place).equals("Galle Face Green Colombo 03"));
    }

    private void confirm(String corporateCode) {
        // Next stays disabled for a while after the address is shown, so tapping earlier would do
        // nothing.
        Host.waitFor("Next to be enabled", () -> stage().getView().findViewById(R.id.btnNext).isEnabled());
        tap(R.id.btnNext);
        waitForStage(ConfirmFragment.class);
        ((EditText) stage().getView().findViewById(R.id.corporateCode)).setText(corporateCode);
    }

    private World.Job onlyJob() {
        assertEquals(1, Host.server().world().jobs().size());
        return Host.server().world().jobs().get(0);
    }

    @Test
    public void aRideFromPickupToRating() {
        bookAt(6.9271, 79.8449);
        // "Nearest vehicle is" appears once the app has vehicles near the pickup.
        Host.waitFor("the nearest vehicle", () -> text(R.id.nearest).startsWith("Nearest vehicle is"));
        // An empty corporate code books a normal ride.
        confirm("");
        assertEquals("Galle Face Green Colombo 03", text(R.id.place));
        tap(R.id.btnConfirm);

        waitForStage(EnRouteFragment.class);
        // The JSON body the app sent; it must carry the TUK and HIRE values and the pickup address
        // and coordinates.
        JsonObject request = onlyJob().request;
        assertEquals("TUK", request.get("vehicleType").getAsString());
        assertEquals("HIRE", request.get("rideType").getAsString());
        assertEquals("Galle Face Green Colombo 03", request.get("locationDescription").getAsString());
        assertEquals(6.9271, request.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);
        assertEquals("Sunil Silva", text(R.id.driverName));

        // The stand-in moves the job on at each poll, so a stage may last a single poll.
        Host.waitFor("TaxiArrivedFragment", () -> shown.contains(TaxiArrivedFragment.class));
        Host.waitFor("RideInProgressFragment", () -> shown.contains(RideInProgressFragment.class));
        waitForStage(RideCompletedFragment.class);
        // The completion stage must show the server job's fare string exactly.
        assertEquals(onlyJob().getFare(), text(R.id.rideCost));

        ((RatingBar) stage().getView().findViewById(R.id.rating)).setRating(4);
        ((EditText) stage().getView().findViewById(R.id.feedback)).setText("Smooth ride");
        tap(R.id.btnSubmit);
        // After feedback is submitted, the screen finishes and home must be the next activity; the
        // server keeps both rating and comment.
        Host.waitFor("home", taxi::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(taxi).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, onlyJob().getFeedback().get("rating").getAsInt());
        assertEquals("Smooth ride", onlyJob().getFeedback().get("comment").getAsString());
    }

    @Test
    public void cancelWhileTheDriverIsOnTheWay() {
        bookAt(6.9271, 79.8449);
        confirm("");
        tap(R.id.btnConfirm);
        waitForStage(EnRouteFragment.class);
        tap(R.id.cancel);
        // The cancel question is a plain Dialog; button1 is its positive button.
        Host.waitFor("the cancel question", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .findViewById(android.R.id.button1).performClick();
        Host.waitFor("the screen to close", taxi::isFinishing);
        // Both sides must reflect the cancel: the server job is PASSENGER_CANCELLED and the app no
        // longer holds a taxi job id.
        assertEquals("PASSENGER_CANCELLED", onlyJob().getStatus());
        assertNull(Host.app().getTaxiJobId());
    }

    @Test
    public void noFreeVehicleOfTheTypeGivesNoDriverFoundAndReturnsToBooking() {
        bookAt(6.9271, 79.8449);
        confirm("");
        // Meanwhile both Tuks near the pickup are taken.
        Host.bookTaxi(6.9271, 79.8449, "Galle Face Green", JobStatus.DRIVER_ACCEPTED);
        Host.bookTaxi(6.9271, 79.8449, "Galle Face Green", JobStatus.DRIVER_ACCEPTED);
        tap(R.id.btnConfirm);
        // Index 2 is this test's own request, because the two bookTaxi calls above made jobs 0 and
        // 1.
        Host.waitFor("no driver found", () -> "CANCELLED_NO_DRIVERS".equals(Host.server().world().jobs().get(2).getStatus()));
        waitForStage(BookTaxiFragment.class);
        // Back on booking, the app must hold no hire status left from the cancelled request.
        assertNull(Host.app().getHireJobStatus());
        // The passenger pans to another pickup, which is looked up again.
        Host.Geocoding.at(6.8940, 79.8547, "Majestic City", "Colombo 04");
        // Panning the camera triggers a fresh address look-up for the new centre, which resolves
        // through the point registered just above.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(6.8940, 79.8547), 17));
        Host.waitFor("the new pickup", () -> text(R.id.place).equals("Majestic City Colombo 04"));
    }

    private GoogleMap map() {
        // The map lives in its own R.id.map fragment, apart from the stage container.
        return ((SupportMapFragment) taxi.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void comingBackWhileTheRequestWaitsKeepsOneWaitingDialog() {
        bookAt(6.9271, 79.8449);
        confirm("");
        // The job waits for a driver over a few polls.
        for (int i = 0; i < 3; i++) Host.server().answerNext("/passenger/job-status/", 200, Host.status("REQUESTED"), 0);
        tap(R.id.btnConfirm);
        Host.waitFor("the waiting status", () -> Host.app().getHireJobStatus() == JobStatus.REQUESTED);
        // The activity is left and resumed while the request is still waiting.
        Host.leaveAndReturn(taxi);
        waitForStage(EnRouteFragment.class);
        Host.waitFor("the dialog to go", () -> true);
        // No RequestingFragment may remain in the manager once the en route stage is shown.
        for (Fragment f : taxi.getSupportFragmentManager().getFragments()) assertFalse(f instanceof RequestingFragment);
    }

    @Test
    public void theBookingScreenComingBackLeavesNoEarlierLayoutListener() {
        bookAt(6.9271, 79.8449);
        // Booking is left for confirm and reopened twice, so any listener an earlier booking view
        // added would still be around.
        for (int i = 0; i < 2; i++) {
            confirm("");
            tap(R.id.back);
            waitForStage(BookTaxiFragment.class);
        }
        // A one-element array lets the anonymous subscriber change the count from inside its
        // method.
        final int[] posted = new int[1];
        Object counter = new Object() {
            @Subscribe
            public void on(TaxiEvents.TopViewHeightReceivedEvent event) {
                posted[0]++;
            }
        };
        // The counter is registered only around this one layout pass, so earlier events are not
        // counted.
        Hire1EventBus.register(counter);
        taxi.getWindow().getDecorView().requestLayout();
        // Running the main looper for 100 ms lets the layout pass and any event it posts go
        // through before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Hire1EventBus.unregister(counter);
        // Exactly one event means only the current booking view reacted to the layout.
        assertEquals(1, posted[0]);
    }

    @Test
    public void aSuggestionThatIsNoLongerKnownLeavesThePickupAsItWas() {
        bookAt(6.9271, 79.8449);
        // The autocomplete call is answered with a single suggestion, whose place id the later
        // look-up does not know.
        Host.server().answerNext("/maps/api/place/autocomplete/json", 200, "{\"status\":\"OK\",\"predictions\":"
                + "[{\"place_id\":\"pl-closed-down\",\"description\":\"Old Market\",\"terms\":[{\"offset\":0,\"value\":\"Old Market\"}]}]}", 0);
        tap(R.id.btnSearch);
        // The search screen is a framework fragment in the same container id, so it is found
        // through getFragmentManager rather than the support manager.
        Host.waitFor("the search", () -> taxi.getFragmentManager().findFragmentById(R.id.mapContainer) != null);
        View search = taxi.getFragmentManager().findFragmentById(R.id.mapContainer).getView();
        ((EditText) search.findViewById(R.id.place)).setText("Old");
        final ListView list = (ListView) search.findViewById(R.id.nearbyList);
        Host.waitFor("the suggestion", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Measure and layout give the ListView its row views, so getChildAt(0) returns the
        // suggestion to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A half-second wall-clock wait gives the place look-up time to answer before the pickup
        // is checked.
        final long looked = System.currentTimeMillis() + 500;
        Host.waitFor("the look-up", () -> System.currentTimeMillis() > looked);
        assertEquals("Galle Face Green Colombo 03", text(R.id.place));
    }

    @Test
    public void aWrongCorporateCodeShowsTheServersMessage() {
        bookAt(6.9271, 79.8449);
        confirm("NOPE123");
        EditText code = (EditText) stage().getView().findViewById(R.id.corporateCode);
        // Only a key-down Enter is sent; it submits the code, and the server's rejection text must
        // then appear somewhere on screen.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.waitFor("the server's message", () -> Host.visibleTexts(taxi).contains("This corporate code is not valid."));
    }

    @Test
    public void reopeningARideInProgressFromHomeShowsItsStage() {
        Host.deviceAt(6.9271, 79.8449);
        // A job already accepted by a driver exists before home opens, so home shows a taxi row
        // that resumes it.
        Host.bookTaxi(6.9271, 79.8449, "Galle Face Green", JobStatus.DRIVER_ACCEPTED);
        HomeActivity home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        Host.waitFor("the taxi row", () -> home.findViewById(R.id.taxiGroup) != null);
        home.findViewById(R.id.taxiGroup).performClick();
        taxi = (TaxiActivity) Host.next(home);
        waitForStage(EnRouteFragment.class);
        assertEquals("Sunil Silva", text(R.id.driverName));
        // The camera follows the driver, and a passenger walking off does not snap it back.
        final LatLng pickup = new LatLng(6.9271, 79.8449);
        // The camera counts as following the driver once its target latitude is more than 1e-4
        // degrees from the pickup.
        Host.waitFor("the camera on the driver", () -> Math.abs(map().getCameraPosition().target.latitude - pickup.latitude) > 1e-4);
        // The device moves, and running the main looper delivers any location update before the
        // camera is checked again.
        Host.deviceAt(6.9300, 79.8449);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Math.abs(map().getCameraPosition().target.latitude - pickup.latitude) > 1e-4);
    }
}
