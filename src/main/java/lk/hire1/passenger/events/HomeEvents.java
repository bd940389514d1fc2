package lk.hire1.passenger.events;

import lk.hire1.passenger.types.JobStatus;

/**
 * Holds all Home Page Event
 */

public class HomeEvents {

    /**
     * OnClick Listener Navigation Drawer List Item
     */
    public static class NavigationSelectEvent{
        /**
         * The position is stored as given. No range check is made against the drawer list.
         */
        private int position;

        public NavigationSelectEvent(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Job In Progress Event Trigger Class
     */
    public static class JobInProgressEvent{
        private JobStatus jobStatus;

        /**
         * The status is stored unchecked, and null is accepted.
         */
        public JobInProgressEvent(JobStatus status){
            this.jobStatus = status;
        }


        public JobStatus getJobStatus() {
            return jobStatus;
        }
    }

    /**
     * Carries no data. Its type alone is the signal to log out.
     */
    public static class ForceLogOutEvent{}


}
