/*
 * Fare estimate figures received from JSON: base fare, distance rate, base distance, courier
 * distance and courier fare, all held as strings. It implements Parcelable so an estimate can be
 * passed between Android components. The parcel constructor and writeToParcel handle the same five
 * strings in the same order, and CREATOR rebuilds an instance from a parcel.
 */
package lk.hire1.passenger.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FairEstimationData implements Parcelable {
    @SerializedName("baseFare")
    private String baseFare;
    @SerializedName("distanceRate")
    private String distanceRate;
    @SerializedName("baseDistance")
    private String baseDistance;

    public String getBaseFare() {
        return baseFare;
    }

    public String getDistanceRate() {
        return distanceRate;
    }

    public String getBaseDistance() {
        return baseDistance;
    }

    public String getCourierDistance() {
        return courierDistance;
    }

    public String getCourierFare() {
        return courierFare;
    }

    @SerializedName("courierDistance")
    private String courierDistance;
    @SerializedName("courierFare")
    private String courierFare;

    /**
     * No-argument constructor so Gson can instantiate the class before filling its fields.
     */
    public FairEstimationData() {

    }

    /**
     * Reads must follow the exact order of writeToParcel. Swapping two reads would silently put,
     * say, distanceRate into baseFare, since a parcel holds values by position only.
     */
    protected FairEstimationData(Parcel in) {
        baseFare = in.readString();
        distanceRate = in.readString();
        baseDistance = in.readString();
        courierDistance = in.readString();
        courierFare = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseFare);
        dest.writeString(distanceRate);
        dest.writeString(baseDistance);
        dest.writeString(courierDistance);
        dest.writeString(courierFare);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to unmarshal the class, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<FairEstimationData> CREATOR = new Parcelable.Creator<FairEstimationData>() {
        @Override
        public FairEstimationData createFromParcel(Parcel in) {
            return new FairEstimationData(in);
        }

        @Override
        public FairEstimationData[] newArray(int size) {
            return new FairEstimationData[size];
        }
    };

}
