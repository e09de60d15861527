/*
 * Draws the time axis under a chart. When a day is narrow it draws month names, day numbers at a
 * chosen step, or year labels. When a day is wide it draws one date label per day plus hour
 * labels. drawContent stores the canvas, bounds, baseline and visible day range in fields that
 * dayToX, minuteToX and the drawing helpers read, so it must set them before any drawing in each
 * pass. A pass with isBanding false also draws the boundary line, and text appears only when
 * isBanding differs from showLabels. Widths measured once in the constructor decide the layout and
 * the label step.
 */
package axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;

import app.chart2.DialPainter;
import reporting.ErrorReporter;
import util.ChartUtils;
import clock.SystemClock;
import time.Dates;
import app.util.CalendarUtils;
import app.util.TimeFormat;
import app.profile.Profile;

import graph.ChartAxis;

public class TimeAxisRenderer extends ChartAxis {
	/**
	 * Candidate spacings, in days, between day-number labels; drawTicks takes the smallest one
	 * whose span can hold a label.
	 */
	private static final int[] labelSteps = new int[]{1, 2, 3, 7, 14, 21, 28};

	private final Context context;
	private final DialPainter style;
	/**
	 * Set by drawContent to the canvas of the current pass, so it matches the canvas parameter
	 * passed down to the helpers.
	 */
	private Canvas canvas;
	private final boolean use24Hour;
	private final float maxMonthNameWidth;
	private float baseline;
	private float hourLabelWidth;
	private float startDay;
	private float endDay;
	private final LabelMeasurer labelMeasurer;
	private float maxDayWidth;
	/**
	 * Replaced in drawContent by the caller's bounds; the empty initial rect is only a placeholder
	 * before the first pass.
	 */
	private Rect bounds = new Rect();
	private String amText;
	private String pmText;
    private final boolean showLabels;

    public TimeAxisRenderer(Context context, DialPainter style, boolean showLabels) {
		this.context = context;
		this.style = style;
        this.showLabels = showLabels;
		final TextPaint paint = style.copyTextPaint();
		labelMeasurer = new LabelMeasurer(paint);
		// Widest month name from TimeFormat, used in drawContent to choose between the month/day
		// layout and the hourly layout.
		maxMonthNameWidth = ChartUtils.maxWidth(paint, TimeFormat.getMonthNames(context, true));
		maxDayWidth = 0;
		// Measures the two-digit days 10 through 31; this maximum sets the room a day label needs.
		for(int day = 10; day <= 31; day++) {
			maxDayWidth = Math.max(maxDayWidth, paint.measureText(Integer.toString(day)));
		}
		use24Hour = Profile.getCurrent().isUse24Hour();
		// "12" stands in for the hour number, and the suffix width is added below.
		hourLabelWidth = paint.measureText(Integer.toString(12));
		float textSize = paint.getTextSize();
		// Measure the hour suffix at half size
		paint.setTextSize(textSize * 0.5f);
		if(use24Hour) {
			hourLabelWidth += paint.measureText(":00");
		} else {
			// Index 0 is the AM label and index 1 the PM label; the wider of the two is added to
			// the width.
			amText = TimeFormat.getAmPmLabels(context)[0];
			pmText = TimeFormat.getAmPmLabels(context)[1];
			hourLabelWidth += Math.max(paint.measureText(pmText), paint.measureText(amText));
		}
		// The same paint object is held by labelMeasurer, whose textSizeFor reads its text size
		// later, so the full size must be restored here.
		paint.setTextSize(textSize);
	}

	private float dayToX(float day) {
		// An empty day range would divide by zero below, so every position collapses to 0 instead.
		if(endDay == startDay) {
			return 0;
		}
		// Linear map from day to pixel: with bounds 0..700 and days 10..17, day 12.5 maps to 700 *
		// 2.5 / 7 = 250.
		return bounds.left +
				(bounds.right - bounds.left) * ((day - startDay) / (endDay - startDay));
	}

