/*
 * Paints one full-height background band per whole day across the chart's visible x range,
 * treating x as a day count whose midnight is found by multiplying by DAY_IN_MILLIS in a UTC
 * calendar. drawData walks the days from left to right. It picks each band's color from the
 * weekday, whether the day is today or later, and whether days are wide enough on screen to
 * alternate colors, and pickColor maps those flags to a GraphColors field. The screen's pixel
 * density is read from the renderer's context on the first draw and reused after that.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;

import app.chart2.ChartRenderer;

import clock.SystemClock;

import graph.GraphColors;
import graph.Series;
import graph.ValueRange;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class WeekendHighlighter extends Series {
    private final GraphColors colors;
    /**
     * Pixels per centimetre; 0 means the value has not been read yet, which is what
     * initPixelsPerCm checks.
     */
    private float pixelsPerCm;
    private final int highlightColor;
    private final Calendar calendar;
    /**
     * Calendar DAY_OF_WEEK value (1 to 7) of the last day of the week under the default locale;
     * drawData compares against it to set isSunday.
     */
    private final int lastDayOfWeek;

    public WeekendHighlighter(GraphColors colors) {
        this.calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        this.pixelsPerCm = 0;
        this.highlightColor = 0x44FF0000;
        this.colors = colors;
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Moving to the locale's first day and adding 6 wraps around: a Monday start (2) gives 1,
        // Sunday, and a Sunday start (1) gives 7, Saturday.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.add(Calendar.DAY_OF_WEEK, 6);
        lastDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Even colors are used only when days are wide enough and the day is flagged even. Every other
     * day falls to the odd palette, where today and the last weekday each select their own
     * variant.
     */
    private int pickColor(boolean oneDayPerPixel, boolean isEven, boolean isSunday, boolean isToday) {
        int result;
        if (oneDayPerPixel && isEven) {
            if (isToday) {
                if (isSunday) {
                    result = this.colors.backgroundEvenTodaySundayColor;
                } else {
                    result = this.colors.backgroundEvenTodayColor;
                }
            } else if (isSunday) {
                result = this.colors.backgroundEvenSundayColor;
            } else {
                result = this.colors.backgroundEvenColor;
            }
        } else if (isToday) {
            if (isSunday) {
                result = this.colors.backgroundOddTodaySundayColor;
            } else {
                result = this.colors.backgroundOddTodayColor;
            }
        } else if (isSunday) {
            result = this.colors.backgroundOddSundayColor;
        } else {
            result = this.colors.backgroundOddColor;
        }
        return result;
    }

    private void initPixelsPerCm(Context context) {
        if (this.pixelsPerCm != 0) {
            return;
        }
        // xdpi is dots per inch and an inch is 2.54 cm, so 320 dpi gives about 126 pixels per cm.
        this.pixelsPerCm = context.getResources().getDisplayMetrics().xdpi / 2.54f;
    }

    @Override
    protected ValueRange computeRange(float minX, float maxX) {
        return new ValueRange();
    }

    @Override
    protected void drawData(ChartRenderer renderer, Canvas canvas, Paint paint, Paint fillPaint, float thicknessScale) {
        initPixelsPerCm(renderer.getContext());
        final float rangeMin = renderer.getXMin();
        final float rangeMax = renderer.getXMax();
        final float rangeSize = rangeMax - rangeMin;
        // An empty or reversed range would give zero or negative pixels per day, so nothing is
        // drawn.
        if (rangeSize <= 0) {
            return;
        }
        final float pixelsPerDay = renderer.getWidth() / rangeSize;
        final float minPixelsPerDayEven = this.pixelsPerCm * 0.7f;
        // Days alternate colors only when each day is at least 0.7 cm wide. At 126 px per cm the
        // limit is about 88 px, so 1000 px over a 10-day range (100 px per day) qualifies.
        final boolean oneDayPerPixel = pixelsPerDay >= minPixelsPerDayEven;
        final int todayDayNumber = SystemClock.currentMinute() / 60 / 24;
        fillPaint.setAntiAlias(false);
        int prevColor = fillPaint.getColor();
        // For a positive rangeMin the cast drops the fraction, so the first band starts at the
        // whole day at or just before rangeMin and may begin left of the visible edge.
        int date = (int) rangeMin;
        this.calendar.setTimeInMillis(DateUtils.DAY_IN_MILLIS * date);
        int dayOfWeek = this.calendar.get(Calendar.DAY_OF_WEEK);
        // Bands span chart y-values from 200 down to 0.
        final float startOffset = renderer.scaleY(200.0f);
        final float endOffset = renderer.scaleY(0.0f);
        boolean isToday;
        float start = renderer.scaleXInverse(date);
        while (date < rangeMax) {
            boolean isSunday;
            boolean dayEven = (date & 1) == 1;
            isSunday = dayOfWeek != this.lastDayOfWeek ? false : true;
            if (todayDayNumber == date) {
                isToday = true;
            } else {
                isToday = false;
            }
            int useColor = pickColor(oneDayPerPixel, dayEven, isSunday, isToday);
            // Days after today get their own color
            if (date > todayDayNumber) {
                useColor = this.highlightColor;
            }
            date += 1;
            float end = renderer.scaleXInverse(date);
            // A color of 0 draws no band, and fillPaint is re-colored only when the color differs
            // from the previous band's.
            if (useColor != 0) {
                if (prevColor != useColor) {
                    prevColor = useColor;
                    fillPaint.setColor(useColor);
                }
                canvas.drawRect(start, startOffset, end, endOffset, fillPaint);
            }
            dayOfWeek += 1;
            // Calendar weekdays run from 1 to 7, so the count wraps from 7 back to 1 instead of
            // asking the calendar again for each day.
            if (dayOfWeek == 8) {
                dayOfWeek = 1;
            }
            // Each band's right edge becomes the next band's left edge, so the bands touch with no
            // gaps.
            start = end;
        }
    }
}
