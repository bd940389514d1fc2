/*
 * Drives AuthActivity under Robolectric against the server that Host provides. It covers login,
 * rejected and malformed login answers, sign-up checks and password reset. The helpers type, tap
 * and waitForText always act on the fragment currently in authcontainer. Because of that, after
 * tapping Sign up or Forgot password, the same ids reach the fields of the new screen. The tests
 * check three things: whether the activity finishes, what the app saved, and what the server's
 * records hold.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private AuthActivity auth;

    @Before
    public void setUp() {
        // The server is set up before the activity starts so that every request the screen makes
        // has something to answer it.
        Host.server();
        auth = Host.start(AuthActivity.class, new Intent(Host.app(), AuthActivity.class));
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** The screen on top: a fragment added over the login screen covers it. */
    private View screen() {
        // findFragmentById returns the most recently added fragment in the container, which is the
        // screen the user sees.
        return auth.getSupportFragmentManager().findFragmentById(R.id.authcontainer).getView();
    }

    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    private void tap(int id) {
        screen().findViewById(id).performClick();
        // The condition is true from the start, so this wait ends at its first check. It only
        // gives the tap's work the pass that Host.waitFor makes.
        Host.waitFor("the tap to be handled", () -> true);
    }

    private void waitForText(String text) {
        Host.waitFor("\"" + text + "\" to show", () -> Host.visibleTexts(auth).contains(text));
    }

    @Test
    public void loginReachesHomeAndSavesTheLogin() {
        type(R.id.phoneNo, Host.PHONE);
        type(R.id.password, Host.PASSWORD);
        tap(R.id.btnLogin);
        Host.waitFor("home", auth::isFinishing);
        // getNextStartedActivity takes the intent that the shadow recorded for the activity the
        // login started.
        assertEquals(HomeActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Host.app().isLoginSaved());
        // The passenger id and access key must be the values the server holds for Host.PHONE,
        // which shows the login answer was stored.
        assertEquals("p-1001", Host.app().getPassenger().getId());
        assertEquals("ak-p-1001", Host.app().getAuthInfo().getAccessKey());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        type(R.id.phoneNo, Host.PHONE);
        type(R.id.password, "9999");
        tap(R.id.btnLogin);
        // The message text comes from the server's answer, so its wording has to match exactly.
        waitForText("Invalid phone number or password.");
        assertFalse(auth.isFinishing());
        assertFalse(Host.app().isLoginSaved());
    }

    private void logIn() {
        type(R.id.phoneNo, Host.PHONE);
        type(R.id.password, Host.PASSWORD);
        tap(R.id.btnLogin);
    }

    @Test
    public void aLoginAnsweredWithErrorsInPlaceOfDataShowsTheMessageAndStays() {
        // Status 200 with an errors array and no data. The screen must treat the body's errors as
        // a failed login even though the HTTP status is a success.
        Host.server().answerNext("/passenger/login", 200,
                "{\"errors\":[{\"message\":\"Your account is suspended.\",\"code\":1021,\"httpCode\":200}]}", 0);
        logIn();
        waitForText("Your account is suspended.");
        assertFalse(auth.isFinishing());
        assertFalse(Host.app().isLoginSaved());
    }

    @Test
    public void aGatewayPageInPlaceOfTheErrorLeavesTheLoginScreenUp() {
        // The body is HTML rather than JSON, so there is no server message to wait for.
        Host.server().answerNext("/passenger/login", 502, "<html><body>Bad gateway</body></html>", 0);
        logIn();
        // The progress dialog closing is the only sign that the answer was handled.
        Host.waitFor("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(auth.isFinishing());
        assertFalse(Host.app().isLoginSaved());
    }

    private void openSignUp(String name, String phone, String email, String pin0, String pin1) {
        // After this tap, screen() returns the sign-up fragment, so the type calls below fill its
        // fields.
        tap(R.id.btnSignUp);
        type(R.id.name, name);
        type(R.id.phoneNo, phone);
        type(R.id.email, email);
        type(R.id.pin0, pin0);
        type(R.id.pin1, pin1);
    }

    @Test
    public void signUpWithMismatchedPinsShowsTheErrorAndSendsNothing() {
        openSignUp("Kasun Mendis", "0779876543", "kasun@example.com", "1111", "2222");
        tap(R.id.btnRegister);
        // The mismatch is flagged on the second PIN field before anything is sent. The next line
        // confirms the server has no passenger with that phone.
        assertEquals("Password not matching", ((EditText) screen().findViewById(R.id.pin1)).getError().toString());
        assertNull(Host.server().world().passengerByPhone("0779876543"));
        assertFalse(auth.isFinishing());
    }

    @Test
    public void signUpOfANewPassengerReachesHome() {
        openSignUp("Dilani Silva", "0765554433", "dilani@example.com", "5678", "5678");
        tap(R.id.btnRegister);
        Host.waitFor("home", auth::isFinishing);
        // The server's records must now hold the new phone, and the app must hold the name that
        // was typed.
        assertNotNull(Host.server().world().passengerByPhone("0765554433"));
        assertEquals("Dilani Silva", Host.app().getPassenger().getName());
        assertTrue(Host.app().isLoginSaved());
    }

    @Test
    public void signUpWithATakenPhoneShowsThePhoneMessage() {
        // Host.PHONE is already registered, since the login tests use it, so the server refuses
        // this sign-up.
        openSignUp("Other Person", Host.PHONE, "other@example.com", "5678", "5678");
        tap(R.id.btnRegister);
        waitForText("Phone number already registered");
        assertFalse(auth.isFinishing());
    }

    @Test
    public void resetRequestShowsItsMessage() {
        tap(R.id.btnForgotPassword);
        type(R.id.email, "nimal@example.com");
        tap(R.id.btnReset);
        waitForText("Password reset email sent. Please check your inbox.");
    }
}