	private void drawTicks(Canvas canvas, int startMinute, int endMinute,
						   boolean isBanding, boolean showText, float rangeMin, float rangeMax, float pixelsPerDay, float startDay, float endDay) {
		// Pixel width from the end of the first day to minute 43200, which minuteToX treats as day
		// 30; this is the narrowest span treated as a month.
		final float monthMinWidth = minuteToX(43200)-
				minuteToX(Dates.MINUTES_PER_DAY);
		// Takes padding off both sides, using computeStepSize so the padding shrinks when the
		// month span is tight.
		final float paddedWidth = monthMinWidth -
				computeStepSize(monthMinWidth, style.getPadding()) * 2;
		// Font size at which the month numbers still fit the padded width; it is passed on to
		// every month label.
		final float maxTextSize = labelMeasurer.textSizeFor(paddedWidth);
		// Draw the month names
		for (int tick = CalendarUtils.firstDayOfMonth(startMinute); tick < endMinute; tick = CalendarUtils.firstDayOfNextMonth(tick)) {
			if(isBanding) {
				// Months get major separators when short names fit and minor grey rules when only
				// numbers fit.
				drawSeparator(rangeMin, rangeMax, minuteToX(tick),
						labelMeasurer
								.fitsShortNames(paddedWidth) ?
								SeparatorType.MAJOR_SEPARATOR : SeparatorType.MINOR_SEPARATOR);
			}
			if (showText) {
                // The label spans from the month's first minute to its last day and is drawn on
                // the lower line.
                drawLabelForMinutes(
						labelMeasurer
								.monthName(TimeFormat
										.getMonthIndex(context, tick),
												paddedWidth),
						showLabels, true, tick, CalendarUtils.lastDayOfMonth(tick), canvas,
						baseline, rangeMin, rangeMax, maxTextSize);
			}
		}
		// Pick the smallest day step whose labels fit
		int nDays = 28;
		// Keeps the smallest step whose pixel span holds the widest day number plus padding.
		// Example: pixelsPerDay 8, maxDayWidth 14 and padding 4 need 18 pixels; step 1 gives 8 and
		// step 2 gives 16, so step 3 gives 24 and is chosen. If no step fits, nDays stays 28.
		for(int step: labelSteps) {
			if(step * pixelsPerDay >= maxDayWidth + style.getPadding()) {
				nDays = Math.min(nDays, step);
			}
		}
		if (nDays == 6) {
			nDays = 7;
		}
		// Steps of 14, 21 or 28 days fall through to year labels instead.
		if(nDays <= 10) {
			// Show number for every nDays
			int today = SystemClock.currentMinute() / Dates.MINUTES_PER_DAY;
			for(int day = (int) startDay; day <= (int) endDay; day++) {
				int tick = day * Dates.MINUTES_PER_DAY;
				float tickX = minuteToX(tick);
				if (tickX >= bounds.left) {
					if (isBanding && nDays < 10) {
						style.drawPaddedTick(this.canvas, tickX, baseline);
					}
				}
				if (showText) {
					// Counting from today means today is always labelled and labels keep their
					// days while the view scrolls. Java's remainder can be negative for past days,
					// but a zero test works either way.
					if ((day - today) % nDays == 0) {
						String number = Integer.toString(CalendarUtils.dayOfMonth(tick));
						// The number sits at the middle of its day, and is skipped if that point
						// is left of the axis.
						float middleX = dayToX(day + 0.5f);
						if (middleX >= bounds.left) {
							style.drawCenteredText(canvas, number, middleX, baseline);
						}
						// At steps of 3 or more, a bar under the labelled day marks which day the
						// number belongs to.
						if (nDays >= 3) {
							float leftX = dayToX(day);
							float rightX = dayToX(day + 1);
							style.drawBar(this.canvas, leftX, rightX, baseline);
						}
					}
					// At steps of 3 or less, every day boundary also gets a line up to the top of
					// the bounds.
					if (nDays <= 3) {
						style.drawMinuteLine(this.canvas, tickX, bounds.top, baseline - 1);
					}
				}
			}
		} else {
			// Draw only years
			for (int i = CalendarUtils.startOfYear(startMinute); i < endMinute; i = CalendarUtils.startOfNextYear(i)) {
				if (isBanding) {
					float leftX = minuteToX(i);
					if (leftX >= bounds.left) {
						// Year boundaries get a thick line that reaches three paddings below the
						// baseline.
						style.drawVerticalLine(canvas, leftX, bounds.top, baseline + style.getPadding() * 3, style.theme.verticalSeparatorThickColor);
					}
				}
				if (showText) {
					// Year labels are drawn on the upper line, one padding lower, with no size
					// cap.
					drawLabelForMinutes(
							TimeFormat.formatYear(i),
							false, false, i, CalendarUtils.startOfNextYear(i), canvas, baseline + style.getPadding(),
							rangeMin, rangeMax, null);
				}
			}
		}
	}

