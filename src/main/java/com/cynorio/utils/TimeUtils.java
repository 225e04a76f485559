package com.cynorio.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Unit conversions for times, the date formats shown on screen, and the date string form the
 * dispatch server uses. Formats are built per call because SimpleDateFormat keeps mutable state.
 */
public class TimeUtils {

    private static final String TAG = "TimeUtils";

    /**
     * Dates travel to and from the dispatch server as text in this form, in the device's time
     * zone.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static int secondsToMilliseconds(int seconds) {
        return (int) TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Keeps the fraction, so 1500 ms gives 1.5 s.
     */
    public static double millisecondsToSecconds(long milliseconds) {
        return milliseconds / 1000d;
    }

    /**
     * Truncated to whole minutes: 4 min 59 s gives 4.
     */
    public static long millisecondsToMinutes(long milliseconds) {
        return TimeUnit.MILLISECONDS.toMinutes(milliseconds);
    }

    /**
     * Keeps the fraction, so 90 s gives 1.5 min.
     */
    public static double secondsToMinutes(int seconds) {
        return seconds / 60d;
    }

    /**
     * Rounded to the nearest second, so 2.5 min gives 150 s; more than an int holds gives
     * Integer.MAX_VALUE.
     */
    public static int minutesToSeconds(double minutes) {
        return (int) Math.min(Math.round(minutes * 60), Integer.MAX_VALUE);
    }

    /**
     * Formats a duration as hours, minutes and seconds, e.g. 3725 gives "01:02:05".
     */
    public static String formatSecconds(int seconds) {
        // Hours do not wrap at 24, so 90000 s gives "25:00:00". Locale.US keeps the digits ASCII
        // whatever the device locale.
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Day of the week as the tariff days count it: 1 is Monday, 7 is Sunday.
     */
    public static int getWeekDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7. Shifting down by one and moving Sunday to
        // the end gives Monday 1, so Wednesday (4) gives 3.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    public static int minutesFromMidnight() {
        return minutesFromMidnight(new Date());
    }

    /**
     * Minutes since the start of the date's day, in the device's time zone; 13:45 gives 825.
     */
    public static int minutesFromMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * True when the two dates fall on different calendar days. Lists insert a day header between
     * two rows when this holds, whether they are sorted newest first (server lists) or oldest
     * first (local orders). A missing date gives false.
     */
    public static boolean isFirstDateAfter(Date first, Date second) {
        if (first == null || second == null)
            return false;
        Calendar firstDay = Calendar.getInstance();
        firstDay.setTime(first);
        Calendar secondDay = Calendar.getInstance();
        secondDay.setTime(second);
        // Both fields are needed because the same day of year in two different years is a
        // different day, e.g. 1 May 2023 and 1 May 2024.
        return firstDay.get(Calendar.YEAR) != secondDay.get(Calendar.YEAR)
                || firstDay.get(Calendar.DAY_OF_YEAR) != secondDay.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Date alone, in the device's locale; used for the day headers of lists.
     */
    public static DateFormat getDateFormat() {
        return DateFormat.getDateInstance(DateFormat.LONG);
    }

    public static DateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    }

    public static String dateToString(Date date) {
        // Locale.US fixes the digits whatever the device locale, so the text always matches
        // SERVER_DATE_FORMAT.
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Parses the server's date text; null or text in another form gives null.
     */
    public static Date stringToDate(String date) {
        if (date == null)
            return null;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing: month 13 becomes January of the next year. Text after a valid date is
            // ignored.
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            // The bad text is logged and the caller gets null, the same as for a null argument.
            Log.e(TAG, "Bad date: " + date);
            return null;
        }
    }
}
