/*
 * Draws blood-pressure readings as coloured bars, one bar group per day or per seven-day bucket,
 * starting from a week boundary. computeRange trims the readings to the visible range plus seven
 * days on each side and collects their value range. drawData walks the readings, filling a Bucket
 * and drawing it once a reading falls past its end. Each bucket shows systolic on its left half
 * and diastolic on its right half. Each half stacks a bar for the minimum and then one for the
 * maximum, coloured by the category from the profile's limits.
 */
package chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.chart2.ChartRenderer;
import app.profile.Profile;
import bloodpressure.model.BloodPressureCategory;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.Series;
import graph.ValueRange;

import history.FilteredReadings;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PressureBarLayer extends Series {
	private FilteredReadings records;
	private final boolean weekView;
	private final Profile profile;
	private final Calendar calendar;

	public PressureBarLayer(FilteredReadings records, boolean weekView) {
		this.records = records;
		this.weekView = weekView;
		// Using UTC makes whole day numbers land exactly on midnight, with no zone offset.
		this.calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		profile = Profile.getCurrent();
	}

	private void drawSpan(ChartRenderer g, Canvas canvas, int start, int length, boolean isFirst,
						  float lowerValue, float upperValue, BloodPressureCategory lowerCategory,
						  BloodPressureCategory upperCategory, float baseline, Paint borderPaint, Paint fillPaint) {
		final float left = g.scaleXInverse(start);
		final float right = g.scaleXInverse(start + length);
		final float center = (left + right) / 2;
		final float width = right - left;

		float startX, endX;

		// The systolic half runs from 10% of the bucket to its centre and the diastolic half from
		// the centre to 90%. With width 50, that is left + 5 to left + 25.
		if (isFirst) {
			startX = left + width * 0.1f;
			endX = center;
		} else {
			startX = center;
			endX = right - width * 0.1f;
		}

		float yTop = baseline;

		// The minimum bar rises from the baseline, and its top becomes the bottom of the maximum
		// bar, so the upper bar covers only the range above the minimum.
		if (lowerCategory != null) {
			yTop = drawBar(g, canvas, lowerValue, lowerCategory, yTop, borderPaint, fillPaint, startX, endX, width);
		}
		if (upperCategory != null) {
			drawBar(g, canvas, upperValue, upperCategory, yTop, borderPaint, fillPaint, startX, endX, width);
		}
	}

	private void drawRange(float baseline, Bucket bucket, float maxValue, float minValue, int[] limits, boolean isFirst, Paint borderPaint, Paint fillPaint, ChartRenderer g, Canvas canvas) {
		// A NaN value means the bucket had no readings, so it gets no category and no bar.
		final BloodPressureCategory maxCategory = Float.isNaN(maxValue) ? null : BloodPressureMeasurement.classifyValue(maxValue, limits);
		final BloodPressureCategory minCategory = Float.isNaN(minValue) ? null : BloodPressureMeasurement.classifyValue(minValue, limits);

		if ((maxCategory != null || minCategory != null))
			drawSpan(g, canvas, bucket.start, bucket.length, isFirst, minValue, maxValue, minCategory, maxCategory, baseline, borderPaint, fillPaint);
	}

	private void drawBucket(Bucket bucket, ChartRenderer g, Canvas canvas, Paint borderPaint, Paint fillPaint) {
		// The bars' bottom edge is one pixel below the y of value 0.
		float baseline = g.scaleY(0) + 1;

		drawRange(baseline, bucket, bucket.maxHigh, bucket.minHigh, profile.getSystolicLimits(), true, borderPaint, fillPaint, g, canvas);
		drawRange(baseline, bucket, bucket.maxLow, bucket.minLow, profile.getDiastolicLimits(), false, borderPaint, fillPaint, g, canvas);
	}

	private float drawBar(ChartRenderer g, Canvas canvas, float value, BloodPressureCategory category, float baseline, Paint borderPaint, Paint fillPaint, float startX, float endX, float width) {
		float yTop = g.scaleY(value);

		fillPaint.setColor(category.getColor());
		canvas.drawRect(startX, yTop, endX, baseline, fillPaint);
		// Only buckets wider than 5 pixels get a border, so narrow bars show just the fill.
		if (width > 5) {
			canvas.drawRect(startX, yTop, endX, baseline, borderPaint);
		}

		return yTop;
	}

	/* Moves back from the given day to the first day of its week. */
	private int weekStart(int start) {
		// Uses long arithmetic so multiplying a day number up to milliseconds cannot overflow an
		// int.
		calendar.setTimeInMillis(start * 24L * 3600L * 1000L);
		int firstDayOfWeek = calendar.getFirstDayOfWeek();
		// Steps back one day at a time to the calendar's first day of the week. With Sunday first,
		// a Wednesday moves back 3 days.
		while(firstDayOfWeek != calendar.get(Calendar.DAY_OF_WEEK)) {
			calendar.add(Calendar.DAY_OF_WEEK, -1);
		}
		return (int) (calendar.getTimeInMillis() / 1000 / 3600 / 24);
	}

	@Override
	protected ValueRange computeRange(float xMin, float xMax) {
		// Clip by a few days
		records = records.subRangeFloat(xMin - 7, xMax + 7);
		final ValueRange range = new ValueRange();
		// Both systolic and diastolic values widen the range, so one axis fits both bar sets.
		for(BloodPressureMeasurement record : records) {
			range.addValue(record.systolic);
			range.addValue(record.diastolic);
		}

		return range;
	}

	@Override
	protected void drawData(ChartRenderer g, Canvas canvas, Paint borderPaint, Paint fillPaint, float thicknessScale) {
		borderPaint.setAntiAlias(false);

		int startDay = (int) g.getXMin();
		// Both daily and weekly buckets start at a week boundary, so weekly bars cover calendar
		// weeks.
		startDay = weekStart(startDay);
		int daysPerBar = weekView ? 7 :1;

		Bucket bucket = new Bucket(startDay, daysPerBar);

		for (BloodPressureMeasurement item: records) {
			int day = item.getTimeSlot();

			// A reading before the current bucket is never counted, so readings must come in
			// ascending day order.
			if (day < bucket.start)
				// Readings before the first bucket are skipped
				continue;
			// Buckets with no readings are still passed to drawBucket, which draws nothing for
			// them, until the reading's bucket is reached.
			while (!bucket.contains(day)) {
				drawBucket(bucket, g, canvas, borderPaint, fillPaint);
				bucket = bucket.nextBucket();
			}

			bucket.addRecord(item);
		}

		// The last bucket is drawn here, since the loop draws a bucket only when a later reading
		// passes it.
		drawBucket(bucket, g, canvas, borderPaint, fillPaint);
	}
}
