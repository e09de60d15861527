package tools;

import androidx.core.graphics.ColorUtils;

public abstract class ColourUtils {

    /** The colour with the given alpha (0..255). */
    public static int shade(int colour, int alpha) {
        return ColorUtils.setAlphaComponent(colour, alpha);
    }
}
