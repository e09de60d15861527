package app.views;

/** Places the children of a {@link ListContainer} in place of its own linear layout. */
public interface CustomLayout {
	void layoutChildren(ListContainer container, int width, int height);
}
