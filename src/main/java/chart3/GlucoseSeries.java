/*
 * Plots each reading's glucose value as square marks on a line that share one fixed opaque color,
 * and labels values with the formatter of the glucose measurement field's unit.
 */
package chart3;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import formatting.LabelFormatter;

import graph.SeriesCollection;

import history.FilteredReadings;

import app.profile.MeasurementField;

public class GlucoseSeries extends GraphSeries {
    public GlucoseSeries(
            FilteredReadings data,
            float strokeWidth) {
        super(data,
                SeriesType.Glucose,
                SeriesCollection.MarkStyle.SquareMark,
                Color.argb(0xff, 0x88, 0x00, 0x44),
                strokeWidth);
    }

    @Override
    protected float pointValue(BloodPressureMeasurement reading) {
        return reading.glucose;
    }

    /**
     * Labels use the glucose field's unit formatter instead of the inherited one.
     */
    @Override
    public LabelFormatter getFormatter() {
        return MeasurementField.Glucose.unit();
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        // Same constant as the constructor color, so marks and line match; change both together.
        return Color.argb(0xff, 0x88, 0x00, 0x44);
    }
}
