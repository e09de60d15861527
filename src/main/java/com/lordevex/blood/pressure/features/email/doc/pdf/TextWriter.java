package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Represents a text block for PDF painting.
 */
class TextWriter {

    /**
     * The position is an origin x and a baseline y. The alignment decides whether the origin is
     * the text's left end, middle or right end.
     */
    private final Paint paint;
    private Paint.Align align = Paint.Align.LEFT;
    private final int textHeight;
    private int originX, baselineY;

    /**
     * Initializes the text paint.
     *
     * @param size the text size.
     * @param bold true for bold type face.
     */
    TextWriter(int size, boolean bold) {
        this.paint = new TextPaint();
        paint.setTextSize(size);
        if(bold){
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }

        // Calculate text height.
        Rect textBounds = new Rect();
        // Cap height of "A" in this writer's size and weight; it sets the line step.
        paint.getTextBounds("A", 0, 1, textBounds);
        textHeight = textBounds.height();
    }

    /**
     * Draws the specified text,
     * at the X position which
     * corresponds to the text
     * alignment.
     *
     * @param canvas the canvas.
     * @param value the text.
     */
    public void draw(Canvas canvas, String value){

        // Only CENTER and RIGHT need the measured width.
        float width = paint.measureText(value);
        switch (align) {
            case LEFT:
                canvas.drawText(value, originX, baselineY, paint);
                break;
            case CENTER:
                canvas.drawText(value, originX - width / 2f, baselineY, paint);
                break;
            case RIGHT:
                canvas.drawText(value, originX - width, baselineY, paint);
                break;
        }
    }

    /**
     * Copies the position and aligment properties.
     * @param that the other instance.
     */
    public TextWriter copyFrom(TextWriter that){
        // Paint, size and weight are not copied, so each writer keeps its own font.
        this.originX = that.originX;
        this.baselineY = that.baselineY;
        this.align = that.align;
        return this;
    }

    public TextWriter shiftY(int dy){
        this.baselineY += dy;
        return this;
    }

    public int getBaselineY() {
        return baselineY;
    }

    /**
     * Increases the Y position,
     * by one line.
     */
    public TextWriter nextLine(){
        // One line is the text height plus 6. A height of 8 moves the baseline by 14.
        baselineY += (textHeight + 6);
        return this;
    }

    /**
     * Decreases the Y position,
     * by one line.
     */
    public TextWriter previousLine(){
        // Exact inverse of nextLine.
        baselineY -= (textHeight + 6);
        return this;
    }

    public TextWriter setOriginX(int x){
        this.originX = x;
        return this;
    }

    public TextWriter setBaselineY(int y){
        this.baselineY = y;
        return this;
    }
}
