/*
 * Shows the taxi-booking panel: it restores the vehicle choice stored on the app object and keeps
 * that stored type in step with the radio group. It fills in the pickup address and the
 * nearest-taxi text as events arrive over the bus. User actions leave as bus events: search
 * requests, type changes, and a confirm event that carries the chosen type and the current
 * wait-time text. After each layout pass, the heights of the top and bottom layers are written to
 * the app object and announced by events. The fragment listens on the bus only between onResume
 * and onPause.
 */
package lk.hire1.passenger.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.squareup.otto.Subscribe;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.events.LocationEvents;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoTextView;

public class BookTaxiFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Application object this fragment reads and writes: the taxi type, the pickup address and the
     * two layer heights.
     */
    private Hire1App app;
    private RobotoTextView pickUpLocation;
    private RobotoTextView minTime;
    private RobotoTextView btnNext;
    private RadioGroup vehicleType;
    /**
     * Held in fields so onDestroyView can pass the same listener instances that onViewCreated
     * added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener topLayoutListener, bottomLayoutListener;

    public static BookTaxiFragment newInstance() {
        return new BookTaxiFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so it is ready before onCreateView reads the stored taxi type.
        app = getHire1App();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_book_taxi, container, false);

        RadioButton tuk = (RadioButton)rootView.findViewById(R.id.btnTuk);
        RadioButton mini  = (RadioButton)rootView.findViewById(R.id.btnNano);
        RadioButton regular  = (RadioButton)rootView.findViewById(R.id.btnCar);

        // Runs before the group's change listener is attached below, so restoring the selection
        // posts no TaxiTypeChangeEvent; a stored type other than these three leaves every button
        // unchecked.
        switch (app.getTaxiType()){
            case TUK:
                tuk.setChecked(true);
                break;
            case MINI:
                mini.setChecked(true);
                break;
            case REGULAR:
                regular.setChecked(true);
                break;
        }

        vehicleType = (RadioGroup) rootView.findViewById(R.id.vehicleType);
        vehicleType.setOnCheckedChangeListener(this);

        pickUpLocation = (RobotoTextView)rootView.findViewById(R.id.place);
        // Placeholder texts stay until the address and minimum-time events replace them.
        pickUpLocation.setText(getString(R.string.waiting_for_location));
        minTime = (RobotoTextView)rootView.findViewById(R.id.nearest);
        minTime.setText(getString(R.string.waiting_taxi));

        // The search button and the pickup row both post the same search request.
        rootView.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Hire1EventBus.post(new TaxiEvents.SearchLocationEvent());
            }
        });

        rootView.findViewById(R.id.pickUpLayer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Hire1EventBus.post(new TaxiEvents.SearchLocationEvent());
            }
        });

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        btnNext = (RobotoTextView)rootView.findViewById(R.id.btnNext);
        // Next starts disabled and dimmed to half opacity; only a minimum-time event that reports
        // a taxi enables it.
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = vehicleType.indexOfChild(rootView.findViewById(vehicleType.getCheckedRadioButtonId()));
                switch (id){
                    case R.id.btnTuk:
                        app.setTaxiType(VehicleType.TUK);
                        break;
                    case R.id.btnNano:
                        app.setTaxiType(VehicleType.MINI);
                        break;
                    case R.id.btnCar:
                        app.setTaxiType(VehicleType.REGULAR);
                        break;
                }
                // The wait time is sent as the text currently shown, so it reflects whichever
                // event last set minTime.
                Hire1EventBus.post(new TaxiEvents.TaxiTypeConfirmEvent(app.getTaxiType(), minTime.getText().toString()));
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        final View topLayer = view.findViewById(R.id.topLayer);
        final View bottomLayer = view.findViewById(R.id.bottomLayer);
        ViewTreeObserver topViewTreeObserver = topLayer.getViewTreeObserver();
        if (topViewTreeObserver.isAlive()) {
            // This listener runs on every layout pass and stores and re-posts the height each time
            // the layer is laid out again, until the view is destroyed.
            topViewTreeObserver.addOnGlobalLayoutListener(topLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = topLayer.getHeight();
                    app.setTopHeightTaxi(height);
                    Hire1EventBus.post(new TaxiEvents.TopViewHeightReceivedEvent());
                }
            });
        }

        ViewTreeObserver bottomViewTreeObserver = bottomLayer.getViewTreeObserver();
        if (bottomViewTreeObserver.isAlive()) {
            bottomViewTreeObserver.addOnGlobalLayoutListener(bottomLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = bottomLayer.getHeight();
                    app.setBottomHeightTaxi(height);
                    Hire1EventBus.post(new TaxiEvents.BottomViewHeightReceivedEvent());
                }
            });
        }
    }

    /**
     * The layers' listeners sit on the window's observer, which outlives this view.
     */
    @Override
    public void onDestroyView() {
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(topLayoutListener);
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(bottomLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unmatched id leaves the stored type unchanged, but a change event is still posted
        // with that stored type.
        switch (checkedId){
            case R.id.btnTuk:
                app.setTaxiType(VehicleType.TUK);
                break;
            case R.id.btnNano:
                app.setTaxiType(VehicleType.MINI);
                break;
            case R.id.btnCar:
                app.setTaxiType(VehicleType.REGULAR);
                break;
        }
        Hire1EventBus.post(new TaxiEvents.TaxiTypeChangeEvent(app.getTaxiType()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with the unregister in onPause, so events posted
        // while paused do not reach this fragment.
        Hire1EventBus.register(this);
    }

    @Override
    public void onPause() {
        Hire1EventBus.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onAddressReceived(final LocationEvents.LocationAddressReceivedEvent event){
        // The update is posted to the UI thread because views may only be touched there; the
        // address is also kept on the app object.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                app.setPickUpLocationAddress(event.getAddress());
                pickUpLocation.setText(event.getAddress());
            }
        });
    }

    @Subscribe
    public void onMinimumTimeReceived(final LocationEvents.MinimumTimeReceivedEvent event){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Branches by value: -99 shows the no-taxi text and disables Next; -1 enables Next
                // and shows a count-based text from getSize(), using the singular string when the
                // size is 1. A time of 0 or 1 shows the singular text with 1, and any other time,
                // such as 5, is formatted into the plural text as 5.
                if(event.getTime() == -99){
                    minTime.setText(getString(R.string.no_taxi));
                    btnNext.setEnabled(false);
                    btnNext.setAlpha(0.5f);
                }else if(event.getTime() == -1){
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    if(event.getSize() == 1){
                        minTime.setText(String.format(getString(R.string.around1), event.getSize()));
                    }else{
                        minTime.setText(String.format(getString(R.string.around), event.getSize()));
                    }
                }else if(event.getTime() == 0 || event.getTime() == 1){
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    minTime.setText(String.format(getString(R.string.nearest1), 1));
                }else {
                    btnNext.setEnabled(true);
                    btnNext.setAlpha(1.0f);
                    minTime.setText(String.format(getString(R.string.nearest), event.getTime()));
                }
            }
        });
    }

    @Subscribe
    public void onRequestFailed(final LocationEvents.RequestFailedEvent event){
        // Leaves the same state as the -99 branch above: the no-taxi text with Next disabled and
        // dimmed.
        minTime.setText(getString(R.string.no_taxi));
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);
    }
}
