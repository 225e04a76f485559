/*
 * Checks TimeUtils: conversions between seconds, milliseconds and minutes, the hh:mm:ss duration
 * text, minutes since midnight, and the Monday-first week day. It also covers the different-day
 * test behind list day headers and the server's date string form.
 */
package com.cynorio.utils;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Time conversions the taximeter, the tariff lookup and the day headers of lists rest on.
 */
public class TimeUtilsTest {

    @Test
    public void convertsBetweenUnits() {
        assertEquals(10000, TimeUtils.secondsToMilliseconds(10));
        assertEquals(1.5, TimeUtils.millisecondsToSecconds(1500), 0);
        // Minutes are truncated: 4 minutes 59 seconds gives 4.
        assertEquals(4, TimeUtils.millisecondsToMinutes(4 * 60000 + 59000));
        assertEquals(1.5, TimeUtils.secondsToMinutes(90), 0);
        // The float overload: 2.5 minutes times 60 is 150 seconds.
        assertEquals(150, TimeUtils.minutesToSeconds(2.5f));
        // A tariff's idle delay arrives in minutes and is kept in seconds.
        assertEquals(90, TimeUtils.minutesToSeconds(1.5));
    }

    @Test
    public void formatsADurationAsHoursMinutesSeconds() {
        assertEquals("00:00:00", TimeUtils.formatSecconds(0));
        // 3725 seconds is 1 hour (3600), 2 minutes (120) and 5 seconds.
        assertEquals("01:02:05", TimeUtils.formatSecconds(3725));
    }

    @Test
    public void countsMinutesFromMidnight() {
        assertEquals(13 * 60 + 45, TimeUtils.minutesFromMidnight(date(2021, Calendar.MARCH, 3, 13, 45)));
        assertEquals(0, TimeUtils.minutesFromMidnight(date(2021, Calendar.MARCH, 3, 0, 0)));
    }

    @Test
    public void weekDaysRunFromMondayToSunday() {
        int day = TimeUtils.getWeekDay();
        assertTrue(day >= 1 && day <= 7);
        // Calendar numbers Sunday 1 and Saturday 7; subtracting one and mapping Sunday to 7 gives
        // Monday 1 through Sunday 7.
        int expected = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7
                : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(expected, day);
    }

    @Test
    public void aDayHeaderFallsBetweenDifferentDaysInEitherOrder() {
        Date mondayMorning = date(2021, Calendar.MARCH, 1, 8, 0);
        Date mondayEvening = date(2021, Calendar.MARCH, 1, 23, 59);
        Date sunday = date(2021, Calendar.FEBRUARY, 28, 12, 0);

        // The same calendar day gives false in either order, different days give true whichever
        // comes first, and a null first date gives false.
        assertFalse(TimeUtils.isFirstDateAfter(mondayEvening, mondayMorning));
        assertTrue(TimeUtils.isFirstDateAfter(mondayMorning, sunday));
        assertTrue(TimeUtils.isFirstDateAfter(sunday, mondayMorning));
        assertFalse(TimeUtils.isFirstDateAfter(null, sunday));
    }

    @Test
    public void serverDatesRoundTrip() {
        Date date = date(2021, Calendar.MARCH, 1, 8, 5);

        // Server dates are year-month-day with 24-hour time and seconds; parsing gives back the
        // same instant, and null text parses to null.
        assertEquals("2021-03-01 08:05:00", TimeUtils.dateToString(date));
        assertEquals(date, TimeUtils.stringToDate("2021-03-01 08:05:00"));
        assertNull(TimeUtils.stringToDate(null));
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time's seconds and milliseconds, so dates built here compare
        // equal to parsed ones.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTime();
    }
}
