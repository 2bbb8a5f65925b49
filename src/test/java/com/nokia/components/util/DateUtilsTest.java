/*
 * Exercises the date helpers through independent JUnit 3 test methods: formatting and parsing in
 * day.month.year form, repeated round trips from several threads, arithmetic on a fixed date,
 * checks against the current day, and time zone conversion. The methods share only the two zone
 * constants and a fixed sample date.
 */
package com.nokia.components.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import junit.framework.TestCase;

/**
 * DateUtils and CalendarUtils.
 */
public class DateUtilsTest extends TestCase {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final TimeZone HELSINKI = TimeZone.getTimeZone("Europe/Helsinki");

    /**
     * Built in the JVM default zone, like the formatting under test, so the expected strings hold
     * in any zone; the month constant is zero based.
     */
    private final Date christmas = new GregorianCalendar(1980, Calendar.DECEMBER, 24, 13, 45, 10).getTime();

    public void testFormatAndParse() {
        assertEquals("24.12.1980", DateUtils.formatDate(christmas));
        assertEquals("24.12.1980 13:45:10", DateUtils.formatTime(christmas));
        assertNull(DateUtils.formatDate(null));
        // A parsed date carries no time of day, so it equals a calendar built from year, month and
        // day alone.
        assertEquals(new GregorianCalendar(1980, Calendar.DECEMBER, 24).getTime(), DateUtils.parseDate("24.12.1980"));
        assertNull(DateUtils.parseDate("Christmas"));
        assertNull(DateUtils.parseDate(null));
        assertEquals(Integer.valueOf(1980), DateUtils.getYear(DateUtils.parseYear("1980")));
        assertNull(DateUtils.parseYear("last year"));
    }

    public void testFormatAndParseInThreads() throws Exception {
        // Synchronized because all four threads add to it; each loop also stops early once any
        // thread has recorded a mismatch.
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Gives each thread its own day, e.g. t=0 gives "10.01.1990" and t=3 gives
            // "13.04.1993", so state shared across threads would show up as a mixed-up string.
            final String day = (10 + t) + ".0" + (t + 1) + "." + (1990 + t);
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 2000 && wrong.isEmpty(); i++) {
                        try {
                            String again = DateUtils.formatDate(DateUtils.parseDate(day));
                            if (!day.equals(again)) {
                                wrong.add(again);
                            }
                        } catch (RuntimeException e) {
                            wrong.add(e.toString());
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Comparing the printed list with "[]" puts every collected mismatch or exception into the
        // failure message.
        assertEquals("[]", wrong.toString());
    }

    public void testDateArithmetic() {
        // Ten days after 24 December cross the year end, giving 3 January 1981.
        assertEquals("03.01.1981", DateUtils.formatDate(DateUtils.addToDate(christmas, Calendar.DATE, 10)));
        Date later = DateUtils.addToDate(christmas, Calendar.MINUTE, 90);
        assertTrue(DateUtils.dateInBetween(christmas, christmas, later));
        assertFalse(DateUtils.dateInBetween(later, DateUtils.parseDate("01.01.1980"), christmas));
        // Ninety minutes are 1.5 hours; a null start gives 0 rather than an exception.
        assertEquals(1.5, DateUtils.getHours(christmas, later), 0.0);
        assertEquals(0.0, DateUtils.getHours(null, later), 0.0);

        assertEquals("13:05:00", DateUtils.DEFAULT_TIME_FORMAT.format(DateUtils.getDate(13, 5)));
        assertEquals("24.12.1980 08:30:00",
                DateUtils.formatTime(DateUtils.getDate(christmas, DateUtils.getDate(8, 30))));
    }

    public void testToday() {
        Date yesterday = DateUtils.addToDate(new Date(), Calendar.DATE, -1);
        Date tomorrow = DateUtils.addToDate(new Date(), Calendar.DATE, 1);
        assertTrue(DateUtils.isEarlierThanToday(yesterday));
        assertFalse(DateUtils.isEarlierThanToday(new Date()));
        assertFalse(DateUtils.isEarlierThanToday(tomorrow));
        // A date before today is replaced by one no earlier than now, with one second of slack for
        // the time between the two clock reads.
        assertFalse(DateUtils.notEarlierThanToday(yesterday).before(new Date(System.currentTimeMillis() - 1000)));
        // Dates from today onward come back as the very same instance.
        assertSame(tomorrow, DateUtils.notEarlierThanToday(tomorrow));
        Calendar today = Calendar.getInstance();
        CalendarUtils.setToBeginningOfDay(today);
        Date earlierToday = today.getTime();
        assertSame(earlierToday, DateUtils.notEarlierThanToday(earlierToday));

        Calendar c = Calendar.getInstance();
        c.setTime(christmas);
        CalendarUtils.setToBeginningOfDay(c);
        assertTrue(DateUtils.isTime(c, 0, 0, 0, 0));
        assertEquals("24.12.1980", DateUtils.formatDate(c.getTime()));
    }

    public void testTimeZones() throws Exception {
        // Date.UTC counts years from 1900, so 80 means 1980.
        long noonUtc = Date.UTC(80, Calendar.DECEMBER, 24, 12, 0, 0);
        long hours = DateUtils.HOUR_IN_MILLIS;
        // In December Helsinki is two hours ahead of UTC, so noon UTC becomes 14:00 local.
        assertEquals(noonUtc + 2 * hours, DateUtils.convert(noonUtc, UTC, HELSINKI));
        assertEquals(noonUtc + 2 * hours, DateUtils.convertFromUTC(noonUtc, HELSINKI));
        assertEquals(noonUtc - 2 * hours, DateUtils.convertToUTC(noonUtc, HELSINKI));
        assertEquals(new Date(noonUtc - 2 * hours), DateUtils.convert(new Date(noonUtc), HELSINKI, UTC));

        // The string is read as Helsinki wall time and must format back to the same text in that
        // zone.
        Date system = DateUtils.convertToSystemDateTime("24.12.1980 12:00:00", HELSINKI);
        assertEquals("24.12.1980 12:00:00", DateUtils.convertToLocalDateTime(system, HELSINKI));
        assertEquals("24.12.1980", DateUtils.convertToLocalDate(DateUtils.convertToSystemDate("24.12.1980", UTC), UTC));

        assertTrue(DateUtils.getTimeZoneIds().contains("Europe/Helsinki"));
        // Every listed id must have a region before its slash and must not fall under Etc/ or
        // SystemV/.
        for (String id : DateUtils.getTimeZoneIds()) {
            assertFalse(id, id.startsWith("Etc/") || id.startsWith("SystemV/") || id.indexOf('/') <= 0);
        }
    }
}
