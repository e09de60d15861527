/*
 * Base for items that keep an ordered list of child items and mirror it into child views through
 * three abstract hooks, which subclasses implement against their container view. Adding, removing
 * and clearing update the list first and then the views. notifyChanged passes a change
 * notification from this item down through every descendant. findById searches depth-first,
 * including nested composites and the wrapped actions of ActionRow children, and the typed find
 * methods cast its result.
 */
package app.forms;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeItem extends Item {

	CompositeItem(Context context) { super(context); }

	private final List<Item> children = new ArrayList<>();

	public Item clear() {
		children.clear();
		clearChildViews();
		return getSelf();
	}

	/**
	 * The index counts every child in the list, including any separators a subclass inserted on
	 * its own.
	 */
	public Item removeAt(int index) {
		children.remove(index);
		removeChildView(index);
		return getSelf();
	}

	protected abstract void clearChildViews();

	@Override
	public Item notifyChanged() {
		super.notifyChanged();
		for (int i = 0, count = children.size(); i < count; ++i) {
			Item item = children.get(i);
			item.notifyChanged();
		}
		return getSelf();
	}

	public Item addChild(Item element) {
		return insertItem(children.size(), element);
	}

	Item insertItem(int index, Item child) {
		child.setParent(this);
		children.add(child);
		insertChildView(index, child);
		return getSelf();
	}

	/**
	 * This item is checked first, then children in list order, so the first match wins when ids
	 * repeat. The method returns null when nothing matches.
	 */
	public Item findById(int id) {
		if (this.getId() == id)
			return this;

		for (int i = 0; i < children.size(); i++) {
			Item item = children.get(i);
			if (item.getId() == id) return item;
			if (item instanceof CompositeItem) { // If has children
				Item found = ((CompositeItem)item).findById(id);
				if (found != null) return found;
			}
			if (item instanceof ActionRow) { // If has actions (wrapped)
				Item found = ((ActionRow)item).findActionById(id);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Throws ClassCastException if the found item is another type, while a null result simply
	 * casts to null.
	 */
	public RadioElement findRadioElement(int id) {
		return (RadioElement)findById(id);
	}

	public CheckItem findCheckItem(int id) {
		return (CheckItem)findById(id);
	}

	public NumericInput findNumericInput(int id) {
		return (NumericInput)findById(id);
	}

	public TextElement findTextElement(int id) {
		return (TextElement)findById(id);
	}

	public ButtonElement findButtonElement(int id) {
		return (ButtonElement)findById(id);
	}

	public Item getChildAt(int index) {
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	protected abstract void insertChildView(int index, Item child);
	protected abstract void removeChildView(int index);
}
