/*
 * Picks the longest month label that fits a pixel width: the full month name, the short name, or
 * the month number. The constructor measures every name in each of the three sets once with the
 * given paint and keeps the widest of each. monthName, textSizeFor and fitsShortNames then only
 * compare a width against those cached maxima.
 */
package axis;

import android.graphics.Paint;
import android.text.TextPaint;

import java.text.DateFormatSymbols;

class LabelMeasurer {
	private final Paint paint;
	private final String[] monthNames;
	private final String[] shortMonthNames;
	private final String[] numericMonthNames;
	private final float maxMonthWidth;
	private final float maxShortMonthWidth;
	private final float maxNumericWidth;

	public LabelMeasurer(TextPaint paint) {
		this.paint = paint;
		final DateFormatSymbols symbols = DateFormatSymbols.getInstance();
		monthNames = symbols.getMonths();
		shortMonthNames = symbols.getShortMonths();
		numericMonthNames = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
		maxMonthWidth = maxWidth(monthNames);
		maxShortMonthWidth = maxWidth(shortMonthNames);
		maxNumericWidth = maxWidth(numericMonthNames);
	}

	private float maxWidth(String[] names) {
		// Starting at 0.01 rather than 0 keeps the result above zero, so the division in
		// textSizeFor stays finite even if every name measures zero.
		float maxWidth = 0.01f;

		for(String name: names) {
			maxWidth = Math.max(maxWidth, paint.measureText(name));
		}

		return maxWidth;
	}

	/**
	 * month indexes all three arrays, so it must lie in 0..11 for the numeric set.
	 */
	public String monthName(int month, float width) {
		if (width >= maxMonthWidth) {
			return monthNames[month];
		} else if (width >= maxShortMonthWidth) {
			return shortMonthNames[month];
		} else {
			return numericMonthNames[month];
		}
	}

	public float textSizeFor(float width) {
		if (width >= maxNumericWidth) {
			return paint.getTextSize();
		}
		// Scales the text size in proportion to the shortfall: with text size 20, maxNumericWidth
		// 30 and width 15, this returns 20 * 0.5 = 10.
		return paint.getTextSize() * (width / maxNumericWidth);
	}

	public boolean fitsShortNames(float width) {
		return width >= maxShortMonthWidth;
	}
}
