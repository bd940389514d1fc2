/*
 * Carries a matched driver and vehicle, plus a fare set after construction, and implements
 * Android's Parcelable contract through a static CREATOR.
 */
package lk.hire1.passenger.models;

import android.os.Parcel;
import android.os.Parcelable;

import lk.hire1.passenger.data.Driver;
import lk.hire1.passenger.data.Vehicle;

public class Ride implements Parcelable {
    private Driver driver;
    /**
     * Stays null until setJobFare is called, because the public constructor takes only the driver
     * and vehicle.
     */
    private String jobFare;
    private Vehicle vehicle;


    /**
     * Driver and vehicle are fixed here; the class has no setters for them.
     */
    public Ride(Driver driver, Vehicle vehicle){
        this.driver = driver;
        this.vehicle = vehicle;
    }

    public String getJobFare() {
        return jobFare;
    }

    public void setJobFare(String jobFare) {
        this.jobFare = jobFare;
    }

    public Driver getDriver() {
        return driver;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
    
    /**
     * Android finds this field by the name CREATOR when rebuilding Ride objects from a Parcel.
     * newArray only allocates an array whose slots are null.
     */
    public static final Creator<Ride> CREATOR = new Creator<Ride>() {
        @Override
        public Ride createFromParcel(Parcel in) {
            return new Ride(in);
        }

        @Override
        public Ride[] newArray(int size) {
            return new Ride[size];
        }
    };
    
    protected Ride(Parcel in) {

    }

    
}
