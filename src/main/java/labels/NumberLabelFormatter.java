/*
 * Formats a value, after the inherited toDisplay conversion, with at most the configured number of
 * fraction digits followed by the short unit symbol. The long and short unit strings are loaded
 * from the Context on first use and then reused.
 */
package labels;

import android.content.Context;
import formatting.LabelFormatter;
import java.text.NumberFormat;

public class NumberLabelFormatter extends LabelFormatter {
    private final int labelRes;
    private final int labelResShort;
    private final int digits;
    private final NumberFormat numberFormat;
    private String unitLong;
    private String unitShort;

    /**
     * Same as the full constructor with an offset of 0.
     */
    public NumberLabelFormatter(int labelRes, int labelResShort, float scale, int digits) {
        this(labelRes, labelResShort, scale, 0, digits);
    }

    public NumberLabelFormatter(int labelRes, int labelResShort, float scale, float offset, int digits) {
        super(labelRes, scale, offset);
        this.labelRes = labelRes;
        this.labelResShort = labelResShort;
        this.digits = digits;

        // Built once for the default locale and reused by every format call.
        this.numberFormat = NumberFormat.getNumberInstance();
        this.numberFormat.setMaximumFractionDigits(digits);
    }

    @Override
    public int maxDigits() {
        return digits;
    }

    private void loadUnits(Context context) {
        if (unitLong != null) {
            return;
        }
        unitLong = context.getString(labelRes);
        unitShort = context.getString(labelResShort);
    }

    @Override
    public String format(Context context, float value, UnitStyle style) {
        loadUnits(context);
        value = toDisplay(value);
        // GRAPH_SALE joins number and unit without a space; other styles add one.
        if (style == UnitStyle.GRAPH_SALE) {
            return numberFormat.format(value) + unitShort;
        }
        return numberFormat.format(value) + " " + unitShort;
    }

    public String getUnit(Context context) {
        loadUnits(context);
        return unitShort;
    }

    @Override
    public int labelRes() {
        return labelRes;
    }

    @Override
    public int getSymbolResId() {
        return labelResShort;
    }
}
