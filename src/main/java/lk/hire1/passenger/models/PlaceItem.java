/*
 * Holds a place's id, name, location and address as private fields with no accessors.
 */
package lk.hire1.passenger.models;

import lk.hire1.passenger.data.Hire1Location;

public class PlaceItem {

    private String placeId;
    private String name;
    private Hire1Location location;
    private String address;

}
