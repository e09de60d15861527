/*
 * Draws a small horizontal range chart for one measurement. The upper half shows the systolic
 * categories and the lower half the diastolic ones, both on a shared scale built from the
 * profile's limits. In each half only the band matching the entry's category is filled, and a
 * black tick marks the value. The outline path is cached until the canvas width or the data
 * changes. setData must run before draw, because it creates the paints and loads the bounds.
 */
package app.history.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.profile.Profile;

import bloodpressure.model.BloodPressureCategory;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import drawing.LayoutBox;

class RangeChartLayer extends LayoutBox {

	static private Paint outlinePaint;
	static private Paint bandPaint;

	/**
	 * Maps a value to a pixel by linear interpolation. For example, with pixels 100 to 300 and
	 * values 40 to 200, the slope is 1.25, so 120 maps to 100 + 80 × 1.25 = 200. The result is
	 * truncated to an int.
	 */
	static class LinearScale {
		private float origin;
		private float base;
		private float slope;

		void setDomain(float pixelStart, float pixelEnd, int valueStart, int valueEnd) {
			this.origin = pixelStart;
			this.base = valueStart;
			this.slope = (pixelEnd - pixelStart ) / (valueEnd - valueStart);
		}

		int toPixel(float value) {
			return (int) (origin + (value - base) * slope);
		}
	}

	private final LinearScale scale = new LinearScale();
	private int systolicBounds[];
	private int diastolicBounds[];
	private final BloodPressureCategory bandColors[] = new BloodPressureCategory[2];
	private final int bandValues[] = new int[2];
	private int minBound;
	private int maxBound;
	private int cachedWidth;
	private Path path;

	private static void addSegment(Path path, float x0, float y0, float x1, float y1) {
		path.moveTo(x0, y0);
		path.lineTo(x1, y1);
	}

	private void drawBands(Canvas canvas,
						   Path segments,
						   int[] bounds,
						   BloodPressureCategory category,
						   int value,
						   float top, float bottom) {

		// Band i-1 spans bounds[i-1] to bounds[i]. It is filled only when the category's ordinal
		// equals i-1, so the category order must follow the order of the limits.
		for (int i = 1; i < bounds.length; i++) {
			int start = bounds[i - 1];
			float xStart = scale.toPixel(start);
			boolean matchColor = category != null && category.ordinal() == i-1;
			if( matchColor ) {
				float xEnd = scale.toPixel(bounds[i]);
				bandPaint.setColor(category.getColor());
				canvas.drawRect(xStart, top, xEnd, bottom, bandPaint);
			}
			// Outline edges are collected only while a new outline is being built. Each band adds
			// its left edge, and one closing right edge is added at the last index.
			if (segments != null) {
				addSegment(segments, xStart, top, xStart, bottom);
				if (i == systolicBounds.length-1) {
					float xEnd = scale.toPixel(bounds[i]);
					addSegment(segments, xEnd, top, xEnd, bottom);
				}
			}
		}

		// Draw line for value
		float valuePos = scale.toPixel(value);
		// The tick is 4 px wide and centered on the value. It is drawn only when a category
		// exists, the value is not negative, and it falls inside the chart bounds.
		if (category != null && value >= 0 && valuePos >= left && valuePos <= right) {
			bandPaint.setColor(Color.BLACK);
			canvas.drawRect(valuePos-2, top, valuePos + 2, bottom, bandPaint);
		}
	}

	public RangeChartLayer() {
	}

	public void draw(Canvas canvas) {
		float middle;

		// The scale is rebuilt on every draw, because layout can move the bounds between draws.
		scale.setDomain(left, right, minBound, maxBound);

		middle = (top + bottom) / 2;

		// A change in canvas width drops the cached outline so that it is rebuilt at the new size.
		if( cachedWidth != canvas.getWidth() ) {
			path = null;
			cachedWidth = canvas.getWidth();
		}

		// Outline segments are only collected while no outline is cached
		Path segments = null;
		if (path == null) {
			segments = new Path();
		}

		// Upper half
		drawBands(canvas, segments, systolicBounds, bandColors[0], bandValues[0], top, middle);
		// Lower half
		drawBands(canvas, segments, diastolicBounds, bandColors[1], bandValues[1], middle, bottom);

		// These locals shadow the fields: they hold the pixel positions of the lowest systolic
		// limit and the highest diastolic limit. this.left and this.right are the chart bounds,
		// used for the full-width middle line.
		float left = scale.toPixel(systolicBounds[0]);
		float right = scale.toPixel(diastolicBounds[diastolicBounds.length-1]);
		if( segments != null ) {
			addSegment(segments, left, top, right, top);
			addSegment(segments, this.left, (top + bottom) / 2, this.right, (top + bottom) / 2);
			addSegment(segments, left, bottom, right, bottom);
			segments.close();
			path = segments;
		}
		// On later draws the cached outline is drawn as is, so only the fills and ticks are
		// recomputed.
		canvas.drawPath(path, outlinePaint);
	}

	public void setData(BloodPressureMeasurement entry) {

		if (outlinePaint == null) {
			outlinePaint = new Paint();
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setColor(Color.DKGRAY);

			bandPaint = new Paint();
			bandPaint.setStyle(Paint.Style.FILL);
		}

		bandColors[0] = entry.getSystolicClassification();
		bandColors[1] = entry.getDiastolicClassification();

		// A NaN pressure is cast to 0.
		bandValues[0] = (int)entry.systolic;
		bandValues[1] = (int)entry.diastolic;

		systolicBounds = Profile.getCurrent().getSystolicLimits();
		diastolicBounds = Profile.getCurrent().getDiastolicLimits();

		// Both halves share one scale covering both sets of limits. For example, systolic 90 to
		// 180 and diastolic 60 to 120 give a domain of 60 to 180.
		minBound = Math.min(systolicBounds[0], diastolicBounds[0]);
		int systolicMax = systolicBounds[systolicBounds.length-1];
		int diastolicMax = diastolicBounds[diastolicBounds.length-1];
		maxBound = Math.max(systolicMax, diastolicMax);
		path = null; // the outline follows the new limits
	}
}
