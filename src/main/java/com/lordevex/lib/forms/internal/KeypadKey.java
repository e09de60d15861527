/*
 * Draws one text label centred horizontally and scaled so its line height fills the key's height
 * minus 3 dp of padding on each side. The TextPaint is static and shared by every key, so each
 * onDraw resets its size and the colour set by the most recently constructed key applies to all.
 */
package com.lordevex.lib.forms.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.util.Density;

import com.lordevex.blood.pressure.R;

class KeypadKey extends View {

    private final static TextPaint textPaint = new TextPaint();
    private final static int padding = Density.dpToPx(3);
    private String text;

    static {
        textPaint.setAntiAlias(true);
    }

    public KeypadKey(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = textPaint;
        // Measures line height at size 10 and scales linearly, e.g. a line height of 12 and an
        // inner height of 60 give a text size of 50.
        paint.setTextSize(10); // reference
        float requiredSize = (paint.descent() - paint.ascent());
        int size = getHeight() - padding - padding;
        paint.setTextSize(10 * size / requiredSize);
        // A baseline at padding minus the ascent puts the top of the glyphs at the padding edge.
        canvas.drawText(text, (getWidth() - paint.measureText(text)) / 2, padding - paint.ascent(), paint);
    }

    public KeypadKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(context.getColor(R.color.primary_text_color));
    }

    public void setText(String text) {
        this.text = text;
    }
}
