/*
 * Lays children out in rows separated by thin dividers, and rounds each child's width up to whole
 * sixths of the row width so columns line up from row to row. onMeasure first measures every child
 * unconstrained to find the widest one and settles the row width. It then feeds the children in
 * order to RowList, which fills Row objects and re-measures each child to its final exact size.
 * onLayout and onDraw repeat the same row walk over those sizes, one placing views and the other
 * painting dividers in the gaps, so all three must keep matching spacing rules. Row objects are
 * reused between passes, and any leftover rows stay empty and are skipped.
 */
package app.ui.flow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import app.util.Density;

import measure.MeasureSpecs;

import java.util.ArrayList;

public class FlowLayout extends ViewGroup {

    /**
     * Reused across measure passes; reset clears every Row but keeps it, so rows past the last
     * filled one are empty.
     */
    private final RowList rows = new RowList();
    /**
     * Starts as a dp value and is converted to pixels by the setDivider call in the constructor.
     */
    private int dividerSize = 1;
    /**
     * Black at alpha 51 of 255, about 20 percent opacity.
     */
    private int dividerColor = Color.argb(51, 0, 0, 0);
    private Paint paint;

    public FlowLayout(Context context) {
        super(context);
        // ViewGroup skips onDraw by default, and clearing this flag lets the dividers be painted.
        setWillNotDraw(false);
        setDivider(dividerColor, dividerSize);
    }

