// Stand-in for the analytics service: it writes each event to the log.
package com.brilaRia.aghani.hazina.music;

import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
