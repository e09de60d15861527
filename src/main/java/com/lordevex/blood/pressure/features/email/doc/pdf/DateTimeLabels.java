/*
 * Draws a date and time label in aligned columns on a PDF canvas. The constructor measures the
 * widest localized short day, month and AM/PM names and the widest digit with the given paint.
 * From these it fixes the right edge of each column, so every row lines up whatever its actual
 * text. drawTime turns a minute-based timecode into fields through a UTC calendar and draws each
 * field right-aligned at its edge; AM/PM is the exception and is left-aligned. columnWidth gives
 * the table the total width.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

// Draws date and time columns at precomputed positions
class DateTimeLabels {
    private final TextPaint paint;
    private final Calendar calendar;
    private final Locale locale;
    private final boolean is24Hours;
    private final float dayOfWeekX;
    private final float dateX;
    private final float hourX;
    private final float minuteX;
    private final float amPmX;
    private final float totalWidth;


    public DateTimeLabels(TextPaint paint, boolean is24) {
        // Copied because drawTime recolors the paint; the caller's paint stays unchanged.
        this.paint = new TextPaint(paint);
        this.is24Hours = is24;
        this.locale = Locale.getDefault();
        // A UTC calendar reads fields straight from the timecode with no local time-zone shift,
        // matching how the report tallies weekdays.
        this.calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        final float fullDayOfWeekWidth = maxDisplayNameWidth(calendar, Calendar.DAY_OF_WEEK, paint);
        final float fullMonthWidth = maxDisplayNameWidth(calendar, Calendar.MONTH, paint);
        // In 24-hour mode there is no AM/PM column, so it adds no width.
        final float fullAmPmWidth = is24 ? 0 :
                maxDisplayNameWidth(calendar, Calendar.AM_PM, paint) + paint.measureText(" ");

        // The widest single digit is used so that any two- or four-digit number fits its reserved
        // space.
        final float digitWidth = maxTextWidth(
                Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), paint);
        final float spaceWidth = paint.measureText(" ");
        final float colonWidth = paint.measureText(":");
        final float commaSpaceWidth = paint.measureText(", ");

        // Each X is a right edge. dayOfWeekX ends after the widest short day name plus ", ", and
        // dateX reserves room for a two-digit day, the widest month name and a four-digit year
        // with their separators.
        dayOfWeekX = 0 + fullDayOfWeekWidth + commaSpaceWidth;
        dateX = dayOfWeekX + digitWidth * 2 + spaceWidth + fullMonthWidth + commaSpaceWidth + digitWidth * 4 + commaSpaceWidth;
        hourX = dateX + digitWidth * 2 + colonWidth;
        minuteX = hourX + digitWidth * 2;
        // amPmX is a left edge one space after the minutes.
        amPmX = minuteX + spaceWidth;
        totalWidth = minuteX + fullAmPmWidth;

        // DEBUG Dump
        Log.i("PDF", "24Hours=" + is24 + ", amPmWidth=" + fullAmPmWidth);
    }

    /**
     * Returns 0 for an empty collection.
     */
    private static float maxTextWidth(Collection<String> texts, TextPaint paint) {
        float max = 0;
        for (String text : texts) {
            max = Math.max(max, paint.measureText(text));
        }
        return max;
    }

    // Formats 5 columns of text: "day of week, date, time"
    public void drawTime(
            Canvas c, boolean shaded, int timecode,
            float baseLine, float startX, float endX, float offset) {

        // Minutes to milliseconds, e.g. timecode 90 gives 5,400,000 ms, which is 01:30 UTC.
        calendar.setTimeInMillis(timecode * 60L * 1000L); // Milliseconds

        // Create the fields
        final String dayOfWeek = calendar.getDisplayName(
                Calendar.DAY_OF_WEEK, Calendar.SHORT, locale) + ", ";

        final String date =
                calendar.get(Calendar.DAY_OF_MONTH) + " " +
                calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " " +
                calendar.get(Calendar.YEAR) + ", ";

        // Calendar.HOUR runs 0 to 11, so in 12-hour mode 0 is shown as 12, e.g. 00:30 UTC reads
        // "12:" followed by the AM marker.
        final int hourRaw = calendar.get(is24Hours ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        final String hour = ((hourRaw == 0 && !is24Hours) ? 12 : hourRaw) + ":";
        Log.i("PDF", "24Hours=" + is24Hours + ", hour=" + hour);

        // Minutes are taken from the timecode itself. For timecode 95, minTime is 35, its tens
        // digit is 3 and 95 % 10 gives 5, so the text is "35"; the ones digit is correct because
        // 60 is a multiple of 10.
        final int minTime = (timecode % 60);
        final String min = (minTime / 10) + Integer.toString(timecode % 10);

        if (shaded) {
            paint.setColor(Color.GRAY);
        }

        // Draw the text at precalculcated position
        drawTextRight(dayOfWeek, startX + offset + dayOfWeekX, c, baseLine);
        drawTextRight(date, startX + offset + dateX, c, baseLine);

        paint.setColor(Color.BLACK);
        drawTextRight(hour, startX + offset + hourX, c, baseLine);
        drawTextRight(min, startX + offset + minuteX, c, baseLine);
        if (!is24Hours) {
            final String amPm = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, locale);
            drawTextLeft(amPm, startX + offset + amPmX, c, baseLine);
            Log.i("PDF", "24Hours=" + is24Hours + ", amPm=" + amPm);
        }
    }

    private void drawTextLeft(String text, float left, Canvas c, float baseLine) {
        c.drawText(text, left, baseLine, paint);
    }

    private void drawTextRight(String text, float right, Canvas c, float baseLine) {
        c.drawText(text, right - paint.measureText(text), baseLine, paint);
    }

    /**
     * Measures the keys of the display-name map, which are the localized short names of the field.
     */
    private float maxDisplayNameWidth(Calendar calendar, int field, TextPaint paint) {
        return maxTextWidth(
                calendar.getDisplayNames(field, Calendar.SHORT, locale).keySet(),
                paint);
    }

    /**
     * Padding is added on both sides.
     */
    public float columnWidth(int padding) {
        return totalWidth + padding * 2;
    }
}
