/*
 * Works on times held as int minutes since the Unix epoch, read in UTC, and snaps them to the day
 * of the month, the start of the month or year, or the start of the next month or year. Each
 * method fully resets the shared utcCalendar before reading it. Each boundary method first cuts
 * the time to midnight with startOfDay, so the hour never carries into the result.
 */
package app.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class CalendarUtils {

    public final static int MIN_1HOUR = 60;
    public final static int MIN_IN_1DAY = MIN_1HOUR * 24;
    public final static int MIN_IN_12HOURS = MIN_1HOUR * 12;

    private final static Calendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

    public static int dayOfMonth(int time) {
        Calendar cal = utcCalendar;
        // Multiplying by 60L first makes the product a long, so large minute counts do not
        // overflow int on the way to milliseconds.
        cal.setTimeInMillis(time * 60L * 1000L);
        return cal.get(Calendar.DATE);
    }

    public static int firstDayOfMonth(int min) {
        Calendar cal = utcCalendar;
        cal.setTimeInMillis(startOfDay(min) * 60L * 1000L);
        cal.set(Calendar.DATE, 1);
        return (int) (cal.getTimeInMillis() / 1000 / 60);
    }

    public static int lastDayOfMonth(int min) {
        // Gives the last minute of the month, one before next month's first minute, not the start
        // of the month's last day.
        return firstDayOfNextMonth(min) - 1;
    }

    public static int firstDayOfNextMonth(int min) {
        Calendar cal = utcCalendar;
        cal.setTimeInMillis(startOfDay(min) * 60L * 1000L);
        // Moving to day 1 before adding a month keeps a day such as the 31st from being clamped
        // into a shorter month.
        cal.set(Calendar.DATE, 1);
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DATE, 1);
        return (int) (cal.getTimeInMillis() / 1000 / 60);
    }

    public static int startOfYear(int min) {
        Calendar cal = utcCalendar;
        cal.setTimeInMillis(startOfDay(min) * 60L * 1000L);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return (int) (cal.getTimeInMillis() / 1000 / 60);
    }


    public static int startOfNextYear(int min) {
        Calendar cal = utcCalendar;
        cal.setTimeInMillis(startOfDay(min) * 60L * 1000L);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.add(Calendar.YEAR, 1);
        return (int) (cal.getTimeInMillis() / 1000 / 60);
    }

    private static int startOfDay(int time) {
        // Integer division truncates, e.g. 1500 becomes 1440; negative minutes truncate toward
        // zero, so they round up.
        return ((time) / MIN_IN_1DAY) * MIN_IN_1DAY;
    }
}
