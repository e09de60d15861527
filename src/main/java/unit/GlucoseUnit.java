/*
 * Lists the glucose units as formatter providers, each wrapping a number label formatter with its
 * own factor, and gives each unit an expected value span derived from that factor.
 */
package unit;

import com.lordevex.blood.pressure.R;

import formatting.LabelFormatter;

import java.util.Arrays;
import java.util.List;

import labels.FormatterProvider;
import labels.NumberLabelFormatter;

public enum GlucoseUnit implements FormatterProvider {
    MMOL (new NumberLabelFormatter (
            R.string.gen_extrafields_glucose_moll, R.string.gen_extrafields_glucose_moll,
            1.0f, 2)),
    MG (new NumberLabelFormatter (
            R.string.gen_extrafields_glucose_mgdl, R.string.gen_extrafields_glucose_mgdl,
            18.0182f, 2));

    private final LabelFormatter formatter;

    GlucoseUnit(LabelFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public LabelFormatter get() {
        return formatter;
    }

    public float getExpectedMax() {
        // Scales 12 by the unit's factor: 12 for MMOL and about 216.2 for MG (12 × 18.0182).
        return get().getFactor() * 12;
    }

    public float getExpectedMin() {
        return 0;
    }

    /**
     * Built once from values(), so entries follow declaration order.
     */
    private static final List<GlucoseUnit> units = Arrays.asList(values());

    public static List<? extends FormatterProvider> getValuesList() {
        return units;
    }
}
