/*
 * Sign-up body that Gson sends with its four exposed fields. Only phone and password can be read
 * back once it is built; name and email leave only through serialization.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A new passenger's details for sign-up.
 */
public class SignUpRequestBody {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("password")
    @Expose
    private String password;
    @SerializedName("email")
    @Expose
    private String email;

    /**
     * Values are stored as given; no field is checked or trimmed here.
     */
    public SignUpRequestBody(String name, String phone, String password, String email) {
        this.name = name;
        this.phone = phone;
        this.password = password;
        this.email = email;
    }


    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }
}
