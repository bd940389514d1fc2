/*
 * Runs the shop booking screen: it shows a loading dialog when first created, lets the user search
 * for a shop location, and shows the nearest-vehicle time. There is no type selector; confirming
 * posts a ShopingTypeConfirmEvent with the courier type already held in the shared Hire1App and
 * the shown time text. Address, time and failure events arrive over the bus only between onResume
 * and onPause. Layout passes store the top and bottom layer heights in the app object and announce
 * them with ShopEvents.
 */
package lk.hire1.passenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.SearchActivity;
import lk.hire1.passenger.ShopActivity;
import lk.hire1.passenger.dialogAlerts.ShoppingLoadingDialogFragment;
import lk.hire1.passenger.events.LocationEvents;
import lk.hire1.passenger.events.ShopEvents;
import lk.hire1.passenger.views.RobotoTextView;

public class BookShopFragment extends BaseFragment{

    /**
     * Cached in onCreate; supplies the courier type for the confirm event and stores the address
     * and layer heights.
     */
    private Hire1App app;
    private RobotoTextView pickUpLocation;
    private RobotoTextView minTime;
    private RobotoTextView btnNext;
    /**
     * Kept in fields so onDestroyView can remove the same instances that onViewCreated added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener topLayoutListener, bottomLayoutListener;
    private RobotoTextView txtCategory;

    public static BookShopFragment newInstance() {
        BookShopFragment fragment = new BookShopFragment();
        return fragment;
    }

    public BookShopFragment() {
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = getHire1App();
        // The dialog is shown through the activity's fragment manager under the tag "Dialog
        // Fragment".
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ShoppingLoadingDialogFragment shDialog  = new ShoppingLoadingDialogFragment();
        // Shown when the fragment is first created; a recreated one gets its dialog back restored.
        if (savedInstanceState == null)
            shDialog.show(fm, "Dialog Fragment");

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_shop, container, false);
        // This placeholder is one of the two texts the Next check rejects, so no address can be
        // confirmed until an address event or a search result replaces it.
        pickUpLocation = (RobotoTextView) rootView.findViewById(R.id.place);
        pickUpLocation.setText(getString(R.string.waiting_for_location));


        minTime = (RobotoTextView) rootView.findViewById(R.id.nearest);
        minTime.setText(getString(R.string.waiting_taxi));

        rootView.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flags the activity that a search is running; the activity, not this fragment,
                // receives PLACES_SEARCH_RESULT.
                ShopActivity.isSearchedResults=true;
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("PICKUPLOCATION", "SHOP LOCATION");
                intent.putExtra("SELECTPICKUPLOCATION", "Select Shop Location");
                getActivity().startActivityForResult(intent, ShopActivity.PLACES_SEARCH_RESULT);
            }
        });

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // No enabled state is set here; the time and failure handlers set it later.
        btnNext = (RobotoTextView) rootView.findViewById(R.id.btnNext);



        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // An address is rejected while the label shows the no_location or the waiting
                // string.
                if(pickUpLocation.getText().toString().equals(getString(R.string.no_location))
                        || pickUpLocation.getText().toString().equals(getString(R.string.waiting_for_location))){
                    Crouton.makeText(getActivity(), "Please select a valid address.", Style.ALERT).show();
                }
                else {
                    // The type comes from app because this screen offers no choice of its own.
                    Hire1EventBus.post(new ShopEvents.ShopingTypeConfirmEvent(app.getCourierType(), minTime.getText().toString()));
                }




            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        final View topLayer = view.findViewById(R.id.topLayer);
        final View bottomLayer = view.findViewById(R.id.bottomLayer);

        ViewTreeObserver topViewTreeObserver = topLayer.getViewTreeObserver();

        // A ViewTreeObserver that is no longer alive throws IllegalStateException when a listener
        // is added, hence the check.
        if (topViewTreeObserver.isAlive()) {
            topViewTreeObserver.addOnGlobalLayoutListener(topLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int height = topLayer.getHeight();
                    // Stores into the same app height fields the courier screen uses, but posts
                    // ShopEvents. Fires on every layout pass until the view is destroyed.
                    app.setTopHeightCourier(height);
                    Hire1EventBus.post(new ShopEvents.TopViewHeightReceivedEvent());
                }

            });
        }

        ViewTreeObserver bottomViewTreeObserver = bottomLayer.getViewTreeObserver();

        if (bottomViewTreeObserver.isAlive()) {
            bottomViewTreeObserver.addOnGlobalLayoutListener(bottomLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int height = bottomLayer.getHeight();
                    app.setBottomHeightCourier(height);
                    Hire1EventBus.post(new ShopEvents.BottomViewHeightReceivedEvent());
                }

            });
        }
    }




    /**
     * The layers' listeners sit on the window's observer, which outlives this view.
     */
    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView so getView still returns the root view whose observer
        // holds the listeners.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(topLayoutListener);
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(bottomLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Registered only while resumed, so events posted while the fragment is paused never reach
        // these handlers.
        Hire1EventBus.register(this);
    }

    @Override
    public void onPause() {
        Hire1EventBus.unregister(this);
        super.onPause();
    }


    @Subscribe
    public void onAddressReceived(final LocationEvents.LocationAddressReceivedEvent event) {

        // Views may only be changed on the UI thread, so the update is posted there; the address
        // is saved into app before being shown.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.setPickUpLocationAddress(event.getAddress());

                pickUpLocation.setText(event.getAddress());

            }
        });




    }

    @Subscribe
    public void onMinimumTimeReceived(final LocationEvents.MinimumTimeReceivedEvent event) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each branch enables Next. Time -99 shows the queued-request text. Time -1 shows
                // the event's size: size 1 uses around1, size 4 formats around with 4. Times 0 and
                // 1 both format nearest1 with 1. Any other time, such as 9, formats nearest with
                // 9.
                if (event.getTime() == -99) {
                    minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                } else if (event.getTime() == -1) {
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    if(event.getSize()==1){
                        minTime.setText(String.format(getString(R.string.around1),event.getSize()));
                    }
                    else {
                        minTime.setText(String.format(getString(R.string.around), event.getSize()));
                    }
                } else if (event.getTime() == 0||event.getTime() == 1 ) {
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    minTime.setText(String.format(getString(R.string.nearest1), 1));
                } else {
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    minTime.setText(String.format(getString(R.string.nearest), event.getTime()));
                }
            }
        });


    }


    @Subscribe
    public void onRequestFailed(LocationEvents.RequestFailedEvent event) {

        // Shows the queued-request text but disables Next at half opacity until a later
        // minimum-time event enables it.
        minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);


    }


}
