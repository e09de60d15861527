package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import bloodpressure.model.BloodPressureCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws a table row by row onto a canvas. top is the y of the current row and cursor the index of
 * the next column to fill. Each add or draw call fills the cursor column and moves the cursor on.
 */
class PdfTable {

    private final Canvas canvas;
    private final Paint linePaint, fillPaint, shadePaint;
    private final TextPaint textPaint, boldPaint;

    private final int textHeight, padding;

    private Column[] columns;
    private int top, cursor, lineHeight;

    /**
     * Same size as the table's regular text paint.
     */
    public static TextPaint createTextPaint(){

        // Initialize text paint.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(11f);

        return textPaint;
    }

    /**
     * x holds column edges, so n + 1 edges make n columns. top is the y of the first row.
     */
    public PdfTable(Canvas canvas, int top, int... x) {

        this.canvas = canvas;

        // Initialize columns.
        setColumns(x);

        // Initialize line paint for borders.
        linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(0.5f);

        // Initialize fill paint for dots.
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        // Initialize shade paint for bars.
        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);

        // Initialize text paint.
        textPaint = new TextPaint();
        textPaint.setTextSize(11f);

        // Initialize bold paint.
        boldPaint = new TextPaint();
        boldPaint.setTextSize(11f);
        boldPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Calculate text height.
        Rect textBounds = new Rect();
        // Height of "A" in bold: the cap height, without descenders. All rows, dots and bars are
        // sized from it.
        boldPaint.getTextBounds("A", 0, 1, textBounds);
        textHeight = textBounds.height();

        // Initialize top position.
        this.top = top;
        // Applied above and below the text and inside each column's left and right edges.
        this.padding = 4;

