/*
 * Robolectric tests for the place search screen, the map picker with its address look-up service,
 * and the contact picker. Every test starts with a saved passenger and both the device position
 * and the pickup at 6.93, 79.85. Each test drives a screen by typing into fields or clicking
 * views. It then calls Host.waitFor to run the main looper and started services until a server
 * answer or a looked-up address has landed. Results are read back through Robolectric shadows, and
 * Host.reset clears the shared static state after each test.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering Host.Geocoding makes the Geocoder that the app creates answer reverse look-ups from
 * the addresses the tests add with Host.Geocoding.at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Geocoding.class)
public class PlacesTest {

    @Before
    public void setUp() {
        Host.loggedIn();
        Location here = new Location("gps");
        here.setLatitude(6.93);
        here.setLongitude(79.85);
        // The booking screens keep the device's position and the pickup before they open these.
        Host.app().setCurrentLocation(here);
        Host.app().setPickUpLocation(new LatLng(6.93, 79.85));
    }

    @After
    public void tearDown() {
        // Host keeps activities, services, bound service names and geocoder addresses in static
        // fields, so skipping this would let a later test reuse them or receive a late answer from
        // a screen opened here.
        Host.reset();
    }

    /**
     * Host.start runs the whole setup lifecycle before the text is typed, so the look-up follows
     * from the typed text.
     */
    private SearchActivity search(String typed) {
        SearchActivity search = Host.start(SearchActivity.class, new Intent(Host.app(), SearchActivity.class));
        ((EditText) search.findViewById(R.id.place)).setText(typed);
        return search;
    }

    /**
     * A ListView that was never laid out has no child rows, so measuring it and laying it out in a
     * 480 by 800 frame is what makes getChildAt return the tapped row; the position is passed as
     * the row id too.
     */
    private static void tapRow(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void typingListsMatchingPlacesAndATapReturnsItsId() {
        SearchActivity search = search("Galle");
        final ListView list = (ListView) search.findViewById(R.id.nearbyList);
        Host.waitFor("suggestions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        tapRow(list, 0);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("pl-galle-face", shadowOf(search).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void aLateAnswerForEarlierTextDoesNotReplaceTheList() {
        // The trailing "&" keeps this pattern from also matching "input=Galle&". As a result, only
        // the request for "Gal" gets the one-row Gal Oya answer, and that answer is the one sent
        // late.
        Host.server().answerNext("input=Gal&", 200, "{\"status\":\"OK\",\"predictions\":"
                + "[{\"place_id\":\"pl-old\",\"description\":\"Gal Oya\",\"terms\":[{\"offset\":0,\"value\":\"Gal Oya\"}]}]}", 800);
        SearchActivity search = search("Gal");
        ((EditText) search.findViewById(R.id.place)).setText("Galle");
        // The list shows two rows both before and after the late answer lands, so only a fixed
        // wait past its arrival shows that it did not replace the list.
        final long answered = System.currentTimeMillis() + 1500;
        Host.waitFor("both answers", () -> System.currentTimeMillis() > answered);
        ListView list = (ListView) search.findViewById(R.id.nearbyList);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aSearchWithNoMatchListsNothing() {
        SearchActivity search = search("Jaffna");
        // A request with no matches changes nothing the test can wait on, so it waits 1.5 seconds;
        // the adapter may be missing or empty.
        final long answered = System.currentTimeMillis() + 1500;
        Host.waitFor("the answer", () -> System.currentTimeMillis() > answered);
        ListView list = (ListView) search.findViewById(R.id.nearbyList);
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
    }

    /**
     * Readying the service before the screen starts means the screen's bind and later starts reach
     * the same instance, which answers with the address named at the pickup point.
     */
    private PlacesPickerActivity picker() {
        Host.Geocoding.at(6.93, 79.85, "12 Flower Road", "Colombo 07");
        Host.bindable(FetchAddressIntentService.class);
        return Host.start(PlacesPickerActivity.class, new Intent(Host.app(), PlacesPickerActivity.class));
    }

    @Test
    public void thePickerShowsTheAddressOfTheMapCentreAndReturnsIt() {
        PlacesPickerActivity picker = picker();
        final TextView label = (TextView) picker.findViewById(R.id.dropLocation);
        // The label joins the address lines with a space.
        Host.waitFor("the address", () -> label.getText().toString().equals("12 Flower Road Colombo 07"));
        picker.findViewById(R.id.btnSelect).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("12 Flower Road Colombo 07", result.getStringExtra("address"));
        assertEquals(6.93, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(79.85, result.getDoubleExtra("lng", 0), 1e-9);
        // Selecting also stores the address on the app as the drop-off address.
        assertEquals("12 Flower Road Colombo 07", Host.app().getDropOffLocationAddress());
    }

    @Test
    public void aPlaceChosenBySearchMovesThePicker() {
        PlacesPickerActivity picker = picker();
        final TextView label = (TextView) picker.findViewById(R.id.dropLocation);
        Host.waitFor("the first address", () -> label.getText().toString().equals("12 Flower Road Colombo 07"));
        picker.findViewById(R.id.btnSearch).performClick();
        // The search button asks SearchActivity for a result; the test hands back a place id
        // directly instead of running that screen.
        Intent asked = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", "pl-majestic"));
        Host.waitFor("the searched place", () -> label.getText().toString().startsWith("Majestic City"));
        LatLng centre = ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMap().getCameraPosition().target;
        // The id pl-majestic resolves to this point, and the map camera moves there.
        assertEquals(6.8940, centre.latitude, 1e-9);
        assertEquals(79.8547, centre.longitude, 1e-9);
        // A condition that always holds still runs the looper and started services once. The label
        // must still name the searched place afterwards.
        Host.waitFor("the camera move to settle", () -> true);
        assertTrue(label.getText().toString().startsWith("Majestic City"));
    }

    @Test
    public void aSearchedPlaceThatIsNoLongerKnownLeavesThePickerWhereItWas() {
        PlacesPickerActivity picker = picker();
        final TextView label = (TextView) picker.findViewById(R.id.dropLocation);
        Host.waitFor("the first address", () -> label.getText().toString().equals("12 Flower Road Colombo 07"));
        picker.findViewById(R.id.btnSearch).performClick();
        Intent asked = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", "pl-closed-down"));
        // One pass lets the failed look-up finish; the label keeps the address it had.
        Host.waitFor("the look-up", () -> true);
        assertEquals("12 Flower Road Colombo 07", label.getText().toString());
    }

    @Test
    public void closingThePickerBeforeTheMapSettlesIsNoFault() {
        // Without a service ready to bind, destroying the screen right after creation is where an
        // unbind can throw.
        Host.bindable(FetchAddressIntentService.class);
        // As on a device, unbinding a connection that was never bound fails.
        shadowOf(Host.app()).setUnbindServiceShouldThrowIllegalArgument(true);
        // The test passes if no lifecycle step throws.
        Robolectric.buildActivity(PlacesPickerActivity.class, new Intent(Host.app(), PlacesPickerActivity.class))
                .create().start().resume().pause().stop().destroy();
    }

    @Test
    public void aScreenRegisteringAfterANewLookUpWasAskedForGetsNoEarlierAddress() {
        PlacesPickerActivity first = picker();
        final TextView label = (TextView) first.findViewById(R.id.dropLocation);
        Host.waitFor("the first address", () -> label.getText().toString().equals("12 Flower Road Colombo 07"));
        Host.Geocoding.at(6.8897, 79.8671, "Keells Super", "Havelock City");
        FetchAddressIntentService service = Host.bindable(FetchAddressIntentService.class);
        final String[] received = new String[1];
        // Holding the service's lock keeps the new look-up from ending while the screen registers.
        synchronized (service) {
            // The look-up for the new point starts while the lock is held, and the client
            // registers before that look-up can end. The client must therefore receive nothing
            // until the lock is released, and then receive only the new address, never the earlier
            // 12 Flower Road.
            service.onStartCommand(new Intent(Host.app(), FetchAddressIntentService.class)
                    .putExtra("LOCATION", new LatLng(6.8897, 79.8671)), 0, 2);
            service.registerClient(address -> received[0] = address);
            assertNull(received[0]);
        }
        Host.waitFor("the new address", () -> received[0] != null);
        assertEquals("Keells Super Havelock City", received[0]);
    }

    private PickContactActivity contact(String name, String number) {
        // The "TITTLE" extra carries the screen's title. After both fields are filled in, done is
        // tapped.
        PickContactActivity pick = Host.start(PickContactActivity.class,
                new Intent(Host.app(), PickContactActivity.class).putExtra("TITTLE", "Sender"));
        ((EditText) pick.findViewById(R.id.contact_Name)).setText(name);
        ((EditText) pick.findViewById(R.id.contact_Number)).setText(number);
        pick.findViewById(R.id.btnDONE).performClick();
        return pick;
    }

    @Test
    public void aContactWithAValidNumberIsReturned() {
        // A number in the +94 form is accepted and returned with the name.
        PickContactActivity pick = contact("Amal Gunasekara", "+94771112233");
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("Amal Gunasekara", shadowOf(pick).getResultIntent().getStringExtra("RESULT_NAME"));
        assertEquals("+94771112233", shadowOf(pick).getResultIntent().getStringExtra("RESULT_NUMBER"));
    }

    /** The address book: one contact whose number has no normalized form. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets this same single row whatever its URI, projection or selection, and
            // the normalized number in it is null.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER});
            cursor.addRow(new Object[]{"Kamal Jayasuriya", "0712223344", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContactFromTheAddressBookKeepsANumberThatHasNoNormalizedForm() {
        // Registered under the contacts authority, the provider answers the app's query for the
        // picked contact.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        PickContactActivity pick = Host.start(PickContactActivity.class,
                new Intent(Host.app(), PickContactActivity.class).putExtra("TITTLE", "Recipient"));
        pick.findViewById(R.id.AddressbookLayer).performClick();
        Intent asked = shadowOf(pick).getNextStartedActivityForResult().intent;
        shadowOf(pick).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals("Kamal Jayasuriya", ((EditText) pick.findViewById(R.id.contact_Name)).getText().toString());
        assertEquals("0712223344", ((EditText) pick.findViewById(R.id.contact_Number)).getText().toString());
    }

    @Test
    public void aNumberInTheWrongFormShowsTheErrorAndReturnsNothing() {
        // A number starting with 1 is rejected: the error shows on the number field, no result is
        // set and the screen stays open.
        PickContactActivity pick = contact("Amal Gunasekara", "1771112233");
        assertEquals("Invalid mobile number", ((EditText) pick.findViewById(R.id.contact_Number)).getError().toString());
        assertNull(shadowOf(pick).getResultIntent());
        assertTrue(!pick.isFinishing());
    }
}
