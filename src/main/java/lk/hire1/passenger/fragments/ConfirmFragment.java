/*
 * Shows the booking confirmation with the vehicle type, pickup address and estimated-time text
 * passed through newInstance's argument bundle. onCreate reads those arguments before onCreateView
 * fills the views and picks the vehicle image from the type. The confirm button posts a
 * TaxiConfirmedEvent with the type and the trimmed corporate code, and the back button posts a
 * MapChangeEvent. Pressing Enter in the corporate-code field asks for that code to be validated.
 * The fragment is registered on the event bus only while resumed.
 */
package lk.hire1.passenger.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.CorporateCodeBody;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

public class ConfirmFragment extends BaseFragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM = "taxi";
    private static final String ARG_ADDRESS = "address";
    private static final String ARG_TEXT = "text";
    private Hire1App app;
    private VehicleType vehicleType;
    private String address;
    private String text;
    private ImageView taxi;
    private RobotoTextView estTime;
    private RobotoTextView place;
    private RobotoTextView firstKM;
    private RobotoTextView nextKM;

    private RobotoEditText corporateCode;

    public ConfirmFragment() {
    }

    /**
     * The vehicle type is stored as a Serializable; the estimated time goes in under ARG_TEXT and
     * is shown unchanged.
     */
    public static ConfirmFragment newInstance(VehicleType vehicleType, String address, String estTime) {
        ConfirmFragment fragment = new ConfirmFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM, vehicleType);
        args.putString(ARG_ADDRESS, address);
        args.putString(ARG_TEXT, estTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Hire1EventBus.register(this);
    }

    @Override
    public void onPause() {
        Hire1EventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = getHire1App();
        // Reading from the arguments bundle lets the values survive fragment recreation, since the
        // framework keeps the bundle given to setArguments.
        if (getArguments() != null) {
            vehicleType = (VehicleType) getArguments().getSerializable(ARG_PARAM);
            address = getArguments().getString(ARG_ADDRESS);
            text = getArguments().getString(ARG_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_confirm, container, false);

        taxi = (ImageView)rootView.findViewById(R.id.selectedVehicle);
        estTime = (RobotoTextView)rootView.findViewById(R.id.estTime);
        place = (RobotoTextView)rootView.findViewById(R.id.place);
        corporateCode = (RobotoEditText)rootView.findViewById(R.id.corporateCode);
        place.setText(address);
        estTime.setText(text);

        setVehicleImage();

        rootView.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the Enter-key path below, this sends the trimmed code even when it is
                // empty.
                Hire1EventBus.post(new TaxiEvents.TaxiConfirmedEvent(vehicleType, corporateCode.getText().toString().trim()));
            }
        });

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hire1EventBus.post(new TaxiEvents.MapChangeEvent());
            }
        });

        corporateCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one Enter press acts once; key-up and other keys
                // return false and pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            String coCode = corporateCode.getText().toString().trim();

                            // An empty code shows an inline error and posts nothing; a non-empty
                            // code is sent with the HIRE ride type.
                            if (coCode.isEmpty()) {
                                corporateCode.setError("Corporate Code should not be empty");
                                corporateCode.requestFocus();
                            } else {
                                CorporateCodeBody body = new CorporateCodeBody(coCode, RideType.HIRE.toString());
                                Hire1EventBus.post(new TaxiEvents.ValidateCorporateCodeEvent(body));
                            }
                            // Returning true consumes Enter in both cases, so the field does not
                            // also handle it itself.
                            return true;
                        default:
                            break;
                    }
                return false;
            }
        });

        return rootView;
    }

    /**
     * A type outside the three cases leaves the drawable null, which clears the image.
     */
    void setVehicleImage() {

        Drawable vehicleIconMarker = null;
        switch (vehicleType) {
            case TUK:
                vehicleIconMarker = ContextCompat.getDrawable(getActivity(), R.mipmap.tuk_unselected );
                break;
            case MINI:
                vehicleIconMarker = ContextCompat.getDrawable(getActivity(), R.mipmap.nano_unselected );
                break;
            case REGULAR:
                vehicleIconMarker = ContextCompat.getDrawable(getActivity(), R.mipmap.car_unselected );
                break;
        }
        taxi.setImageDrawable(vehicleIconMarker);
    }

}