        // Initialize line height according to text (may be increased by figure).
        this.lineHeight = textHeight;
    }

    /**
     * Neighbouring columns share an edge, so x must be ascending. A single edge gives no columns,
     * and an empty array throws. New columns start with no borders.
     */
    public void setColumns(int[] x) {

        // Calculate number of columns.
        int n = x.length - 1;

        // Prepare list of columns.
        this.columns = new Column[n];

        // Create columns from x points.
        for (int i = 0; i < n; i++) {
            columns[i] = new Column(x[i], x[i + 1]);
        }
    }

    /**
     * Draws the text for the cell entry,
     * withing the specified range of columns.
     *
     * @param text the text.
     * @param column1 the starting column.
     * @param column2 the ending column (inclusive).
     * @param align the text alignment.
     * @param ellipsis true to use the '...' char.
     * @param textPaint the text paint.
     * @param leftDotColor if not null, the dot color to use.
     */
    private void drawText(CharSequence text,
                          int column1, int column2, Paint.Align align,
                          boolean ellipsis, TextPaint textPaint, Integer leftDotColor) {

        // Calculate range.
        int left = columns[column1].left + padding;
        // column2 is inclusive, so the text may span several columns.
        int right = columns[column2].right - padding;

        // The dot's diameter equals the text height and it sits centred on the text line. The text
        // then starts after the dot plus one padding.
        if(leftDotColor != null){
            fillPaint.setColor(leftDotColor);
            float r = textHeight / 2f;
            canvas.drawCircle(left + r, top + padding + r, r, fillPaint);
            left += textHeight + padding;
        }

        // Measure width.
        float width = textPaint.measureText(text, 0, text.length());

        // Fit text with ellipsis if requested and needed.
        if(ellipsis && width > right - left) {
            // Measured again, since the shortened text is narrower.
            text = TextUtils.ellipsize(text, textPaint, right - left, TextUtils.TruncateAt.END);
            width = textPaint.measureText(text, 0, text.length());
        }

        // Horizontal position, according to alignment.
        float x = 0f;
        switch (align) {
            case LEFT:
                x = left;
                break;
            case CENTER:
                x = left + (right - left - width) / 2f;
                break;
            case RIGHT:
                x = right - width;
                break;
        }

        // Draw text.
        canvas.drawText(text, 0, text.length(), x, top + textHeight + padding, textPaint);
    }

    /**
     * Draws the vertical lines,
     * between borders of columns.
     */
    private void drawBorders() {

        // Calculate vertical positions.
        int line_top = top;
        // Same row height that nextRow advances by.
        int line_bottom = top + lineHeight + padding + padding;

        Log.d("PDF", "Drawing borders, top=" + top + ", lineHeight=" + lineHeight + ", padding=" + padding);

        // Iterate over edges.
        for (int i = 0; i <= columns.length; i++) {

            // Extract columns (1 is null for edges).
            Column column1 = columnAt(i - 1);
            // i runs over all n + 1 edges. The outer edges have only one neighbouring column, so
            // the other side is null.
            Column column2 = columnAt(i);

            // Calculate x position of the line.
            int x = (column1 == null) ? column2.left : column1.right;

            // Determine border style.
            BorderStyle style = BorderStyle.getStronger(
                    (column1 == null) ? BorderStyle.NONE : column1.rightBorder,
                    (column2 == null) ? BorderStyle.NONE : column2.leftBorder
            );

            // Draw border if required.
            if (style != BorderStyle.NONE) {

                // Save original stroke width.
                float strokeWidth = linePaint.getStrokeWidth();

                // Use thicker stroke.
                if (style == BorderStyle.THICK) {
                    // Only thick borders change the width. It is restored afterwards, so later
                    // lines stay 0.5.
                    linePaint.setStrokeWidth(2f);
                }

                // Draw the line.
                canvas.drawLine(x, line_top, x, line_bottom, linePaint);

                // Restore original stroke width.
                linePaint.setStrokeWidth(strokeWidth);
            }
        }
    }

    /**
     * Draws a full width horizontal line,
     * at the current position.
     */
    public PdfTable drawFullLine() {
        // Needs at least one column.
        return drawHorizontalLine(0, columns.length - 1);
    }

    /**
     * Draws a horizontal line,
     * between 2 columns.
     *
     * @param column1 the left column.
     * @param column2 the right column.
     */
    public PdfTable drawHorizontalLine(int column1, int column2) {

        // Calculate x values.
        float x1 = columns[column1].left;
        // Drawn at the top edge of the current row. Neither top nor cursor moves.
        float x2 = columns[column2].right;

        // Draw line.
        canvas.drawLine(x1, top, x2, top, linePaint);

        return this;
    }

    /**
     * Spans a left aligned, bold text,
     * within the specified number of columns.
     *
     * @param n the number of columns.
     * @param text the text.
     */
    public PdfTable spanLeftText(int n, String text) {
        // The text fills n columns from the cursor, and the cursor ends after them.
        drawText(text, cursor, cursor + n - 1, Paint.Align.LEFT, true, boldPaint, null);
        cursor += n;
        return this;
    }

    /**
     * Spans a centered, bold text,
     * within the specified number of columns.
     *
     * @param n the number of columns.
     * @param text the text.
     */
    public PdfTable spanCenteredText(int n, String text) {
        drawText(text, cursor, cursor + n - 1, Paint.Align.CENTER, true, boldPaint, null);
        cursor += n;
        return this;
    }

    /**
     * Adds the left aligned text for the table entry.
     *
     * @param isBold ignored, the regular text paint is always used.
     * @param text the text.
     */
    private PdfTable addLeftText(String text, boolean isBold) {
        drawText(text, cursor, cursor, Paint.Align.LEFT, true, textPaint, null);
        cursor++;
        return this;
    }

    /**
     * Adds the text only if passed non null, not empty.
     *
     * @param text the text.
     */
    public PdfTable addTextIfPresent(String text){
        // Null or empty text leaves the cursor where it is, so the next call fills this column
        // instead.
        if(text != null && !text.isEmpty()){
            addLeftText(text, false);
        }
        return this;
    }

    public PdfTable addTextWithDot(String text, int color) {
        drawText(text, cursor, cursor, Paint.Align.LEFT, true, textPaint, color);
        cursor++;
        return this;
    }

    public void drawCellContent(DateTimeLabels dateTimeLabels, boolean shaded, int timecode) {

        // Receives the baseline of the text line.
        dateTimeLabels.drawTime(
                canvas,
                shaded,
                timecode,
                top + textHeight + padding,
                columns[cursor].left,
                columns[cursor].right,
                padding
        );

        cursor++;
    }

    /**
     * Draws a figure in the current column,
     * vertically centered on the text line.
     */
    public void drawFigure(CellFigure figure, BloodPressureCategory category, float systolic, float diastolic, float pulse) {

        figure.draw(
                canvas,
                category,
                systolic,
                diastolic,
                pulse,
                top + textHeight / 2f + padding,
                top + textHeight + padding,
                columns[cursor].left,
                columns[cursor].right,
                padding
        );

        cursor++;
    }

    /**
     * Adds text for the table entry.
     *
     * @param text the text.
     */
    public PdfTable addCenteredText(String text) {
        drawText(text, cursor, cursor, Paint.Align.CENTER, true, textPaint, null);
        cursor++;
        return this;
    }

    /**
     * Adds text for the table entry.
     *
     * @param text the text.
     */
    public PdfTable addRightText(String text) {
        // No ellipsis here: text wider than the column runs past its left edge.
        drawText(text, cursor, cursor, Paint.Align.RIGHT, false, textPaint, null);
        cursor++;
        return this;
    }

    /**
     * Draws a right aligned text within the specified columns.
     * Moves the cursor after the last column.
     *
     * @param start the first column index.
     * @param end the last column index (inclusive).
     * @param text the text string.
     */
    public void addRightTextRange(int start, int end, String text) {
        drawText(text, start, end, Paint.Align.RIGHT, true, textPaint, null);
        // The cursor is set after end, whatever it was before.
        cursor = end + 1;
    }

    /**
     * Moves to the next line,
     * and updates the y position.
     */
    public PdfTable nextRow() {
        // Borders are drawn before top moves, so they span the finished row.
        drawBorders();
        // The row height is text plus padding above and below. With a text height of 8, rows are
        // 16 apart.
        top += lineHeight + padding + padding;
        lineHeight = textHeight;
        setCursor(0);
        return this;
    }

    public enum BorderStyle{
        NONE, THIN, THICK;
        static BorderStyle getStronger(BorderStyle b1, BorderStyle b2){
            // THICK beats THIN, which beats NONE.
            return b1 == THICK ||
                    b2 == THICK ? THICK :
                        (b1 == THIN ||
                         b2 == THIN ? THIN : NONE);
        }
    }

    static class Column {
        final int left;
        final int right;
        BorderStyle leftBorder = BorderStyle.NONE, rightBorder = BorderStyle.NONE;
        Column(int left, int right) {
            this.left = left;
            this.right = right;
        }
        int width(){
            return right - left;
        }
    }

    /**
     * Collects column edges in any order; toArray sorts them. Equal edges give zero-width columns.
     */
    public static class ColumnBuilder {

        private final List<Integer> x = new ArrayList<>();
        private int last;

        public ColumnBuilder(int at) {
            this.x.add(at);
            this.last = at;
        }

        public ColumnBuilder add(int at) {
            this.x.add(at);
            this.last = at;
            return this;
        }

        /**
         * Splits last..end into n equal parts. For example, last 100, end 200, n 4 adds 125, 150,
         * 175, 200. An n of 1 or less adds only end.
         */
        public ColumnBuilder addEvenly(int end, int n) {

            // Calculate range.
            double start = last;
            double range = end - start;
            double h = range / n;

            // Add intermediate columns.
            for (int i = 1; i < n; i++) {
                // The cast truncates, so intermediate edges can be up to one unit left of the
                // exact split.
                int x = (int) (start + (i * h));
                add(x);
            }

            // Add the ending column.
            add(end);

            return this;
        }

        public int[] toArray() {

            // Iterate the list to create the array.
            int[] array = new int[x.size()];
            for (int i = 0; i < x.size(); i++) {
                array[i] = x.get(i);
            }

            // Sort the array.
            Arrays.sort(array);

            return array;
        }

        /**
         * Relative to the edge added last, not the largest one.
         */
        public ColumnBuilder addRelative(int dx) {
            add(last + dx);
            return this;
        }
    }

    /**
     * Not range-checked; an index past the last column fails on the next draw.
     */
    public PdfTable setCursor(int cursor) {
        this.cursor = cursor;
        return this;
    }

    /**
     * Both sides of every column are set. Inner edges then draw the stronger of the two
     * neighbours' styles.
     */
    public void setAllBorders(BorderStyle b) {
        for(int i = 0; i < columns.length; i++){
            setLeftBorder(i, b);
            setRightBorder(i, b);
        }
    }

    public PdfTable setLeftBorder(int column, BorderStyle b) {
        columns[column].leftBorder = b;
        return this;
    }

    public PdfTable setRightBorder(int column, BorderStyle b) {
        columns[column].rightBorder = b;
        return this;
    }

    public void setTableBorders(BorderStyle left, BorderStyle inner, BorderStyle right) {
        // All borders are set first, so the outer edges can override them.
        setAllBorders(inner);
        setLeftBorder(0, left);
        setRightBorder(columnCount() - 1, right);
    }

    /**
     * value is a fraction of the column width: 0.5 fills half, and values above 1 reach past the
     * column. The cursor does not move.
     */
    public void drawBar(float value, int color) {

        // Calculate size.
        float size = value * (columns[cursor].right - columns[cursor].left);

        // Display bar.
        shadePaint.setColor(color);
        canvas.drawRect(columns[cursor].left, top + padding, columns[cursor].left + size, top + padding + textHeight, shadePaint);
    }

    public int currentColumnWidth() {
        return columns[cursor].width();
    }

    public int columnCount() {
        return columns.length;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    private Column columnAt(int index){
        // Returns null outside the columns; drawBorders relies on this at the outer edges.
        return index < 0 || index >= columns.length ? null : columns[index];
    }

    public int getTableWidth(){
        return columns[columns.length - 1].right - columns[0].left;
    }

    public int getPadding(){
        return padding;
    }

    public TextPaint copyTextPaint(){
        // A separate paint, so changes to it leave the table's text unaffected.
        return new TextPaint(textPaint);
    }

    public int getTop() {
        return top;
    }
}
