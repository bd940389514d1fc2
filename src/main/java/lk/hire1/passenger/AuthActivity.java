/*
 * Runs the passenger sign-in screens. It starts with a login fragment and listens on the app event
 * bus only while resumed. Events from the fragments either stack the sign-up or forgot-password
 * fragment, or show a progress dialog the user can't dismiss and send a request through a Retrofit
 * client built by the application object. Successful login or sign-up stores the auth info,
 * passenger and login credentials in the app and moves to HomeActivity. A successful reset
 * restarts this screen, and each callback and the offline branch dismiss the shared dialog field
 * that the event handler set just before the request.
 */
package lk.hire1.passenger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.LoginRequestBody;
import lk.hire1.passenger.data.ResetPasswordRequestBody;
import lk.hire1.passenger.data.ResetPasswordResponse;
import lk.hire1.passenger.data.SignUpRequestBody;
import lk.hire1.passenger.data.SignUpResponse;
import lk.hire1.passenger.events.AuthEvents;
import lk.hire1.passenger.fragments.ForgotPasswordFragment;
import lk.hire1.passenger.fragments.LoginFragment;
import lk.hire1.passenger.fragments.SignUpFragment;
import lk.hire1.passenger.util.CustomTypefaceSpan;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class AuthActivity extends AppCompatActivity {

    /**
     * Application object, cast from getApplication(); it supplies the online check and the
     * per-request Retrofit client, and it stores the auth data.
     */
    Hire1App app;
    /**
     * Holds the dialog for the request in flight. Each handler overwrites it before calling the
     * request method, and callbacks dismiss whatever it refers to when they run.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth);

        app = (Hire1App) getApplication();

        Fragment loginFragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        loginFragment = LoginFragment.newInstance();
        // Uses replace with no back-stack entry, so the login fragment is the base screen and Back
        // from it leaves the activity.
        fragmentTransaction.replace(R.id.authcontainer, loginFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events posted while the activity is paused are not delivered here, because registration
        // happens in onResume and is removed in onPause.
        Hire1EventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Hire1EventBus.unregister(this);
    }

    /**
     * Uses add rather than replace, so the login fragment stays underneath, and the back-stack
     * entry lets Back pop the added fragment to reveal login again.
     */
    public void addFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.authcontainer, fragment);
        fragmentTransaction.addToBackStack(fragment.getTag());
        fragmentTransaction.commit();
    }

    @Subscribe
    public void onLogInEvent(AuthEvents.LoginEvent event) {
        // The font is loaded from assets and spanned over the whole message so the dialog text
        // uses it. The show arguments mean no title, indeterminate and not cancelable, so only the
        // request callbacks or the offline branch close it.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableStringBuilder SS = new SpannableStringBuilder(getResources().getString(R.string.loggingin));
        SS.setSpan(new CustomTypefaceSpan(this, "fonts/Roboto-Regular.ttf", tf), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog = ProgressDialog.show(this, null, SS, true, false);
        // Hands the form's login body straight to the network call; the dialog must already exist
        // because every outcome of doLogin dismisses it.
        doLogin(event.getBody());
    }

    /**
     * Only opens the sign-up form; the account is created later, when the form posts a
     * RegisterEvent.
     */
    @Subscribe
    public void onSignUp(AuthEvents.SignUpEvent event) {
        Fragment fragment;
        fragment = SignUpFragment.newInstance();
        addFragment(fragment);
    }

    @Subscribe
    public void onForgotPassword(AuthEvents.ForgotPasswordEvent event) {
        Fragment fragment;
        fragment = ForgotPasswordFragment.newInstance();
        addFragment(fragment);
    }

    @Subscribe
    public void onRegisterUser(AuthEvents.RegisterEvent event) {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableStringBuilder SS = new SpannableStringBuilder(getResources().getString(R.string.creatingaccount));
        SS.setSpan(new CustomTypefaceSpan(this, "fonts/Roboto-Regular.ttf", tf), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog = ProgressDialog.show(this, null, SS, true, false);
        // Same dialog setup as login, with a different message, before the sign-up request.
        doRegister(event.getBody());
    }

    @Subscribe
    public void onResetPassword(AuthEvents.ResetPasswordEvent event) {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableStringBuilder SS = new SpannableStringBuilder(getResources().getString(R.string.please_wait));
        SS.setSpan(new CustomTypefaceSpan(this, "fonts/Roboto-Regular.ttf", tf), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog = ProgressDialog.show(this, null, SS, true, false);
        // Only the email is passed on; resetPassword builds the request body from it.
        resetPassword(event.getEmail());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the pop, the window is set not to resize or pan when the soft keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Checks connectivity first and clears earlier alerts, then builds the client from this body,
     * the HTTP method and the path. The response arrives in the callback below.
     */
    private void doRegister(final SignUpRequestBody body) {
        if (app.isOnline()) {
            Crouton.cancelAllCroutons();

            PassengerEndPointsV19 endPoints = app.getProxyRetrofitClient(body, "POST", "/passenger/signup").create(PassengerEndPointsV19.class);
            endPoints.signUp(body, new Callback<SignUpResponse>() {
                @Override
                public void success(SignUpResponse signUpResponse, Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A success reply without data carries errors instead. The first error's code
                    // 1010 shows the phone message; any other code shows the email message.
                    if (signUpResponse.getData() != null) {
                        app.saveAuthInfo(signUpResponse.getData().getAuthInfo());
                        app.savePassenger(signUpResponse.getData().getPassenger());
                        // Stores the phone and password from the sign-up form in the same shape as
                        // a login request, alongside the auth info and passenger.
                        app.saveLoginData(new LoginRequestBody(body.getPhone(), body.getPassword()));

                        Intent homeIntent = new Intent(AuthActivity.this,
                                HomeActivity.class);
                        startActivity(homeIntent);
                        // Finishing removes the auth screen, so Back from home does not return
                        // here.
                        finish();
                    } else {
                        // Only the first error in the list decides the message.
                        Hire1Error hire1Error = signUpResponse.getHire1Errors().get(0);
                        if (Integer.valueOf(1010).equals(hire1Error.getCode()))
                            Crouton.makeText(AuthActivity.this, "Phone number already registered", Style.ALERT).show();
                        else
                            Crouton.makeText(AuthActivity.this, "Email address already registered", Style.ALERT).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(getPackageName(), "SignUpResponse Error " + error.getMessage());
                    Crashlytics.log(Log.ERROR, "SignUpResponse", error.getMessage());
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // Only failures with an HTTP response are reported to the user. Network
                    // failures without a response just close the dialog. The body is read as raw
                    // bytes, parsed as ErrorResponse JSON, and the first error's message is shown;
                    // a body that is not such JSON, or has no error, shows nothing.
                    if (error.getResponse()!= null) {
                        try {
                            String responsebody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            Gson gson = new Gson();
                            ErrorResponse errorResponse = gson.fromJson(responsebody, ErrorResponse.class);
                            Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                            Crouton.makeText(AuthActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                }
            });
        } else {
            // The caller already showed the dialog, so it is closed before the offline alert.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        }
    }

    /**
     * Unlike sign-up and reset, earlier alerts are not cancelled before this request.
     */
    private void doLogin(final LoginRequestBody body) {
        if (app.isOnline()) {
            PassengerEndPointsV19 endPoints = app.getProxyRetrofitClient(body, "POST", "/passenger/login").create(PassengerEndPointsV19.class);
            endPoints.login(body, new Callback<SignUpResponse>() {
                @Override
                public void success(SignUpResponse signUpResponse, Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // As with sign-up, a success reply without data carries errors instead.
                    if (signUpResponse != null && signUpResponse.getData() != null) {
                        app.saveAuthInfo(signUpResponse.getData().getAuthInfo());
                        app.savePassenger(signUpResponse.getData().getPassenger());
                        // Stores the same body that was sent, so the saved credentials match the
                        // successful login.
                        app.saveLoginData(body);

                        // Logs the user id at debug level.
                        Log.d(getPackageName(), signUpResponse.getData().getAuthInfo().getUserId());

                        Intent homeIntent = new Intent(AuthActivity.this,
                                HomeActivity.class);
                        startActivity(homeIntent);
                        finish();
                    } else if (signUpResponse != null) {
                        Hire1Error hire1Error = signUpResponse.getHire1Errors().get(0);
                        // The server's own message for the first error is shown, whereas sign-up
                        // maps error codes to fixed texts.
                        Crouton.makeText(AuthActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.e(getPackageName(), retrofitError.getMessage());
                    Crashlytics.log(Log.ERROR, "SignUpResponse", retrofitError.getMessage());
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // Same error-body handling as sign-up: only failures with an HTTP response
                    // produce an alert.
                    if (retrofitError.getResponse()!= null) {
                        try {
                            String responsebody = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                            Gson gson = new Gson();
                            ErrorResponse errorResponse = gson.fromJson(responsebody, ErrorResponse.class);
                            Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                            Crouton.makeText(AuthActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                }
            });

        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        }
    }

    /**
     * Same offline check, alert clearing and dialog handling as sign-up; the body wraps only the
     * email.
     */
    private void resetPassword(String email) {
        if (app.isOnline()) {
            Crouton.cancelAllCroutons();

            final ResetPasswordRequestBody body = new ResetPasswordRequestBody(email);
            PassengerEndPointsV19 endPoints = app.getProxyRetrofitClient(body, "POST", "/passenger/password-reset-request").create(PassengerEndPointsV19.class);
            endPoints.resetPassword(body, new Callback<ResetPasswordResponse>() {
                @Override
                public void success(ResetPasswordResponse resetPasswordResponse, Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A null reply closes the dialog and leaves the screen as it is, with no
                    // message.
                    if (resetPasswordResponse != null) {
                        Crouton.makeText(AuthActivity.this, "Password reset email sent. Please check your inbox.",
                                Style.INFO).show();
                        // After 2000 ms (2 s), the intent that started this activity is launched
                        // again, which starts another AuthActivity on the login screen, and this
                        // one is finished.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(getIntent());
                                finish();
                            }
                        }, 2000);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Log.e(getPackageName(), "ResetPasswordResponse Error " + retrofitError.getMessage());
                    Crashlytics.log(Log.ERROR, "ResetPasswordResponse", retrofitError.getMessage());
                    // Failures without an HTTP response only log and close the dialog; otherwise
                    // the first error message from the JSON body is shown, as for sign-up.
                    if (retrofitError.getResponse()!= null) {
                        try {
                            String responsebody = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                            Gson gson = new Gson();
                            ErrorResponse errorResponse = gson.fromJson(responsebody, ErrorResponse.class);
                            Hire1Error hire1Error = errorResponse.getHire1Errors().get(0);
                            Crouton.makeText(AuthActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                }
            });
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Crouton.makeText(this, "No internet connection.", Style.ALERT).show();
        }
    }
}
