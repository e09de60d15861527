/*
 * Formats a value as a whole unit and a rounded fraction, each followed by its own symbol, and
 * parses typed "unit.fraction" keys back into a value. The three strings are loaded from the
 * Context on the first format call and then reused.
 */
package labels;

import static java.lang.Math.floor;
import static java.lang.Math.round;

import android.content.Context;
import android.util.Log;
import formatting.LabelFormatter;
import java.text.NumberFormat;

public class FractionLabelFormatter extends LabelFormatter {
    private final int labelRes;
    private final float scale;
    private final float fractionScale;
    private final int unitSymbolRes;
    private final int fractionSymbolRes;
    private final int decimals;
    private String label;
    private String unitSymbol;
    private String fractionSymbol;

    public FractionLabelFormatter(int labelRes, int unitSymbolRes, int fractionSymbolRes, float scale, float fractionScale, int decimals) {
        super(labelRes, scale, 0);
        this.labelRes = labelRes;
        this.scale = scale;
        this.fractionScale = fractionScale;
        this.unitSymbolRes = unitSymbolRes;
        this.fractionSymbolRes = fractionSymbolRes;
        this.decimals = decimals;
    }

    private void loadStrings(Context context) {
        if (label != null) {
            return;
        }
        label = context.getString(labelRes);
        unitSymbol = context.getString(unitSymbolRes);
        fractionSymbol = context.getString(fractionSymbolRes);
    }

    @Override
    public int labelRes() {
        return labelRes;
    }

    @Override
    public String format(Context context, float value, UnitStyle style) {
        loadStrings(context);
        float unit = (float) floor(value * scale);
        // With scale 1 and fractionScale 12, the value 5.99 gives unit 5 and fraction round(11.88)
        // = 12. That reaches the carry limit, so the result becomes 6 and 0.
        float fraction = (float) round((value * scale - unit) / scale * fractionScale);
        if (fraction >= round(fractionScale / scale)) {
            unit += 1;
            fraction = 0;
        }
        String result;
        // GRAPH_SALE puts no space between each number and its symbol.
        if (style == UnitStyle.GRAPH_SALE) {
            var format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(0);
            result = format.format(unit) + unitSymbol + " " + format.format(fraction) + fractionSymbol;
        } else {
            var format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(0);
            result = format.format(unit) + ' ' + unitSymbol + " " + format.format(fraction) + " " + fractionSymbol;
        }
        return result;
    }

    @Override
    public int maxDigits() {
        // Counts the decimal digits in decimals, e.g. 12 gives 2 and 0 gives 0.
        int digits = 0;
        int decimals = this.decimals;
        while (decimals > 0) {
            digits += 1;
            decimals /= 10;
        }
        return digits;
    }

    @Override
    public float parse(String keys) {
        // An empty string or a lone dot gives 0; a leading or trailing dot gets a 0 added, so ".5"
        // and "5." parse. Non-numeric parts make Integer.parseInt throw NumberFormatException.
        if (keys.isEmpty() || keys.equals(".")) {
            return 0;
        }
        if (keys.startsWith(".")) {
            keys = "0" + keys;
        }
        if (keys.endsWith(".")) {
            keys = keys + "0";
        }
        var parts = keys.split("\\.");
        int unit = Integer.parseInt(parts[0]);
        int fraction = parts.length == 1 ? 0 : Integer.parseInt(parts[1]);
        float unitValue = unit / scale;
        float fractionValue = fraction / fractionScale;
        Log.d("keys", "keys=" + keys + ", v[0]=" + parts[0] + ", v[1]=" + (parts.length < 2 ? "N/A" : parts[1]) + ";" +
                " v1=" + unitValue + ", v2=" + fractionValue);
        // With scale 1 and fractionScale 12, "5.7" gives 5 + 7/12. "5.13" would push the fraction
        // past one unit, so it is capped just below it and the result is 5.999.
        return unitValue + (fractionValue > 1 / scale ? 1 / scale - .001f : fractionValue);
    }
}
