/*
 * Collects slice values and colors, then draws them as a filled pie in which each slice's sweep is
 * its share of the running total. Slices start at angle 0 and follow in insertion order. With no
 * slices or a zero total, only the light gray outline is drawn, which also avoids dividing by
 * zero.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import app.shared.SharedBounds;

class PieChart {
    private final List<Float> sliceValues = new ArrayList<>();
    private final List<Integer> sliceColors = new ArrayList<>();
    private float total = 0;
    private final Paint outlinePaint;
    private final Paint fillPaint;

    public PieChart() {
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStrokeWidth(1);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public PieChart addSlice(float value, int color) {
        sliceValues.add(value);
        sliceColors.add(color);
        total += value;
        return this;
    }

    public void draw(Canvas canvas, int left, int top, int right, int bottom) {
        // A shared RectF is reused instead of allocating a new one, and its four edges are
        // overwritten on every call.
        RectF rect = SharedBounds.rect;
        rect.right = right;
        rect.left = left;
        rect.top = top;
        rect.bottom = bottom;


        if (!sliceValues.isEmpty() && this.total != 0) {
            float startAngle = 0;
            for (int i = 0; i < sliceValues.size(); i++) {
                final float sliceValue = sliceValues.get(i);
                final int sliceColor = sliceColors.get(i);
                // For example, values 3 and 1 give a total of 4 and sweeps of 270 and 90 degrees.
                final float sliceSweep = 360 * sliceValue / total;

                float angle = startAngle + sliceSweep;
                fillPaint.setColor(sliceColor);
                outlinePaint.setColor(Color.WHITE);
                canvas.drawArc(rect, startAngle, angle - startAngle, true, fillPaint);
                startAngle = angle;
            }
        }
        outlinePaint.setColor(Color.LTGRAY);
        // A sweep of 361 degrees goes past a full turn, so the whole ring is outlined. useCenter
        // is false, so no lines are drawn to the center.
        canvas.drawArc(rect, 0, 361, false, outlinePaint);
    }
}
