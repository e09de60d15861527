package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.graphics.Canvas;

import bloodpressure.model.BloodPressureCategory;

/**
 * A figure drawn inside a table cell, see {@link PdfTable#drawFigure}.
 */
interface CellFigure {
    /**
     * As drawFigure passes them, top is the vertical centre of the text line and baseline its
     * baseline.
     */
    void draw(Canvas canvas, BloodPressureCategory category, float systolic, float diastolic, float pulse,
              float top, float baseline, float left, float right, float padding);
}
