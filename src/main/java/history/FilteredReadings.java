/*
 * Presents a window of a shared reading list, ordered by timecode, as a filtered view. The window
 * is bounded by a first and last index computed once at construction. Every query, iteration and
 * reduction walks only indices firstIndex..lastIndex and rechecks each reading with matches(), so
 * readings of other profiles, or readings failing the filter, that sit between the bounds are
 * skipped. subRange, narrow and withFilter build new views over the same list rather than copying
 * it.
 */
package history;

import android.util.Log;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import dates.DateSpan;

import util.ReadingConsumer;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An iterable view of entries that match the criteria
 */
public class FilteredReadings implements Iterable<BloodPressureMeasurement> {

    /**
     * Null means no time bound: the view then starts at index 0 and ends at the list's last index.
     */
    private final DateSpan range;
    /**
     * Profiles whose readings are visible; null allows every profile.
     */
    private final Set allowedIds;
    private final List readings;
    /**
     * -1 marks an empty view, which isEmpty and the loops test; both bounds are inclusive.
     */
    private final int firstIndex;
    private final int lastIndex;
    /**
     * Optional extra condition applied by matches(); null accepts every reading.
     */
    private final ReadingCache.ReadingFilter filter;

    FilteredReadings(List readings, Set allowedIds, DateSpan range, ReadingCache.ReadingFilter filter) {
        this.readings = readings;
        this.allowedIds = allowedIds;
        this.range = range;
        this.filter = filter;
        // With a range, the bounds come from ReadingSearch and already skip readings of disallowed
        // profiles at each edge; an empty list without a range gives -1 for both bounds.
        this.firstIndex = range == null ?
                (readings.isEmpty() ? -1 : 0) :
                ReadingSearch.indexOfFirst(readings, range, allowedIds);
        this.lastIndex = range == null ?
                readings.size() - 1 :
                ReadingSearch.indexOfLast(readings, range, allowedIds);
        Log.i("entries", "Size: [" + readings.size() + "]");
        // This rejects a last bound lower than the first; an empty view, with both bounds at -1,
        // passes.
        if (this.lastIndex < firstIndex) {
            Log.e("exception", "first<last, first=" + firstIndex + ", last=" + lastIndex + ", range " + range + ", all=" + readings.size());
            throw new IllegalStateException("last<first");
        }
    }

    @Override
    public Iterator<BloodPressureMeasurement> iterator() {
        return new ReadingIterator();
    }

    /**
     * Cuts the view to the given times, then widens each edge to the nearest reading outside the
     * cut that passes extraPredicate, searching within this view's bounds. Example: a cut of
     * 100..200 whose previous accepted reading has slot 90 and whose next has slot 215 gives a
     * view over 90..215. For an empty cut both searches start out of bounds and find nothing, so a
     * view over the same times is returned.
     */
    public FilteredReadings narrow(int startTime, int endTime, ReadingCache.ReadingFilter extraPredicate) {
        FilteredReadings subset = subRange(startTime, endTime);
        BloodPressureMeasurement previous = findBackward(extraPredicate, subset.firstIndex - 1);
        BloodPressureMeasurement next = subset.lastIndex == -1 ?
            null : findFrom(extraPredicate, subset.lastIndex + 1);
        int newStart = previous == null ? startTime : previous.getTimeSlot();
        int newEnd = next == null ? endTime : next.getTimeSlot();
        return subset.subRange(newStart, newEnd);
    }

