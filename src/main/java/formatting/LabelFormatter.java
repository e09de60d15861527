package formatting;

import android.content.Context;

import app.fragments.AppContext;

/**
 * Formats a value kept in its base unit (kg, C, mmol/L, %) in the unit of the formatter:
 * displayed = value * factor + offset.
 */
public abstract class LabelFormatter {

    public enum UnitStyle {
        FULL, SHORT, GRAPH_SALE
    }

    private final int labelRes;
    private final float factor;
    private final float offset;

    protected LabelFormatter(int labelRes, float factor, float offset) {
        this.labelRes = labelRes;
        this.factor = factor;
        this.offset = offset;
    }

    public abstract int maxDigits();

    public abstract int labelRes();

    public abstract String format(Context context, float value, UnitStyle style);

    /** Value of the graph legend (base unit in, text with the unit out). */
    public String format(float value) {
        return format(AppContext.getContext(), value, UnitStyle.GRAPH_SALE);
    }

    public float toDisplay(float value) {
        // With factor 2 and offset 5, a base value of 10 is shown as 25.
        return value * factor + offset;
    }

    /** Typed text in this unit to the base unit. */
    public float parse(String keys) {
        // Empty text or a lone "." reads as 0 instead of making parseFloat throw. Any other text
        // that is not a number still throws.
        if (keys.isEmpty() || keys.equals(".")) {
            return 0;
        }
        // The inverse of toDisplay: with factor 2 and offset 5, typed 25 gives (25 - 5) / 2 = 10.
        return (Float.parseFloat(keys) - offset) / factor;
    }

    public float getFactor() {
        return factor;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getSymbolResId() {
        return labelRes;
    }
}
