package clock;

import java.text.DateFormatSymbols;

import time.Dates;

/**
 * Local clock and weekdays of timecodes (minutes); weekday indexes run from 0 = Monday to 6 = Sunday.
 */
public abstract class SystemClock {

    /**
     * Adds the default zone's offset at this instant, daylight saving included, so the count is of
     * local wall-clock minutes rather than UTC minutes.
     */
    public static int currentMinute() {
        long now = System.currentTimeMillis();
        now = now + java.util.TimeZone.getDefault().getOffset(now);
        return (int) (now / 1000 / 60);
    }

    /** Weekday index of a timecode (day 0, 1 January 1970, was a Thursday). */
    public static int dayOfWeekOf(int timecode) {
        // floorMod keeps days before 1970 in 0..6. Day 0 gives (0 + 3) mod 7 = 3, which is
        // Thursday.
        return Math.floorMod(Dates.toDayNumber(timecode) + 3, 7);
    }

    /** First minute of the Monday that starts the week of the timecode. */
    public static int startOfWeek(int timecode) {
        return Dates.firstMinuteOf(Dates.toDayNumber(timecode) - dayOfWeekOf(timecode));
    }

    /** Name of a weekday index, in the default locale. */
    public static String format(int weekday, boolean isShort) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        String[] names = isShort ? symbols.getShortWeekdays() : symbols.getWeekdays();
        // The weekday arrays are indexed 1 = Sunday to 7 = Saturday. So 0 (Monday) maps to 2 and 6
        // (Sunday) maps to 1.
        return names[(weekday + 1) % 7 + 1];
    }
}
