/*
 * Lays children out as a grid in which the child index modulo the column count picks the column.
 * onMeasure measures each child at its natural size, makes each column as wide as its widest child
 * and every row as tall as the tallest child, then shrinks or widens the columns to fit. It may
 * switch to a span mode in which the first two children of each group are placed on a row of their
 * own. onMeasure stores rowHeight and spanFirst, so onLayout relies on a measure pass having run
 * first.
 */
package app.grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import util.Logger;
import measure.MeasureSpecs;

public class ColumnLayout extends ViewGroup {

  private final boolean fixedWidth;
  private int[] columnWidths = new int[4];
  private int rowHeight;
  private boolean spanFirst;
  private boolean stretchable;

  public ColumnLayout(Context context) {
    super(context, null);
    fixedWidth = false;
    stretchable = true;
  }

  /**
   * When measure is true, the child is measured exactly at the cell size so it fills the cell; the
   * spanner and gap pass false to keep the size measured just before.
   */
  private void layoutChild(View view, int l, int t, int w, int h, boolean measure) {
    int r = l + w;
    int b = t + h;
    if (measure) {
      view.measure(
          MeasureSpecs.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
          MeasureSpecs.makeMeasureSpec(b - t, MeasureSpec.EXACTLY)
      );
    }
    view.layout(l, t, r, b);
  }

  /**
   * Reallocates only when the column count or the stretchable flag changes, or a refresh is
   * forced; the new widths stay zero until the next measure pass.
   */
  public void setColumns(int columns, boolean spanable, boolean forceRefresh) {
    Logger.check(columns > 0, "no columns");
    if (
        columns != columnWidths.length ||
        spanable != stretchable ||
        forceRefresh
    ) {
      stretchable = spanable;
      columnWidths = new int[columns];
      requestLayout();
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int spanWidth = getWidth();

    int defaultWidthSum = 0;
    for (int columnWidth : columnWidths) {
      defaultWidthSum += columnWidth;
    }

    int l, t = 0, w, h;

    // Centres the grid: with a width of 300 and column widths summing to 240, the grid starts at
    // 30.
    int offsetX =  spanFirst ?  0 : (spanWidth - defaultWidthSum) / 2;

    for (int i = 0; columnWidths.length * i < getChildCount(); i++) {
      int spanStart = columnWidths.length * i;

      // spanning row: the first two children of the group get a row of their own
      if (spanFirst) {
        View spanner = getChildAt(spanStart);
        View gap = getChildAt(spanStart + 1);

        spanner.measure(0, 0);
        if (gap != null) gap.measure(0, 0);
        l = offsetX;
        w = spanner.getMeasuredWidth();
        h = rowHeight;
        layoutChild(spanner, l, t, w, h, false);

        if (gap != null) {
          l = spanner.getRight() + 1;
          w = gap.getMeasuredWidth();
          layoutChild(gap, l, t, w, h, false);
        }
        t += rowHeight;
      }

      int index, col = 0, colStart = 0, rowOffsetX = offsetX;

      if (spanFirst) {
        colStart = 2;
        rowOffsetX = spanWidth - defaultWidthSum;
      }

      for (l = rowOffsetX, index = spanStart + colStart; index < getChildCount(); index++) {
        col = index % columnWidths.length;
        w = columnWidths[col];
        h = rowHeight;
        layoutChild(getChildAt(index), l, t, w, h, true);
        l += columnWidths[col];
      }
      t += rowHeight;
    }
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMeasured = MeasureSpecs.getSize(widthMeasureSpec);

    if (widthMeasured == 0) {
      Logger.warn("0 width allowed");
      setMeasuredDimension(100, 100);
      return;
    }

    boolean spanFirst = false;

    for (int index = 0; index < getChildCount(); index++) {
      // measure(0, 0) passes an UNSPECIFIED spec, so each child reports its natural size.
      getChildAt(index).measure(0, 0);
    }

    Arrays.fill(columnWidths, 0);

    int rowHeight = 0;
    int rows = 0;

    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);

      int width = child.getMeasuredWidth();
      int height = child.getMeasuredHeight();
      int column = index % columnWidths.length;

      columnWidths[column] = Math.max(width, columnWidths[column]);
      rowHeight = Math.max(height, rowHeight);

      if (column == 0) {
        rows++;
      }
    }

    int totalWidth = 0;
    for (int columnWidth : columnWidths) {
      totalWidth += columnWidth;
    }

    // If the overflow can be absorbed while column 0 keeps more than 30% of its width, only column
    // 0 shrinks: widths 100, 80 and 80 in 240 pixels leave column 0 at 80. Otherwise, a
    // stretchable layout drops column 0 from the width sum and doubles the row count for span
    // mode.
    if (totalWidth > widthMeasured) {
      int widthDedicatedForSpanner = columnWidths[0];
      int widthRemaining = (int) (totalWidth - widthDedicatedForSpanner * 0.7f);
      if (widthRemaining < widthMeasured) {
        columnWidths[0] -= (totalWidth - widthMeasured);
        totalWidth = widthMeasured;
      } else if (stretchable) {
        // spanFirst mode
        rows *= 2;
        totalWidth -= widthDedicatedForSpanner;
        columnWidths[0] = 0;
        spanFirst = true;
      }
    }

    if (totalWidth < widthMeasured) {
      // Widening is capped at 1.2 times, so widths of 100 and 100 in 300 pixels become 120 each;
      // each product is truncated to an int.
      float multiplier = Math.min(1.2f, widthMeasured / (float) totalWidth);
      totalWidth = 0;
      for (int i = 0; i < columnWidths.length; i++) {
        columnWidths[i] *= multiplier;
        totalWidth += columnWidths[i];
      }
      Logger.check(
          totalWidth <= widthMeasured,
          "minRW<width"
      );
    }

    this.spanFirst = spanFirst;
    this.rowHeight = rowHeight;

    int heightMeasured = rowHeight * rows;

    setMeasuredDimension(widthMeasured, heightMeasured);
  }
}
