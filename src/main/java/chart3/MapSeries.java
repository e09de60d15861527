/*
 * Plots each reading's mean pressure as a blue line with no marks; because marks are skipped for
 * NoMark, pointColor is not consulted when drawing.
 */
package chart3;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.SeriesCollection;

import history.FilteredReadings;

public class MapSeries extends GraphSeries {
    public MapSeries(
            FilteredReadings data,
            float strokeWidth) {
        super(data, SeriesType.MAP, SeriesCollection.MarkStyle.NoMark, Color.BLUE, strokeWidth);
    }

    @Override
    protected float pointValue(
            BloodPressureMeasurement reading) {
        // NaN results are left out through hasValue.
        return reading.calculateMeanPressure();
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        return Color.BLUE;
    }
}
