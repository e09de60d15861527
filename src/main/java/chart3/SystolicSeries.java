/*
 * Plots each reading's systolic value as circle marks on a line in the caller's color, filling
 * each mark with the color of that reading's systolic classification.
 */
package chart3;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.SeriesCollection;

import history.FilteredReadings;

public class SystolicSeries extends GraphSeries {

    public SystolicSeries(FilteredReadings data, int color, float strokeWidth) {
        super(data, SeriesType.Systolic, SeriesCollection.MarkStyle.CircleMark, color, strokeWidth);
    }

    @Override
    protected float pointValue(
            BloodPressureMeasurement reading) {
        return reading.systolic;
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        return reading.getSystolicClassification().getColor();
    }
}
