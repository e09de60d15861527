/*
 * Plots each reading's heart rate as square marks on a line, with line and marks sharing the one
 * fixed opaque color passed up as the series color.
 */
package chart3;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.SeriesCollection;

import history.FilteredReadings;

public class PulseSeries extends GraphSeries {
    public PulseSeries(
            FilteredReadings data,
            float width) {
        super(
                data,
                SeriesType.Pulse,
                SeriesCollection.MarkStyle.SquareMark,
                Color.argb(0xff, 0x00, 0xcc, 0xcc),
                width);
    }

    @Override
    protected float pointValue(
            BloodPressureMeasurement reading) {
        return reading.heartRate;
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        // Must match the constructor's color for marks and line to agree.
        return Color.argb(0xff, 0x00, 0xcc, 0xcc);
    }
}
