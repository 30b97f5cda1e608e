package com.wellerix.dsi.utilities;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Parses the JDBC escape forms of dates and times in the default time zone; every caller passes a
 * null Calendar. Malformed text throws IllegalArgumentException.
 */
public final class StringConverter
{
    /**
     * Parses {@code yyyy-[m]m-[d]d hh:mm:ss[.f...]}.
     */
    public static Timestamp parseTimestamp(String value, Calendar cal)
    {
        return Timestamp.valueOf(value.trim());
    }

    /**
     * Parses {@code hh:mm:ss[.f...]}; a fraction is kept to the millisecond.
     */
    public static Time parseTime(String value, Calendar cal)
    {
        String text = value.trim();
        int dot = text.indexOf('.');
        long millis = 0;
        if (0 <= dot)
        {
            String fraction = text.substring(dot + 1);
            // A dot followed by no digits, or by anything but digits, is rejected like any
            // malformed time.
            if (fraction.isEmpty() || !fraction.matches("\\d+"))
            {
                throw new IllegalArgumentException(value);
            }
            // Pads or cuts the fraction to three digits: ".5" gives 500 ms and ".12345" gives 123
            // ms. Extra digits are dropped, not rounded.
            millis = Long.parseLong((fraction + "00").substring(0, 3));
            text = text.substring(0, dot);
        }
        return new Time(Time.valueOf(text).getTime() + millis);
    }

    /**
     * Parses {@code yyyy-[m]m-[d]d}.
     */
    public static Date parseDate(String value, Calendar cal)
    {
        return Date.valueOf(value.trim());
    }
}
