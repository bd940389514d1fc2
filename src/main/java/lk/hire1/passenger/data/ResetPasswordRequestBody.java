/*
 * Wraps one email address as the JSON body {"email": ...} of a password-reset request.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

public class ResetPasswordRequestBody {
    @SerializedName("email")
    private String email;

    public ResetPasswordRequestBody(String email) {
        this.email = email;
    }
}
