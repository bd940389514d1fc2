package lk.hire1.passenger.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.SignUpRequestBody;
import lk.hire1.passenger.events.AuthEvents;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

/**
 * Sign-up form. A RegisterEvent is posted on the event bus only when every field passes
 * validation.
 */
public class SignUpFragment extends BaseFragment {

    RobotoEditText name, phoneNo, email;
    RobotoTextView tos;

    private RobotoEditText pin0, pin1;

    private String nameStr, phoneStr, emailStr, pin0Str, pin1Str;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SignUpFragment.
     */
    public static SignUpFragment newInstance() {
        SignUpFragment fragment = new SignUpFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers at creation so this fragment can receive event-bus events.
        Hire1EventBus.register(SignUpFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // ADJUST_RESIZE shrinks the window when the keyboard opens so the lower fields and the
        // register button stay reachable. It applies to the whole activity window, not just this
        // fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        name = (RobotoEditText) rootView.findViewById(R.id.name);
        phoneNo = (RobotoEditText) rootView.findViewById(R.id.phoneNo);
        email = (RobotoEditText) rootView.findViewById(R.id.email);
        tos = (RobotoTextView) rootView.findViewById(R.id.tos);
        // Without LinkMovementMethod the links in the terms text would not respond to taps.
        tos.setMovementMethod(LinkMovementMethod.getInstance());
        pin0 = (RobotoEditText) rootView.findViewById(R.id.pin0);
        pin1 = (RobotoEditText) rootView.findViewById(R.id.pin1);

        // Set up the register form.
        rootView.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Values are trimmed before validation and sending, so "  Ann " is checked and
                // sent as "Ann".
                nameStr = name.getText().toString().trim();
                phoneStr = phoneNo.getText().toString().trim();
                emailStr = email.getText().toString().trim();
                pin0Str = pin0.getText().toString().trim();
                pin1Str = pin1.getText().toString().trim();

                if (validateSignUp(nameStr, phoneStr, emailStr, pin0Str, pin1Str)) {
                    // The request takes name, phone, pin, email, which is not the order
                    // validateSignUp uses. pin1Str is only used for the match check and is never
                    // sent.
                    Hire1EventBus.post(new AuthEvents.RegisterEvent(new SignUpRequestBody(nameStr, phoneStr, pin0Str, emailStr)));
                }
            }
        });
        return rootView;
    }

    /**
     * Validate register form and show errors if any
     *
     * @param sName    Name
     * @param sPhoneNo Phone Number
     * @param sEmail   Email Address
     * @param sPin0    Password
     * @param sPin1    Confirm password
     * @return Whether the form is valid
     */
    private boolean validateSignUp(String sName, String sPhoneNo, String sEmail, String sPin0, String sPin1) {

        // Checks run from the bottom field up, and each failure overwrites focusView. Focus
        // therefore lands on the topmost invalid field, while every error is shown at once.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid passwords.
        if (!sPin0.equals(sPin1)) {
            focusView = pin1;
            cancel = true;
            pin1.setError("Password not matching");
        } else {
            if (!(sPin0.length() > 0) && !(sPin0.length() > 0)) {
                focusView = pin1;
                cancel = true;
                pin0.setError("Invalid password");
                pin1.setError("Invalid password");
            } else {
                pin0.setError(null);
                pin1.setError(null);
            }
        }

        // Check for a valid email.
        if (!isValidEmailAddress(sEmail)) {
            email.setError("Invalid email address");
            focusView = email;
            cancel = true;
        } else {
            email.setError(null);
        }

        // Check for a valid phone number.
        if (sPhoneNo.length() != 10) {
            phoneNo.setError("Invalid phone number");
            focusView = phoneNo;
            cancel = true;
        } else {
            phoneNo.setError(null);
        }

        // Only letters
        if (!isValidName(sName)) {
            name.setError("Invalid name");
            focusView = name;
            cancel = true;
        } else {
            name.setError(null);
        }

        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets it.
        if (cancel) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            focusView.requestFocus();
        }

        return !cancel;
    }

    /**
     * Validate the email address
     *
     * @param email To validate the email
     * @return Whether email formatted address is valid or not
     */
    private boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Check whether the name consists only letters
     *
     * @param nameText String to check
     * @return Whether the string consists only letters
     */
    private boolean isValidName(String nameText) {
        // String.matches must match the whole string, so only ASCII letters and whitespace pass,
        // with at least one character. Hyphens, apostrophes and accented letters fail, as does an
        // empty name after trimming.
        String expression = "^[a-zA-Z\\s]+";
        return nameText.matches(expression);
    }
}
