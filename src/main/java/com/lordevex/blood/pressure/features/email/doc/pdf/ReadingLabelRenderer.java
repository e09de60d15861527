/*
 * Measures and draws the blood-pressure cell. The constructor scans all readings once to decide
 * whether BP and pulse need a decimal place or three digits. It builds sample strings from the
 * widest digit and fixes the slash position and total width from them. draw right-aligns "SYS/" to
 * that slash position, starts diastolic right after it and right-aligns the pulse near the next
 * column edge. Formatting follows the same decimal flags, so every row shows the same number of
 * decimals.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import bloodpressure.model.BloodPressureCategory;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import java.util.List;

/**
 * Renders the BP/pulse reading block for a table cell - "SYS/DIA <pulse>" with the pulse
 * right-aligned to the column edge - and, when the category color is supplied, a filled
 * half-circle at the column's left edge. The column width is derived from the
 * measured width of sample texts.
 */
class ReadingLabelRenderer implements CellFigure {
    private final TextPaint textPaint;
    private final float totalWidth;
    private final Paint fillPaint;
    /**
     * Set when any systolic or diastolic value has a nonzero first decimal. Every BP value is then
     * printed with one decimal.
     */
    private boolean hasFractionalBp;
    private boolean hasFractionalPulse;
    private final float slashWidth;

    ReadingLabelRenderer(TextPaint textPaint, List<BloodPressureMeasurement> readings) {
        this.textPaint = new TextPaint(textPaint);
        this.fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        boolean use3BpDigits = false;
        boolean use3PulseDigits = false;
        for (final BloodPressureMeasurement reading : readings) {
            this.hasFractionalBp |= hasFraction(reading.systolic) || hasFraction(reading.diastolic);
            this.hasFractionalPulse |= hasFraction(reading.heartRate);
            use3BpDigits |= reading.systolic >= 100;
            use3PulseDigits |= reading.heartRate >= 100;
        }

        // Samples use the widest digit so the measured width covers any digits. Systolic is always
        // sized for three digits.
        final char wideDigit = widestDigit(textPaint);
        final String systolicFormat = hasFractionalBp ? "1xx.x" : "1xx";
        final String diastolicFormat = hasFractionalBp ? (use3BpDigits ? "1xx.0" : "xx.0") : (use3BpDigits ? "1xx" : "xx");
        String pulseFormat;
        if (hasFractionalPulse) {
            pulseFormat = use3PulseDigits ? "1xx.0" : "xx.0";
        } else {
            pulseFormat = use3PulseDigits ? "1xx" : "xx";
        }

        final String systolicSample = systolicFormat.replace('x', wideDigit) + "/";
        final String diastolicSample = diastolicFormat.replace('x', wideDigit);
        final String pulseSample = pulseFormat.replace('x', wideDigit);
        // The sample systolic width, including the slash, is the x offset at which diastolic text
        // starts.
        this.slashWidth = textPaint.measureText(systolicSample);
        this.totalWidth =
                slashWidth
                        + textPaint.measureText(diastolicSample)
                        + textPaint.measureText(" ")
                        + textPaint.measureText(pulseSample);
    }

    /**
     * Returns the digit with the greatest measured width. On a tie the earlier digit is kept, and
     * '0' is returned if all widths measure zero.
     */
    private static char widestDigit(TextPaint textPaint) {
        char widest = '0';
        float maxWidth = 0;
        for (final char digit : "0123456789".toCharArray()) {
            final float measured = textPaint.measureText("" + digit);
            if (measured > maxWidth) {
                widest = digit;
                maxWidth = measured;
            }
        }
        return widest;
    }

    /**
     * Rounds to one decimal. For example, 72.46 becomes 72.5, printed as "72.5" when
     * hasFractionalPulse is set and "72" otherwise. NaN prints "-".
     */
    private String formatSecondary(float value) {
        if (Float.isNaN(value)) {
            return "-";
        }
        final float rounded = Math.round(value * 10) / 10f;
        final String whole = Integer.toString((int) rounded);
        return this.hasFractionalPulse ? whole + "." + (Math.round(rounded * 10) % 10) : whole;
    }

    private String formatPrimary(float value) {
        if (Float.isNaN(value)) {
            return "-";
        }
        final float rounded = Math.round(value * 10) / 10f;
        final String whole = Integer.toString((int) rounded);
        return hasFractionalBp ? whole + "." + (Math.round(rounded * 10) % 10) : whole;
    }

    @Override
    public void draw(Canvas canvas, BloodPressureCategory category, float sys, float dia, float pulse, float top, float y, float left, float nextLeft, float radius) {
        // When all three values are missing, nothing is drawn, not even the category marker.
        if (Float.isNaN(dia) && Float.isNaN(sys) && Float.isNaN(pulse)) {
            return;
        }
        if (category != null) {
            fillPaint.setColor(category.getColor());
            canvas.drawArc(new RectF(left - radius, top - radius, left + radius, top + radius), -90f, 180f, true, fillPaint);
        }
        // The slash ends at the marker's diameter plus slashWidth past left. Systolic text is
        // right-aligned to that point, so values with different digit counts line up on the slash.
        final float separatorX = left + 2 * radius + slashWidth;
        final String systolicText = formatPrimary(sys) + "/";
        canvas.drawText(systolicText, separatorX - textPaint.measureText(systolicText), y, textPaint);
        canvas.drawText(this.formatPrimary(dia), separatorX, y, textPaint);
        final String pulseText = formatSecondary(pulse);
        // The pulse is right-aligned to the next column's left edge minus the radius.
        canvas.drawText(pulseText, nextLeft - radius - textPaint.measureText(pulseText), y, textPaint);
    }

    /**
     * True when the first decimal rounds to nonzero. For example, 120.04 gives 1200, which is
     * false, while 120.06 gives 1201, which is true.
     */
    private static boolean hasFraction(double v) {
        return ((int) Math.round(v * 10.0)) % 10 != 0;
    }

    /**
     * Width needed for the reading column with the given cell padding.
     */
    public float getColumnWidth(int padding) {
        return totalWidth + padding * 3;
    }
}
