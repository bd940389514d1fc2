/*
 * Carries one string, a driver app version, through a plain getter and setter.
 */
package lk.hire1.passenger.rest.responses;

public class Hire1DriverAppInfoResponse {
    private String driverAppVersion;

    public String getDriverAppVersion() {
        return driverAppVersion;
    }

    public void setDriverAppVersion(String driverAppVersion) {
        this.driverAppVersion = driverAppVersion;
    }
}
