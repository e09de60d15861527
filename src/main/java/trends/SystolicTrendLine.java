package trends;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import history.FilteredReadings;

/**
 * A trend line that plots each reading's systolic value in a fixed colour. The caller's showLabel,
 * unit and scale are passed straight on to TrendLine.
 */
public class SystolicTrendLine extends TrendLine {

    public SystolicTrendLine(FilteredReadings readings, String label, int index, float width, boolean showLabel, String unit, int scale) {
        super(readings, label, index, width, showLabel, unit, scale, Color.rgb(0xcc, 0x00, 0x00));
    }

    @Override
    protected float pointValue(BloodPressureMeasurement reading) {
        return reading.systolic;
    }
}
