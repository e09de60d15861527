/*
 * Immutable data for one tile: the id reported on click, the label and the top drawable.
 */
package tiles;

/**
 * A tile of a {@link BaseListFragment}.
 */
public class MenuEntry {

    public final int id;
    public final String title;
    public final int drawableRes;

    public MenuEntry(int id, String title, int drawableRes) {
        this.id = id;
        this.title = title;
        this.drawableRes = drawableRes;
    }
}
