/*
 * Arranges six child tiles in a centered grid of two columns and three rows of equal square cells.
 * onMeasure measures every child without constraints and sizes one cell from the largest child
 * dimension plus padding. onLayout then splits the measured size into cells and places each child
 * index in a fixed cell through layoutTile.
 */
package com.lordevex.lib.fragments.internal.xml;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lordevex.blood.pressure.R;

import measure.MeasureSpecs;

public class MenuTilesLayout_Vertical extends ViewGroup {
	/**
	 * Space added on each side of the largest child dimension when sizing a cell, read once from
	 * the tile_padding dimension resource.
	 */
	private final int tilePadding;
	
	public MenuTilesLayout_Vertical(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public MenuTilesLayout_Vertical(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		tilePadding = (int) getResources().getDimension(R.dimen.tile_padding);
	}
	
	private void layoutTile(int index, int x, int y, int left, int tileWidth, int top, int tileHeight){
		View currentTile = getChildAt(index);
		// x is the column and y the row; the tile is stretched to fill its whole cell, not kept at
		// its measured size.
		left += x * tileWidth;
		top += y * tileHeight;
		currentTile.layout(left, top, left + tileWidth, top + tileHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		// Centers the grid when the final size differs from the measured one, e.g. measured 168
		// high in a 200 high view gives top 16.
		int left = (getWidth() - width) / 2;
		int top = (getHeight() - height) / 2;

		width /= 2;
		height /= 3;

		int index = 0;

		// Children fill column by column: indexes 0, 1, 2 down the left column, then 3, 4, 5 down
		// the right.
		layoutTile(index++, 0, 0, left, width, top, height);
		layoutTile(index++, 0, 1, left, width, top, height);
		layoutTile(index++, 0, 2, left, width, top, height);
		layoutTile(index++, 1, 0, left, width, top, height);
		layoutTile(index++, 1, 1, left, width, top, height);
		layoutTile(index++, 1, 2, left, width, top, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;

		//Find max of all children's width and height
		for(int index = 0; index < getChildCount(); index++){
			View currentTile = getChildAt(index);
			currentTile.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);
			width = Math.max(width, currentTile.getMeasuredWidth());
			// Taking the larger of width and height makes the cell square; a largest side of 40
			// with padding 8 gives a 56 cell and a wanted size of 112 by 168.
			width = Math.max(width, currentTile.getMeasuredHeight());
		}
		width += tilePadding * 2;

		int compWidth = width * 2;
		int compHeight = width * 3;

		setMeasuredDimension(MeasureSpecs.resolveSize(compWidth, widthMeasureSpec), MeasureSpecs.resolveSize(compHeight, heightMeasureSpec));
	}

}
