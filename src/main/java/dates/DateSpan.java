package dates;

import androidx.annotation.NonNull;

import time.Dates;

/**
 * A range of whole days, from the first to the last day (day numbers, both included).
 * The factory named of takes day numbers; the others take timecodes (minutes).
 */
public final class DateSpan implements Comparable<DateSpan> {

    private final int firstDay;
    private final int lastDay;

    /**
     * firstDay <= lastDay is not checked. A reversed span has getStart after getEnd and contains
     * no timecode.
     */
    private DateSpan(int firstDay, int lastDay) {
        this.firstDay = firstDay;
        this.lastDay = lastDay;
    }

    public static DateSpan of(int firstDay, int lastDay) {
        return new DateSpan(firstDay, lastDay);
    }

    public static DateSpan fromTimecodes(int start, int end) {
        // Every minute of a day maps to that day.
        return of(Dates.toDayNumber(start), Dates.toDayNumber(end));
    }

    public static DateSpan dayOf(int timecode) {
        return fromTimecodes(timecode, timecode);
    }

    public static DateSpan current() {
        return dayOf(clock.SystemClock.currentMinute());
    }

    public static boolean isSameDay(int timecode1, int timecode2) {
        return Dates.toDayNumber(timecode1) == Dates.toDayNumber(timecode2);
    }

    public int getFirstDay() {
        return firstDay;
    }

    public int getLastDay() {
        return lastDay;
    }

    /** First minute of the first day. */
    public int getStart() {
        return Dates.firstMinuteOf(firstDay);
    }

    /** Last minute of the last day. */
    public int getEnd() {
        // For lastDay 10, this is the first minute of day 11 minus one.
        return Dates.firstMinuteOf(lastDay + 1) - 1;
    }

    public boolean contains(int timecode) {
        return timecode >= getStart() && timecode <= getEnd();
    }

    @Override
    public int compareTo(DateSpan other) {
        // Orders by first day, then by last day.
        return firstDay != other.firstDay ? Integer.compare(firstDay, other.firstDay) : Integer.compare(lastDay, other.lastDay);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateSpan && ((DateSpan) o).firstDay == firstDay && ((DateSpan) o).lastDay == lastDay;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals.
        return firstDay * 31 + lastDay;
    }

    @NonNull
    @Override
    public String toString() {
        return "DateSpan[" + firstDay + ".." + lastDay + "]";
    }
}
