/*
 * Builds a decimal number from key presses as scaledValue divided by decimalDivisor (a power of
 * ten), with inDecimal marking that a point has been typed. freshValue makes the next digit, point
 * or backspace replace the current value instead of editing it. Digits that would exceed the
 * limits from setDigitLimits, or that change nothing visible, are refused with a short vibration.
 * Accepted edits notify the ValueChangedListener with numeric and string forms, and a digit is
 * rolled back when the listener returns false.
 */
package com.lordevex.lib.forms.internal;

import android.content.Context;
import android.os.Vibrator;

import app.metrics.ThemeMetrics;

public class NumericKeypad extends KeypadBase implements KeypadBase.KeyClickListener {

    private ValueChangedListener valueListener;
    private boolean freshValue = true;
    private int maxValue = 999;
    private int maxDecimals = 10;
    private long scaledValue = 0;
    private int decimalDivisor = 1;
    private boolean inDecimal = false;

    public NumericKeypad(Context context, ThemeMetrics tm) {
        super(context, tm);
        super.setOnKeyboardClick(this);
    }

    private boolean notifyValueChanged(boolean interactively) {
        // Returning false here also makes onDigit roll back, so typed digits are not kept while no
        // listener is set.
        if (valueListener == null) return false;
        boolean endsWithDecimal = getEndsWithDecimal();

        // Construct the value in string format
        String s = Long.toString(scaledValue);
        if (inDecimal) {
            s = "";
            long x = scaledValue;
            int y = decimalDivisor;
            // Emits digits from the right and inserts the point when y reaches 1, e.g. 125 over
            // 100 gives "5", "25", ".25", then "1.25"; 12 over 1 with a typed point gives "12.".
            while (y > 0 || x > 0) {
                if (y == 1) s = "." + s;
                else {
                    s = (int) (x % 10) + s;
                    x /= 10;
                }
                y /= 10;
            }
        }
        // The integer argument is always passed as 0.
        return valueListener.onValueChanged(this, getValue(), 0, endsWithDecimal, s, interactively);
    }

    private void vibrate(String message) {
        ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
    }

    @Override
    public void onBackspace() {
        boolean wasFresh = this.freshValue;
        this.freshValue = false;
        // The first backspace on a fresh value clears it to zero instead of deleting one digit.
        if (wasFresh) {
            this.scaledValue = 0;
            this.inDecimal = false;
            this.decimalDivisor = 1;
            this.notifyValueChanged(true);
            return;
        }
        if (scaledValue == 0 && decimalDivisor == 1 && !inDecimal) {
            vibrate("backspace when empty");
            return;
        }
        // Only the point was typed with no fraction digits yet, so the point alone is removed.
        if (inDecimal && decimalDivisor == 1) {
            inDecimal = false;
            this.notifyValueChanged(true);
            return;
        }
        // Drops the last digit, e.g. 1.25 (125/100) becomes 12/10 = 1.2.
        scaledValue /= 10;
        if (decimalDivisor == 1) inDecimal = false;
        if (decimalDivisor > 1) decimalDivisor /= 10;
        this.notifyValueChanged(true);
    }

    @Override
    public void onDecimalPoint() {
        if (freshValue) {
            scaledValue = 0;
            decimalDivisor = 1;
            freshValue = false;
        }
        inDecimal = true;
        // A divisor above 1 means fraction digits already exist, so a second point is refused.
        if (decimalDivisor > 1) {
            vibrate("second decimal");
        } else this.notifyValueChanged(true);
    }

    @Override
    public void onDigit(int digit) {
        // Old state is saved so a rejection by the listener can restore it.
        double oldValue = getValue();
        long oldScaledValue = scaledValue;
        int oldDecimalDivisor = decimalDivisor;
        boolean oldFreshValue = freshValue;
        boolean oldInDecimal = inDecimal;
        int startedFresh = 0;
        long newScaledValue = scaledValue;
        int newDecimalDivisor = decimalDivisor;
        if (freshValue) {
            startedFresh = 1;
            freshValue = false;
            inDecimal = false;
            newScaledValue = 0;
            newDecimalDivisor = 1;
        }
        newScaledValue = newScaledValue * 10 + digit;
        // Each fraction digit multiplies the divisor by 10, e.g. with maxDecimals 100 a third
        // fraction digit reaches 1000 and is refused.
        if (inDecimal) newDecimalDivisor *= 10;
        if (newDecimalDivisor > maxDecimals) {
            vibrate("no change after number pressed");
            return;
        }
        // Compares the integer part only, e.g. with maxValue 999 typing a fourth integer digit
        // gives 1000 / 1 > 999.
        if (maxValue < newScaledValue / newDecimalDivisor) {
            vibrate("no change after number pressed");
            return;
        }
        scaledValue = newScaledValue;
        decimalDivisor = newDecimalDivisor;

        // Check if visible change happened
        boolean visibleChange = (oldValue != getValue());
        if (!visibleChange) {
            if (startedFresh != 0) visibleChange = true;
            else {
                // A zero that leaves the numeric value unchanged still counts when it adds a
                // fraction digit (1.2 to 1.20) or when the value is zero.
                if (digit == 0 && (oldDecimalDivisor != newDecimalDivisor || oldValue == 0))
                    visibleChange = true;
            }
        }
        if (!visibleChange) {
            vibrate("no change after number pressed");
            return;
        }

        // Notify and accept the change
        if (!this.notifyValueChanged(true)) {
            scaledValue = oldScaledValue;
            decimalDivisor = oldDecimalDivisor;
            freshValue = oldFreshValue;
            inDecimal = oldInDecimal;
            vibrate("handle returned false");
        }
    }

    public void setValue(double value, boolean fromBeginning, boolean endsWithDecimal) {
        // Rounds to the allowed fraction digits, then strips trailing zeros, e.g. maxDecimals 100
        // and 2.5 give 250/100, reduced to 25/10.
        scaledValue = Math.round(value * maxDecimals);
        decimalDivisor = maxDecimals;
        while (scaledValue % 10L == 0 && decimalDivisor > 1) {
            scaledValue /= 10;
            decimalDivisor /= 10;
        }
        this.freshValue = fromBeginning;
        this.inDecimal = endsWithDecimal || decimalDivisor > 1;
        this.notifyValueChanged(false);
    }

    public void setDigitLimits(int integerDigits, int fractionDigits) {
        // For example, limits (3, 2) give maxValue 999 and maxDecimals 100.
        this.maxValue = (int) Math.pow(10, integerDigits) - 1;
        this.maxDecimals = (int) Math.pow(10, fractionDigits);
    }

    public boolean getEndsWithDecimal() {
        // Reports a trailing point only when one was typed with no fraction digits and fraction
        // digits are allowed at all.
        return inDecimal && decimalDivisor == 1 && maxDecimals != 1;
    }

    public double getValue() {
        return (double) scaledValue / decimalDivisor;
    }

    public void setOnKeyboardValueChanged(ValueChangedListener listener) {
        valueListener = listener;
    }

    public interface ValueChangedListener {
        boolean onValueChanged(KeypadBase view, double valueAsDouble, int valueAsInteger, boolean endsWithDecimal, String valueAsString, boolean interactively);
    }

}
