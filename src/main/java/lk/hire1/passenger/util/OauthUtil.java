package lk.hire1.passenger.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import lk.hire1.passenger.AuthActivity;
import lk.hire1.passenger.Hire1App;

/**
 * Signs the passenger out after the server rejected the session: the login is deleted at once,
 * and after 2 seconds the activity gives way to the sign-in screen.
 */
public class OauthUtil {

    public static void logOutUser(Hire1App app, final Activity activity) {
        app.deleteLoginData();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, AuthActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }, 2000);
    }
}
