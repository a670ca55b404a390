package com.valdetix.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Date;
import java.util.Locale;

/** Date formats of the database and display, and conversion to java.util.Date. */
public final class DateUtils {

    /** Database and XML date, e.g. 2021-03-05. */
    public static final DateTimeFormatter DB_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Date shown and written to DEX files, e.g. 05-Mar-2021; month names parse in any case. */
    public static final DateTimeFormatter DISPLAY_FORMAT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("dd-MMM-yyyy").toFormatter(Locale.ENGLISH);

    /**
     * Holds only constants and static methods, so it is never instantiated.
     */
    private DateUtils() {
    }

    /** Start of the day in the default time zone; null gives null. */
    public static Date asDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        // The instant depends on the JVM's default time zone, so the same date can give different
        // instants on different machines.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
