/*
 * Shows the splash layout, then opens HomeActivity after 1.5 seconds when the app has a saved
 * login, or AuthActivity after 2.5 seconds when it has not, and finishes itself. The task runs on
 * the timer's own thread, and onDestroy cancels the timer so that closing the splash early opens
 * nothing.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    private Hire1App app;
    /** Opens the next screen; cancelled if the splash is closed first. */
    private final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        app = (Hire1App)getApplication();

        // The saved-login check is made once, when the screen is created.
        if(app.isLoginSaved()) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent in = new Intent(SplashActivity.this,HomeActivity.class);
                    startActivity(in);
                    SplashActivity.this.finish();
                }
            }, 1500);
        }else{
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent in = new Intent(SplashActivity.this,AuthActivity.class);
                    startActivity(in);
                    SplashActivity.this.finish();
                }
            }, 2500);
        }
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
