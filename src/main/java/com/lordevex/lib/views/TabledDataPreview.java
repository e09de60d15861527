/*
 * Draws its text as a table instead of as plain text. onMeasure splits the text into trimmed,
 * non-empty lines, splits each line on the first character of the separator, and stores the
 * resulting cell grid. It also works out per-column widths and the view's total size. onDraw
 * paints each cell clipped to its column, one line height per row, with a gap of one line height
 * between columns. The grid is built only in onMeasure, so nothing is drawn before the first
 * measure.
 */
package com.lordevex.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import strings.StringSplitter;

import java.util.ArrayList;

public class TabledDataPreview extends AppCompatTextView {

    /**
     * Only the first character is used to split rows.
     */
    private String separator = ",";

    private String[][] cells = null;
    private int[] columnWidths;
    /**
     * Reused on each measure to collect the row arrays before they are copied into cells.
     */
    private final ArrayList rows = new ArrayList();

    ////////////////////////////////////////////////////////////////////////////

    public TabledDataPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabledDataPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ////////////////////////////////////////////////////////////////////////////

    private void drawCell(Canvas canvas, String value, int l, int t, int r, int b, TextPaint paint) {
        // A null cell is left blank.
        if (value != null) {
            canvas.save();
            canvas.clipRect(l, t, r, b);
            // The baseline is placed at the bottom minus the descent, so descenders stay inside
            // the clip.
            canvas.drawText(value, l, b - paint.descent(), paint);
            canvas.restore();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Null until onMeasure has built the grid.
        if (cells == null) {
            return;
        }

        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());

        for (int row = 0; row < cells.length; row++) {
            int l = getPaddingLeft();
            int t = getPaddingTop() + (row * getLineHeight());
            int r;
            int b = t + getLineHeight();
            for (int column = 0; column < cells[row].length; column++) {
                // Rows with fewer cells simply stop early. columnWidths is sized for the widest
                // row, so every index used here exists.
                r = l + columnWidths[column];
                drawCell(canvas, cells[row][column], l, t, r, b, paint);
                l += columnWidths[column] + getLineHeight();    // Add gap between columns
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = getText();
        // Starts at 1 so that empty text still gets one column and the gap count below never goes
        // negative.
        int numColumns = 1;

        rows.clear();
        String[] lines = text.toString().split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Splits on only the first character of separator.
            String[] rowCells = StringSplitter.split(line, separator.charAt(0));
            rows.add(rowCells);
            numColumns = Math.max(numColumns, rowCells.length);
        }

        // Converts the list to an array of exactly the row count.
        cells = new String[rows.size()][];
        rows.toArray(cells);

        columnWidths = new int[numColumns];

        Paint paint = getPaint();

        // Every column width is kept between the widths of these two sample strings. Longer cell
        // text is cut off by the clip when drawn.
        int MIN_WIDTH = (int) paint.measureText("pp");
        int MAX_WIDTH = (int) paint.measureText("3333-88-88 uu:pp:pp plplpl");

        for (String[] row : cells) {
            for (int i = 0; i < row.length; i++) {
                int w = row[i] == null ? 0 : (int) paint.measureText(row[i]);
                // A cell measuring 500 px is capped at MAX_WIDTH, and an empty cell is raised to
                // MIN_WIDTH.
                w = Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, w));
                columnWidths[i] = Math.max(columnWidths[i], w);
            }
        }

        int width = 0;
        for (int w : columnWidths) {
            width += w;
        }

        // n columns have n − 1 gaps. Widths of 50 and 80 with a line height of 20 give 150.
        width += getLineHeight() * (columnWidths.length - 1);

        // Height is one line height per row plus padding, so text with no rows gives padding only.
        setMeasuredDimension(getPaddingLeft() + width + getPaddingRight(),
                getPaddingTop() + getLineHeight() * cells.length + getPaddingBottom());
    }

    ////////////////////////////////////////////////////////////////////////////

    public void setSeparatorCharacter(String separator) {
        // The separator must not be empty, because onMeasure calls charAt(0) on it.
        this.separator = separator;
        // The cells are rebuilt with the new separator at the next measure.
        requestLayout();
        // Redraws so that the rebuilt cells are shown.
        invalidate();
    }
}
