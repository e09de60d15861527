/*
 * Exposes one fixed integer, styleResId, set once in a static initializer.
 */
package theme;

public abstract class StyleIds {
    public static final int styleResId;

    static {
        styleResId = 2131821653;
    }
}
