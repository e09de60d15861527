/*
 * Plots each reading's oxygen value as square marks on a line sharing one fixed opaque color, and
 * formats its labels with the oxygen measurement field's unit.
 */
package chart3;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import formatting.LabelFormatter;

import graph.SeriesCollection;

import history.FilteredReadings;

import app.profile.MeasurementField;

public class OxygenSeries extends GraphSeries {
    public OxygenSeries(
            FilteredReadings data,
            float strokeWidth) {
        super(data,
                SeriesType.Oxygen,
                SeriesCollection.MarkStyle.SquareMark,
                Color.argb(0xff, 0x44, 0x00, 0x88),
                strokeWidth);
    }

    @Override
    protected float pointValue(BloodPressureMeasurement reading) {
        return reading.oxygen;
    }

    @Override
    public LabelFormatter getFormatter() {
        // Labels use the oxygen field's unit formatter instead of the inherited one.
        return MeasurementField.Oxygen.unit();
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        // Matches the constructor color, so marks and line share it.
        return Color.argb(0xff, 0x44, 0x00, 0x88);
    }
}
