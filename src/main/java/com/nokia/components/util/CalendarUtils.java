package com.nokia.components.util;

import java.util.Calendar;

/**
 * Useful operations on Calendar objects
 */
public class CalendarUtils
{

    /**
     * Sets the calendar to the beginning of its day: hour of day, minute,
     * second and millisecond are set to 0.
     *
     * @param c
     *            calendar to change
     */
    public static void setToBeginningOfDay( Calendar c )
    {
        // HOUR_OF_DAY rather than HOUR, so an afternoon time also goes to midnight.
        c.set( Calendar.HOUR_OF_DAY, 0 );
        c.set( Calendar.MINUTE, 0 );
        c.set( Calendar.SECOND, 0 );
        c.set( Calendar.MILLISECOND, 0 );
    }
}
