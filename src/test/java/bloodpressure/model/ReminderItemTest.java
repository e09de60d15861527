package bloodpressure.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReminderItemTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Sets the default time zone so that the local clock now reads the weekday (0 = Monday) at the minute of the day
     * (plus 20 s), on a day within the last week; returns that day's first local minute (timecode).
     */
    public static int setLocalNow(int weekday, int minuteOfDay) {
        long now = System.currentTimeMillis();
        // 1970-01-01, day 0, was a Thursday, so with Monday as 0 a UTC day's weekday is (day + 3)
        // mod 7.
        int today = (int) (now / 86400000L);
        // Goes back 0 to 6 days: on a Friday (4), Wednesday (2) is 2 days back.
        int day = today - Math.floorMod(today + 3 - weekday, 7);
        // The extra 20 s puts now inside the minute, so a reminder at this very minute has passed.
        long local = (day * 1440L + minuteOfDay) * 60000L + 20000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (local - now), "test"));
        return day * 1440;
    }

    private static int next(int timeOfDay, int... weekdays) {
        boolean[] days = new boolean[7];
        for (int d : weekdays) days[d] = true;
        // Answers in the minute timecode setLocalNow returns, or -1 with no day chosen.
        return new ReminderItem(null, 1, timeOfDay, true, days, "").nextAlarmTime();
    }

    @Test
    public void nextAlarmIsTheFirstChosenDayAtItsTimeNotYetPassed() {
        int wednesday = setLocalNow(2, 10 * 60);
        assertEquals(wednesday + 1440 + 510, next(510, 0, 3));         // Mon/Thu 08:30: Thursday
        assertEquals(wednesday + 630, next(630, 2));                   // later today
        assertEquals(wednesday + 7 * 1440 + 540, next(540, 2));        // passed today: next week's Wednesday
        assertEquals(wednesday + 7 * 1440 + 600, next(600, 2));        // its very minute (the alarm firing): next week
        assertEquals(wednesday + 5 * 1440 + 510, next(510, 0));        // Monday: over the week's end
        assertEquals(-1, next(510));                                   // no day chosen: none
    }

    @Test
    public void remindersWithTheSameSettingsAreStillTwo() {
        boolean[] days = {true, false, false, false, false, false, false};
        ReminderItem a = new ReminderItem(null, 1, 510, true, days, "");
        // Equal settings don't make reminders equal; a copy does, with the same hash.
        assertNotEquals(a, new ReminderItem(null, 1, 510, true, days, ""));
        assertEquals(a, new ReminderItem(a));
        assertEquals(a.hashCode(), new ReminderItem(a).hashCode());
    }

    @Test
    public void weekdayIsTheLocalOneNearMidnight() {
        // the local weekday is the one after UTC's, so a weekday taken in UTC would be a day early
        int utcWeekday = (int) Math.floorMod(System.currentTimeMillis() / 86400000L + 3, 7);
        int weekday = (utcWeekday + 1) % 7;
        int day = setLocalNow(weekday, 23 * 60 + 50);
        // At 23:50 the next weekday's 00:10 is 20 minutes away; today's 00:10 has passed, a week
        // off.
        assertEquals(day + 1440 + 10, next(10, (weekday + 1) % 7));
        assertEquals(day + 7 * 1440 + 10, next(10, weekday));
    }
}
