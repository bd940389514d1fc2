/*
 * Shows a full-screen, transparent dialog with an endlessly looping vehicle animation while a ride
 * or delivery request is pending. onCreate reads the vehicle type and the optional header and
 * message from the arguments, and measures the screen; onCreateView then uses these to pick the
 * image, build the animation and choose which texts and buttons appear. onCreate must therefore
 * run before onCreateView. The cancel button only posts a CancelRideEvent on the app event bus,
 * and the back-to-menu button restarts HomeActivity and finishes the current activity. The back
 * key is swallowed, and the animation is cancelled when the view is torn down.
 */
package lk.hire1.passenger.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.HomeActivity;
import lk.hire1.passenger.R;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.types.VehicleType;

public class RequestingFragment extends DialogFragment {
	private static final String ARG_PARAM = "taxi";
	private VehicleType vehicleType;

	private static final String HEADER = "Header";
	private static final String MESSAGE = "Message";

	private static final String ARG_PKG = "package";

	private ObjectAnimator moveAnim;
	private ObjectAnimator fadeAnim;
	private AnimatorSet animatorSet;

	private int screenHeight;
	private int screenWidth;

	private ImageButton imgbtnBacktoMenu;

	private TextView txthdr;
	private TextView txtmsg;
	private ImageView imageView;

	private RelativeLayout relyBacktoMenu;
	private Button btnCancelReqest;

	private String header;
	private String message;

	/**
	 * With this factory, header and message stay null, so onCreateView takes its last branch and
	 * hides the message, the cancel button and the back-to-menu button.
	 */
	public static RequestingFragment newInstance(VehicleType vehicleType) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_PARAM, vehicleType);
		RequestingFragment fragment = new RequestingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The strings go in with putSerializable, and onCreate reads them back with getSerializable
	 * and a cast to String.
	 */
	public static RequestingFragment newInstance(VehicleType vehicleType,
			String header, String message) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_PARAM, vehicleType);
		args.putSerializable(HEADER, header);
		args.putSerializable(MESSAGE, message);

		RequestingFragment fragment = new RequestingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public RequestingFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before onCreate; both factories set them, while the bare
		// constructor leaves getArguments() null and these calls would throw.
		if (getArguments().getSerializable(ARG_PARAM) != null) {
			vehicleType = (VehicleType) getArguments().getSerializable(
					ARG_PARAM);
		}

		if (getArguments().getSerializable(HEADER) != null) {
			header = (String) getArguments().getSerializable(HEADER);
		}

		if (getArguments().getSerializable(MESSAGE) != null) {
			message = (String) getArguments().getSerializable(MESSAGE);
		}

		// This full-screen, title-less theme works together with the transparent window background
		// set in onCreateView.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);

		// The width is captured here because onCreateView uses screenWidth as the end point of the
		// horizontal move.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Swallow the back key so the dialog cannot be dismissed
		this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Both the down and the up event of the back key return true, so the dialog is
				// never cancelled by back; every other key returns false and gets the default
				// handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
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
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_requesting,
				container, false);

		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		imageView = (ImageView) rootView.findViewById(R.id.img);
		int imageWidth = imageView.getWidth();

		// The tuk image is the fallback when vehicleType is null or matches no case, and BIKE and
		// BIKE_BOX share one image.
		int resId = R.mipmap.tuk_4x;
		if (vehicleType != null) {
			switch (vehicleType) {
			case TUK:
				resId = R.mipmap.tuk_4x;
				break;
			case MINI:
				resId = R.mipmap.nano_4x;
				break;
			case REGULAR:
				resId = R.mipmap.car_4x;
				break;
			case BIKE:
				resId = R.mipmap.bike_box_anim;
				break;
			case BIKE_BOX:
				resId = R.mipmap.bike_box_anim;
				break;
			default:
				break;
			}
		}

		imageView.setImageResource(resId);

		// Each 2000 ms linear pass moves the image's x from -imageWidth to screenWidth +
		// imageWidth and then restarts from the left edge.
		moveAnim = ObjectAnimator.ofFloat(imageView, "x", -imageWidth,
				screenWidth + imageWidth);
		moveAnim.setDuration(2000);
		moveAnim.setRepeatMode(ValueAnimator.RESTART);
		moveAnim.setRepeatCount(ValueAnimator.INFINITE);
		moveAnim.setInterpolator(new LinearInterpolator());

		fadeAnim = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f);
		fadeAnim.setDuration(2000);
		fadeAnim.setRepeatMode(ValueAnimator.RESTART);
		fadeAnim.setRepeatCount(ValueAnimator.INFINITE);
		fadeAnim.setInterpolator(new LinearInterpolator());

		animatorSet = new AnimatorSet();
		// play().with() starts both animators together, so on every pass the image fades in from
		// alpha 0 to 1 as it crosses the screen.
		animatorSet.play(moveAnim).with(fadeAnim);
		animatorSet.start();

		TextView pleaseWait = (TextView) rootView
				.findViewById(R.id.view6);
		pleaseWait.setText(R.string.please_wait);

		txthdr = (TextView) rootView.findViewById(R.id.txthdr);
		txtmsg = (TextView) rootView.findViewById(R.id.txtmsg);

		imgbtnBacktoMenu = (ImageButton) rootView
				.findViewById(R.id.imgbtnBacktoMenu);
		imgbtnBacktoMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getActivity(), HomeActivity.class);
				startActivity(in);
				getActivity().finish();
			}
		});

		btnCancelReqest = (Button) rootView.findViewById(R.id.btnCancelReqest);
		btnCancelReqest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is not dismissed here; whatever subscribes to CancelRideEvent decides
				// what happens next.
				Hire1EventBus.post(new TaxiEvents.CancelRideEvent());
			}
		});

		// A header wins over a message, and the literal text "null" counts as absent. When a
		// header is given, only the header text changes, and the message and buttons keep the
		// visibility the layout gives them.
		if (header != null && !header.isEmpty() && !header.equals("null")) {
			txthdr.setText(R.string.courierJobQueued);

		} else if (message != null && !message.isEmpty()
				&& !message.equals("null")) {
			txtmsg.setText(R.string.courierQueue);
			txtmsg.setVisibility(View.VISIBLE);

			btnCancelReqest.setVisibility(View.VISIBLE);
			// The cancel label is matched case-insensitively, and any other message keeps the
			// layout's own button text.
			if (message.equalsIgnoreCase("shopping")) {
				btnCancelReqest.setText(R.string.cancelshoping);
			} else if (message.equalsIgnoreCase("Courier")) {
				btnCancelReqest.setText(R.string.cancelcourier);
			}
			imgbtnBacktoMenu.setVisibility(View.VISIBLE);

		} else {

			// With neither a header nor a message, the screen shows only the animation and the
			// please-wait text.
			txtmsg.setVisibility(View.GONE);
			btnCancelReqest.setVisibility(View.GONE);
			imgbtnBacktoMenu.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * The animation repeats without end, so it is stopped with the view it moves.
	 */
	@Override
	public void onDestroyView() {
		animatorSet.cancel();
		super.onDestroyView();
	}

	public void callParentMethod() {
		// This goes through the activity's own back handling, so the dialog's key listener that
		// swallows the back key does not apply.
		getActivity().onBackPressed();
	}

}
