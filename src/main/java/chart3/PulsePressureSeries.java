/*
 * Plots the pulse pressure computed for each reading as a line with no marks in one fixed opaque
 * color; pointColor returns that same color, but drawing never asks for it because marks are
 * skipped.
 */
package chart3;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.SeriesCollection;

import history.FilteredReadings;

public class PulsePressureSeries extends GraphSeries {
    public PulsePressureSeries(FilteredReadings data, float strokeWidth) {
        super(data,
                SeriesType.PulsePressure,
                SeriesCollection.MarkStyle.NoMark,
                Color.argb(0xff, 0xaa, 0xaa, 0x00),
                strokeWidth);
    }

    @Override
    protected float pointValue(
            BloodPressureMeasurement reading) {
        return reading.getPulsePressure();
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        return Color.argb(0xff, 0xaa, 0xaa, 0x00);
    }
}
