package lk.hire1.passenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lk.hire1.passenger.types.JobStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        Host.loggedIn();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void homeWithoutATokenRegistersTheDeviceOnce() {
        // An empty saved token is the "without a token" case; the wait below ends once getGCMToken
        // returns something non-empty.
        Host.app().saveGCMToken("");
        Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        Host.waitFor("the token to be saved", () -> !Host.app().getGCMToken().isEmpty());
        // Both sides must agree: the token the app saved has to equal the device token recorded on
        // the server for the passenger with this phone number.
        assertEquals(Host.app().getGCMToken(), Host.server().world().passengerByPhone(Host.PHONE).getDeviceToken());

        // Home starts a second time, now with a token already saved, to check that registration
        // does not run again.
        Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        // The condition is true at once, so this wait only gives home a settling step before the
        // check.
        Host.waitFor("home to settle", () -> true);
        // No further started service means the device was registered only once, as the test name
        // requires.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void aMessageAboutARideShowsTheDriverAndOpensTaxi() {
        // A job already at DRIVER_ARRIVED gives the push a ride to talk about, and it puts a taxi
        // row on the home screen.
        Host.bookTaxi(6.9271, 79.8449, "Galle Face Green", JobStatus.DRIVER_ARRIVED);
        HomeActivity home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        Host.waitFor("the taxi row", () -> home.findViewById(R.id.taxiGroup) != null);
        home.findViewById(R.id.taxiGroup).performClick();

        // The intent carries the app package as category and the sender_id string as "from", which
        // a GCM receiver matches on; "type" names the job status the message is about.
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Host.app().getPackageName())
                .putExtra("from", Host.app().getString(R.string.sender_id))
                .putExtra("type", "DRIVER_ARRIVED"));
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());

        // Only the first notification is inspected; the wait above only ensured that at least one
        // exists.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // bigContentView is a RemoteViews, so applying it into a throwaway FrameLayout inflates
        // the expanded layout and lets its TextViews be read like any view.
        View expanded = shown.bigContentView.apply(Host.app(), new FrameLayout(Host.app()));
        assertEquals("Sunil Silva", ((TextView) expanded.findViewById(R.id.name)).getText().toString());
        assertEquals("QA-1201", ((TextView) expanded.findViewById(R.id.no)).getText().toString());
        assertEquals("Green Bajaj", ((TextView) expanded.findViewById(R.id.desc)).getText().toString());
        // getSavedIntent reads the Intent wrapped inside the notification's PendingIntent, so the
        // target screen can be checked without firing it.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TaxiActivity.class.getName(), opens.getComponent().getClassName());
        assertFalse(shown.tickerText.toString().isEmpty());
    }
}
