/*
 * Splits the day into four buckets starting at 04:00, 12:00, 18:00 and 22:00, maps a minute value
 * to its bucket, and builds labels for the buckets.
 */
package bloodpressure.model;

import android.content.Context;

import com.lordevex.blood.pressure.R;

import app.profile.Profile;
import app.util.TimeFormat;

import time.Dates;

public abstract class TimeOfDayBuckets {

	private static final int[] bucketStarts = new int[] { 4*60, 12*60, 18*60, 22*60 };

	public static int bucketOf(int minutes) {
		minutes = Dates.normalizeMinutes(minutes);

		if (minutes >= bucketStarts[0] && minutes < bucketStarts[1]) return 0;
		if (minutes >= bucketStarts[1] && minutes < bucketStarts[2]) return 1;
		if (minutes >= bucketStarts[2] && minutes < bucketStarts[3]) return 2;

		// Anything outside the first three ranges is bucket 3, which wraps past midnight: 23:30
		// (1410) and 02:00 (120) both give 3.
		return 3;
	}

	public static String[] timeOfDayLabels(Context context, boolean showId, boolean showTimes) {
		boolean use24Format = Profile.getCurrent().isUse24Hour();
		// Without ids each label starts empty, so it holds only the time range; with ids the
		// resource array needs at least four entries.
		String[] result = showId ? context.getResources().getStringArray(R.array.filter_options_time) : new String[] {"", "", "", ""};

		if (showTimes)
		{
			String prefix = showId ? " (" : "";
			String suffix = showId ? ")" : "";
			// Each range ends one minute before the next bucket starts, with the index wrapped by
			// the array length, so bucket 3 ends at 239, shown as 03:59.
			result[0] += prefix + TimeFormat.formatTime(context, use24Format, bucketStarts[0])
				+ " - " + TimeFormat.formatTime(context, use24Format, bucketStarts[1 % bucketStarts.length]-1) + suffix;
			result[1] += prefix + TimeFormat.formatTime(context, use24Format, bucketStarts[1])
				+ " - " + TimeFormat.formatTime(context, use24Format, bucketStarts[2 % bucketStarts.length]-1) + suffix;
			result[2] += prefix + TimeFormat.formatTime(context, use24Format, bucketStarts[2])
				+ " - " + TimeFormat.formatTime(context, use24Format, bucketStarts[3 % bucketStarts.length]-1) + suffix;
			result[3] += prefix + TimeFormat.formatTime(context, use24Format, bucketStarts[3])
				+ " - " + TimeFormat.formatTime(context, use24Format, bucketStarts[0 % bucketStarts.length]-1) + suffix;
		}

		return result;
	}
}
