/*
 * Lists kilograms, pounds and stone-with-pounds as formatter providers: the first two wrap number
 * label formatters with factors 1.0 and 2.20462, the third a fraction label formatter with two
 * symbols, and all share one fixed expected span.
 */
package unit;

import com.lordevex.blood.pressure.R;

import formatting.LabelFormatter;

import java.util.Arrays;
import java.util.List;

import labels.FormatterProvider;
import labels.FractionLabelFormatter;
import labels.NumberLabelFormatter;

public enum WeightUnit implements FormatterProvider {
    KG(new NumberLabelFormatter (
        R.string.gen_extrafields_weight_unitname_kg, R.string.gen_extrafields_weight_symbol_kg,
        1.0f, 2)),
    LB(new NumberLabelFormatter (
        R.string.gen_extrafields_weight_unitname_lb, R.string.gen_extrafields_weight_symbol_lb,
        2.20462f, 2)),
    STONELB(new FractionLabelFormatter (
        R.string.gen_extrafields_weight_unitname_stlb, R.string.gen_extrafields_weight_symbol_st_1,
                R.string.gen_extrafields_weight_symbol_st_2,
        0.15747f, 2.20462f, 13));

    private final LabelFormatter formatter;

    WeightUnit(LabelFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public LabelFormatter get() {
        return formatter;
    }

    /**
     * Both bounds are constants with no unit factor applied, so each unit reports 40 to 120.
     */
    public float getExpectedMax() {
        return 120;
    }

    public float getExpectedMin() {
        return 40;
    }

    private static final List<WeightUnit> units = Arrays.asList(values());

    public static List<? extends FormatterProvider> getValuesList() {
        return units;
    }

    public static int indexOf(WeightUnit unit) {
        // Returns the declaration position, e.g. 2 for STONELB, or -1 for null.
        return units.indexOf(unit);
    }
}
