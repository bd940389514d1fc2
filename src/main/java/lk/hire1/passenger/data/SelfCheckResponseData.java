/*
 * Models the passenger's current state from a self-check: whether a ride is in progress, the job
 * and its status, and the driver, vehicle and locations. It also holds lists of courier, hire and
 * shop services and the app version details. Gson fills each field from its annotated key, and
 * only shop and appVersion have setters. Callers should null-check objects and lists, because Gson
 * leaves any key missing from the reply as null.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.VehicleType;

public class SelfCheckResponseData {

    @SerializedName("services")
    private String[] services;

    @SerializedName("passengerId")
    private String passengerId;

    /**
     * Primitive boolean, so an absent key reads as false rather than null.
     */
    @SerializedName("rideInProgress")
    private boolean rideInProgress;

    @SerializedName("jobId")
    private String jobId;

    @SerializedName("jobRequestedLocation")
    private Hire1Location jobRequestedLocation;

    @SerializedName("jobRequestedLocationDescription")
    private String jobRequestedLocationDescription;

    @SerializedName("driverLocation")
    private Hire1Location driverLocation;

    @SerializedName("driver")
    private Driver driver;

    @SerializedName("jobStatus")
    private JobStatus jobStatus;

    @SerializedName("vehicleType")
    private VehicleType vehicleType;

    @SerializedName("vehicle")
    private Vehicle vehicle;

    /**
     * There is one list per service kind; an empty JSON array gives an empty list, while a missing
     * key gives null.
     */
    @SerializedName("courier")
    private ArrayList<CourierService> courier;

    @SerializedName("hire")
    private ArrayList<HireService> hire;

    @SerializedName("shop")
    private ArrayList<ShoppingService> shop;

    @SerializedName("appVersion")
    private AppVersion appVersion;

    public String[] getServices() {
        return services;
    }

    public String getPassengerId() {
        return passengerId;
    }

    public boolean isRideInProgress() {
        return rideInProgress;
    }

    public String getJobId() {
        return jobId;
    }

    public Hire1Location getJobRequestedLocation() {
        return jobRequestedLocation;
    }

    public String getJobRequestedLocationDescription() {
        return jobRequestedLocationDescription;
    }

    public Hire1Location getDriverLocation() {
        return driverLocation;
    }

    public Driver getDriver() {
        return driver;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public ArrayList<CourierService> getCourier() {
        return courier;
    }

    public ArrayList<HireService> getHire() {
        return hire;
    }

    public ArrayList<ShoppingService> getShop() {
        return shop;
    }

    public void setShop(ArrayList<ShoppingService> shop) {
        this.shop = shop;
    }

    public AppVersion getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }
}
