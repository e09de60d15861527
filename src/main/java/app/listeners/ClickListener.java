package app.listeners;

import app.forms.Item;

/** An {@link ItemClickListener} that receives the clicked item as its own type. */
public interface ClickListener<T extends Item> extends ItemClickListener {
	void onClick(T item);

	@Override
	@SuppressWarnings("unchecked")
	default void onItemClick(Item item) {
		onClick((T) item);
	}
}
