/*
 * Turns the login form into bus events: login with the trimmed phone and password, or a request to
 * open sign-up or password reset. The fragment never calls the network or the activity directly;
 * the registered subscriber acts on each event. A login event is posted only when both fields are
 * non-empty.
 */
package lk.hire1.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.data.LoginRequestBody;
import lk.hire1.passenger.events.AuthEvents;
import lk.hire1.passenger.views.RobotoEditText;

/**
 * Login form: phone number and password. AuthActivity handles the events it posts.
 */
public class LoginFragment extends BaseFragment {

    private RobotoEditText phoneNo, password;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        phoneNo = (RobotoEditText) rootView.findViewById(R.id.phoneNo);
        password = (RobotoEditText) rootView.findViewById(R.id.password);

        rootView.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneStr = phoneNo.getText().toString().trim();
                // The password is trimmed too, so spaces at either end are never sent.
                String passwordStr = password.getText().toString().trim();
                // On a failed check, errors are already shown on the fields and no event is
                // posted.
                if (validateLogin(phoneStr, passwordStr)) {
                    Hire1EventBus.post(new AuthEvents.LoginEvent(new LoginRequestBody(phoneStr, passwordStr)));
                }
            }
        });
        rootView.findViewById(R.id.btnSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-up and forgot-password events carry no data; the subscriber decides which
                // screen to show.
                Hire1EventBus.post(new AuthEvents.SignUpEvent());
            }
        });
        rootView.findViewById(R.id.btnForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hire1EventBus.post(new AuthEvents.ForgotPasswordEvent());
            }
        });
        return rootView;
    }

    /**
     * Both fields must be filled in; the server checks the rest.
     */
    private boolean validateLogin(String sPhoneNo, String sPassword) {
        // All checks run even after one fails, so every empty field shows its error at once.
        boolean valid = true;
        if (sPassword.isEmpty()) {
            password.setError("Invalid password");
            password.requestFocus();
            valid = false;
        }
        // Phone is checked after password, so when both are empty the phone field takes the focus
        // last and ends up focused.
        if (sPhoneNo.isEmpty()) {
            phoneNo.setError("Invalid phone number");
            phoneNo.requestFocus();
            valid = false;
        }
        return valid;
    }
}