    /**
     * Walks down from startIndex to this view's first bound and returns the first reading that
     * passes both matches() and predicate; a startIndex below firstIndex returns null without
     * touching the list.
     */
    private BloodPressureMeasurement findBackward(ReadingCache.ReadingFilter predicate, int startIndex) {
        if (isEmpty()) {
            return null;
        }
        // The range is passed as null to matches() because, in a sorted list, the index bounds
        // already keep the scan inside the range.
        for (int i = startIndex; i >= firstIndex; i--) {
            BloodPressureMeasurement m = (BloodPressureMeasurement) readings.get(i);
            if (!matches(allowedIds, null, m)) {
                continue;
            }
            if (predicate.accept(m)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The casts truncate toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
     */
    public FilteredReadings subRangeFloat(float x1, float x2) {
        return subRange((int) x1, (int) x2);
    }

    /**
     * The new view keeps this view's list, profiles and filter but replaces the range rather than
     * intersecting it, so times outside this view can be reached.
     */
    public FilteredReadings subRange(int startTime, int endTime) {
        DateSpan dateRange = DateSpan.of(startTime, endTime);
        return new FilteredReadings(readings, allowedIds, dateRange, filter);
    }

    /**
     * Keeps the range and profiles and ANDs the two filters: a null on either side leaves the
     * other in place, and two nulls stay null.
     */
    public FilteredReadings withFilter(ReadingCache.ReadingFilter additionalFilter) {
        return new FilteredReadings(readings, allowedIds, range, filter == null ? additionalFilter
                : additionalFilter == null ? filter : m -> filter.accept(m) && additionalFilter.accept(m));
    }

    public boolean isEmpty() {
        return firstIndex < 0;
    }

    /**
     * A reading passes only if it lies inside range (ignored when null), its profile is allowed
     * (ignored when allowedIds is null), and this view's filter accepts it (ignored when null).
     */
    private boolean matches(Set allowedIds, DateSpan range, BloodPressureMeasurement measurement) {
        if ((range == null || range.contains(measurement.timecode)) ) {
            if (allowedIds == null || allowedIds.contains(measurement.getProfile())) {
                ReadingCache.ReadingFilter filter = this.filter;
                if (filter == null || filter.accept(measurement)) {
                    return true;
                }
            }
        }
        return false;
    }

    public BloodPressureMeasurement findFirst(ReadingCache.ReadingFilter predicate) {
        return findFrom(predicate, this.firstIndex);
    }

    public BloodPressureMeasurement findLast(ReadingCache.ReadingFilter predicate) {
        return findBackward(predicate, this.lastIndex);
    }

    /**
     * Returns the first reading from startIndex up to lastIndex that passes matches() and
     * predicate, or null if none does.
     */
    public BloodPressureMeasurement findFrom(ReadingCache.ReadingFilter predicate, int startIndex) {
        if (isEmpty()) {
            return null;
        }
        for (int i = startIndex; i <= lastIndex; i++) {
            BloodPressureMeasurement m = (BloodPressureMeasurement) readings.get(i);
            if (!matches(allowedIds, null, m)) {
                continue;
            }
            if (predicate.accept(m)) {
                return m;
            }
        }
        return null;
    }

    public DateSpan getRange() {
        return range;
    }

    /**
     * Calls consumer, in list order, for each reading within the bounds that passes matches() and
     * predicate.
     */
    public void forEachMatching(ReadingCache.ReadingFilter predicate, ReadingConsumer<BloodPressureMeasurement> consumer) {
        if (firstIndex < 0) {
            return;
        }
        for (int i = firstIndex; i <= lastIndex; i++) {
            BloodPressureMeasurement m = (BloodPressureMeasurement) readings.get(i);
            if (!matches(allowedIds, null, m)) {
                continue;
            }
            if (predicate.accept(m)) {
                consumer.accept(m);
            }
        }
    }

    public BloodPressureMeasurement getFirst() {
        // Calls findFirst with a lambda that always returns true
        return findFirst(m -> true);
    }

    public BloodPressureMeasurement getLast() {
        // Calls findLast with a lambda that always returns true
        return findLast(m -> true);
    }

    public void forEachAll(ReadingConsumer<BloodPressureMeasurement> consumer) {
        if (firstIndex < 0) {
            return;
        }
        for (int i = firstIndex; i <= lastIndex; i++) {
            BloodPressureMeasurement m = (BloodPressureMeasurement) readings.get(i);
            if (!matches(allowedIds, null, m)) {
                continue;
            }
            consumer.accept(m);
        }
    }

    /**
     * Same walk as forEachAll, but it runs from lastIndex down, giving reverse list order.
     */
    public void forEachReversed(ReadingConsumer<BloodPressureMeasurement> consumer) {
        if (firstIndex < 0) {
            return;
        }
        for (int i = lastIndex; i >= firstIndex; i--) {
            BloodPressureMeasurement element = (BloodPressureMeasurement) readings.get(i);
            if (!matches(allowedIds, null, element)) {
                continue;
            }
            consumer.accept(element);
        }
    }

    /**
     * Unlike the other walks, this one rechecks the view's range in matches(). Example: accepted
     * readings A, B and C give action(A,B), action(B,C) and finally action(C,null). A single
     * accepted reading gives only action(A,null), and none gives no calls.
     */
    public void forEachPair(ReadingCache.ReadingFilter predicate, ReadingCache.ReadingPairAction action) {
        if (isEmpty()) {
            return;
        }
        BloodPressureMeasurement lastVisible = null;
        BloodPressureMeasurement current;

        for (int i = firstIndex; i <= lastIndex; i++) {
            current = (BloodPressureMeasurement) readings.get(i);

            if (matches(allowedIds, this.range, current)) {
                boolean accepted = predicate.accept(current);

                // Each accepted reading is paired with the previously accepted one
                if (accepted) {
                    if (lastVisible != null) {
                        action.accept(lastVisible, current);
                    }
                    lastVisible = current;
                }
            }
        }

        // The closing call with a null second reading lets action handle the last reading, which
        // has no successor.
        if (lastVisible != null) {
            action.accept(lastVisible, null);
        }
    }

    /**
     * Folds the mapped value of each matching reading into accumulator in list order; an empty
     * view returns accumulator unchanged. Example: summing with (a, v) -> a + v from 0 over values
     * 120 and 130 gives 250.
     */
    public int reduce(ReadingCache.ReadingValue valueMapper, int accumulator, ReadingCache.IntCombiner combiner) {
        if (isEmpty()) {
            return accumulator;
        }
        for (int i = firstIndex; i <= lastIndex; i++) {
            BloodPressureMeasurement m = (BloodPressureMeasurement) readings.get(i);
            if (!matches(allowedIds, null, m)) {
                continue;
            }
            accumulator = combiner.combine(accumulator, valueMapper.valueOf(m));
        }
        return accumulator;
    }

    /**
     * Iterator over the matching readings by index.
     */
    private class ReadingIterator implements Iterator<BloodPressureMeasurement> {

        // Current index in the underlying readings list.
        private int index;

        // Initializes index so that the first advance() lands on firstIndex.
        public ReadingIterator() {
            // Starting one below firstIndex lets advance() test firstIndex itself first.
            this.index = firstIndex - 1;
            this.advance();
        }

        // Advances to the next element that matches the filter criteria.
        private void advance() {
            // For an empty view firstIndex is -1, so index reaches -1 here and is clamped to 0.
            // With lastIndex also -1, the loop below does nothing and hasNext is false.
            if (++this.index < 0) {
                this.index = 0;
            }
            // When no further reading matches, index ends at lastIndex + 1, which hasNext reports
            // as finished.
            while (this.index <= lastIndex && this.index < readings.size()) {
                BloodPressureMeasurement m = (BloodPressureMeasurement) readings.get(this.index);
                // Unlike the list-walking methods, this passes the view's range, so readings
                // outside it are skipped too.
                if (matches(allowedIds, range, m)) {
                    return;
                }
                this.index++;
            }
        }

        // Returns the current element and advances the iterator.
        @Override
        public BloodPressureMeasurement next() {
            // Save current position.
            int current = this.index;

            // Move index forward to next matching element.
            this.advance();

            // Return the element at the saved index.
            return (BloodPressureMeasurement) readings.get(current);
        }

        @Override
        public boolean hasNext() {
            // After each advance, index sits on a matching reading or just past lastIndex, so this
            // bound check is enough.
            return this.index >= 0 && this.index <= lastIndex;
        }
    }
}
