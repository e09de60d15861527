/*
 * Places an image child and a text child side by side, with the image forced square to the text's
 * unwrapped height. onMeasure sizes the text first and derives the image size from it. It then
 * either keeps both on one line or takes the parent width and remeasures the text into the
 * remaining space so it can wrap. onLayout expects exactly two children: child 0 is the image and
 * child 1 the text.
 */
package com.lordevex.lib.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import measure.MeasureSpecs;

public class HorizontalLayout extends ViewGroup{

    public HorizontalLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public HorizontalLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With any other count nothing is positioned; onMeasure throws for more than two children
        // and uses the default ViewGroup measuring for fewer.
        if(getChildCount() != 2){
            return;
        }

        View imageView = getChildAt(0);
        View textView = getChildAt(1);

        int currentLeft = getPaddingLeft();

        //Layout the ImageView
        int imageViewTop = getPaddingTop() + ((getHeight() - getPaddingTop() - getPaddingBottom() - imageView.getMeasuredHeight()) / 2);

        imageView.layout(currentLeft, imageViewTop, currentLeft + imageView.getMeasuredWidth(), imageViewTop + imageView.getMeasuredHeight());

        // The text starts right after the image and spans the full height inside the padding,
        // whatever its measured height.
        currentLeft += imageView.getMeasuredWidth();

        //Layout the TextView
        textView.layout(currentLeft, getPaddingTop(), currentLeft + textView.getMeasuredWidth(), getHeight() - getPaddingBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(getChildCount() > 2){
            throw new UnsupportedOperationException("Max 2 direct children");
        }else if(getChildCount() < 2){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        View imageView = getChildAt(0);
        View textView = getChildAt(1);

        textView.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);

        // The text's unconstrained height becomes both the width and the height of the image.
        final int imageViewSize = textView.getMeasuredHeight();

        int imageViewSpec = MeasureSpecs.makeMeasureSpec(imageViewSize, View.MeasureSpec.EXACTLY);
        imageView.measure(imageViewSpec, imageViewSpec);

        int compWidth = imageViewSize + textView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        // Single-line case, e.g. text 200 by 40, padding 10 on all sides and an upper bound of
        // 400: compWidth 260 fits, so the result is 260 by 60.
        if(MeasureSpecs.isAtMost(widthMeasureSpec) && compWidth <= MeasureSpecs.getSize(widthMeasureSpec)){
            //Fit both views on a single line
            int compHeight  = imageViewSize + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(compWidth, compHeight);
        }else{
            //Otherwise use existing width and wrap the height
            int availableWidth = MeasureSpecs.getSize(widthMeasureSpec) - imageViewSize - getPaddingLeft() - getPaddingRight();
            textView.measure(
                    MeasureSpecs.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
                    MeasureSpecs.UNSPECIFIED);

            int compHeight = getPaddingTop() + Math.max(imageViewSize, textView.getMeasuredHeight()) + getPaddingBottom();
            setMeasuredDimension(MeasureSpecs.getSize(widthMeasureSpec),compHeight);
        }
    }
}
