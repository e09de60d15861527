/*
 * Lays out pie charts, each with a caption under it, in a centred grid of equal cells. Children
 * are added in pairs by addRow, a label then its chart, so even indices hold labels and odd ones
 * hold charts; onMeasure and onLayout both rely on that order. onMeasure picks the column count
 * and cell size and stores them in fields that onLayout then uses to place each pair, wrapping to
 * a new row after every cols cells.
 */
package app.grid;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import measure.MeasureSpecs;

public class ChartGridLayout extends ViewGroup {
    /**
     * Column count and cell size are set by onMeasure and read by onLayout, so positions are only
     * valid after a measure pass.
     */
    private int cols;
    private int cellWidth;
    private int cellHeight;

    public ChartGridLayout(Context context) {
        this(context, null);
    }

    /**
     * colors must have at least as many entries as data, one per slice in the same order.
     */
    public void addRow(String description, float[] data, int[] colors) {
        TextView view = new TextView(this.getContext());
        view.setText(description);
        view.setGravity(Gravity.CENTER);
        this.addView(view);
        PieChartView chart = new PieChartView(this.getContext());
        this.addView(chart);

        for (int i = 0; i < data.length; ++i) {
            chart.addSlice(data[i], colors[i], null);
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Charts are square, with a side equal to the cell width less horizontal padding; the
        // label fills the cell below the chart.
        int chartSize = this.cellWidth - this.getPaddingLeft() - this.getPaddingRight();
        int rowWidth = this.cols * this.cellWidth;
        // The row of cells is centred horizontally in the view.
        int startX = (this.getWidth() - rowWidth) / 2;
        int ty = 0;
        int paddingTop = this.getPaddingTop();
        int paddingLeft = this.getPaddingLeft();
        int cellCount = 0;
        int tx = startX;

        for (int i = 0; i < this.getChildCount(); i += 2) {
            View label = this.getChildAt(i);
            View chart = this.getChildAt(i + 1);

            chart.layout(tx + paddingLeft, ty + paddingTop, tx + paddingLeft + chartSize, ty + paddingTop + chartSize);
            label.layout(tx + paddingLeft, ty + paddingTop + chartSize, tx + paddingLeft + chartSize, ty + this.cellHeight - this.getPaddingBottom());
            tx += this.cellWidth;
            // After every cols cells, layout moves down one row and back to the left start.
            if (++cellCount % this.cols == 0) {
                ty += this.cellHeight;
                tx = startX;
            }
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextView first = null;
        int maxChildWidth = 0;
        int maxChildHeight = 0;
        // With no children, only the padding is reported.
        if (this.getChildCount() == 0) {
            this.setMeasuredDimension(this.getPaddingLeft() + this.getPaddingRight(), this.getPaddingTop() + this.getPaddingBottom());
        } else {
            int i;
            View child;
            int cellWidth;
            int cellHeight;
            for (i = 0; i < this.getChildCount(); i += 2) {
                child = this.getChildAt(i);
                // Labels are measured with an unspecified spec to get their natural size; first
                // ends up as the last label measured, and its paint is used for the sample widths
                // below.
                child.measure(0, 0);
                first = (TextView) child;
                cellWidth = child.getMeasuredWidth();
                cellHeight = child.getMeasuredHeight();
                maxChildWidth = Math.max(maxChildWidth, cellWidth);
                maxChildHeight = Math.max(maxChildHeight, cellHeight);
            }

            int cellCount = this.getChildCount() / 2;
            // A single unpaired child gives zero cells, and the method throws.
            if (cellCount == 0) {
                throw new RuntimeException();
            } else {
                int widthRequeted;
                if (!MeasureSpecs.isUnspecified(widthMeasureSpec)) {
                    widthRequeted = MeasureSpecs.getSize(widthMeasureSpec);
                    // A cell is never narrower than the widest label; the short sample string sets
                    // the narrow cell width and the long one the wide cell width.
                    int cellMinWidth = Math.max(maxChildWidth, (int) first.getPaint().measureText("abcdes"));
                    int cellMaxWidth = Math.max(maxChildWidth, (int) first.getPaint().measureText("abcdefabcdef"));
                    // maxCols is how many wide cells fit and minCols how many narrow cells fit,
                    // each clamped to 1..cellCount; e.g. width 600 with cell widths 250 and 100
                    // for 7 cells gives 2 and 6.
                    int maxCols = widthRequeted / cellMaxWidth;
                    if (maxCols == 0) {
                        maxCols = 1;
                    }

                    maxCols = Math.min(cellCount, maxCols);
                    int minCols = widthRequeted / cellMinWidth;
                    if (minCols == 0) {
                        minCols = 1;
                    }

                    minCols = Math.min(cellCount, minCols);
                    // Rows needed at minCols, rounded up: 7 cells in 3 columns need 3 lines.
                    int linesCount = cellCount / minCols + (cellCount % minCols == 0 ? 0 : 1);
                    int perferedCols = minCols;

                    // Scanning down from minCols to maxCols, each column count that divides the
                    // cell count evenly replaces the choice, so the smallest such count in that
                    // range wins and minCols stays if there is none; e.g. 6 cells with minCols 4
                    // and maxCols 2 try 4, then 3, then 2, and end on 2.
                    for (int candidateCols = minCols; candidateCols >= maxCols; --candidateCols) {
                        if (cellCount % candidateCols == 0) {
                            if (!MeasureSpecs.isUnspecified(heightMeasureSpec) && cellCount / candidateCols < linesCount) {
                                break;
                            }
                            perferedCols = candidateCols;
                        }
                    }

                    // Each line gets an equal share of the height, less the label height, as its
                    // chart space; an unbounded height sets no limit.
                    int availableHeight = Integer.MAX_VALUE;
                    if (!MeasureSpecs.isUnspecified(heightMeasureSpec)) {
                        availableHeight = MeasureSpecs.getSize(heightMeasureSpec) / linesCount - maxChildHeight;
                    }

                    cellHeight = Math.min(availableHeight, cellMaxWidth);
                    cellWidth = Math.min(availableHeight, cellMinWidth);
                    this.cols = perferedCols;
                    // The cell width takes the row's share of the requested width, but no less
                    // than the narrow-cell width; it is then capped by the wide-cell width and the
                    // chart space per line, and the cell height adds the label height.
                    this.cellWidth = Math.max(cellWidth, widthRequeted / perferedCols);
                    this.cellWidth = Math.min(cellHeight, this.cellWidth);
                    this.cellHeight = this.cellWidth + maxChildHeight;
                    // An exact spec keeps its size; otherwise the grid reports the width of its
                    // columns and the height of its lines.
                    widthRequeted = !MeasureSpecs.isExactly(widthMeasureSpec) ? this.cellWidth * perferedCols : widthRequeted;
                    cellHeight = MeasureSpecs.isExactly(heightMeasureSpec) ? MeasureSpecs.getSize(heightMeasureSpec) : this.cellHeight * linesCount;
                    this.setMeasuredDimension(widthRequeted, cellHeight);
                } else if (MeasureSpecs.isUnspecified(heightMeasureSpec)) {
                    // With unbounded width and height, all cells go in one row, and each chart is
                    // as wide as the widest label, with padding added.
                    this.cellWidth = this.getPaddingLeft() + maxChildWidth + this.getPaddingRight();
                    this.cellHeight = this.getPaddingTop() + this.getPaddingBottom() + maxChildWidth + maxChildHeight;
                    this.cols = cellCount;
                    this.setMeasuredDimension(this.cellWidth * cellCount, this.cellHeight);
                } else {

                    // With unbounded width and bounded height, all cells go in one row; the cell
                    // height is the given height, and the chart side is that height less the label
                    // height and vertical padding.
                    cellHeight = MeasureSpecs.getSize(heightMeasureSpec);
                    this.cellHeight = cellHeight;
                    cellWidth = this.cellHeight;
                    this.cellWidth = cellWidth - maxChildHeight - this.getPaddingTop() - this.getPaddingBottom() + this.getPaddingRight() + this.getPaddingLeft();
                    this.cols = cellCount;
                    this.setMeasuredDimension(this.cellWidth * cellCount, this.cellHeight);
                }

                // Children are measured again with exact specs: labels at even indices get chart
                // width by the remaining label height, and charts at odd indices get a chartSize
                // square.
                int chartSize = this.cellWidth - this.getPaddingLeft() - this.getPaddingRight();
                int labelHeight = this.cellHeight - chartSize - this.getPaddingTop() - this.getPaddingBottom();

                for (int k = 0; k < this.getChildCount(); ++k) {
                    child = this.getChildAt(k);
                    if (k % 2 == 0) {
                        child.measure(MeasureSpecs.makeMeasureSpec(chartSize, View.MeasureSpec.EXACTLY), MeasureSpecs.makeMeasureSpec(labelHeight, View.MeasureSpec.EXACTLY));
                    } else {
                        child.measure(MeasureSpecs.makeMeasureSpec(chartSize, View.MeasureSpec.EXACTLY), MeasureSpecs.makeMeasureSpec(chartSize, View.MeasureSpec.EXACTLY));
                    }
                }

            }
        }
    }

    public ChartGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sample rows shown only in the layout editor preview.
        if (this.isInEditMode()) {
            this.addRow("one", new float[]{4.0F, 6.0F}, new int[]{Color.RED, Color.GRAY});
            this.addRow("two", new float[]{2.0F, 8.0F}, new int[]{Color.RED, Color.GREEN});
            this.addRow("three", new float[]{2.0F, 8.0F}, new int[]{Color.RED, Color.GREEN});
            this.addRow("four", new float[]{2.0F, 8.0F}, new int[]{Color.RED, Color.GREEN});
            this.addRow("five", new float[]{2.0F, 8.0F}, new int[]{Color.RED, Color.GREEN});
            this.addRow("six", new float[]{2.0F, 8.0F}, new int[]{Color.RED, Color.GREEN});
            this.addRow("seven", new float[]{2.0F, 8.0F}, new int[]{Color.RED, Color.GREEN});
        }

    }
}
