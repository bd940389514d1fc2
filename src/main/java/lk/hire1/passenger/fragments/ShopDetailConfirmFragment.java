/*
 * Shows a read-only summary of a shopping courier request and sends it once the user accepts the
 * terms. The fare estimate arrives as a Parcelable argument from newInstance, and the Shopping
 * details are read from the shared Hire1App object in onCreate. onCreateView fills the labels from
 * both and computes the displayed total. Pressing confirm copies the Shopping fields into a
 * ShopRequestBody with one pickup and one drop-off, then posts it on Hire1EventBus. The fragment
 * is registered on that bus only between onResume and onPause.
 */
package lk.hire1.passenger.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.FairEstimationData;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.ShopDropOffRequest;
import lk.hire1.passenger.data.ShopPickupRequest;
import lk.hire1.passenger.data.ShopRequestBody;
import lk.hire1.passenger.events.ShopEvents;
import lk.hire1.passenger.models.Shopping;
import lk.hire1.passenger.types.PaymentType;
import lk.hire1.passenger.views.RobotoTextView;

public class ShopDetailConfirmFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the fare estimate and onCreate reads it back.
     */
    private static final String ARG_PARAM = "data";
    private FairEstimationData fairEstimationData;
    private View confirmBtn;
    private String TAG = "lk.hire1.passenger";
    private Shopping shopping;
    private Hire1App app;
    // for UI
    private RobotoTextView shopAddress, shopListPrice, shopList, dropOffLocation, receiverName, receiverNumber;
    private RobotoTextView purchaseEstimate, distance, DeliveryReimbursement, EstimatedTotal;
    private CheckBox courierTOS;
    private ProgressDialog dialog;

    public ShopDetailConfirmFragment() {
    }

    /**
     * Arguments survive fragment recreation, which is why the estimate travels in a Bundle rather
     * than being set on a field.
     */
    public static ShopDetailConfirmFragment newInstance(FairEstimationData data) {
        ShopDetailConfirmFragment fragment = new ShopDetailConfirmFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ((Hire1App) getActivity().getApplication());
        // Each creation resets the shared payment type to cash on delivery, overwriting any
        // earlier choice held by Hire1App.
        app.setPaymentType(PaymentType.CASH_ON_DELIVERY);
        // fairEstimationData and shopping are set only when arguments exist, yet onCreateView
        // dereferences both, so the fragment has to be built through newInstance and Hire1App must
        // already hold a Shopping.
        if (getArguments() != null) {
            fairEstimationData = getArguments().getParcelable(ARG_PARAM);
            shopping = app.getShopping();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_detail_confirm, container, false);

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back pops this screen off the back stack and returns to whatever fragment
                // added it.
                getFragmentManager().popBackStack();
            }
        });

        confirmBtn = rootView.findViewById(R.id.btnConfirmRequest);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless the terms checkbox is ticked; otherwise a Crouton alert
                // is shown and no request is built.
                if (courierTOS.isChecked()) {
                    final ShopRequestBody requestBody = new ShopRequestBody();
                    final ShopPickupRequest pickupRequest = new ShopPickupRequest();
                    ShopDropOffRequest dropOffRequest = new ShopDropOffRequest();

                    requestBody.setCustomerId(shopping.getCustomerId());

                    pickupRequest.setGeoLocation(shopping.getPickUpLocation());
                    pickupRequest.setExactAddress(shopping.getExactAddressPickup());
                    pickupRequest.setShopList(shopping.getShopList());
                    pickupRequest.setEstimatedCost(shopping.getEstimatedCost());

                    // The request body takes a list of pickups, but this screen always sends
                    // exactly one, built from the single shop held in Shopping.
                    List<ShopPickupRequest> shopPickupRequestList = new ArrayList<>();
                    shopPickupRequestList.add(pickupRequest);
                    requestBody.setPickupList(shopPickupRequestList);

                    dropOffRequest.setGeoLocation(shopping.getDropOffLocation());
                    dropOffRequest.setApproxAddress(shopping.getApproxAddressDropOff());
                    dropOffRequest.setExactAddress(shopping.getExactAddressDropOff());
                    dropOffRequest.setAddressDetail(shopping.getAddressDetailDropOff());
                    requestBody.setDropOff(dropOffRequest);

                    // The request location is the device position held by Hire1App at tap time,
                    // not the pickup or drop-off point.
                    requestBody.setRequestGeoLocation(new Hire1Location(app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude()));


                    // This fragment only posts ShopRequestEvent; sending the request is left to
                    // whichever subscriber handles that event.
                    Hire1EventBus.post(new ShopEvents.ShopRequestEvent(requestBody));
                } else {
                    Crouton.makeText(getActivity(), "Please accept Terms & Conditions to proceed.", Style.ALERT).show();
                }
            }
        });

        shopAddress = (RobotoTextView) rootView.findViewById(R.id.shopAddress);
        shopListPrice = (RobotoTextView) rootView.findViewById(R.id.shopListPrice);
        shopList = (RobotoTextView) rootView.findViewById(R.id.shopList);
        dropOffLocation = (RobotoTextView) rootView.findViewById(R.id.dropOffLocation);
        receiverName = (RobotoTextView) rootView.findViewById(R.id.receiverName);
        receiverNumber = (RobotoTextView) rootView.findViewById(R.id.receiverNumber);
        purchaseEstimate = (RobotoTextView) rootView.findViewById(R.id.purchaseEstimate);
        distance = (RobotoTextView) rootView.findViewById(R.id.distance);
        DeliveryReimbursement = (RobotoTextView) rootView.findViewById(R.id.DeliveryReimbursement);
        EstimatedTotal = (RobotoTextView) rootView.findViewById(R.id.EstimatedTotal);

        courierTOS = (CheckBox) rootView.findViewById(R.id.courierTOS);

        // LinkMovementMethod makes links inside the checkbox text tappable.
        courierTOS.setMovementMethod(LinkMovementMethod.getInstance());

        shopAddress.setText(shopping.getExactAddressPickup());
        shopListPrice.setText(String.format("Rs. %s", shopping.getEstimatedCost()));
        shopList.setText(shopping.getShopList());
        dropOffLocation.setText(setAddressCon(shopping.getExactAddressDropOff(), shopping.getAddressDetailDropOff()));
        // The contact number already appears in brackets after the name, so the separate number
        // label is filled but hidden.
        receiverName.setText(shopping.getCustomerName() + " (" + shopping.getCustomerContactNumber() + ")");
        receiverNumber.setText(shopping.getCustomerContactNumber());
        receiverNumber.setVisibility(View.GONE);
        purchaseEstimate.setText(String.format("Rs. %s", shopping.getEstimatedCost()));
        distance.setText(String.format("%s km", fairEstimationData.getCourierDistance()));
        DeliveryReimbursement.setText(String.format("Rs. %s", fairEstimationData.getCourierFare()));

        // Both strings must parse as decimals; an empty or non-numeric fare or estimated cost
        // throws NumberFormatException here. For a fare of "250" and a cost of "1000" the total is
        // 1250.0, shown as "Rs. 1250.0".
        Double tot = Double.parseDouble(fairEstimationData.getCourierFare()) + Double.parseDouble(shopping.getEstimatedCost());
        EstimatedTotal.setText(String.format("Rs. %s", String.valueOf(tot)));

        return rootView;
    }


    /**
     * Joins the fetched address and the user-entered detail with a newline, skipping either one
     * when it is null or empty. For "A" and "B" it returns "A\nB", for only "B" it returns "B",
     * and when both are empty it returns null.
     */
    private String setAddressCon(String fetched, String entered) {
        String address = null;

        if (fetched != null && !fetched.isEmpty()) {
            address = fetched;
        }
        if (entered != null && !entered.isEmpty()) {
            if (address == null) {
                address = entered;
            } else {
                address += "\n" + entered;
            }
        }


        return address;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the bus from holding this
        // fragment while it is not in the foreground.
        Hire1EventBus.register(this);
    }

    @Override
    public void onPause() {
        Hire1EventBus.unregister(this);
        super.onPause();
    }

}
