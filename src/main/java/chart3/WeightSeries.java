/*
 * Plots each reading's weight as square marks only: GraphSeries strokes the Weight line with a
 * transparent paint, so the color given here shows only in the marks, and labels use the weight
 * field's unit formatter.
 */
package chart3;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import formatting.LabelFormatter;

import graph.SeriesCollection;

import history.FilteredReadings;

import app.profile.MeasurementField;

public class WeightSeries extends GraphSeries {
    public WeightSeries(FilteredReadings data, float strokeWidth) {
        super(data,
                SeriesType.Weight,
                SeriesCollection.MarkStyle.SquareMark,
                Color.argb(0xff, 0xcc, 0x00, 0xcc),
                strokeWidth);
    }

    @Override
    protected float pointValue(BloodPressureMeasurement reading) {
        return reading.weight;
    }

    @Override
    public LabelFormatter getFormatter() {
        return MeasurementField.Weight.unit();
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        // Every mark gets the same color regardless of reading.
        return Color.argb(0xff, 0xcc, 0x00, 0xcc);
    }
}
