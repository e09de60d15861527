/*
 * Exposes one fixed integer, styleId, set once in a static initializer.
 */
package theme;

public abstract class ThemeIds {
    public static final int styleId;

    static {
        styleId = 2130968881;
    }
}
