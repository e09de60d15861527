package com.lordevex.lib.views.keyboard;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A keyboard with support for numbers
 */
public class NumericKeyboard extends BaseKeyboard implements KeyboardClickListener
{
    private boolean replaceOnInput = true;
    private TextView headerView;
    private int maxIntegerPart = 999;
    private int maxDenominator = 10;
    private String valueFormat = "000.0";
    private long scaledValue = 0;
    private int scale = 1;
    private boolean decimalEntered = false;
    private String decimalPoint = ".";
    private String thousandSeparator = "";
    private boolean showZeroAsEmpty = false;

    @Override
    protected boolean onSetAlpha(int alpha)
    {
        //no alpha separation
        super.onSetAlpha(alpha);
        return false;
    }

    public NumericKeyboard(Context context) {
        super(context);
        setOnKeyboardClick(this);
    }

    public NumericKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnKeyboardClick(this);
    }

    @Override
    public void setDecimalPoint(String decimalPoint) {
        this.decimalPoint = decimalPoint;
        super.setDecimalPoint(decimalPoint);
    }

    public void setThousandSeparator(String thousandSeparator) {
        this.thousandSeparator = thousandSeparator != null ? thousandSeparator : "";
    }

    /**
     * Sets the value format and parameters:
     * The number of digits in the value format (e.g. "000.00" = 5 or "000" = 3) determines the maximum number of digits (e.g. 5 or 3),
     * If the character "." appears in the format, then:
     * The number of characters to the right represents the denominator (e.g. "000.00" = 100)
     * The number of characters to the left represents the integer  part, the maximum value is 10^cnt-1 (e.g. "000.00" = 999)
     *
     * @param valueFormat A value format according to the number of characters to the left and right of the decimal point. Only single characters are allowed (no strings) and "0" is the only permitted character which is also compulsory. Examples are: "000.00" (five digits, 999.99), "000" (three digits, 999), "0.0" (two digits, 9.9)
     */
    public void setValueFormat(String valueFormat) {
        this.valueFormat = valueFormat;
        setDecimalPointEnabled(this.valueFormat.contains("."));
        int pointPosition = this.valueFormat.indexOf(".");
        if (pointPosition == -1)
        {
            this.maxIntegerPart = (int)Math.pow(10, this.valueFormat.length()) -1;
            this.maxDenominator = 1;
        }
        else
        {
            // With "000.00" the point is at index 3, so the integer limit is 999 and the
            // denominator limit is 100. The current value is not reset here.
            this.maxIntegerPart = (int)Math.pow(10, pointPosition) - 1;
            this.maxDenominator = (int)Math.pow(10, this.valueFormat.length() - pointPosition - 1);
        }
    }

    /**
     * Sets the value and whether the next digit typed replaces it
     * @param value The value as per the value format
     * @param temp If set to true, the next digit typed replaces the value instead of being appended to it
     */
    public void setValue(double value, boolean temp) {
        this.replaceOnInput = temp;
        this.decimalEntered = false;
        int pointPosition = this.valueFormat.indexOf(".");
        if (pointPosition == -1) {
            this.decimalEntered = false;
            // The fraction is truncated when the format has no point.
            this.scaledValue = (int)value;
            this.scale = 1;
        } else {
            this.scale = (int)Math.pow(10, this.valueFormat.length() - pointPosition - 1);
            this.scaledValue = Math.round(this.scale * value);
            // Trailing decimal zeros are dropped so that editing continues from the shortest form.
            // With "000.00" and 12.5, 1250/100 becomes 125/10; 12.0 becomes 12/1 with no point
            // entered.
            while (this.scaledValue % 10 == 0 && this.scale > 1) {
                this.scaledValue = this.scaledValue / 10;
                this.scale = this.scale / 10;
            }
            if (this.scale > 1)
                this.decimalEntered = true;
        }
        updateDisplay(true);
    }

    public double getValue() {
        double value = (double) this.scaledValue / this.scale;
        return value;
    }

    public void setHeaderView(TextView headerView)
    {
        // The value shown in a new header is replaced by the next digit instead of extended.
        this.replaceOnInput = true;
        this.headerView = headerView;
    }

    // When temp is true, trailing zeros after the decimal point and a trailing decimal point are removed
    private String formatValue(boolean temp)
    {
        int cnt = Integer.toString(this.scale).length() - 1;
        String strInt = Long.toString(this.scaledValue / this.scale);
        String strDec = this.decimalEntered && this.scale >= 10 ? Long.toString(this.scaledValue % this.scale) : "";
        // Pads leading zeros the remainder loses. For example scaledValue 1205 with scale 100
        // gives "12" and "5", displayed as 12.05.
        while (strDec.length() < cnt)
            strDec = "0" + strDec;
        if (this.thousandSeparator.length() > 0) {
            int pos = 3;
            // pos moves by 4 because each inserted separator lengthens the string by one
            // character. With "," 1234567 becomes 1234,567 and then 1,234,567.
            while (strInt.length() > pos) {
                String left = strInt.substring(0, strInt.length() - pos);
                String right = strInt.substring(strInt.length() - pos);
                strInt = left + this.thousandSeparator + right;
                pos = pos + 4;
            }
        }
        String strRet;
        if (this.decimalEntered || this.scale > 1)
            strRet = strInt + this.decimalPoint + strDec;
        else
            strRet = strInt;

        if (temp) {
            // Stops once the point itself is removed, so zeros in the integer part survive: 120.50
            // becomes 120.5 and 120.00 becomes 120.
            while (strRet.contains(this.decimalPoint)) {
                char c = strRet.charAt(strRet.length() - 1);
                if (c == '0' || c == this.decimalPoint.charAt(0))
                    strRet = strRet.substring(0, strRet.length() - 1);
                else
                    break;
            }
        }

        return strRet;
    }

    public void setShowZeroAsEmpty(boolean show)
    {
        this.showZeroAsEmpty = show;
    }

    private void updateDisplay(boolean temp)
    {
        if (headerView != null) {
            if (headerView instanceof FormattedTextView)
                ((FormattedTextView)headerView).setFormat(valueFormat);
            // Shows "-" for any zero value, even while the user is typing 0.0.
            String str = this.showZeroAsEmpty && this.getValue() == 0 ? "-" : formatValue(temp);
            headerView.setText(str);
            headerView.invalidate();
        }
    }

    @Override
    public void appendDigit(int digit)
    {
        double oldValue = getValue();
        long scaledValue1 = this.scaledValue;
        int scale1 = this.scale;
        boolean decimalEntered2 = this.decimalEntered;
        boolean replaceOnInput2 = this.replaceOnInput;
        boolean change = false;

        if (this.replaceOnInput)
        {
            change = true;
            scaledValue1 = 0;
            this.decimalEntered = false;
            scale1 = 1;
            this.replaceOnInput = false;
        }
        scaledValue1 = scaledValue1 * 10 + digit;

        if (this.decimalEntered)
            scale1 = scale1 * 10;

        // Checks the candidate before committing it. With "000.00", 123.45 followed by 6 gives
        // scale 1000 > 100, and 999 followed by 1 gives integer part 9991 > 999; both are refused.
        if (scale1 > this.maxDenominator || this.maxIntegerPart < scaledValue1 / scale1)
        {
            vibrate2("no change after number pressed");
            return;
        }

        long scaledValue2 = this.scaledValue;
        int scale2 = this.scale;
        this.scaledValue = scaledValue1;
        this.scale = scale1;

        // A zero digit is only rejected when the scale did not grow and the value is non-zero; a
        // zero typed after the point (12.0 from 12.) leaves the value equal but must still be kept
        // so the extra decimal place shows.
        if (oldValue == getValue() && !change && (digit != 0 || (scale2 == scale1 && oldValue != 0)))
        {
            vibrate2("no change after number pressed");
            return;
        }

        // A listener returning false vetoes the digit, so all four fields are restored to their
        // state before the key press.
        if (valueListener != null && !valueListener.onValueChanged(this, headerView, getValue(), false))
        {
            this.scaledValue = scaledValue2;
            this.scale = scale2;
            this.decimalEntered = decimalEntered2;
            this.replaceOnInput = replaceOnInput2;
            vibrate2("handle returned false");
            return;
        }

        updateDisplay(false);
    }

    @Override
    public void appendDecimalPoint()
    {

        if (this.replaceOnInput)
        {
            this.scaledValue = 0;
            this.scale = 1;
            this.replaceOnInput = false;
        }
        // Set before the check, so a second point leaves the flag true and only vibrates.
        this.decimalEntered = true;
        if (this.scale > 1)
        {
            vibrate2("second decimal");
            return;
        }
        updateDisplay(false);
        if (valueListener != null)
            valueListener.onValueChanged(this, headerView, getValue(), false);
    }

    @Override
    public void backspace()
    {
        this.replaceOnInput = false;
        if (this.scaledValue == 0 && this.scale == 1 && !this.decimalEntered)
        {
            vibrate2("backspace when empty");
            return;
        }

        // A point with no decimals behind it is removed on its own. Clearing 12.5 goes 12.5, then
        // 12., then 12, because decimalEntered stays true when scale drops from 10 to 1.
        if (this.decimalEntered && this.scale == 1)
        {
            this.decimalEntered = false;
            updateDisplay(true);
            if (valueListener != null)
                valueListener.onValueChanged(this, headerView, getValue(), false);
            return;
        }
        this.scaledValue = this.scaledValue / 10;
        if (this.scale == 1)
            this.decimalEntered = false;
        if (this.scale > 1)
            this.scale = this.scale / 10;

        updateDisplay(false);
        if (valueListener != null)
            valueListener.onValueChanged(this, headerView, getValue(), false);
    }

    private ValueChangedListener valueListener;

    public void setOnKeyboardValueChanged(ValueChangedListener valueListener)
    {
        this.valueListener = valueListener;
    }

    private void vibrate2(String str) {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The reason string is ignored; every rejected key gets the same 50 ms pulse.
        v.vibrate(50);
    }
}
