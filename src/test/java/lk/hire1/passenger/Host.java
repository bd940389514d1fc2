package lk.hire1.passenger;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.data.AuthInfo;
import lk.hire1.passenger.data.DriverRequestBody;
import lk.hire1.passenger.data.DriverRequestResponse;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.JobStatusResponse;
import lk.hire1.passenger.data.LoginRequestBody;
import lk.hire1.passenger.data.Passenger;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the tests: starts the stand-in server once, runs the services and
 * activities the app starts as Android would, moves the clock on while the app waits for the
 * server, and sets the device's position.
 */
public final class Host {

    public static final String PHONE = "0771234567";
    public static final String PASSWORD = "1234";

    private static StandInServer server;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Set<String> bound = new HashSet<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer(new File("src/main/res/values/strings.xml")).start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static Hire1App app() {
        return (Hire1App) RuntimeEnvironment.getApplication();
    }

    /** Saves the seed passenger's login, as a login through AuthActivity does. */
    public static void loggedIn() {
        server();
        Hire1App app = app();
        app.saveAuthInfo(new AuthInfo("p-1001", "ak-p-1001", "sk-p-1001"));
        app.savePassenger(new Gson().fromJson(
                "{\"id\":\"p-1001\",\"name\":\"Nimal Perera\",\"phone\":\"0771234567\",\"email\":\"nimal@example.com\"}",
                Passenger.class));
        app.saveLoginData(new LoginRequestBody(PHONE, PASSWORD));
        app.saveGCMToken("token-of-an-earlier-run");
    }

    /** The activity the manifest names as launcher, started as the launcher starts it. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
        try {
            return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        return controller.setup().get();
    }

    private static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalArgumentException(activity + " was not started here");
    }

    /** The user switches to another app and back. */
    public static void leaveAndReturn(Activity activity) {
        controller(activity).pause().stop().restart().resume();
    }

    /** The user closes the screen. */
    public static void close(Activity activity) {
        controller(activity).pause().stop().destroy();
    }

    /** A job-status answer as the server sends it. */
    public static String status(String jobStatus) {
        return "{\"data\":{\"jobStatus\":\"" + jobStatus + "\"}}";
    }

    /** The waiting dialog that a tracking screen shows until a driver takes the job. */
    public static android.app.DialogFragment waitingDialog(Activity tracking) {
        waitFor("the waiting dialog", () -> tracking.getFragmentManager().findFragmentByTag("dialog") != null);
        return (android.app.DialogFragment) tracking.getFragmentManager().findFragmentByTag("dialog");
    }

    /** Starts the activity that the given one asked for, and returns it. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail(from.getClass().getSimpleName() + " started no activity");
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Books a Tuk at a place through the app's own API client, and polls the job until it
     * reaches the given status.
     */
    public static String bookTaxi(double latitude, double longitude, String address, final JobStatus until) {
        final Hire1App app = app();
        final String id = app.getPassenger().getId();
        DriverRequestBody body = new DriverRequestBody(new Hire1Location(latitude, longitude), address, id,
                RideType.HIRE, VehicleType.TUK, "");
        final String[] jobId = new String[1];
        final JobStatus[] status = new JobStatus[1];
        app.getRetrofitClient(body, "POST", "/passenger/request-driver/" + id).create(PassengerEndPointsV19.class)
                .requestDriver(body, id, new Callback<DriverRequestResponse>() {
                    @Override
                    public void success(DriverRequestResponse response, Response raw) {
                        jobId[0] = response.getData().getJobId();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        fail("request-driver failed: " + error.getMessage());
                    }
                });
        waitFor("the job id", () -> jobId[0] != null);
        while (status[0] != until) {
            final JobStatus before = status[0];
            status[0] = null;
            app.getRetrofitClient("", "GET", "/passenger/job-status/" + id + "/" + jobId[0]).create(PassengerEndPointsV19.class)
                    .checkJobStatus(id, jobId[0], new Callback<JobStatusResponse>() {
                        @Override
                        public void success(JobStatusResponse response, Response raw) {
                            status[0] = response.getData().getJobStatus();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            fail("job-status failed: " + error.getMessage());
                        }
                    });
            waitFor("the job status after " + before, () -> status[0] != null);
        }
        return jobId[0];
    }

    /** Runs the main thread and moves its clock on until the condition holds, as the app waits. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts, as Android does, each service that the app asked for; binding reaches the same one. */
    public static void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // Robolectric lists bindService's intents among the started ones; a bind starts nothing.
            if (intent.getExtras() == null && bound.contains(intent.getComponent().getClassName())) continue;
            Service service = service(intent);
            service.onStartCommand(intent, 0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static Service service(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = new ComponentName(app(), app().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            Service service = services.get(type);
            if (service == null) {
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                service = controller.get();
                services.put(type, service);
                shadowOf(app()).setComponentNameAndServiceForBindService(component, service.onBind(intent));
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Readies the services that activities bind to before they start them. */
    public static <T extends Service> T bindable(Class<T> type) {
        bound.add(type.getName());
        return type.cast(service(new Intent(app(), type)));
    }

    /** Sets where the device is, as its GPS reports it. */
    public static void deviceAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(5);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * The device's geocoding service: answers every reverse look-up with the address a test put
     * here (none by default). Robolectric's own Geocoder shadow keeps answers per instance, out of
     * reach of the Geocoder that the app makes.
     */
    @Implements(Geocoder.class)
    public static class Geocoding {
        static final List<Address> addresses = new ArrayList<>();

        /** Names the address of a point; a look-up anywhere gets the nearest named one. */
        public static void at(double latitude, double longitude, String... lines) {
            Address address = new Address(Locale.ENGLISH);
            for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            addresses.add(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> nearest = new ArrayList<>(addresses);
            nearest.sort(java.util.Comparator.comparingDouble(
                    a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
            return nearest.subList(0, Math.min(maxResults, nearest.size()));
        }
    }

    /** Opens the screen that the caller asked a result of. */
    public static Activity nextForResult(Activity caller) {
        // Robolectric lists the intent among the plain starts too: taken from there, kept here.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the result that the opened screen finished with back to its caller. */
    public static void returnResult(Activity caller, Activity opened) {
        assertTrue(opened.getClass().getSimpleName() + " did not finish", opened.isFinishing());
        Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(asked, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        waitFor("the result to be handled", () -> true);
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) texts.add(shown.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Ends what would outlive a test: croutons, and activities still on the bus. */
    public static void reset() {
        Crouton.cancelAllCroutons();
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                try {
                    controller.pause().stop().destroy();
                } catch (RuntimeException ignored) {
                    // An activity that finished or failed part-way has nothing left to end.
                }
            }
        }
        activities.clear();
        // Answers still on their way belong to the screens just closed: let them land now, not
        // in the next test.
        long drained = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < drained) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } catch (RuntimeException | InterruptedException late) {
                // A closed screen's handler failing on a late answer ends with that screen.
            }
        }
        services.clear();
        bound.clear();
        Geocoding.addresses.clear();
        if (server != null) server.reset();
    }
}
