package labels;

import static java.lang.Math.floor;
import static java.lang.Math.round;

import android.content.Context;
import android.util.Log;
import formatting.LabelFormatter;
import java.text.NumberFormat;

public class FractionLabelFormatter extends LabelFormatter {
    private final int labelResA;
    private final float scale;
    private final float fractionScale;
    private final int labelResB;
    private final int labelResC;
    private final int decimals;
    private String prefix;
    private String unitA;
    private String unitB;

    public FractionLabelFormatter(int labelResA, int labelResB, int labelResC, float scale, float fractionScale, int decimals) {
        super(labelResA, scale, 0);
        this.labelResA = labelResA;
        this.scale = scale;
        this.fractionScale = fractionScale;
        this.labelResB = labelResB;
        this.labelResC = labelResC;
        this.decimals = decimals;
    }

    private void loadStrings(Context context) {
        if (prefix != null) {
            return;
        }
        prefix = context.getString(labelResA);
        unitA = context.getString(labelResB);
        unitB = context.getString(labelResC);
    }

    @Override
    public int labelRes() {
        return labelResA;
    }

    @Override
    public String format(Context context, float value, UnitStyle style) {
        loadStrings(context);
        float unit = (float) floor(value * scale);
        float fraction = (float) round((value * scale - unit) / scale * fractionScale);
        if (fraction >= round(fractionScale / scale)) {
            unit += 1;
            fraction = 0;
        }
        String result;
        if (style == UnitStyle.GRAPH_SALE) {
            var format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(0);
            result = format.format(unit) + unitA + " " + format.format(fraction) + unitB;
        } else {
            var format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(0);
            result = format.format(unit) + ' ' + unitA + " " + format.format(fraction) + " " + unitB;
        }
        return result;
    }

    @Override
    public int maxDigits() {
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
        return unitValue + (fractionValue > 1 / scale ? 1 / scale - .001f : fractionValue);
    }
}
