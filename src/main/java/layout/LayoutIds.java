/*
 * Exposes one fixed integer, layoutId, set once in a static initializer.
 */
package layout;

public abstract class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2131755037;
    }
}
