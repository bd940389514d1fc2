package lk.hire1.passenger.events;

import lk.hire1.passenger.data.LoginRequestBody;
import lk.hire1.passenger.data.SignUpRequestBody;

/**
 * Holds all Events by Authentication
 */
public class AuthEvents {

    /**
     * The Login Event trigger data class
     */
    public static class LoginEvent {
        private LoginRequestBody body;

        /**
         * The body is held by reference. Changes the sender makes after posting are seen by
         * receivers.
         */
        public LoginEvent(LoginRequestBody body){
            this.body = body;
        }

        public LoginRequestBody getBody() {
            return body;
        }
    }

    /**
     * Sign Up Event trigger class
     */
    public static class SignUpEvent{

    }

    /**
     * Register Final Step Event Trigger class
     */
    public static class RegisterEvent {
        private SignUpRequestBody body;

        /**
         * The sign up body is stored as given. Nothing is checked here, and null is accepted.
         */
        public RegisterEvent(SignUpRequestBody body) {
            this.body = body;
        }

        public SignUpRequestBody getBody() {
            return body;
        }
    }

    /**
     * Forgot Password Event Trigger data class
     */
    public static class ForgotPasswordEvent {

    }

    /**
     * Reset Password Event Trigger data class
     */
    public static class ResetPasswordEvent{
        private String email;

        /**
         * The email is passed through unchecked, so null or empty values reach the receiver
         * unchanged.
         */
        public ResetPasswordEvent(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
        }
    }

}
