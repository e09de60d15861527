/*
 * Formats int minutes since the epoch, read in UTC, as clock times, dates, and month and weekday
 * names, and snaps minutes to day boundaries. ensureLabels loads the localised AM/PM labels and
 * month names once, and every method that reads those fields calls it first. The date methods
 * share one UTC calendar and lock on it, so a set-then-read sequence from one caller cannot
 * interleave with another's. CalendarUtils keeps a separate calendar of its own.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import com.lordevex.blood.pressure.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeFormat {

    private static String amLabel;
    private static String pmLabel;
    private static String[] ampmLabels;

    private static String[] shortMonthNames;
    private static String[] monthNames;

    private static boolean enabled = true;
    private static final Calendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

    /**
     * A null amLabel marks the labels as not yet loaded. They come from resources and the default
     * locale on the first call only, so later locale changes are not picked up.
     */
    private static void ensureLabels(Context ctx) {
        if (amLabel == null) {
            Resources res = ctx.getResources();
            TimeFormat.amLabel = res.getString(R.string.global_time_am);
            TimeFormat.pmLabel = res.getString(R.string.global_time_pm);
            ampmLabels = new String[] { TimeFormat.amLabel,TimeFormat.pmLabel};

            DateFormatSymbols dfs = DateFormatSymbols.getInstance(Locale.getDefault());
            // DateFormatSymbols month arrays start at index 0 for January, matching the
            // Calendar.MONTH values used as indexes below.
            monthNames = dfs.getMonths();
            shortMonthNames = dfs.getShortMonths();
        }
    }

    public static int dayEnd(int time) {
        // Gives the last minute of the same day: 1500 has dayStart 1440 and dayEnd 2879.
        return dayStart(time) + CalendarUtils.MIN_IN_1DAY - 1;
    }

    public static int dayStart(int time) {
        return time / CalendarUtils.MIN_IN_1DAY * CalendarUtils.MIN_IN_1DAY;
    }

    public static String formatTime(final Context ctx, boolean is24HoursFormat, int min) {
        if (is24HoursFormat) {
            return formatTime24h(min);
        } else {
            return formatTime12h(ctx, min);
        }
    }

    public static String formatTime12h(Context context, int min) {
        ensureLabels(context);

        // Only the minute within the day counts. Example: 785 gives shift 785, not AM since 785 >=
        // 720, hours 13 % 12 = 1 and minutes 5, so "1:05" with the PM label.
        int shift = min % CalendarUtils.MIN_IN_1DAY;
        boolean isAm = shift < CalendarUtils.MIN_IN_12HOURS;
        int hours = ((shift / CalendarUtils.MIN_1HOUR) % 12);
        // Minutes are written as two digits through minutes / 10 and minutes % 10, while hours get
        // no leading zero; minute 0 shows as 12:00 with the AM label.
        int minutes = (shift % CalendarUtils.MIN_1HOUR);

        // hour 0 is shown as 12
        if (hours == 0) hours = 12;

        // hours are without zeros
        return new StringBuilder()
                .append(hours).append(":").append(minutes / 10).append(minutes % 10).append(" ")
                .append(isAm ? amLabel : pmLabel)
                .toString();
    }

    public static String formatTime24h(int min) {
        int shift = min % CalendarUtils.MIN_IN_1DAY;
        // Hours are not zero-padded: 545 gives "9:05" and 0 gives "0:00".
        int hours = shift / CalendarUtils.MIN_1HOUR;
        int minutes = (shift % CalendarUtils.MIN_1HOUR);
        return new StringBuilder()
                .append(hours).append(":").append(minutes / 10).append(minutes % 10)
                .toString();
    }

    public static String formatDateShortMonth(Context context, int min) {
        ensureLabels(context);
        Calendar cal = utcCalendar;
        // Locks the calendar shared by this class's date methods, so setting the time and reading
        // its fields act as one step.
        synchronized (cal) {
            cal.setTimeInMillis(min * 60L * 1000L);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            return day + " " + shortMonthNames[month] + " " + year;
        }
    }

    public static String formatDateLong(Context context, int min) {
        ensureLabels(context);
        Calendar cal = utcCalendar;
        synchronized (cal) {
            cal.setTimeInMillis(min * 60L * 1000L);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            return day + " " + monthNames[month] + " " + year;
        }
    }

    public static String formatDayMonth(Context context, boolean shortMonth, boolean withYear, int min) {
        ensureLabels(context);
        Calendar cal = utcCalendar;
        synchronized (cal) {
            cal.setTimeInMillis(min * 60L * 1000L);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            return day + " " + (shortMonth ? shortMonthNames[month] : monthNames[month]) + (withYear ? " " + cal.get(Calendar.YEAR) : "");
        }
    }

    public static String formatYear(int min) {
        Calendar cal = utcCalendar;
        synchronized (cal) {
            cal.setTimeInMillis(min * 60L * 1000L);
            int year = cal.get(Calendar.YEAR);
            return Integer.toString(year);
        }
    }

    public static String formatIsoDate(int min) {
        Calendar cal = utcCalendar;
        synchronized (cal) {

            cal.setTimeInMillis(min * 60L * 1000L);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int year = cal.get(Calendar.YEAR);

            // Calendar.MONTH counts from 0, hence month + 1; Locale.US keeps the digits ASCII
            // whatever the default locale.
            return String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day);
        }
    }

    public static String monthName(Context context, int min) {
        ensureLabels(context);
        Calendar cal = utcCalendar;
        synchronized (cal) {
            cal.setTimeInMillis(min * 60L * 1000L);
            int month = cal.get(Calendar.MONTH);
            return monthNames[month];
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String[] getAmPmLabels(Context ctx) {
        ensureLabels(ctx);
        // Callers get the cached array itself, the same instance on every call.
        return ampmLabels;
    }

    public static int daysSinceMonday() {
        // A fresh calendar set to the current time, so no lock is needed. Stepping back a day at a
        // time counts 0 on Monday up to 6 on Sunday.
        final Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        int count = 0;
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            c.add(Calendar.DAY_OF_WEEK, -1);
            count++;
        }
        return count;
    }

    public static String[] getMonthNames(Context context, boolean isFull) {
        ensureLabels(context);
        // Returns the cached arrays themselves.
        return isFull ? monthNames : shortMonthNames;
    }

    public static int getMonthIndex(Context context, int min) {
        ensureLabels(context);
        Calendar cal = utcCalendar;
        synchronized (cal) {
            cal.setTimeInMillis(min * 60L * 1000L);
            return cal.get(Calendar.MONTH);
        }
    }

    public static String getWeekdayName(int minutes) {
        final Calendar c = utcCalendar;
        synchronized (c) {
            c.setTimeInMillis(minutes * 60L * 1000L);
            // Gives the weekday name in the default locale for the UTC date.
            return c.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Locale.getDefault());
        }
    }
}
