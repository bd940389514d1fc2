package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics (not served by any registry here): keeps the keys set for crash
 * reports and writes log lines through android.util.Log. No report leaves the device.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    static final Map<String, String> KEYS = new HashMap<>();

    public static void setString(String key, String value) {
        KEYS.put(key, value);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }
}
