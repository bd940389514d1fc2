package lk.hire1.passenger;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: boots the app under Robolectric with the stand-in server, opens the
 * launcher activity, lets the splash run and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.server();
        Activity screen = Host.launch();
        print(screen);
        final Activity splash = screen;
        Host.waitFor("the splash to finish", splash::isFinishing);
        screen = Host.next(splash);
        Host.waitFor("the screen to settle", () -> true);
        print(screen);
        Host.reset();
    }

    private static void print(Activity screen) {
        System.out.println("== Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.visibleTexts(screen)) System.out.println("   " + text);
    }
}
