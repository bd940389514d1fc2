/*
 * Supplies font asset file names and builds a Typeface from the regular one; each of the three
 * name getters returns the same file name.
 */
package lk.hire1.passenger.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtil {
    public static String getRobotoRegular() {
        return "Roboto-Regular.ttf";
    }

    public static String getRobotoBold() {
        return "Roboto-Regular.ttf";
    }

    public static String getRobotoBlack() {
        return "Roboto-Regular.ttf";
    }

    /**
     * Reads the file named by getRobotoRegular through the context's AssetManager.
     */
    public static Typeface getRobotoRegularTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), getRobotoRegular());
    }
}
