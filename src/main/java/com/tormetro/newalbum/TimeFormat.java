/*
 * Turns a millisecond count into a clock-style string.
 */
package com.tormetro.newalbum;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public class TimeFormat {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 75000 gives "1:15" and
     * 3675000 gives "1:01:15".
     */
    public static String format(int millis) {

        // Integer division drops the leftover milliseconds, so 1999 shows as "0:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);

    }

}
