package lk.hire1.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.events.AuthEvents;
import lk.hire1.passenger.views.RobotoEditText;

/**
 * Asks for the e-mail address to send a password reset to. AuthActivity sends the request.
 */
public class ForgotPasswordFragment extends BaseFragment {

    private RobotoEditText email;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ForgotPasswordFragment.
     */
    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        email = (RobotoEditText) rootView.findViewById(R.id.email);
        rootView.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailStr = email.getText().toString().trim();
                if (emailStr.isEmpty()) {
                    email.setError("Invalid email address");
                    email.requestFocus();
                } else {
                    Hire1EventBus.post(new AuthEvents.ResetPasswordEvent(emailStr));
                }
            }
        });
        return rootView;
    }
}
