/*
 * Base of every form element. It holds the Android view that renders the item, an int id that
 * starts at -1, an optional parent, a theme style, and click and change listeners. setView stores
 * the item in the view's tag, and the shared click handler reads that tag back to hand the item to
 * the click listener. Styles are resolved up the parent chain, so a child without its own style
 * uses its nearest ancestor's. Subclasses must return this from getSelf, and the constructor
 * checks that they do.
 */
package app.forms;

import android.content.Context;
import android.view.View;

import app.animation.ViewDecorator;
import app.display.AnimationType;
import app.display.VisibilityState;
import app.listeners.ItemChangeListener;
import app.listeners.ItemClickListener;
import app.metrics.ThemeMetrics;
import app.views.ItemAttributes;
import com.lordevex.blood.pressure.R;

public abstract class Item {

	private final Context context;
	private final ItemAttributes attributes;
	private ThemeMetrics style;
	private Item parent;
	private View view;
	private int itemId = -1;

	private ItemClickListener clickListener;
	private ItemChangeListener changeListener;

	Item(Context context) {
		// getSelf runs here before any subclass constructor body, so it must return this without
		// relying on subclass fields. The check below throws at once if it returns anything else.
		this.attributes = new ItemAttributes(getSelf());
		this.context = context;
		if (getSelf() != this) throw new RuntimeException("getSelf has returned an invalid value for [" + getClass().getSimpleName() + "]");
	}

	void setStyle(ThemeMetrics style) {
		this.style = style;
	}

	/** returns null if no parent layout is found */
	public ListLayout findParentLayout() {
		Item parent = this.parent;
		// Starts at the parent, so a ListLayout never finds itself. Returns null when no ancestor
		// is a ListLayout.
		while (parent != null && !(parent instanceof ListLayout)) {
			parent = parent.parent;
		}
		return (ListLayout)parent;
	}

	public final Item setClickAction(final Runnable responder) {
		if (responder == null) {
			setClickListener(null);
		} else {
			setClickListener(item -> invokeRunnable(responder, item));
		}
		return getSelf();
	}

	private static void invokeRunnable(Runnable responder, Item item) {
		responder.run();
	}

	public final Item setClickListener(ItemClickListener listener) {
		clickListener = listener;
		View view = getView();
		// The view must already be set, normally by the subclass constructor through setView.
		if (view == null) throw new RuntimeException("getView returns null in " + getClass().getName());
		// A null listener also detaches the shared handler from the view.
		view.setOnClickListener(listener == null ? null : clickHandler);
		return getSelf();
	}

	public Item setChangeListener(ItemChangeListener listener) {
		changeListener = listener;
		return getSelf();
	}

	protected abstract Item getSelf();

	static ItemClickListener getClickListener(Item item) {
		return item.clickListener;
	}

	private final View.OnClickListener clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (clickListener != null) {
				// The tag holds the item stored by setView, so the listener gets the clicked item,
				// not the view.
				clickListener.onItemClick((Item) v.getTag());
			}
		}
	};

	public Context getContext() {
		return context;
	}

	void setView(View view) {
		if (view == null) {
			throw new RuntimeException("setView() called with 'null' value");
		}
		this.view = view;
		view.setTag(this); // Put a reference to ourself in the View tag, in order to retrieve it later when needed
	}

	public int getId() {
		return itemId;
	}

	public ItemAttributes getAttributes() {
		return attributes;
	}

	public Item setVisibility(VisibilityState state) {
		getView().setVisibility(state.value);
		return getSelf();
	}

	public Item notifyChanged() {
		if (changeListener != null)
			changeListener.onItemChanged(getSelf());
		return getSelf();
	}

	public Item animate(AnimationType action) {
		View view = getView();
		if (view == null) throw new RuntimeException("getView returns null in " + getClass().getName());
		// Any other value leaves the view untouched.
		switch (action) {
			case ValueChangedAnim:
				ViewDecorator.playValueChangedAnim(view, R.drawable.button_clean);
				break;
			case NegativeBlink:
				ViewDecorator.playNegativeBlink(view, R.drawable.button_clean);
				break;
		}
		return getSelf();
	}

	public View getView() {
		return view;
	}

	void setId(int id) {
		this.itemId = id;
	}

	ThemeMetrics getStyle() {
		// Example: a child with no style under a ListLayout created with style S returns S. With
		// no styled ancestor at all, the result is null.
		if (style != null)
			return style;
		// No style defined for this item; inherit from parent
		return parent == null ? null : parent.getStyle();
	}

	void setParent(Item parent) {
		this.parent = parent;
	}
}
