/*
 * Arranges child items in a vertical or horizontal ListContainer, which can be wrapped in a
 * ScrollView. Its factory methods build each kind of element with this layout's context and
 * resolved style, give it an id, and append it. All appends go through appendItem, which can place
 * an automatic separator before a non-divider item that follows another non-divider item. The
 * inner container, not the scroll wrapper, is what the CompositeItem view hooks add child views to
 * and remove them from.
 */
package app.forms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.forms.DividerElement.DividerStyle;
import app.metrics.ThemeMetrics;
import app.views.CustomLayout;
import app.views.ListContainer;

/** A linear list of {@link Item}s, displayed either vertically or horizontally. */
public class ListLayout extends CompositeItem {

	/**
	 * Always the ListContainer itself. When the layout is scrollable, getView returns the
	 * ScrollView instead.
	 */
	private final ListContainer layoutView;
	private final boolean vertical;
	private final DividerStyle separatorStyle;
	/**
	 * Becomes true after a non-divider item is appended and false after a DividerElement.
	 * Automatic separators leave it unchanged.
	 */
	private boolean lastWasSeparator;

	ListLayout(Context context, ThemeMetrics style, Orientation orientation, boolean scrollable, DividerStyle separatorStyle) {
		super(context);
		super.setStyle(style);
		this.separatorStyle = separatorStyle;
		layoutView = new ListContainer(context, orientation);
		layoutView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Tags the inner container with this layout as well, because setView tags only the
		// ScrollView when scrolling is on.
		layoutView.setTag(this);
		vertical = orientation == Orientation.Vertical;

		if (scrollable) {
			ScrollView scrollView = new ScrollView(context);
			scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			scrollView.addView(layoutView);
			super.setView(scrollView);
		} else {
			super.setView(layoutView);
		}
	}

	@Override
	public ListLayout getSelf() {
		return this;
	}

	private ListLayout newNestedLayout(Orientation orientation, boolean scrollable, DividerStyle separatorStyle) {
		// The new layout gets this layout's resolved style, which may come from an ancestor.
		ListLayout layout = new ListLayout(getContext(), getStyle(), orientation, scrollable, separatorStyle);
		appendItem(layout);
		return layout;
	}

	public CheckItem addCheck(int labelResId) {
		CheckItem item = new CheckItem(getContext(), getStyle(), labelResId);
		item.setId(labelResId);
		appendItem(item);
		return item;
	}

	public CheckItem addLabeledCheck(int labelResId, boolean initialChecked, CheckItem.ToggleListener listener) {
		// The checkbox gets id 0, not the label id. setChecked runs before any listener is
		// attached, so the initial state triggers no toggle callback.
		return addCheck(0).setLabelResource(labelResId).setChecked(initialChecked).setToggleListener(listener);
	}

	/** Add a horizontal layout as a child, if this is a vertical layout, and vice versa. */
	public ListLayout addNestedLayout() {
		// Example: calling this on a vertical layout yields a non-scrolling horizontal child
		// layout without separators.
		return addScrollableLayout(vertical ? Orientation.Horizontal : Orientation.Vertical, false);
	}

	public ListLayout addOrientedLayout(Orientation orientation) {
		return addScrollableLayout(orientation, false);
	}

	public ListLayout addScrollableLayout(Orientation orientation, boolean scrollable) {
		return newNestedLayout(orientation, scrollable, null);
	}

	public ListLayout addLayoutWithSeparators(DividerStyle separatorStyle) {
		return newNestedLayout(vertical ? Orientation.Horizontal : Orientation.Vertical, false, separatorStyle);
	}

	public ActionRow addWrapper(Item action) {
		ActionRow actionsView = new ActionRow(getContext(), action);
		appendItem(actionsView);
		return actionsView;
	}

	public ViewWrapper addView(View view) {
		ViewWrapper listItem = new ViewWrapper(getContext(), view);
		appendItem(listItem);
		return listItem;
	}

	public HeaderElement addHeader() {
		HeaderElement headerItem = new HeaderElement(getContext(), getStyle());
		appendItem(headerItem);
		return headerItem;
	}

	public NumericInput addNumericInput(int id) {
		NumericInput item = new NumericInput(getContext(), getStyle());
		item.setId(id);
		appendItem(item);
		return item;
	}

	public RadioElement addRadio(int radioId) {
		RadioElement radioItem = new RadioElement(getContext(), getStyle(), radioId);
		radioItem.setId(radioId);
		appendItem(radioItem);
		return radioItem;
	}

	public DividerElement addSeparator(DividerStyle style) {
		DividerElement sepItem = new DividerElement(getContext(), getStyle(), style, vertical);
		appendItem(sepItem);
		return sepItem;
	}

	public TextElement addTextElement(int id) {
		TextElement textItem = new TextElement(getContext(), getStyle(), id);
		textItem.setId(id);
		appendItem(textItem);
		return textItem;
	}

	public ButtonElement addIcon(int iconResId) {
		ButtonElement iconView = new ButtonElement(getContext(), getStyle(), iconResId);
		iconView.setId(iconResId);
		appendItem(iconView);
		return iconView;
	}

	/**
	 * Here labelResId becomes only the button id. Callers set the visible label themselves, as
	 * MoreMenuFragment does with setLabel.
	 */
	public ActionButton addButton(int labelResId) {
		ActionButton buttonView = new ActionButton(getContext(), getStyle());
		buttonView.setId(labelResId);
		appendItem(buttonView);
		return buttonView;
	}

	public ToggleElement addToggle(int labelResId) {
		ToggleElement toggleView = new ToggleElement(getContext(), getStyle(), labelResId);
		toggleView.setId(labelResId);
		appendItem(toggleView);
		return toggleView;
	}

	/** Add a child item; if a separator style is set, a separator is inserted between two consecutive non-separator items. */
	public ListLayout appendItem(Item item) {
		boolean currentIsSeparator = item instanceof DividerElement;
		// Example with separatorStyle set: appending A then B gives A, separator, B. Appending A,
		// a DividerElement D, then B gives A, D, B with no extra separator. With separatorStyle
		// null, no separator is ever added.
		if (lastWasSeparator && !currentIsSeparator && separatorStyle != null) {
			// Added through super.addChild, so it bypasses this method and does not change the
			// flag.
			super.addChild(new Separator(getContext(), getStyle(), separatorStyle, vertical));
		}
		lastWasSeparator = !currentIsSeparator;
		return (ListLayout)super.addChild(item);
	}

	@Override
	protected void clearChildViews() {
		layoutView.removeAllViews();
	}

	@Override
	protected void insertChildView(int index, Item child) {
		// Targets the inner container even when the layout scrolls, since a ScrollView holds only
		// one child.
		layoutView.addView(child.getView(), index);
	}

	@Override
	protected void removeChildView(int index) {
		layoutView.removeViewAt(index);
	}

	@Override
	public ListLayout insertItem(int index, Item child) {
		return (ListLayout)super.insertItem(index, child);
	}

	public void setCustomLayout(CustomLayout custom) {
		layoutView.setCustomLayout(custom);
	}

	public ViewGroup getLayoutView() {
		return layoutView;
	}

	public enum Orientation {
		Vertical,
		Horizontal
	}

	private static class Separator extends DividerElement {
		Separator(Context context, ThemeMetrics theme, DividerStyle lineStyle, boolean isVertical) {
			super(context, theme, lineStyle, isVertical);
		}
	}

}
