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
            BloodPressureMeasurement convert) {
        return convert.systolic;
    }

    @Override
    protected int pointColor(BloodPressureMeasurement convert) {
        return convert.getSystolicClassification().getColor();
    }
}
