package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A courier's sender or recipient: a name and a phone number.
 */
public class Person {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;

    public Person(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }
}
