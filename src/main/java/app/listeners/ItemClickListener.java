/*
 * Callback for a click on a form item.
 */
package app.listeners;

import app.forms.Item;

public interface ItemClickListener {
	void onItemClick(Item item);
}
