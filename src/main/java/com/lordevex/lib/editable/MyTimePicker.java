/*
 * A time entry widget with hour, minute and AM/PM fields, selected by tapping and edited through
 * an embedded numeric keypad. initViews inflates the layout, loads the AM and PM labels and looks
 * up the fields by index (0 hour, 1 minute, 2 AM/PM). It wires a click listener per field plus a
 * keypad listener, each given this picker. The hour is held in 24-hour form. setTime stores hour
 * and minute, and refresh redraws the fields for the current 12- or 24-hour mode and reports the
 * time only when it differs from the previous refresh.
 */
package com.lordevex.lib.editable;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lordevex.R;
import com.lordevex.lib.views.keyboard.NumericKeyboard;

import java.util.TimeZone;

public class MyTimePicker extends ViewGroup {

    // InnerState
    private View[] fieldViews = new View[3];
    private TextView[] valueViews = new TextView[3];
    int selectedField = 0;
    NumericKeyboard keyboard;
    int hour = 0;
    private CharSequence amText;
    private CharSequence pmText;
    int minute = 0;
    /**
     * setUse24Hour does not redraw anything; a new mode appears only at the next refresh.
     */
    boolean use24Hour = true;
    private TimePicker.OnTimeChangedListener timeChangedListener;
    /**
     * Starting at -1 makes the first refresh report a change, even when the time set is 0:00.
     */
    int lastHour = -1;
    int lastMinute = 0;

    public MyTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(getContext());
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout._libeditable_mytimepicker, this, true);

        if (!isInEditMode()) {

            Resources res=getResources();
            amText = res.getText(R.string.editor_mytimepicker_ampm_am);
            pmText = res.getText(R.string.editor_mytimepicker_ampm_pm);
            
            fieldViews[0] = view.findViewById(R.id._libeditable_mytimepicker_hour);
            fieldViews[1] = view.findViewById(R.id._libeditable_mytimepicker_minute);
            fieldViews[2] = view.findViewById(R.id._libeditable_mytimepicker_ampm);

            keyboard = (NumericKeyboard) view.findViewById(R.id._libeditable_mytimepicker_keypad);

            TextView hourHeaderView = (TextView) fieldViews[0].findViewById(R.id.header);
            TextView minuteHeaderView = (TextView) fieldViews[1].findViewById(R.id.header);
            TextView ampmHeaderView = (TextView) fieldViews[2].findViewById(R.id.header);

            hourHeaderView.setText(R.string.editor_mytimepicker_hour);
            minuteHeaderView.setText(R.string.editor_mytimepicker_minute);
            ampmHeaderView.setText(R.string.editor_mytimepicker_ampm);

            valueViews[0] = (TextView) fieldViews[0].findViewById(R.id.value);
            valueViews[1] = (TextView) fieldViews[1].findViewById(R.id.value);
            valueViews[2] = (TextView) fieldViews[2].findViewById(R.id.value);

            keyboard.setValueFormat("##");
            keyboard.setHeaderView(new TextView(context));

            // Setup controller
            fieldViews[0].setOnClickListener(new HourClickListener(this));
            fieldViews[1].setOnClickListener(new MinuteClickListener(this));
            fieldViews[2].setOnClickListener(new AmPmClickListener(this));

            keyboard.setOnKeyboardValueChanged(new TimeKeyboardListener(this));

        }
    }

    public void setUse24Hour(boolean use24Hour) {
        this.use24Hour = use24Hour;
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        refresh();
    }

    final void refresh() {

        // Toggle visibility of AM PM button
        fieldViews[2].setVisibility(use24Hour ? View.INVISIBLE : View.VISIBLE);

        // Value
        valueViews[0].setText(Integer.toString(use24Hour ? hour : to12Hour(hour)));
        valueViews[1].setText(Integer.toString(minute));
        // Set in both modes; in 24-hour mode the field is only hidden.
        valueViews[2].setText(isAm(hour) ? amText : pmText);

        // Set field background per selected field
        fieldViews[0].setBackgroundResource(selectedField == 0 ? R.drawable.button_neutral_active : R.drawable.button_clean);
        fieldViews[1].setBackgroundResource(selectedField == 1 ? R.drawable.button_neutral_active : R.drawable.button_clean);
        fieldViews[2].setBackgroundResource(selectedField == 2 ? R.drawable.button_neutral_active : R.drawable.button_clean);

        // Notify time change
        boolean hasChanged = lastHour != hour || lastMinute != minute;
        lastHour = this.hour;
        lastMinute = this.minute;
        if (timeChangedListener != null && hasChanged) {
            // The TimePicker argument is null, and the hour passed is the 24-hour value.
            timeChangedListener.onTimeChanged(null, this.getHour(), this.getMinute());
        }
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public static int getCurrentTimecode() {
        long currentTime = System.currentTimeMillis();
        // Local-time minutes since the epoch: current milliseconds plus the zone offset at that
        // moment, divided down to minutes.
        return (int) ((currentTime + TimeZone.getDefault().getOffset(currentTime)) / 1000 / 60);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes only from the first child, measured with this view's own constraints.
        View child = getChildAt(0);

        child.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int width = getWidth();
        final int height = getHeight();

        View child = getChildAt(0);
        // Gives the first child this picker's full bounds.
        child.layout(0, 0, (int) width, (int) height);

    }

    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener onTimeChangedListener) {
        this.timeChangedListener = onTimeChangedListener;
    }

    // Internal use
    private boolean isAm(int hour) {
        // Hours 0 to 11 are AM; 12 to 23 are PM.
        return hour < 12;
    }

    private int to12Hour(int hour) {
        // Maps 24-hour values to 1 through 12: 0 gives 12, 12 gives 12, and 15 gives 3.
        int rez = hour % 12;
        return rez == 0 ? 12 : rez;
    }

    private int to24Hour(int hour, boolean isAm) {

        // Reverse of to12Hour. 12 first becomes 0, so 12 AM gives 0, 12 PM gives 12, and 3 PM
        // gives 15.
        if (hour == 12) {
            hour = 0;
        }

        if (isAm) {
            return hour;
        } else {
            return hour + 12;
        }
    }
}
