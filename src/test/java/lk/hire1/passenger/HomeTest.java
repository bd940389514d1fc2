/*
 * Tests HomeActivity under Robolectric with a saved login. The areas covered are the three service
 * rows and their status, the drawer's booking history and settings pages, and rejected sessions.
 * They also cover dialogs that could outlive a left or closed home, and the update prompt.
 * openHome waits until all three service rows exist. Drawer positions 1 and 2 open the history and
 * settings pages, and shown() gives whichever fragment fills the container. Server answers are
 * either set in World or scripted per path with answerNext, sometimes with a delay that a
 * time-based wait then covers.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lk.hire1.passenger.data.AuthInfo;
import lk.hire1.passenger.fragments.BookingDetailsFragment;
import lk.hire1.passenger.types.JobStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private HomeActivity home;

    @Before
    public void setUp() {
        Host.loggedIn();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private void openHome() {
        home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        // Home builds its service rows from the server's answer, so the test waits until there are
        // three.
        Host.waitFor("the service rows", () -> services().getChildCount() == 3);
    }

    private LinearLayout services() {
        return (LinearLayout) home.findViewById(R.id.services);
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void selectDrawerItem(int position) {
        // The navigation drawer fragment's view is itself the ListView.
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The item's id is passed as its position.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        Host.waitFor("the drawer item to open", () -> true);
    }

    @Test
    public void homeShowsTheThreeServicesWithTheirStatusFromTheServer() {
        Host.bookTaxi(6.9271, 79.8449, "Galle Face Green", JobStatus.DRIVER_ACCEPTED);
        openHome();
        // Row 0 is the taxi row and row 2 holds the shop group. The second row must hide its
        // status.
        TextView taxiStatus = (TextView) services().getChildAt(0).findViewById(R.id.rideStatus);
        assertEquals(View.VISIBLE, taxiStatus.getVisibility());
        // A taxi job in DRIVER_ACCEPTED shows waitingForTaxi on the taxi row.
        assertEquals(home.getString(R.string.waitingForTaxi), taxiStatus.getText().toString());
        assertEquals(View.GONE, services().getChildAt(1).findViewById(R.id.rideStatus).getVisibility());
        assertNotNull(services().getChildAt(2).findViewById(R.id.shopGroup));
    }

    @Test
    public void tappingTheTaxiRowOpensTaxiBooking() {
        openHome();
        home.findViewById(R.id.taxiGroup).performClick();
        assertEquals(TaxiActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private ListView historyRows() {
        final ListView list = (ListView) shown().getView().findViewById(R.id.listView);
        final View none = shown().getView().findViewById(R.id.txtview_no_history);
        // The page is ready either when it has rows or when the no-history text is visible.
        Host.waitFor("the history page", () -> list.getAdapter().getCount() > 0 || none.getVisibility() == View.VISIBLE);
        // ListView only creates row views during layout, so measure and layout come before any
        // getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void historyListsPastJobsAndARowOpensItsDetailsAndBackShowsTheRowsAgain() {
        Host.bookTaxi(6.9271, 79.8449, "Galle Face Green", JobStatus.CLOSED);
        openHome();
        selectDrawerItem(1);
        ListView list = historyRows();
        assertEquals(1, list.getAdapter().getCount());
        // A taxi booking has no drop-off: the route is its pickup alone.
        assertEquals("Galle Face Green", ((TextView) list.getChildAt(0).findViewById(R.id.route)).getText().toString());
        list.getChildAt(0).performClick();
        Host.waitFor("the booking details", () -> shown() instanceof BookingDetailsFragment);
        View details = shown().getView();
        assertEquals("Galle Face Green", ((TextView) details.findViewById(R.id.pickUpPlace)).getText().toString());
        // The details show the job status as its enum name.
        assertEquals("CLOSED", ((TextView) details.findViewById(R.id.jobStatus)).getText().toString());
        // The pages asked for while the list was shown are answered while the details are read.
        final long read = System.currentTimeMillis() + 500;
        Host.waitFor("the details to be read", () -> System.currentTimeMillis() > read);
        // Back leaves the details and shows the history page again. It must still hold the single
        // row, not an empty list.
        home.onBackPressed();
        Host.waitFor("the history list", () -> !(shown() instanceof BookingDetailsFragment));
        list = historyRows();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, shown().getView().findViewById(R.id.txtview_no_history).getVisibility());
        assertEquals("Galle Face Green", ((TextView) list.getChildAt(0).findViewById(R.id.route)).getText().toString());
    }

    /** A history page as the server sends it, with the given job ids. */
    private static String historyPage(int first, int last) {
        StringBuilder rows = new StringBuilder();
        for (int i = first; i <= last; i++) {
            if (rows.length() > 0) rows.append(',');
            rows.append("{\"jobId\":\"job-").append(i).append("\",\"jobType\":\"HIRE\",\"jobStatus\":\"CLOSED\",")
                    .append("\"vehicleType\":\"TUK\",\"requestedAt\":").append(i).append(",\"pickupAddress\":\"Stop ").append(i).append("\"}");
        }
        return "{\"data\":{\"bookingList\":[" + rows + "]}}";
    }

    @Test
    public void scrollingToTheEndAsksForTheNextPageOnceWhileItIsOnItsWay() {
        // The first page holds 20 rows, so scrolling to its end asks for page 2.
        Host.server().answerNext("page=1&", 200, historyPage(1, 20), 0);
        // Three delayed answers are queued for page 2, so that a page 2 asked for more than once
        // would be answered each time.
        for (int i = 0; i < 3; i++) Host.server().answerNext("page=2&", 200, historyPage(21, 21), 500);
        openHome();
        selectDrawerItem(1);
        ListView list = historyRows();
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(19);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // onScroll with first visible 19, 1 visible and 20 in total reaches the last row. It is
        // fired three times while the first request is still waiting.
        for (int i = 0; i < 3; i++) shadowOf(list).getOnScrollListener().onScroll(list, 19, 1, 20);
        final long answered = System.currentTimeMillis() + 1500;
        Host.waitFor("the next page", () -> System.currentTimeMillis() > answered);
        // 20 plus one row is 21. If each of the three scroll events had fetched and added page 2,
        // the count would be 23.
        assertEquals(21, list.getAdapter().getCount());
    }

    @Test
    public void emptyHistoryShowsTheNoHistoryText() {
        openHome();
        selectDrawerItem(1);
        final TextView none = (TextView) shown().getView().findViewById(R.id.txtview_no_history);
        Host.waitFor("the no-history text", () -> none.getVisibility() == View.VISIBLE);
        // With no jobs, the history page shows noBookingHistory.
        assertEquals(home.getString(R.string.noBookingHistory), none.getText().toString());
    }

    @Test
    public void settingsOpensACompanyPage() {
        openHome();
        selectDrawerItem(2);
        ListView pages = (ListView) shown().getView().findViewById(R.id.listView);
        pages.measure(0, 0);
        pages.layout(0, 0, 480, 800);
        // Tapping the first settings row must start CompanyDetailsActivity, and its WebView must
        // load the first page's URL.
        pages.performItemClick(pages.getChildAt(0), 0, 0);
        Activity page = Host.next(home);
        assertEquals(CompanyDetailsActivity.class, page.getClass());
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:8089/pages/about.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aRejectedSessionReturnsToTheLoginScreen() {
        // The saved secret does not match the server's, so the self-check at home start is
        // rejected.
        Host.app().saveAuthInfo(new AuthInfo("p-1001", "ak-p-1001", "not-the-secret"));
        home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        Host.waitFor("home to close", home::isFinishing);
        assertEquals(AuthActivity.class, Host.next(home).getClass());
        // The rejection deletes the saved login and home gives way to AuthActivity.
        assertFalse(Host.app().isLoginSaved());
    }

    @Test
    public void aRejectionWithoutAnErrorBodyAlsoReturnsToTheLoginScreen() {
        // A 401 with an empty body must lead to the same logout as one with an error body.
        Host.server().answerNext("/passenger/self-check/", 401, "", 0);
        home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        Host.waitFor("home to close", home::isFinishing);
        assertEquals(AuthActivity.class, Host.next(home).getClass());
        assertFalse(Host.app().isLoginSaved());
    }

    /**
     * A self-check answer with no services. %s is the app version the server reports.
     */
    private static final String NO_SERVICES = "{\"data\":{\"passengerId\":\"p-1001\",\"services\":[],"
            + "\"appVersion\":{\"customerAndroid\":\"%s\"}}}";

    @Test
    public void returningBeforeTheServiceCheckIsAnsweredLeavesNoLoadingDialog() {
        // The self-check answer is delayed by 500. Home is left and resumed before it arrives, and
        // the wait of 1500 covers both answers.
        Host.server().answerNext("/passenger/self-check/", 200, String.format(NO_SERVICES, "3.3.0"), 500);
        home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        Host.leaveAndReturn(home);
        final long answered = System.currentTimeMillis() + 1500;
        Host.waitFor("both answers", () -> System.currentTimeMillis() > answered);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void anUpdateNoticeForAClosedHomeIsDropped() {
        // 3.4.0 shows the update prompt when home is open, as the last test checks. Here home
        // closes before the answer comes at 300, so no prompt may show.
        Host.server().answerNext("/passenger/self-check/", 200, String.format(NO_SERVICES, "3.4.0"), 300);
        home = Host.start(HomeActivity.class, new Intent(Host.app(), HomeActivity.class));
        Host.close(home);
        final long answered = System.currentTimeMillis() + 1000;
        Host.waitFor("the late answer", () -> System.currentTimeMillis() > answered);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void aNewerAppVersionOnTheServerShowsTheUpdatePrompt() {
        // The server reports 3.4.0, and home shows the pleaseUpdate prompt. The 3.3.0 answer above
        // leaves no dialog showing.
        Host.server().world().setAppVersion("3.4.0");
        openHome();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(home.getString(R.string.pleaseUpdate),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }
}