    private void setDivider(int color, int sizeDip) {
        dividerSize = Density.dpToPx(sizeDip);
        paint = new Paint();
        dividerColor = color;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        requestLayout();
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the widest child at the spec size, and UNSPECIFIED
     * keeps the widest child; for example, AT_MOST 1080 with a 400 px widest child gives 400.
     */
    private int resolveWidth(int maxChildWidth, int widthMeasureSpec) {
        int width = maxChildWidth;
        if (MeasureSpecs.isExactly(widthMeasureSpec)) width = MeasureSpecs.getSize(widthMeasureSpec);
        if (MeasureSpecs.isAtMost(widthMeasureSpec))
            width = Math.min(MeasureSpecs.getSize(widthMeasureSpec), maxChildWidth);
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int y = 0, x = 10;
        for (int rowIndex = 0; rowIndex < rows.rows.size(); rowIndex++) {
            Row row = rows.rows.get(rowIndex);
            // Empty rows are leftovers from an earlier, longer pass and must not add dividers.
            if (row.views.isEmpty()) continue;
            // A horizontal divider goes above every non-empty row except the first, matching the
            // gap onLayout leaves.
            if (y != 0) {
                canvas.drawRect(0, y, getWidth(), y + dividerSize, paint);
                y += dividerSize;
            }
            // A lone view gets only a vertical divider at its right edge.
            if (row.views.size() == 1) {
                View view = row.views.get(0);
                int viewHeight = view.getMeasuredHeight();
                x = view.getMeasuredWidth() + dividerSize;
                canvas.drawRect(x - dividerSize, y, x, y + viewHeight, paint);
                y += viewHeight;
            } else {
                x = 0;
                int rowHeight = row.rowHeight;
                for (int rowItemIndex = 0; rowItemIndex < row.views.size(); rowItemIndex++) {
                    View view = row.views.get(rowItemIndex);
                    // A vertical divider sits in the gap before each view after the first, and x
                    // ends one divider past the last view.
                    if (x != 0)
                        canvas.drawRect(x - dividerSize, y, x, y + rowHeight, paint);
                    x += view.getMeasuredWidth() + dividerSize;
                }
                // The row is closed with a trailing divider unless its views already reach the
                // full width.
                if (x < getWidth())
                    canvas.drawRect(x - dividerSize, y, x, y + rowHeight, paint);
                y += rowHeight;
            }
        }
        // The top line spans the drawn extent of a single row, or the full width when there are
        // several rows; the bottom line runs to where the final row's x ended.
        canvas.drawLine(0, 1, rows.rows.size() == 1 ? x : getWidth(), 1, paint);
        canvas.drawLine(0, y, x, y, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Mirrors onDraw's walk, with the same skipping of empty rows and the same divider gaps,
        // so views land between the drawn lines.
        int y = 0;
        for (int rowIndex = 0; rowIndex < rows.rows.size(); rowIndex++) {
            Row row = rows.rows.get(rowIndex);
            if (row.views.isEmpty()) continue;
            if (y != 0) {
                y += dividerSize;
            }
            if (row.views.size() == 1) {
                View view = row.views.get(0);
                int viewHeight = view.getMeasuredHeight();
                view.layout(0, y, view.getMeasuredWidth(), y + viewHeight);
                y += viewHeight;
            } else {
                int x = 0;
                int rowHeight = row.rowHeight;
                for (int rowItemIndex = 0; rowItemIndex < row.views.size(); rowItemIndex++) {
                    View view = row.views.get(rowItemIndex);
                    // Each view in a multi-view row is laid out at the row height, even where
                    // fitRow has not evened out the measured heights.
                    view.layout(x, y, x + view.getMeasuredWidth(), y + rowHeight);
                    x += view.getMeasuredWidth() + dividerSize;
                }
                y += rowHeight;
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxChildWidth = 0;

        int unspecified = MeasureSpecs.UNSPECIFIED;
        // This pass only finds the widest natural width, so the loop order does not matter here.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.measure(unspecified, unspecified);
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
        }
        int width = resolveWidth(maxChildWidth, widthMeasureSpec);
        // RowList keeps its state from the previous pass, so it has to be reset before placing.
        rows.reset();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // placeView reads the unconstrained width for its fit test, and Row.addView then
            // re-measures the child with an EXACTLY width.
            rows.placeView(child, width, dividerSize);
        }
        // Starting at minus one divider makes n non-empty rows add n-1 dividers; heights 100 and
        // 80 with a 3 px divider give -3 + 103 + 83 = 183.
        int y = -dividerSize;
        for (int rowIndex = 0; rowIndex < rows.rows.size(); rowIndex++) {
            Row row = rows.rows.get(rowIndex);
            int rowHeight = row.rowHeight;
            if (rowHeight > 0) y += dividerSize + rowHeight;
        }
        y += 2;
        // encompass all the children
        setMeasuredDimension(width, y);
    }

    /**
     * Holds one row's views, the width used so far including dividers, and the height of its
     * tallest view.
     */
    private static class Row {

        final ArrayList<View> views = new ArrayList<>(6);
        int rowHeight, usedWidth, breakIndex;

        /**
         * If the view would overflow, it takes all the remaining width; otherwise its width is
         * rounded up to whole sixths of the row. For example, with width 600 (a sixth is 100) and
         * a 1 px divider, a 150 px first view steps w to 200, is measured 199 and leaves usedWidth
         * at 199. An 80 px second view then starts at 200, steps to 300, is measured 99 and leaves
         * usedWidth at 299.
         */
        void addView(int[] breakpoints, View view, int width, int dividerSize) {
            // Reserves the divider gap before the new view when the row already holds one.
            if (!views.isEmpty()) usedWidth += dividerSize;
            int childWidth = view.getMeasuredWidth();
            while (breakIndex < breakpoints.length && breakpoints[breakIndex] < childWidth) {
                breakIndex++;
            }
            int offset = usedWidth;
            // A view that would overflow takes exactly the rest of the row, which then counts as
            // full.
            if (!(usedWidth + childWidth - dividerSize <= width)) {
                view.measure(MeasureSpecs.makeMeasureSpec(width - offset, View.MeasureSpec.EXACTLY), MeasureSpecs.UNSPECIFIED);
                usedWidth = width;
                breakIndex++;
            } else {
                // widen the view to the next multiple of a sixth of the row width, but not past its right edge
                int elementWidth = Math.max(1, width / 6);
                int w = offset;
                while (w - offset < view.getMeasuredWidth()) {
                    breakIndex++;
                    w += elementWidth;
                }
                // Clamping to the row edge and subtracting the divider makes the view plus its
                // trailing gap end on a sixth boundary.
                w = Math.min(w, width) - offset - dividerSize;
                usedWidth += w;
                view.measure(MeasureSpecs.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), MeasureSpecs.UNSPECIFIED);
            }
            rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
            views.add(view);
        }

        void clear() {
            views.clear();
            rowHeight = 0;
            usedWidth = 0;
            breakIndex = 0;
        }

        /**
         * Called only when a view spills into the next row, so the final row is never stretched
         * here. It gives any unused width to the last view, then re-measures every view at the
         * tallest height if the heights differ, so the row has a flush bottom.
         */
        void fitRow(int width) {
            if (views.size() > 0) {
                // For example, with width 600 and usedWidth 450, the last view grows by 150 while
                // keeping its height.
                int toAdd = width - usedWidth;
                if (toAdd > 0) {
                    View lastChild = views.get(views.size() - 1);
                    int h = lastChild.getMeasuredHeight();
                    lastChild.measure(MeasureSpecs.makeMeasureSpec(toAdd + lastChild.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                            MeasureSpecs.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                }
            }
            int minRowHeight = Integer.MAX_VALUE;
            int maxRowHeight = 0;
            for (int i = 0; i < views.size(); i++) {
                int h = views.get(i).getMeasuredHeight();
                minRowHeight = Math.min(minRowHeight, h);
                maxRowHeight = Math.max(maxRowHeight, h);
            }
            if (minRowHeight != maxRowHeight) {
                int viewHeightSpec = MeasureSpecs.makeMeasureSpec(maxRowHeight, View.MeasureSpec.EXACTLY);
                for (int i = 0; i < views.size(); i++) {
                    int w = views.get(i).getMeasuredWidth();
                    views.get(i).measure(MeasureSpecs.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), viewHeightSpec);
                }
            }
        }

    }

    private static class RowList {

        final ArrayList<Row> rows = new ArrayList<>();
        private int currentRow = 0;
        private int[] breakpoints;

        /**
         * An empty row accepts any view, so the loop moves forward at most one row per call.
         * Otherwise the child plus a divider must stay strictly under maxWidth; with maxWidth 600,
         * usedWidth 299 and a 320 px child the sum is 620, so the row is closed with fitRow and
         * the child starts the next row.
         */
        void placeView(View child, int maxWidth, int dividerSize) {
            while (true) {
                if (rows.size() < currentRow + 1) {
                    rows.add(new Row());
                }
                Row row = rows.get(currentRow);
                int childWidth = child.getMeasuredWidth();
                if (row.usedWidth == 0 || childWidth + (row.usedWidth == 0 ? 0 : row.usedWidth + dividerSize) < maxWidth) {
                    row.addView(breakpoints, child, maxWidth, dividerSize);
                    break;
                }
                row.fitRow(maxWidth);
                currentRow++;
            }
        }

        void reset() {
            currentRow = 0;
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                row.clear();
            }
            // The array is filled only when missing, so later resets reuse it; it holds seven
            // values, 0 through 1500.
            if (breakpoints == null || breakpoints.length < 6) {
                // breakpoints at multiples of 250
                breakpoints = new int[7];
                for (int i = 0; i <= 6; i++) {
                    breakpoints[i] = i * 250;
                }
            }
        }
    }
}