	private void drawHourLabels(Canvas canvas, int startMinute, int endMinute,
								boolean isBanding, boolean showText, float rangeMin, float rangeMax, float pixelsPerDay, float startDay, float endDay) {
		// One date label per day; each span ends 1439 minutes after the day's start.
		for (int dayMinute = TimeFormat
				.dayStart(startMinute); dayMinute < endMinute; dayMinute += Dates.MINUTES_PER_DAY) {
			if(isBanding) {
				drawSeparator(rangeMin, rangeMax, minuteToX(dayMinute),
						SeparatorType.MAJOR_SEPARATOR);
			}
			if (showText) {
				drawLabelForSpan(
						TimeFormat.monthName(context, dayMinute) + " " + CalendarUtils
								.dayOfMonth(dayMinute), showLabels, dayMinute,
                        dayMinute + 1439, canvas,
						baseline, rangeMin, rangeMax);
			}
		}
		for(int day = (int) startDay; day <= (int) endDay; day++) {
			// Number of labels to attempt to draw in each day span
			try {
				// Hour labels that fit in a day, plus one. Example: 200 px per day, label width 30
				// and padding 5 give 200 / 40 + 1 = 6.
				int maxTicksPerDay = (int) (pixelsPerDay / (hourLabelWidth + style.getPadding() * 2)) + 1;
				if (maxTicksPerDay > 0) {
					// Lowers the count until it divides 24, so labels fall on evenly spaced hours;
					// 5 becomes 4 because 24 % 5 = 4. The loop stops at 1 at the latest.
					while (24 % maxTicksPerDay != 0) {
						maxTicksPerDay--;
					}
					for (int hour = 0; hour < 24; hour++) {
						float tickX = dayToX(day + ((float) hour) / 24);
						if (tickX >= bounds.left) {
							// Each hour gets a tick, but text only where the hour is a multiple of
							// 24 / maxTicksPerDay; with 6 labels that is every 4 hours.
							style.drawClockLabel(canvas, tickX, this.bounds.top,
									hour, baseline, true, hour % (24 / maxTicksPerDay) == 0,
									use24Hour, amText, pmText);
						}
					}
				}
			} catch(Exception e) {
				// A failure on one day is reported and drawing continues with the next day.
				ErrorReporter.report(e);
			}
		}
	}

	private void drawSeparator(float drawLeft, float drawRight, float tickX, SeparatorType separatorType) {
		// Separators are drawn only where the x lies inside both the draw range and the axis
		// bounds.
		if ((tickX < drawLeft || tickX > drawRight) ||
				(tickX < bounds.left || tickX > bounds.right)) {
			return;
		}
		switch(separatorType) {
		case MAJOR_SEPARATOR:
			style.drawSecondaryLine(canvas, tickX, bounds.top, baseline + style.getPadding());
			break;
		case MINOR_SEPARATOR:
			style.drawVerticalRule(canvas, tickX, bounds.top, baseline + style.getPadding(),
					Color.GRAY);
			break;
		}
	}

	private void drawTextInRange(String text, boolean isBanding, boolean isLowerLine, float xStart, float xEnd, Canvas canvas, float baseline, float drawLeft, float drawRight, Float maxTextSize) {
		final int padding = style.getPadding();
		// Lower-line text sits one padding above the baseline, plus 2 more pixels unless low
		// quality is on. Upper-line text sits below the baseline by the style's baseline offset
		// plus padding.
		final float yPos = baseline +
				(isLowerLine ? -padding - (style.isLowQuality() ? 0: 2) : style.getBaseline() + padding);
		final float availableWidth = drawRight - drawLeft;
		final float textWidth = style.measureText(text);
		// Text wider than the whole range cannot be placed in it, so it is drawn from the label
		// start.
		if (textWidth >= availableWidth) {
			// Wider than the drawable range: draw at the label start
			style.drawScaledText(canvas, text, xStart,
					yPos, isBanding, maxTextSize);
			return;
		}
		if (style.isLowQuality() && (xEnd - textWidth < drawLeft || xStart + textWidth > drawRight)) {
			// Low quality shows only if the text fits entirely in the available range
			return;
		}
		// Keeps the label visible while its span scrolls off the left. Example: drawLeft 0,
		// padding 4, xStart -50, xEnd 100 and width 40 draw at x = 4. With xEnd 30 the text is
		// drawn at -10, sliding out with its span.
		final float leftConstraint = drawLeft + padding;
		if (xStart >= leftConstraint) {
			style.drawScaledText(canvas, text, xStart, yPos, isBanding, maxTextSize);
		} else if (leftConstraint + textWidth < xEnd) {
			style.drawScaledText(canvas, text, leftConstraint, yPos, isBanding, maxTextSize);
		} else {
			style.drawScaledText(canvas, text, xEnd - textWidth, yPos, isBanding, maxTextSize);
		}
	}

