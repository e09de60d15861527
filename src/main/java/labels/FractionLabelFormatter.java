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
        var v = keys.split("\\.");
        int v0 = Integer.parseInt(v[0]);
        int v1 = v.length == 1 ? 0 : Integer.parseInt(v[1]);
        float v1f = v0 / scale;
        float v2f = v1 / fractionScale;
        Log.d("keys", "keys=" + keys + ", v[0]=" + v[0] + ", v[1]=" + (v.length < 2 ? "N/A" : v[1]) + ";" +
                " v1=" + v1f + ", v2=" + v2f);
        return v1f + (v2f > 1 / scale ? 1 / scale - .001f : v2f);
    }
}
