/*
 * Turns a millisecond duration into minute:second text.
 */
package com.brilaRia.aghani.hazina.music;

import java.util.Locale;

public class TimeFormatter {
    /** Milliseconds as "m:ss": 65000 gives "1:05". */
    public static String format(int ms) {
        // Minutes are not capped: 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