	private void drawLabelForMinutes(String text, boolean isBanding, boolean isLowerLine, int startMinute, int endMinutes, Canvas canvas, float baseline, float drawLeft, float drawRight, Float maxTextSize) {
		// Insets the label by one padding from each end of its time span.
		float xStart = minuteToX(startMinute)+style.getPadding();
		float xEnd = minuteToX(endMinutes)-style.getPadding();
		drawTextInRange(text, isBanding, isLowerLine, xStart, xEnd, canvas, baseline, drawLeft,
				drawRight, maxTextSize);
	}

	private float minuteToX(int minute) {
		// Converts minutes to fractional days at 1440 minutes per day.
		return dayToX(minute / 1440.0f);
	}

	@Override
	protected void drawContent(Canvas canvas, Rect bounds, boolean isBanding, float baseline, float startDay, float endDay) {
		// Only the pass with isBanding false draws the boundary line, and it stops there when
		// labels are off.
		if(!isBanding) {
			style.drawHorizontalLine(canvas, bounds.left, bounds.right, baseline, style.theme.boundaryLineColor);

			if(!showLabels) {
				return;
			}
		}

		// These fields must be set before any of the dayToX calls below.
		this.baseline = baseline;
		this.canvas = canvas;
		this.startDay = startDay;
		this.endDay = endDay;
		this.bounds = bounds;

		// Widens the range to whole days so partly visible days are still labelled.
		int startMinute = TimeFormat.dayStart((int) (startDay * 24 * 60));
		int endMinute = TimeFormat.dayEnd((int) (24 * endDay * 60));
		float drawRangeLeft = dayToX(startDay);
		float drawRangeRight = dayToX(endDay);
		float pixelsPerDay = (bounds.right - bounds.left) / (endDay - startDay);

        // Text is drawn only when exactly one of isBanding and showLabels is true.
        boolean showText = isBanding != showLabels;

		// A day too narrow for a month name and two day numbers uses the month/day layout;
		// otherwise the hourly layout.
		if(pixelsPerDay < maxMonthNameWidth + maxDayWidth * 2) {
			drawTicks(canvas, startMinute, endMinute, isBanding,
					  showText, drawRangeLeft,
					  drawRangeRight, pixelsPerDay,
                    startDay, endDay);
		} else {
			drawHourLabels(canvas, startMinute, endMinute, isBanding,
						   showText, drawRangeLeft,
						   drawRangeRight, pixelsPerDay, startDay, endDay);
		}
	}

	@Override
	public int getContentHeight() {
		final TextPaint paint = style.copyTextPaint();
		final int padding = style.getPadding();
		final float textHeight = ChartUtils.labelHeight(paint, true);
		// One padding above and below the label text height.
		return padding * 2 + (int)textHeight;
    }

	/**
	 * Returns the full padding when the width left after two paddings exceeds three paddings;
	 * below that, it interpolates down toward padding / 8. Example: padding 8 and maxWidth 28 give
	 * 12 / 24 = 0.5, so 1 + 7 * 0.5 = 4.5. A width under two paddings makes the factor negative,
	 * and the result falls below padding / 8.
	 */
	private static float computeStepSize(float maxWidth, float padding) {
		float idealStepSize = padding * 3;
		float currentStepSize = maxWidth - padding * 2;
		if(currentStepSize > idealStepSize) {
			return padding;
		}
		float factor = currentStepSize / idealStepSize;
		return smoothStep(factor, padding, padding / 8f);
	}

	private static float smoothStep(float factor, float minStepSize, float maxStepSize) {
		// Linear interpolation that returns maxStepSize at factor 0 and minStepSize at factor 1.
		return maxStepSize + (minStepSize - maxStepSize) * factor;
	}

	private enum SeparatorType { MAJOR_SEPARATOR, MINOR_SEPARATOR }

	/**
	 * Span labels always go on the lower line, with no text size cap.
	 */
	private void drawLabelForSpan(String text, boolean isBanding, int startMinute, int endMinute, Canvas canvas, float baseline, float drawLeft, float drawRight) {
		drawLabelForMinutes(text, isBanding, true, startMinute, endMinute, canvas, baseline,
				drawLeft, drawRight, null);
	}
}
