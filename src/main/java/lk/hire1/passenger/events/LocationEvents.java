/*
 * Holds location data objects: an address string, a time with an optional list of Hire1Location
 * whose count can be read, and a failure marker that carries no data.
 */
package lk.hire1.passenger.events;

import java.util.ArrayList;

import lk.hire1.passenger.data.Hire1Location;

/**
 * Holds Locations Events
 */
public class LocationEvents {
    /**
     * Location Address Listener Trigger Class
     */
    public static class LocationAddressReceivedEvent {
        private String address;

        public LocationAddressReceivedEvent(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * Timer Updater Event Trigger Class
     */
    public static class MinimumTimeReceivedEvent {
        private int time;
        private ArrayList<Hire1Location> list;

        /**
         * With this constructor the list stays null, so getSize must not be called on objects
         * built here.
         */
        public MinimumTimeReceivedEvent(int time) {
            this.time = time;
        }
        public MinimumTimeReceivedEvent(int time,ArrayList<Hire1Location> list) {
            this.time = time;
            this.list = list;
        }

        public int getTime() {
            return time;
        }
        /**
         * Returns only the number of locations, e.g. 3 for a three-item list, never the list
         * itself, and throws NullPointerException when list is null.
         */
        public int getSize() {
            return list.size();
        }
    }
    public static class RequestFailedEvent{
        public RequestFailedEvent() {

        }
    }
}
