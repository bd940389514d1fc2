/*
 * Shows a full-screen dialog while a ride, courier or shopping request is pending or queued. The
 * arguments carry a vehicle type and an optional header and message, and these decide what is
 * shown. A real header shows the queued-job heading. Otherwise a real message shows the queue
 * text, a cancel button and a back-to-menu button, with labels chosen by "shopping" or "courier".
 * Back-to-menu casts the host activity according to the message, so the host must match it. Cancel
 * returns to HomeActivity, and the back key cannot dismiss the dialog.
 */
package lk.hire1.passenger.fragments;

import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lk.hire1.passenger.HomeActivity;
import lk.hire1.passenger.R;
import lk.hire1.passenger.courier.CourierEnRouteActivity;
import lk.hire1.passenger.shopping.ShopEndRoutActivity;
import lk.hire1.passenger.types.VehicleType;

public class RequestingDialogFragment extends DialogFragment {

    /**
     * Argument keys; the vehicle type, header and message are all stored as Serializable values.
     */
    private static final String ARG_PARAM = "taxi";
    private static final String ARG_PKG = "package";
    private static final String HEADER = "Header";
    private static final String MESSAGE = "Message";
    private ImageView imageView;
    //Buttons for Courier
    private ImageButton imgbtnBacktoMenu;
    private VehicleType vehicleType;
    private String header;
    private Button btnCancelReqest;
    private RelativeLayout relyBacktoMenu;

    private String message;

    private TextView txthdr;
    private TextView txtmsg;


    private ObjectAnimator fadeAnim;
    private ObjectAnimator moveAnim;

    private int screenWidth, screenHeight;


    /**
     * With no header or message, onCreateView hides the message text, the cancel button and the
     * back-to-menu button.
     */
    public static RequestingDialogFragment newInstance(VehicleType vehicleType) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM, vehicleType);
        RequestingDialogFragment fragment = new RequestingDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static RequestingDialogFragment newInstance(VehicleType vehicleType, String header, String message) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM, vehicleType);
        args.putSerializable(HEADER, header);
        args.putSerializable(MESSAGE, message);
        RequestingDialogFragment fragment = new RequestingDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RequestingDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment must be built through
        // one of the newInstance methods.
        if (getArguments().getSerializable(ARG_PARAM) != null)
            vehicleType = (VehicleType) getArguments().getSerializable(ARG_PARAM);
        if (getArguments().getSerializable(HEADER) != null)
            header = (String) getArguments().getSerializable(HEADER);
        if (getArguments().getSerializable(MESSAGE) != null)
            message = (String) getArguments().getSerializable(MESSAGE);

        // The black no-title-bar theme gives the dialog the whole screen.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);

        // Records the default display size in pixels.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached in onResume because getDialog() returns the dialog by then.
        // Each resume replaces the earlier listener.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // the back key is consumed so the dialog stays open
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_requesting, container, false);
        // A colour value of 0 is fully transparent, so only the layout's own content is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        imageView = (ImageView) rootView.findViewById(R.id.img);

        imageView.getWidth();

        if (vehicleType != null) {
            switch (vehicleType) {
                default:
                    break;
            }
        }

        txthdr = (TextView) rootView.findViewById(R.id.txthdr);
        txtmsg = (TextView) rootView.findViewById(R.id.txtmsg);

        imgbtnBacktoMenu = (ImageButton) rootView.findViewById(R.id.imgbtnBacktoMenu);

        imgbtnBacktoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is matched ignoring case and tells which host is present: "courier"
                // needs a CourierEnRouteActivity and "shopping" needs a ShopEndRoutActivity,
                // otherwise the cast throws ClassCastException. Any other message makes the button
                // do nothing.
                if (message != null) {
                    if (message.equalsIgnoreCase("courier")) {
                        CourierEnRouteActivity courierEnRouteActivity = (CourierEnRouteActivity) getActivity();
                        courierEnRouteActivity.onDialogCancel();
                    } else if (message.equalsIgnoreCase("shopping")) {
                        ShopEndRoutActivity shopEndRoutActivity = (ShopEndRoutActivity) getActivity();
                        shopEndRoutActivity.onDialogCancel();
                    }
                }
            }
        });

        btnCancelReqest = (Button) rootView.findViewById(R.id.btnCancelReqest);
        btnCancelReqest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the home screen and finishes the host, which also takes down this dialog.
                Intent in = new Intent(getActivity(), HomeActivity.class);
                startActivity(in);
                getActivity().finish();
            }
        });

        // The literal text "null" counts as absent. For example, header "null" with message
        // "shopping" takes the else branch and shows the shopping cancel label. When a real header
        // is present, only the heading text changes and the other views keep their layout
        // defaults.
        if (header != null && !header.isEmpty() && !header.equals("null")) {
            txthdr.setText(R.string.courierJobQueued);
        } else {
            if (message != null && !message.isEmpty() && !message.equals("null")) {
                txtmsg.setText(R.string.courierQueue);
                txtmsg.setVisibility(View.VISIBLE);
                btnCancelReqest.setVisibility(View.VISIBLE);
                // Any other message keeps the button label from the layout.
                if (message.equalsIgnoreCase("shopping"))
                    btnCancelReqest.setText(R.string.cancelshoping);
                else if (message.equalsIgnoreCase("Courier"))
                    btnCancelReqest.setText(R.string.cancelcourier);

                imgbtnBacktoMenu.setVisibility(View.VISIBLE);
            } else {
                txtmsg.setVisibility(View.GONE);
                btnCancelReqest.setVisibility(View.GONE);
                imgbtnBacktoMenu.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Forwards a back press to the host activity; the dialog's own key listener blocks the
     * hardware back key.
     */
    public void callParentMethod() {
        getActivity().onBackPressed();
    }
}
