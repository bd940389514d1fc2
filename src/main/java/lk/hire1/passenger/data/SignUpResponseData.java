/*
 * Holds the data of a sign-up reply: the authInfo object and the passenger record, each parsed by
 * Gson and also settable.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignUpResponseData {
    @Expose
    @SerializedName("authInfo")
    private AuthInfo authInfo;
    @Expose
    @SerializedName("passenger")
    private Passenger passenger;

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public Passenger getPassenger() {
        return passenger;
    }

    public void setPassenger(Passenger passenger) {
        this.passenger = passenger;
    }
}
