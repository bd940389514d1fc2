package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Login by phone and password. It is also kept in preferences as the saved login.
 */
public class LoginRequestBody {

    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("password")
    @Expose
    private String password;

    public LoginRequestBody(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }
}
