/*
 * Lays out a 4×3 grid of KeypadKey tiles (7–9, 4–6, 1–3, then decimal point, 0 and backspace) and
 * turns each click into a KeyClickListener call chosen by the key's integer tag. Subclasses
 * register that listener through setOnKeyboardClick; until then, clicks are only logged. Layout
 * packs square tiles into the padded area, and measuring keeps a 3:4 width-to-height ratio, using
 * a preferred height from ThemeMetrics when neither dimension is constrained.
 */
package com.lordevex.lib.forms.internal;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import app.metrics.ThemeMetrics;

import com.lordevex.blood.pressure.R;

import util.Logger;

import measure.MeasureSpecs;

public abstract class KeypadBase extends RelativeLayout implements View.OnClickListener {

    private KeyClickListener listener;
    private KeypadKey[][] keys;
    private int preferredHeight;

    KeypadBase(Context context, ThemeMetrics tm) {
        super(context);
        buildKeys();
        // One row's height is the scaled sum of the medium and large text sizes.
        preferredHeight = (int) tm.scaleSp(tm.getTextSize(ThemeMetrics.TextSize.Medium) + tm.getTextSize(ThemeMetrics.TextSize.Large));
        // Adds padding above and below each row and multiplies by 4 rows, e.g. a row of 40 with
        // padding 8 gives (40 + 16) × 4 = 224.
        preferredHeight = (preferredHeight + 2 * tm.getPadding()) * 4;
    }

    private void buildKeys() {
        setPadding(10, 10, 10, 10);
        Context context = getContext();

        // Indexed [row][column]; onClick, setBackspaceEnabled and the decimal-point setters rely
        // on [3][0] being the point and [3][2] being backspace.
        keys = new KeypadKey[4][3];
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 3; x++) {
                keys[y][x] = new KeypadKey(context);
                addView(keys[y][x]);
                keys[y][x].setClickable(true);
                keys[y][x].setBackgroundResource(R.drawable.button_neutral);
                keys[y][x].setOnClickListener(this);
            }

        keys[0][0].setText("7");
        keys[0][1].setText("8");
        keys[0][2].setText("9");
        keys[1][0].setText("4");
        keys[1][1].setText("5");
        keys[1][2].setText("6");
        keys[2][0].setText("1");
        keys[2][1].setText("2");
        keys[2][2].setText("3");
        keys[3][0].setText(".");
        keys[3][1].setText("0");
        keys[3][2].setText("←");

        // Tags: digits are their value, -1 is backspace, -2 is the decimal point
        keys[0][0].setTag(7);
        keys[0][1].setTag(8);
        keys[0][2].setTag(9);
        keys[1][0].setTag(4);
        keys[1][1].setTag(5);
        keys[1][2].setTag(6);
        keys[2][0].setTag(1);
        keys[2][1].setTag(2);
        keys[2][2].setTag(3);
        keys[3][0].setTag(-2);
        keys[3][1].setTag(0);
        keys[3][2].setTag(-1);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Every key gets an Integer tag in buildKeys, so the unboxing cast holds; tags of 0 or
            // more are digits, so at most one of the three branches runs.
            int key = (Integer) v.getTag();
            if (key >= 0) listener.onDigit(key);
            if (key == -1) listener.onBackspace();
            if (key == -2) listener.onDecimalPoint();
        } else Logger.log("no handle");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x0 = getPaddingLeft(), y0 = getPaddingTop(), w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        int rows = keys.length, columns = keys[0].length;
        // Tiles are square with the smaller of column width and row height, e.g. a 300×300 inner
        // area gives min(100, 75) = 75.
        float tile = Math.min((float) w / columns, (float) h / rows);
        // Because b minus getTop() is the view height, this puts the grid's bottom edge paddingTop
        // above the view's bottom, so spare vertical space ends up above the keys, e.g. height
        // 320, padding 10, tile 75 gives y0 = 10.
        y0 = b - y0 - (getTop() + (int) (rows * tile));
        for (int y = 0; y < keys.length; y++)
            for (int x = 0; x < keys[0].length; x++) {
                // Both edges come from multiplying by tile rather than adding a rounded width, so
                // rounding does not accumulate and neighbouring keys share edges.
                int left = x0 + (int) (x * tile);
                int right = x0 + (int) ((x + 1) * tile);
                int top = y0 + (int) (y * tile);
                int bottom = y0 + (int) ((y + 1) * tile);
                keys[y][x].layout(left, top, right, bottom);
            }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpecs.isUnspecified(widthMeasureSpec) && MeasureSpecs.isUnspecified(heightMeasureSpec)) {
            int h = preferredHeight;
            // Width is three quarters of the inner height plus horizontal padding, matching three
            // columns over four rows.
            int w = (h - getPaddingBottom() - getPaddingTop()) / 4 * 3 + getPaddingLeft() + getPaddingRight();
            setMeasuredDimension(w, h);
            return;
        }
        int w = MeasureSpecs.getSize(widthMeasureSpec);
        int h = MeasureSpecs.isUnspecified(heightMeasureSpec) ? 0 : MeasureSpecs.getSize(heightMeasureSpec);
        // The missing side is derived from the other with integer division, e.g. width 310 with
        // padding 10 gives a height of 290 / 3 × 4 + 20 = 404.
        if (w == 0) w = (h - getPaddingBottom() - getPaddingTop()) / 4 * 3 + getPaddingLeft() + getPaddingRight();
        if (h == 0)
            h = (w - getPaddingLeft() - getPaddingRight()) / 3 * 4 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(w, h);
    }

    public void setBackspaceEnabled(boolean enabled) {
        keys[3][2].setEnabled(enabled);
    }

    public void setDecimalPoint(String decimalPoint) {
        keys[3][0].setText(decimalPoint);
    }

    public void setDecimalPointEnabled(boolean enabled) {
        keys[3][0].setEnabled(enabled);
    }

    void setOnKeyboardClick(KeyClickListener listener) {
        this.listener = listener;
    }

    interface KeyClickListener {
        void onBackspace();

        void onDecimalPoint();

        void onDigit(int digit);
    }

}
