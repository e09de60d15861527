/*
 * Plots each reading's temperature as circle marks on a line in one fixed opaque color, labeling
 * values with the temperature measurement field's unit formatter.
 */
package chart3;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import formatting.LabelFormatter;

import graph.SeriesCollection;

import history.FilteredReadings;

import app.profile.MeasurementField;

public class TemperatureSeries extends GraphSeries {
    public TemperatureSeries(FilteredReadings data, float strokeWidth) {
        super(data,
                SeriesType.Temperature,
                SeriesCollection.MarkStyle.CircleMark,
                Color.argb(0xff, 0x22, 0xaa, 0x66),
                strokeWidth
        );
    }

    @Override
    protected float pointValue(BloodPressureMeasurement reading) {
        return reading.temperature;
    }

    @Override
    public LabelFormatter getFormatter() {
        // Labels use the temperature field's unit formatter instead of the inherited one.
        return MeasurementField.Temperature.unit();
    }

    @Override
    protected int pointColor(BloodPressureMeasurement reading) {
        // Same constant as the constructor's line color.
        return Color.argb(0xff, 0x22, 0xaa, 0x66);
    }
}
