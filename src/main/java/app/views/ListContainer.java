package app.views;

import android.content.Context;
import android.widget.LinearLayout;

import app.forms.ListLayout;

/** The view of a {@link ListLayout}: its items one after the other, unless a {@link CustomLayout} places them. */
public class ListContainer extends LinearLayout {

	private CustomLayout customLayout;

	public ListContainer(Context context, ListLayout.Orientation orientation) {
		super(context);
		setOrientation(orientation == ListLayout.Orientation.Vertical ? VERTICAL : HORIZONTAL);
	}

	public void setCustomLayout(CustomLayout customLayout) {
		this.customLayout = customLayout;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (customLayout == null) {
			super.onLayout(changed, l, t, r, b);
		} else {
			customLayout.layoutChildren(this, r - l, b - t);
		}
	}
}
