/*
 * Runs the courier booking screen, where the user picks a vehicle type, sees the pickup address
 * and the nearest-vehicle time, and confirms. Radio clicks write the chosen VehicleType into the
 * shared Hire1App and announce it with a PackageTypeChangeEvent. The address, time and failure
 * arrive as bus events, which the fragment receives only between onResume and onPause. The time or
 * failure event re-enables the type buttons; only the time event enables Next. Next posts a
 * PackageTypeConfirmEvent. Layout passes store the heights of the top and bottom layers in the app
 * object and post height events for other listeners.
 */
package lk.hire1.passenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.CourierActivity;
import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.MixPanelHelper;
import lk.hire1.passenger.R;
import lk.hire1.passenger.SearchActivity;
import lk.hire1.passenger.events.CourierEvents;
import lk.hire1.passenger.events.LocationEvents;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoTextView;

public class BookCourierFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener{


    /**
     * The three vehicle-type choices; they stay disabled until a minimum-time or request-failed
     * event arrives.
     */
    private RadioButton bike;
    private RadioButton bikeBox;
    private RadioButton van;
    /**
     * Cached in onCreate; it holds the selected courier type, the pickup address and the layer
     * heights that other screens read.
     */
    private Hire1App app;
    private RadioGroup packageType;
    private RobotoTextView pickUpLocation;
    private RobotoTextView minTime;
    private RobotoTextView btnNext;
    /**
     * Kept in fields so onDestroyView can remove the same instances that onViewCreated added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener topLayoutListener, bottomLayoutListener;


    public static BookCourierFragment newInstance() {
        BookCourierFragment fragment = new BookCourierFragment();
        return fragment;
    }

    public BookCourierFragment() {
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getHire1App casts the activity's application, so the fragment must already be attached
        // when this runs.
        app = getHire1App();
        // Logs a "View Courier" event through MixPanelHelper each time the fragment is created,
        // including after recreation.
        MixPanelHelper mph = new MixPanelHelper();
        mph.MixPanelCall( getActivity() , "View Courier" );


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_courier, container, false);

        bike = (RadioButton) rootView.findViewById(R.id.btnBike);

        bikeBox = (RadioButton)rootView.findViewById(R.id.btnBikeBox);
        van = (RadioButton)rootView.findViewById(R.id.btnVan);
        packageType = (RadioGroup)rootView.findViewById(R.id.packageType);


        // Restores the selection from the type held in app; because the change listener is
        // attached only afterwards, this check posts no PackageTypeChangeEvent.
        switch (app.getCourierType()){
            case BIKE:
                bike.setChecked(true);
                break;
            case BIKE_BOX:
                bikeBox.setChecked(true);
                break;
            case VAN:
                van.setChecked(true);
                break;
        }


        // disabled until the nearest vehicle time is received
        bike.setEnabled(false);
        bikeBox.setEnabled(false);
        van.setEnabled(false);

        // From here on, each checked change updates app and posts an event.
        packageType.setOnCheckedChangeListener(this);



        // Both labels start with placeholder text that the bus handlers below replace.
        pickUpLocation = (RobotoTextView) rootView.findViewById(R.id.place);
        pickUpLocation.setText(getString(R.string.waiting_for_location));


        minTime = (RobotoTextView) rootView.findViewById(R.id.nearest);
        minTime.setText(getString(R.string.waiting_taxi));

        rootView.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity starts the search, so its onActivityResult receives
                // PLACES_SEARCH_RESULT, not this fragment's.
                CourierActivity.isSearchedResults=true;
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("PICKUPLOCATION", "PICKUP LOCATION");
                intent.putExtra("SELECTPICKUPLOCATION", "Select Pickup Location");
                getActivity().startActivityForResult(intent, CourierActivity.PLACES_SEARCH_RESULT);
            }
        });

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });




        // Next starts disabled at half opacity; onMinimumTimeReceived enables it at full opacity
        // and onRequestFailed disables it again.
        btnNext = (RobotoTextView) rootView.findViewById(R.id.btnNext);
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);

        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the no_location text blocks confirming; any other label text lets the event
                // post with the current type and whatever time text is shown.
                if(pickUpLocation.getText().toString().equals(getString(R.string.no_location))){
                    Crouton.makeText(getActivity(), "Please select a valid address.", Style.ALERT).show();
                }
                else {
                    Hire1EventBus.post(new CourierEvents.PackageTypeConfirmEvent(app.getCourierType(), minTime.getText().toString()));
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
            // Fires on every layout pass until the view is destroyed, so the height may be stored
            // and the event posted many times.
            topViewTreeObserver.addOnGlobalLayoutListener(topLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int height = topLayer.getHeight();
                    app.setTopHeightCourier(height);
                    Hire1EventBus.post(new CourierEvents.TopViewHeightReceivedEvent());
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
                    Hire1EventBus.post(new CourierEvents.BottomViewHeightReceivedEvent());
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
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // An id outside the three cases leaves app's type unchanged, but the change event below is
        // still posted with that unchanged type.
        switch (checkedId){
            case R.id.btnBike:
                app.setCourierType(VehicleType.BIKE);
                break;
            case R.id.btnBikeBox:
                app.setCourierType(VehicleType.BIKE_BOX);
                break;
            case R.id.btnVan:
                app.setCourierType(VehicleType.VAN);
                break;
        }

        Hire1EventBus.post(new CourierEvents.PackageTypeChangeEvent(app.getCourierType()));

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
                // the event's size: size 1 uses around1, size 3 formats around with 3. Times 0 and
                // 1 both format nearest1 with 1. Any other time, such as 7, formats nearest with
                // 7.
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
                } else if (event.getTime() == 0||event.getTime() == 1) {
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    minTime.setText(String.format(getString(R.string.nearest1), 1));
                } else {
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    minTime.setText(String.format(getString(R.string.nearest), event.getTime()));
                }
                // Type choices unlock once a time arrives, whichever branch ran.
                bike.setEnabled(true);
                bikeBox.setEnabled(true);
                van.setEnabled(true);
            }
        });


    }


    @Subscribe
    public void onRequestFailed(LocationEvents.RequestFailedEvent event) {

        // The types become selectable again, but Next stays disabled until a later minimum-time
        // event enables it.
        bike.setEnabled(true);
        bikeBox.setEnabled(true);
        van.setEnabled(true);

        minTime.setText(getString(R.string.no_taxi_request_will_be_queued));
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);


    }



}
