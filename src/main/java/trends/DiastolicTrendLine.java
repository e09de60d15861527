package trends;

import android.graphics.Color;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import history.FilteredReadings;

/**
 * A trend line that plots each reading's diastolic value in a fixed colour. Unlike the systolic
 * line, it takes no showLabel and always passes true in that position.
 */
public class DiastolicTrendLine extends TrendLine {

    public DiastolicTrendLine(FilteredReadings readings, String label, int index, float width, String unit, int scale) {
        super(readings, label, index, width, true, unit, scale, Color.rgb(0x00, 0x00, 0xcc));
    }

    @Override
    protected float pointValue(BloodPressureMeasurement reading) {
        return reading.diastolic;
    }
}
