package com.valdetix.model3.well;

import java.io.Serializable;
import java.util.Locale;

/**
 * A latitude or longitude in degrees, minutes and seconds; the hemisphere (N, S, E or W) gives the
 * sign.
 */
public record DegreesMinutesSecondsCoordinate(short degrees, short minutes, float seconds, char hemisphere)
        implements Serializable {

    /**
     * Splits decimal degrees into degrees, minutes and seconds; a negative value is in the S (or W)
     * hemisphere. Seconds that round to 60.00 are carried into the minutes.
     */
    public static DegreesMinutesSecondsCoordinate fromDecimalDegrees(double decimal, boolean isLatitude) {
        // -0.0 is not below zero, so it gives N or E.
        char hemisphere = isLatitude ? (decimal < 0 ? 'S' : 'N') : (decimal < 0 ? 'W' : 'E');
        double abs = Math.abs(decimal);
        int deg = (int) abs;
        double minutesDec = (abs - deg) * 60.0;
        int min = (int) minutesDec;
        // Seconds are rounded to two places before the carry checks. Example: 10.9999999 gives 59'
        // and 59.99964", which rounds to 60.00 and carries to 11°0'0.00".
        double sec = Math.round((minutesDec - min) * 60.0 * 100.0) / 100.0;
        if (sec >= 60.0) {
            sec -= 60.0;
            min++;
        }
        // Minutes can reach 60 only through the seconds carry above.
        if (min >= 60) {
            min -= 60;
            deg++;
        }
        return new DegreesMinutesSecondsCoordinate((short) deg, (short) min, (float) sec, hemisphere);
    }

    /**
     * Example: 51°30'36.0"N gives 51 + 30/60 + 36/3600 = 51.51; S and W give negative values.
     */
    public double getDecimalDegrees() {
        // The sign comes only from the hemisphere, which is read in either case.
        double value = degrees + minutes / 60.0 + seconds / 3600.0;
        char h = Character.toUpperCase(hemisphere);
        return (h == 'S' || h == 'W') ? -value : value;
    }

    /**
     * D°M'S"H, for example 51°30'36.00"N.
     */
    @Override
    public String toString() {
        // Locale.ROOT keeps '.' as the decimal mark whatever the default locale.
        return String.format(Locale.ROOT, "%d°%d'%.2f\"%c", degrees, minutes, seconds, hemisphere);
    }
}
