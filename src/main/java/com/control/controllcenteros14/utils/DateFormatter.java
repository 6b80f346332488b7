package com.control.controllcenteros14.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter
{
    public static final DateFormatter INSTANCE = new DateFormatter();

    private DateFormatter()
    {
    }

    /**
     * Takes epoch milliseconds and formats them in the default locale and time zone as
     * day-month-year-hour-minute, the hour on the 24-hour clock.
     */
    public final String formatDate(long date)
    {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("dd-MM-yyyy-HH-mm", Locale.getDefault()).format(new Date(date));
    }
}
