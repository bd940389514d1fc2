/*
 * Launches the app through its launcher entry under Robolectric and follows the splash screen to
 * the screen it hands over to. Without a saved login that screen is AuthActivity, which shows "Log
 * in". With a saved login, set through Host before launch, it is HomeActivity. Host.reset runs
 * after each test.
 */
package lk.hire1.passenger;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void launcherWithoutSavedLoginEndsOnTheLoginScreen() {
        Activity splash = Host.launch();
        assertEquals(SplashActivity.class, splash.getClass());
        // Host.next can only read the following activity once the splash has finished and started
        // it, so the test waits for that first.
        Host.waitFor("the splash to finish", splash::isFinishing);
        Activity auth = Host.next(splash);
        assertEquals(AuthActivity.class, auth.getClass());
        assertTrue(Host.visibleTexts(auth).contains("Log in"));
    }

    @Test
    public void launcherWithSavedLoginEndsOnHome() {
        // This comes before launch so the saved login already exists when the splash starts.
        Host.loggedIn();
        Activity splash = Host.launch();
        Host.waitFor("the splash to finish", splash::isFinishing);
        Activity home = Host.next(splash);
        assertEquals(HomeActivity.class, home.getClass());
    }
}
