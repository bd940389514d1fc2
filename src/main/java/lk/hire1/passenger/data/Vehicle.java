/*
 * Read-only model of the assigned vehicle, filled by Gson from the server's JSON. The four text
 * fields hold what the server sent, and the vehicle type is turned into a VehicleType constant.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lk.hire1.passenger.types.VehicleType;

/**
 * The vehicle assigned to a job, as the server sends it.
 */
public class Vehicle {

    @SerializedName("make")
    @Expose
    private String make;
    @SerializedName("model")
    @Expose
    private String model;
    @SerializedName("color")
    @Expose
    private String color;
    @SerializedName("vehicleRegistrationNumber")
    @Expose
    private String vehicleRegistrationNumber;
    /**
     * Gson maps this value to a VehicleType constant by its name; a value that matches no
     * constant, or a missing key, leaves the field null.
     */
    @SerializedName("vehicleType")
    @Expose
    private VehicleType vehicleType;

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getColor() {
        return color;
    }

    public String getVehicleRegistrationNumber() {
        return vehicleRegistrationNumber;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }
}
