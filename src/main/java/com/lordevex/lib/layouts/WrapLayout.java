/*
 * Lays out children along the LinearLayout orientation in three groups. Children with gravity
 * START are packed from the start edge, children with gravity END are packed against the end edge,
 * and at most one other child fills the space between. onMeasure sorts the children into
 * startViews, endViews and centerView, measures the start and end children, gives the center child
 * a spec built from what remains, and computes its own size. onLayout reads those same lists, so
 * it relies on a measure pass having run first.
 */
package com.lordevex.lib.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import measure.MeasureSpecs;

public class WrapLayout extends LinearLayout{
	/**
	 * Rebuilt on every measure pass and read by onLayout.
	 */
	private final ArrayList<View> startViews = new ArrayList<>();
	private final ArrayList<View> endViews = new ArrayList<>();

	private View centerView = null;

	View[] viewSlots = new View[2];

	public WrapLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	private void measureChildSized(View child, boolean isHorizontal, int childWidth, int childHeight){
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// A positive layout width or height replaces the passed spec with an exact size;
		// MATCH_PARENT and WRAP_CONTENT are negative and keep the passed spec.
		childWidth = lp.width > 0 ? MeasureSpecs.makeMeasureSpec(MeasureSpecs.getSize(lp.width), View.MeasureSpec.EXACTLY) : childWidth;
		childHeight = lp.height > 0 ? MeasureSpecs.makeMeasureSpec(MeasureSpecs.getSize(lp.height), View.MeasureSpec.EXACTLY) : childHeight;

		child.measure(childWidth, childHeight);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		boolean vertical = getOrientation() != HORIZONTAL;

		int startX = getPaddingLeft();
		int startY = getPaddingTop();
		int endX = getPaddingRight();
		int endY = getPaddingBottom();

		int currentStartX = startX;
		// The start and end positions move toward each other as children are placed, leaving the
		// remainder for the center child.
		int currentEndX = getWidth() - endX;
		int currentStartY = startY;
		int currentEndY = getHeight() - endY;

		if (vertical) {
			int index;
			// Vertical: each start child spans the full inner width and stacks downward by its
			// measured height.
			for (index = 0; index < startViews.size(); index++) {
				View child = startViews.get(index);
				child.layout(startX, currentStartY, currentEndX, currentStartY + child.getMeasuredHeight());
				currentStartY += child.getMeasuredHeight();
			}

			// Walking backwards from the end edge keeps end children in child order, with the last
			// one nearest the bottom.
			for (index = endViews.size() - 1; index >= 0; index--) {
				View child = endViews.get(index);
				child.layout(startX, currentEndY - child.getMeasuredHeight(), currentEndX, currentEndY);
				currentEndY -= child.getMeasuredHeight();
			}

			// The center child fills whatever lies between the two stacks, regardless of its
			// measured height.
			if (centerView != null)
				centerView.layout(startX, currentStartY, currentEndX, currentEndY);
		} else { //HORIZONTAL
			int index;
			// Horizontal, e.g. inner width 300, start child A 50 wide, end children B then C of 40
			// and 60: A at 0-50, C at 240-300, B at 200-240 and the center at 50-200.
			for (index = 0; index < startViews.size(); index++) {
				View child = startViews.get(index);
				layoutChild(child, currentStartX, startY, currentStartX + child.getMeasuredWidth(), currentEndY);
				currentStartX += child.getMeasuredWidth();
			}

			for (index = endViews.size() - 1; index >= 0; index--) {
				View child = endViews.get(index);
				layoutChild(child, currentEndX - child.getMeasuredWidth(), startY, currentEndX, currentEndY);
				currentEndX -= child.getMeasuredWidth();
			}

			if (centerView != null)
				centerView.layout(currentStartX, startY, currentEndX, currentEndY);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Clearing first keeps children from being collected twice across repeated measure passes.
		centerView = null;
		startViews.clear();
		endViews.clear();

		for(int index = 0; index < getChildCount(); index++){
			View child = getChildAt(index);
			LayoutParams params = (LayoutParams) child.getLayoutParams();

			// Gravity is compared exactly, so a combined value such as START with a vertical flag
			// goes to the center slot.
			switch(params.gravity){
				case Gravity.START:{
					startViews.add(child);
					break;
				}
				case Gravity.END:{
					endViews.add(child);
					break;
				}
				default:{
					if(centerView != null){
						// A second child outside START and END is rejected with a
						// RuntimeException.
						throw new RuntimeException("Only 1 element with gravity different than START or END.");
					}
					centerView = child;
				}
			}
		}

		boolean horizontal = getOrientation() == HORIZONTAL;

		// Start and end children are unconstrained along the orientation axis and get the parent's
		// spec across it.
		int childWidthSpec = horizontal ? MeasureSpecs.UNSPECIFIED : widthMeasureSpec;
		int childHeightSpec = horizontal ? heightMeasureSpec : MeasureSpecs.UNSPECIFIED;


		int myWidthSize = getPaddingLeft() + getPaddingRight();
		int myHeightSize = getPaddingTop() + getPaddingBottom();

		for (int index = 0; index < startViews.size(); index++) {
			View child = startViews.get(index);
			measureChildSized(child, horizontal, childWidthSpec, childHeightSpec);
			myWidthSize += child.getMeasuredWidth();
			// Both sums grow, but only the one along the orientation axis is used below.
			myHeightSize += child.getMeasuredHeight();
		}
		for (int index = 0; index < endViews.size(); index++) {
			View child = endViews.get(index);
			measureChildSized(child, horizontal, childWidthSpec, childHeightSpec);
			myWidthSize += child.getMeasuredWidth();
			myHeightSize += child.getMeasuredHeight();
		}

		//Spec for the center view along the orientation axis
		int centerSpec = horizontal ? MeasureSpecs.resolveWrapSize(widthMeasureSpec, myWidthSize) : MeasureSpecs.resolveWrapSize(heightMeasureSpec, myHeightSize);

		// Cross-axis spec for the center child: the parent's height spec when horizontal and its
		// width spec when vertical; both variables hold the same value.
		childWidthSpec = horizontal ? heightMeasureSpec : widthMeasureSpec;
		childHeightSpec = horizontal ? heightMeasureSpec : widthMeasureSpec;

		if (centerView != null) {
			if (horizontal) {
				centerView.measure(centerSpec, childWidthSpec);
				myWidthSize += centerView.getMeasuredWidth();
			} else {
				centerView.measure(childHeightSpec, centerSpec);
				myHeightSize += centerView.getMeasuredHeight();
			}
		}

		if(horizontal){
			// An exact parent width takes precedence over the summed widths.
			if (MeasureSpecs.isExactly(widthMeasureSpec))
				myWidthSize = MeasureSpecs.getSize(widthMeasureSpec);
			int compWidth = myWidthSize;
			int compHeight = MeasureSpecs.getSize(heightMeasureSpec);
			if(MeasureSpecs.isExactly(heightMeasureSpec)){
				setMeasuredDimension(compWidth, compHeight);
			}else{
				//Fill height with largest child
				int newHeight = 0;
				// The tallest child, the center child included, plus vertical padding sets the
				// height.
				for(int index = 0; index < getChildCount(); index++){
					newHeight = Math.max(newHeight, getChildAt(index).getMeasuredHeight());
				}
				setMeasuredDimension(compWidth, newHeight + getPaddingTop() + getPaddingBottom());
			}
		}else{
			// Vertical mirrors the horizontal case: summed heights unless the height is exact, and
			// the widest child plus padding when the width is not exact.
			int compWidth = MeasureSpecs.getSize(widthMeasureSpec);
			int compHeight = myHeightSize;
			if(MeasureSpecs.isExactly(heightMeasureSpec))
				compHeight = MeasureSpecs.getSize(heightMeasureSpec);
			if(MeasureSpecs.isExactly(widthMeasureSpec)){
				setMeasuredDimension(compWidth, compHeight);
			}else{
				//Fill width with largest child
				int newWidth = 0;
				for(int index = 0; index < getChildCount(); index++){
					newWidth = Math.max(newWidth, getChildAt(index).getMeasuredWidth());
				}
				setMeasuredDimension(newWidth + getPaddingLeft() + getPaddingRight(), compHeight);
			}
		}
	}

	/**
	 * Forwards the edges directly to View.layout; only the horizontal branch of onLayout calls it.
	 */
	private void layoutChild(View child, int left, int top, int right, int bottom){
		child.layout(left, top, right, bottom);
	}
}
