/*
 * Reply type for a ride cancellation that maps no JSON keys, so Gson skips any body content.
 */
package lk.hire1.passenger.data;

public class CancelRideResponse {
}
