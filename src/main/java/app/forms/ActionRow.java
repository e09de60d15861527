/*
 * Wraps a content Item in a custom ViewGroup and adds square icon buttons to its left and right
 * sides. addAction creates each button, appends it to the left or right list and adds it to the
 * container. ActionLayout.onMeasure gives every action one shared square size and gives the
 * content the remaining width. onLayout places the left actions from the left edge and the right
 * actions from the right edge, then puts the content in the gap between them.
 */
package app.forms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lordevex.blood.pressure.R;
import com.lordevex.lib.forms.internal.AnimatedDrawableView;

import measure.MeasureSpecs;
import app.util.Density;

import java.util.ArrayList;

public class ActionRow extends Item {

	private final ViewGroup container;
	private Item content;
	private final int actionSize;
	private final ArrayList<AnimatedDrawableView> leftActions = new ArrayList<>();
	private final ArrayList<AnimatedDrawableView> rightActions = new ArrayList<>();

	public interface ActionListener {
		void onAction(int actionId);
	}

	public ActionRow(Context context, Item content) {
		super(context);

		this.container = new ActionLayout(getContext());
		if (!this.container.isInEditMode())
			this.container.setBackgroundResource(R.drawable.button_clean);

		super.setView(this.container);

		this.content = content;
		this.content.getView().setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.container.addView(this.content.getView());

		// A size of 0 is handled in onMeasure, which then uses the content's natural height as the
		// action size.
		this.actionSize = Density.getActionSize(getContext());
	}

	/**
	 * The clicked view is accepted but never used; only the id reaches the listener.
	 */
	private static void dispatchAction(ActionListener action, int actionId, View v) {
		action.onAction(actionId);
	}

	private class ActionLayout extends ViewGroup {
		public ActionLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final View contentView = ActionRow.this.content.getView();
			int size = ActionRow.this.actionSize;
			if (size == 0) {
				// no configured action size: use the content's natural height
				contentView.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);
				size = contentView.getMeasuredHeight();
			}

			// Each action takes size pixels of width. For example, a 400 px width spec, two
			// actions and size 48 give the content exactly 304 px. With a 150 px spec the result
			// would be 54, which is raised to the 100 px floor, so the measured width (196) goes
			// past the spec.
			int totalActions = ActionRow.this.leftActions.size()
					+ ActionRow.this.rightActions.size();

			if (MeasureSpecs.hasSize(widthMeasureSpec))
				contentView.measure(MeasureSpecs.exactly(Math.max(100,
								MeasureSpecs.getSize(widthMeasureSpec) - totalActions * size)),
						MeasureSpecs.UNSPECIFIED);
			else
				contentView.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);

			int width = 0;

			width += totalActions * size;

			width += contentView.getMeasuredWidth();

			int contentHeight = contentView.getMeasuredHeight();

			// The row is at least one action tall, and every action is stretched to the full row
			// height.
			int height = Math.max(contentHeight, size);

			for (AnimatedDrawableView view : leftActions)
				view.measure(MeasureSpecs.exactly(size), MeasureSpecs.exactly(height));

			for (AnimatedDrawableView view : rightActions)
				view.measure(MeasureSpecs.exactly(size), MeasureSpecs.exactly(height));

			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			final View content = ActionRow.this.content.getView();

			int width = getWidth();
			int left = 0;

			for (AnimatedDrawableView view : leftActions) {
				int viewWidth = view.getMeasuredWidth();
				view.layout(left,
						0,
						left + viewWidth,
						view.getMeasuredHeight());
				left += viewWidth;
			}

			int edge = width;
			// Right actions are placed inward from the right edge in the order they were added, so
			// the first one added sits at the far right.
			for (AnimatedDrawableView view : rightActions) {
				int viewWidth = view.getMeasuredWidth();
				view.layout(edge - viewWidth,
						0,
						edge,
						view.getMeasuredHeight());
				edge -= viewWidth;
			}

			int contentHeight = content.getMeasuredHeight();
			// Content taller than the row is aligned to the top. Shorter content is centred: a 60
			// px row with 40 px content gives padding 10, so it spans 10 to 50.
			if (contentHeight >= getHeight()) {
				content.layout(left,
						0,
						edge,
						contentHeight);
			} else {
				int padding = (getHeight() - contentHeight) / 2;
				content.layout(left,
						padding,
						edge,
						getHeight() - padding);
			}
		}
	}

	/**
	 * Only the row itself and its direct content are checked; action views are never searched.
	 */
	public Item findActionById(int id) {
		if (getId() == id)
			return this;
		if (this.content.getId() == id)
			return this.content;
		return null;
	}

	public void setContent(Item widget) {
		this.container.removeView(this.content.getView());

		this.content = widget;

		// Index 0 keeps the content as the first child, ahead of the action views. The new
		// widget's layout params are left as they are.
		this.container.addView(this.content.getView(),
				0);
	}

	public AnimatedDrawableView addAction(final int actionId,
	                                           int drawableId,
	                                           ActionButton.ActionSide actionSide,
	                                           final ActionListener action) {
		int padding = getStyle().getPadding();

		// A null listener leaves the action view with no click listener.
		final View.OnClickListener onClickListener = (action == null)
				? null
				: v -> ActionRow.dispatchAction(action, actionId,v);

		AnimatedDrawableView result = new AnimatedDrawableView(getContext(),
				drawableId,
				padding,
				onClickListener);

		// The action id is stored as a keyed tag, using a drawable resource id as the key.
		result.setTag(R.drawable.bg_action_normal,
				actionId);
		(actionSide == ActionButton.ActionSide.LEFT ? this.leftActions : this.rightActions).add(result);
		this.container.addView(result);

		return result;
	}

	public Item getContent() {
		return this.content;
	}

	@Override
	public ActionRow getSelf() {
		return this;
	}
}
