/*
 * Read-only model that Gson fills from the server's JSON. There are no setters, so a Passenger
 * only comes from a response. CourierDetailConfirmActivity uses its id as the requester id in
 * request paths.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The logged-in passenger, as the server sends it on login and sign-up.
 */
public class Passenger {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("email")
    @Expose
    private String email;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
