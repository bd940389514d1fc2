/*
 * Main screen that hosts the navigation drawer and swaps fragments into R.id.container. Drawer
 * position 0 shows the service screen as the root, while 1 and 2 push history and settings onto
 * the back stack. While resumed it listens on Hire1EventBus, opening booking details for a clicked
 * history item and handling forced logout, and it marks the Mixpanel user online; onPause reverses
 * both. onResume also starts GCM registration when no token is stored and Play Services is
 * available.
 */
package lk.hire1.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.otto.Subscribe;

import lk.hire1.passenger.events.HomeEvents;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.fragments.BookingDetailsFragment;
import lk.hire1.passenger.fragments.HistoryFragment;
import lk.hire1.passenger.fragments.NavigationDrawerFragment;
import lk.hire1.passenger.fragments.ServiceFragment;
import lk.hire1.passenger.fragments.SettingsFragment;
import lk.hire1.passenger.gcm.RegistrationIntentService;

public class HomeActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private MixpanelAPI mixpanel;
    private Hire1App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The drawer fragment comes from the layout, so setUp must run after setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to the time the
        // activity is in the foreground.
        Hire1EventBus.register(this);
        app = (Hire1App) getApplication();
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mix_panel_key));
        // Requires a stored passenger, since getPassenger returns null otherwise and getId would
        // throw.
        mixpanel.getPeople().identify(app.getPassenger().getId());
        mixpanel.getPeople().set("Online", true);
        // Once a token is saved, this check keeps registration from running again on every resume.
        if (app.getGCMToken().isEmpty()) {
            if (app.checkPlayServices(this)) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        } else {
            Log.d(getPackageName(), "GCM Already registered");
        }
    }

    @Override
    protected void onPause() {
        // Uses the mixpanel set in onResume, which always runs before onPause.
        Hire1EventBus.unregister(this);
        mixpanel.getPeople().set("Online", false);
        super.onPause();

    }

    @Subscribe
    public void onHistoryItemClicked(TaxiEvents.HistoryItemClickEvent itemClickEvent) {
        Fragment fragment = BookingDetailsFragment.newInstance(itemClickEvent.getJob());
        replaceFragment(fragment, true);
    }

    @Subscribe
    public void onForceLogout(HomeEvents.ForceLogOutEvent event) {
        // Login is cleared and auth info reset at once; the 2000 ms delay only postpones opening
        // AuthActivity and finishing this screen. new Handler() binds to the calling thread's
        // Looper, so the event must be posted on a thread that has one.
        app.deleteLoginData();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent auth = new Intent(HomeActivity.this, AuthActivity.class);
                startActivity(auth);
                finish();
            }
        }, 2000);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Positions outside 0 to 2 are ignored. Position 0 is not added to the back stack, so Back
        // from the service screen leaves the activity.
        switch (position) {
            case 0:
                Fragment fragment = ServiceFragment.newInstance();
                replaceFragment(fragment, false);
                break;
            case 1:
                fragment = HistoryFragment.newInstance();
                replaceFragment(fragment, true);
                break;
            case 2:
                fragment = SettingsFragment.newInstance("", "");
                replaceFragment(fragment, true);
                break;
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.mipmap.menu));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed the action bar is restyled and true is returned without inflating
        // a menu; with it open the default handling runs.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each back stack entry is named after the fragment's simple class name, so repeated pushes of
     * one screen share a name.
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        if (addToBackStack) ft.addToBackStack(fragment.getClass().getSimpleName());
        ft.commit();
    }

}
