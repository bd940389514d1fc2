/*
 * Compares two dot-separated version strings part by part and reports whether the local one is
 * equal to or later than the one from the API. Either string being empty gives false.
 */
package lk.hire1.passenger.appVersionControl;

import android.text.TextUtils;

public class VersionComparator {
    private VersionComparator() {
    }

    public static boolean isAppLatest(String versionFromAPI) {
        boolean isLatest;
        String appVersion = "";

        if (TextUtils.isEmpty(appVersion) || TextUtils.isEmpty(versionFromAPI)) {
            isLatest = false;
        } else {
            // The dot is escaped because split takes a regular expression.
            String[] appVersionVals = appVersion.split("\\.");
            String[] versionFromAPIVals = versionFromAPI.split("\\.");

            int i = 0;

            // Skip the leading parts that are equal in both versions
            while (i < appVersionVals.length && i < versionFromAPIVals.length
                    && appVersionVals[i].equals(versionFromAPIVals[i])) {
                i++;
            }

            // This branch runs when a differing part exists in both strings, and that part is
            // compared numerically. For example, "3.2" against "3.10" skips "3", then compares 2
            // with 10, giving false. A non-numeric part makes Integer.valueOf throw
            // NumberFormatException.
            if (i < appVersionVals.length && i < versionFromAPIVals.length) {
                int diff = Integer.valueOf(appVersionVals[i]).compareTo(Integer.valueOf(versionFromAPIVals[i]));
                isLatest = Integer.signum(diff) >= 0;
            } else {
                // One string is a prefix of the other, so the longer one counts as later. For
                // example, "3.3" against "3.3.0" gives -1, which is false.
                int diff = appVersionVals.length - versionFromAPIVals.length;
                isLatest = Integer.signum(diff) >= 0;
            }
        }

        return isLatest;
    }
}
