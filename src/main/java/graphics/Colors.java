package graphics;

import androidx.core.graphics.ColorUtils;

public abstract class Colors {

    /** The colour with the given alpha (0..255). */
    public static int withAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
