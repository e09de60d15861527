/*
 * Counts one category's readings in total, per weekday and per time-of-day bucket. The static
 * helpers sum a single weekday or bucket across all categories' tallies, which gives the
 * denominators for per-column shares in the report.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import bloodpressure.model.BloodPressureCategory;

import java.util.EnumMap;

class PressureTally {
    public int count;
    /**
     * Indexed by Calendar.DAY_OF_WEEK modulo 7, so Saturday is 0 and Sunday is 1.
     */
    final int[] weekdayCounts = new int[7];
    final int[] bucketCounts = new int[4];

    static int sumWeekdayCounts(int dayOfWeek, EnumMap<BloodPressureCategory, PressureTally> table) {
        // The index wraps modulo 7 in the same way as record.
        final int d = dayOfWeek % 7;
        int total = 0;
        for (PressureTally element : table.values()) {
            total += element.weekdayCounts[d];
        }
        return total;
    }

    static int sumBucketCounts(int bucket, EnumMap<BloodPressureCategory, PressureTally> table) {
        final int b = bucket % 4;
        int total = 0;
        for (PressureTally element : table.values()) {
            total += element.bucketCounts[b];
        }
        return total;
    }

    void record(int dayOfWeek, int bucket) {
        count++;
        weekdayCounts[dayOfWeek % 7]++;
        // The bucket is not wrapped here and must be 0 to 3, or the array access throws.
        bucketCounts[bucket]++;
    }
}
