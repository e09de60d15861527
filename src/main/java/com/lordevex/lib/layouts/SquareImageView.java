/*
 * Draws one Drawable stretched to its padded area and always measures itself square. setDrawable
 * installs the drawable and registers this view as its callback. For an AnimationDrawable it also
 * starts the animation shortly afterwards. scheduleDrawable then counts the animation's schedule
 * requests and stops the animation after a bounded number of them.
 */
package com.lordevex.lib.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import measure.MeasureSpecs;

public class SquareImageView extends View {
	private Drawable drawable;
	/**
	 * Number of scheduleDrawable calls for an AnimationDrawable since the last setDrawable.
	 */
	private int scheduleCount = 0;
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(drawable != null){
			// Bounds are reset on every draw, so size or padding changes need no other handling.
			drawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			drawable.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//If the height is being forced then square it to that
		if(MeasureSpecs.getSize(heightMeasureSpec) > 0){
			// Uses the height spec's size whatever its mode, so the width spec plays no part here.
			setMeasuredDimension(MeasureSpecs.getSize(heightMeasureSpec),MeasureSpecs.getSize(heightMeasureSpec));
		}else{
			//If height isn't being forced then square it to super's measured height
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int size = getMeasuredHeight();
			setMeasuredDimension(size, size);
		}
	}
	
	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		//Stop an animation drawable once it has been scheduled more than three times its frame count
		super.scheduleDrawable(who, what, when);
		
		if(who instanceof AnimationDrawable){
			scheduleCount++;
			// With 4 frames the limit is 12, so stop is called from the 13th counted call onward.
			if(scheduleCount > (((AnimationDrawable)who).getNumberOfFrames() * 3)){
				try{
					((AnimationDrawable)who).stop();
				}catch(Exception e)
				{
					
				}
			}
		}
	}
	
	public void setDrawable(int resourceId){
		setDrawable(ResourcesCompat.getDrawable(getResources(), resourceId, null));
	}
	
	public void setDrawable(Drawable drawable){
		this.drawable = drawable;
		// Resetting the counter gives each new drawable its own budget of schedule calls.
		scheduleCount = 0;
		if(drawable instanceof AnimationDrawable){
			// The start is posted to this view's message queue with a 100 ms delay rather than run
			// inline.
			postDelayed(() -> {
				startDrawableAnimation(drawable);
			}, 100L);
		}
		// Registering as callback routes the drawable's invalidate and schedule requests to this
		// view.
		drawable.setCallback(this);
		invalidate();
	}

	private static void startDrawableAnimation(Drawable drawable){
		try{
			((AnimationDrawable)drawable).start();
		}catch(Exception e){
		}
	}
	
	/**
	 * Applies to the current drawable, so setDrawable must have been called first.
	 */
	public void setColorFilter(ColorMatrixColorFilter colorFilter){
		drawable.setColorFilter(colorFilter);
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting the own drawable lets its invalidations and animation frames take effect on
		// this view.
		return super.verifyDrawable(who) || (who == drawable);
	}
}
