package com.wellerix.dsi.utilities;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Parses the JDBC escape forms of dates and times. A null Calendar means the default time zone;
 * otherwise the text is read as a local time of the Calendar's time zone. Malformed text throws
 * IllegalArgumentException.
 */
public final class StringConverter
{
    /**
     * Parses {@code yyyy-[m]m-[d]d hh:mm:ss[.f...]}.
     */
    public static Timestamp parseTimestamp(String value, Calendar cal)
    {
        Timestamp local = Timestamp.valueOf(value.trim());
        int nanos = local.getNanos();
        Timestamp result = new Timestamp(inZone(local, cal));
        result.setNanos(nanos);
        return result;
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
            if (fraction.isEmpty() || !fraction.matches("\\d+"))
            {
                throw new IllegalArgumentException(value);
            }
            millis = Long.parseLong((fraction + "00").substring(0, 3));
            text = text.substring(0, dot);
        }
        return new Time(inZone(Time.valueOf(text), cal) + millis);
    }

    /**
     * Parses {@code yyyy-[m]m-[d]d}.
     */
    public static Date parseDate(String value, Calendar cal)
    {
        return new Date(inZone(Date.valueOf(value.trim()), cal));
    }

    /**
     * @return the instant of the local fields of {@code local} (default time zone) in the time
     *         zone of {@code cal}, or of {@code local} itself without a Calendar.
     */
    private static long inZone(java.util.Date local, Calendar cal)
    {
        if (null == cal)
        {
            return local.getTime();
        }
        Calendar fields = Calendar.getInstance();
        fields.setTime(local);
        Calendar target = (Calendar) cal.clone();
        target.clear();
        for (int field : new int[] { Calendar.ERA, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND })
        {
            target.set(field, fields.get(field));
        }
        return target.getTimeInMillis();
    }
}
