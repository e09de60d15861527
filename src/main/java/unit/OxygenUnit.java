/*
 * Defines one oxygen unit whose number label formatter, with factor 1.0, is subclassed to build
 * graph-style labels itself and to drop the space before the percent sign otherwise; expected
 * values span 0.75 to 1.
 */
package unit;

import android.content.Context;

import com.lordevex.blood.pressure.R;

import formatting.LabelFormatter;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import labels.FormatterProvider;
import labels.NumberLabelFormatter;

public enum OxygenUnit implements FormatterProvider {

    PERCENT(new NumberLabelFormatter(
            R.string.gen_extrafields_oxygen_unit, R.string.gen_extrafields_oxygen_unit,
            1.0f, 3) {
        @Override
        public String format(Context context, float value, UnitStyle style) {
            // For GRAPH_SALE the value is multiplied by the factor, limited to two fraction digits
            // in the default locale, and joined to the unit with no space: in an English locale
            // 0.976 becomes "0.98" followed by the unit.
            if (style == UnitStyle.GRAPH_SALE) {
                NumberFormat format = NumberFormat.getNumberInstance();
                value *= getFactor();
                format.setMaximumFractionDigits(2);
                return format.format(value) + getUnit(context);
            } else {
                // Other styles reuse the parent's text with " %" turned into "%".
                return super.format(context, value, style).replace(" %", "%");
            }
        }
    });

    private final LabelFormatter formatter;

    OxygenUnit(LabelFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public LabelFormatter get() {
        return formatter;
    }

    public float getExpectedMax() {
        return 1;
    }

    public float getExpectedMin() {
        return 0.75f;
    }

    private static final List<? extends OxygenUnit> units = Arrays.asList(values());

    public static List<? extends FormatterProvider> getValuesList() {
        return units;
    }
}
