/*
 * Collects the lowest and highest systolic and diastolic readings for a run of days from start to
 * start + length - 1. nextBucket creates the next run of the same length right after this one.
 * Fields stay NaN until a reading arrives, which marks an empty bucket.
 */
package chart2;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

class Bucket {
	final int start;
	final int length;
	private final int last;

	float maxHigh = Float.NaN;
	float minHigh = Float.NaN;
	float maxLow = Float.NaN;
	float minLow = Float.NaN;

	Bucket(int start, int length) {
		this.start = start;
		this.length = length;
		this.last = start + length - 1;
	}

	private static float nanMax(float a, float b) {
		// NaN counts as missing: if either side is NaN the other one wins, and the result is NaN
		// only when both are.
		if (Float.isNaN(a) || !Float.isNaN(b) && !(a > b)) {
			return b;
		} else {
			return a;
		}
	}

	private static float nanMin(float a, float b) {
		if (Float.isNaN(a) || !Float.isNaN(b) && !(a < b)) {
			return b;
		} else {
			return a;
		}
	}

	public void addRecord(BloodPressureMeasurement item) {
		maxHigh = nanMax(maxHigh, item.systolic);
		minHigh = nanMin(minHigh, item.systolic);
		maxLow = nanMax(maxLow, item.diastolic);
		minLow = nanMin(minLow, item.diastolic);
	}

	public boolean contains(int day) {
		return day >= start && day <= last;
	}

	public Bucket nextBucket() {
		return new Bucket(last + 1, length);
	}
}
