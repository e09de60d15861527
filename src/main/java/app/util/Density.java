/*
 * Converts dp values to pixels, either from the system display metrics or from a given context's
 * metrics.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;

/**
 * Conversions from dp to pixels, on the display's density.
 */
public abstract class Density {

    public static float dpToPxFloat(float dp) {
        // This uses the system resources, so it needs no context; at density 2.0, 8dp gives 16.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int dpToPx(int dp) {
        // The result is rounded to the nearest pixel, so at density 1.5, 3dp gives 4.5, which
        // rounds to 5.
        return Math.round(dpToPxFloat(dp));
    }

    /** Padding of a chart cell (8dp). */
    public static int getChartCellPadding(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
    }

    /** Size of an action icon (48dp). */
    public static int getActionSize(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics()));
    }

    public static boolean getBooleanArgument(Fragment fragment, String key) {
        Bundle arguments = fragment.getArguments();
        // This is false both when the fragment has no arguments and when the key is missing.
        return arguments != null && arguments.getBoolean(key);
    }
}
