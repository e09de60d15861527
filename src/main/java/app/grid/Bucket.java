/*
 * Holds one 5-unit histogram bin from start up to end, with its category, a drawing direction sign
 * and a mutable reading count.
 */
package app.grid;

import bloodpressure.model.BloodPressureCategory;

class Bucket {
    final int start;
    final int end;
    final BloodPressureCategory category;
    final int sign;
    int count;

    Bucket(int start, int end, BloodPressureCategory category, int sign) {
        this.start = start;
        this.end = end;
        this.category = category;
        this.sign = sign;
        this.count = 0;
    }
}
