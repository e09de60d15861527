package time;

import app.dialogs.TimeEditDialog;

/**
 * Conversions between timecodes (local minutes since 1970) and day numbers (local days since 1970).
 */
public abstract class Dates {

    public static final int MINUTES_PER_DAY = 24 * 60;

    /** Minute of the day, 0..1439. */
    public static int normalizeMinutes(int minutes) {
        // floorMod keeps negative minutes in range: -1 gives 1439.
        return Math.floorMod(minutes, MINUTES_PER_DAY);
    }

    /** Day number of a timecode. */
    public static int toDayNumber(int timecode) {
        // floorDiv rounds down, so timecode -1 is day -1, not day 0.
        return Math.floorDiv(timecode, MINUTES_PER_DAY);
    }

    /** First minute of a day number. */
    public static int firstMinuteOf(int dayNumber) {
        return dayNumber * MINUTES_PER_DAY;
    }

    /** The same day as the timecode, at the picked time. */
    public static int toTimecode(int timecode, TimeEditDialog.TimeResult time) {
        // Timecode 2000 is day 1 at 09:20. Picking 08:15 gives 1440 + 495 = 1935.
        return firstMinuteOf(toDayNumber(timecode)) + time.hour * 60 + time.minute;
    }
}
