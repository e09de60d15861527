package graphics;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Drawables made from a colour.
 */
public abstract class IconProvider {

    /** A plain rounded tile in the colour. */
    public static Drawable getIcon(int colour) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(colour);
        drawable.setCornerRadius(8);
        return drawable;
    }

    /** A gradient from the colour to transparent. */
    public static Drawable createGradient(int colour, GradientDrawable.Orientation orientation) {
        return new GradientDrawable(orientation, new int[] {colour, Color.TRANSPARENT});
    }
}
