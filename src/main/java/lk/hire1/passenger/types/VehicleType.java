/*
 * Plain constants naming seven vehicle types, with no fields or behaviour.
 */
package lk.hire1.passenger.types;

public enum VehicleType {
    TUK, MINI, REGULAR, BIKE, BIKE_BOX, VAN, SMALL_TRUCK
}
