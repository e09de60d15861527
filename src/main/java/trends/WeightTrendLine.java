package trends;

import android.graphics.Color;

import app.profile.MeasurementField;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import history.FilteredReadings;

public class WeightTrendLine extends TrendLine {

    // The line follows the stored weight; its label is in the unit shown (times scale, e.g. 14 lb per stone)
    public WeightTrendLine(FilteredReadings readings, String label, int index, float width, boolean showLabel, String unit, double scale) {
        super(readings, label, index, width, showLabel, unit, scale * MeasurementField.Weight.unit().getFactor(), Color.argb(0xff, 0xcc, 0x00, 0xcc));
    }

    @Override
    protected float pointValue(BloodPressureMeasurement reading) {
        return reading.weight;
    }
}
