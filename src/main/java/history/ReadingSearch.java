/*
 * Finds the inclusive index bounds of a DateSpan within a list sorted by timecode. A binary search
 * lands near the bound, a step over equal timecodes reaches the outermost duplicate, and a linear
 * scan then skips readings of disallowed profiles. Both searches return -1 when no allowed reading
 * lies in the span.
 */
package history;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import dates.DateSpan;

import java.util.List;
import java.util.Set;

/**
 * Provides binary search over sorted list
 */
abstract class ReadingSearch {

    static int indexOfFirst(List readings, DateSpan range, Set allowedProfiles) {
        // The binary search may land on any of several readings sharing the start time, hence the
        // step back. Example: with timecodes 5, 10, 10, 10, 20 and start 10, it may hit index 2;
        // stepping back gives 1.
        int firstIndex = findInsertionIndex(readings, range.getStart());
        firstIndex = Math.max(0, skipEqualTimestamps(readings, firstIndex, -1));

        // Scan forward for the first reading inside the range
        for (int i = firstIndex; i < readings.size(); i++) {
            BloodPressureMeasurement m = (BloodPressureMeasurement) readings.get(i);
            // Because the list is sorted, nothing later can be in range, so the scan stops.
            if (m.timecode > range.getEnd()) {
                return -1;
            }
            if (m.timecode >= range.getStart()) {
                if (allowedProfiles != null && !allowedProfiles.contains(m.getProfile())) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    static int indexOfLast(List readings, DateSpan range, Set allowedProfiles) {
        int lastIndex = findInsertionIndex(readings, range.getEnd());
        // Steps forward so the last of several readings at the end time is included; for an empty
        // list the clamp then gives -1 and the loop is skipped.
        lastIndex = skipEqualTimestamps(readings, lastIndex, +1);
        lastIndex = Math.min(readings.size() - 1, lastIndex);

        for (int i = lastIndex; i >= 0; i--) {
            BloodPressureMeasurement m = (BloodPressureMeasurement) readings.get(i);
            if (m.timecode < range.getStart()) {
                return -1;
            }
            if (m.timecode <= range.getEnd()) {
                if (allowedProfiles != null && !allowedProfiles.contains(m.getProfile())) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    // Index of a reading at the timecode, else of the last one before it (0 if none)
    static int findInsertionIndex(List list, int timecode) {
        // Example: timecodes 10, 20, 30 and target 25. Mid 1 holds 20, so insertionPoint becomes 1
        // and low becomes 2. Mid 2 holds 30, so high becomes 1 and the loop ends, returning 1.
        int low = 0;
        int high = list.size() - 1;
        int insertionPoint = 0;

        while (low <= high) {
            int mid = (low + high) / 2;
            int midval = ((BloodPressureMeasurement) list.get(mid)).timecode;

            if (midval == timecode) {
                return mid;
            } else if (midval > timecode) {
                high = mid - 1;
            } else {
                insertionPoint = mid;
                low = mid + 1;
            }
        }
        return insertionPoint;
    }

    // helper: step while timecode[index +/- 1] == timecode[index]
    private static int skipEqualTimestamps(List readings, int index, int direction) {
        // Stops at either end of the list, so the result stays a valid index for a non-empty list.
        while (index + direction >= 0 && index + direction < readings.size()) {
            int t = ((BloodPressureMeasurement) readings.get(index)).timecode;
            int neighbor = ((BloodPressureMeasurement) readings.get(index + direction)).timecode;
            if (t != neighbor) {
                break;
            }
            index += direction;
        }
        return index;
    }
}
