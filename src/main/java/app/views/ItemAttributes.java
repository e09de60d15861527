package app.views;

import app.forms.Item;

/** Layout attributes of an {@link Item}. */
public class ItemAttributes {

	private final Item item;
	private int size;

	public ItemAttributes(Item item) {
		this.item = item;
	}

	/**
	 * Overwrites any earlier size; the value is not checked.
	 */
	public void setSize(int size) {
		this.size = size;
	}
}
