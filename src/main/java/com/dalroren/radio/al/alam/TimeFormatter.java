/*
 * Turns milliseconds into a clock string in whole seconds, dropping any remainder.
 */
package com.dalroren.radio.al.alam;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a position in milliseconds as minutes and seconds, with hours in front from one
     * hour on: 75000 gives "1:15" and 3723000 gives "1:02:03". A negative position gives "0:00".
     */
    public static String format(int millis) {
        // The division truncates, so 1999 gives 1 second. For 3723000, seconds is 3723, hours is
        // 1, minutes is 62 % 60 = 2 and seconds is 3.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
