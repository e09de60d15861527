/*
 * Plots each reading's diastolic value as circle marks joined by a line in the caller's color, and
 * fills each mark with the color of that reading's diastolic classification, so mark colors can
 * differ from the line.
 */
package chart3;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.SeriesCollection;

import history.FilteredReadings;

public class DiastolicSeries extends GraphSeries {
    public DiastolicSeries(
            FilteredReadings data,
            int color,
            float strokeWidth) {
        super(data, SeriesType.Diastolic, SeriesCollection.MarkStyle.CircleMark, color, strokeWidth);
    }

    @Override
    protected float pointValue(
            BloodPressureMeasurement reading) {
        return reading.diastolic;
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        return reading.getDiastolicClassification().getColor();
    }
}
