package app.forms;

/** Groups items with a header and a footer while still being a single child. */
public abstract class ItemGroup extends CompositeItem {

	/**
	 * Passes a null context, so getContext() returns null for groups.
	 */
	protected  ItemGroup() {
		super(null);
	}

	/** Adds the header item of this group. */
	public abstract ItemGroup addHeader(Item item);

	/** Adds the footer item of this group. */
	public abstract ItemGroup addFooter(Item item);
}
