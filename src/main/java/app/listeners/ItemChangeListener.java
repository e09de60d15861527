/*
 * A callback that is passed the Item whose value changed.
 */
package app.listeners;

import app.forms.Item;

public interface ItemChangeListener {
	void onItemChanged(Item item);
}
