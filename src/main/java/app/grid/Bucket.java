package app.grid;

import bloodpressure.model.BloodPressureCategory;

class Bucket {
    final int start;
    final int end;
    final BloodPressureCategory color;
    final int sign;
    int count;

    Bucket(int start, int end, BloodPressureCategory color, int sign) {
        this.start = start;
        this.end = end;
        this.color = color;
        this.sign = sign;
        this.count = 0;
    }
}
