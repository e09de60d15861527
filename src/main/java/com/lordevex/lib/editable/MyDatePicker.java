/*
 * A date entry widget with day, month and year fields, selected by tapping and edited through an
 * embedded numeric keypad. initViews inflates the layout and looks up the fields by index (0 day,
 * 1 month, 2 year). It wires a click listener per field and a keypad listener, each given this
 * picker, then sets a starting date. The date lives in year, month and day, with month zero-based
 * as in Calendar. setDate stores them, and refresh clamps the day, redraws the fields and notifies
 * the listener only when the date differs from the previous refresh.
 */
package com.lordevex.lib.editable;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lordevex.R;
import com.lordevex.lib.LocaleUtils;
import com.lordevex.lib.fragments.DisplayUtils;
import com.lordevex.lib.views.keyboard.NumericKeyboard;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyDatePicker extends ViewGroup {

    // InnerState
    private View[] dateFieldViews = new View[3];
    private TextView[] valueViews = new TextView[3];
    int selectedField = 0;
    NumericKeyboard keyboard;
    int year;
    int month;
    private String[] monthNames;
    int day;
    /**
     * Used only to find how many days a month has.
     */
    private Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    private DatePicker.OnDateChangedListener dateChangedListener;
    /**
     * Date seen at the previous refresh, used to detect real changes. Because these start at zero,
     * the first refresh always counts as a change.
     */
    int lastYear = 0;
    int lastMonth = 0;
    int lastDay = 0;

    public MyDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(getContext());
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the inflated content to this picker. This happens outside the edit-mode check,
        // so onMeasure and onLayout always have a first child to size and place.
        View view = inflater.inflate(R.layout._libeditable_mydatepicker, this, true);

        if (!isInEditMode()) {

            dateFieldViews[0] = view.findViewById(R.id._libeditable_mydatepicker_day);
            dateFieldViews[1] = view.findViewById(R.id._libeditable_mydatepicker_month);
            dateFieldViews[2] = view.findViewById(R.id._libeditable_mydatepicker_year);

            keyboard = (NumericKeyboard) view.findViewById(R.id._libeditable_mydatepicker_keypad);

            TextView dayHeaderView = (TextView) dateFieldViews[0].findViewById(R.id.header);
            TextView monthHeaderView = (TextView) dateFieldViews[1].findViewById(R.id.header);
            TextView yearHeaderView = (TextView) dateFieldViews[2].findViewById(R.id.header);

            dayHeaderView.setText(R.string.editor_mydatepickerdate_day);
            monthHeaderView.setText(R.string.editor_mydatepickerdate_month);
            yearHeaderView.setText(R.string.editor_mydatepickerdate_year);

            valueViews[0] = (TextView) dateFieldViews[0].findViewById(R.id.value);
            valueViews[1] = (TextView) dateFieldViews[1].findViewById(R.id.value);
            valueViews[2] = (TextView) dateFieldViews[2].findViewById(R.id.value);

            valueViews[1].setMaxLines(1);
            keyboard.setHeaderView(valueViews[0]);
            keyboard.setValueFormat("##");

            keyboard.setHeaderView(new TextView(context));

            // Setup controller
            dateFieldViews[2].setOnClickListener(new YearClickListener(this));
            dateFieldViews[1].setOnClickListener(new MonthClickListener(this));
            dateFieldViews[0].setOnClickListener(new DayClickListener(this));

            keyboard.setOnKeyboardValueChanged(new DateKeyboardListener(this));

            // Month names
            String[] tempMonthNames = LocaleUtils.getMonthNames(context, true);
            // Month labels come from a resource array when DisplayUtils says so, otherwise from
            // the locale. Either way they are indexed by the zero-based month.
            monthNames = DisplayUtils.useResourceMonthNames() ? context.getResources().getStringArray(R.array.global_month_names_short) : tempMonthNames;

            // Starts at 1 January 1970. No listener can have been set yet, so nothing is reported.
            setDate(1970, 0, 1);

        }
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        refresh();
    }

    final void refresh() {

        // make sure day selection is valid for the month
        calendar.set(this.year, month, 1);
        if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        valueViews[2].setText(Integer.toString(year));
        // Shows the one-based month number followed by its name; month 2 displays as 3 plus the
        // third entry of monthNames.
        valueViews[1].setText(Integer.toString(month + 1) + " " + monthNames[month]);
        valueViews[0].setText(Integer.toString(day));

        // Set field background per selected field
        dateFieldViews[0].setBackgroundResource(selectedField == 0 ? R.drawable.button_neutral_active : R.drawable.button_clean);
        dateFieldViews[1].setBackgroundResource(selectedField == 1 ? R.drawable.button_neutral_active : R.drawable.button_clean);
        dateFieldViews[2].setBackgroundResource(selectedField == 2 ? R.drawable.button_neutral_active : R.drawable.button_clean);

        // Notify date change
        boolean hasChanged = lastDay != day || lastMonth != month || lastYear != year;
        lastYear = this.year;
        lastMonth = this.month;
        lastDay = this.day;

        Log.d("datepicker", "2 (verify end). month: " + month);

        if (dateChangedListener != null && hasChanged) {
            // The DatePicker argument is null and month is zero-based.
            dateChangedListener.onDateChanged(null, year, month, day);
        }
    }

    /**
     * Minutes since the epoch in the device's local time. The zone offset at this instant, in
     * milliseconds, is added before dividing, so at UTC+2 the result is 120 more than the UTC
     * minute count.
     */
    public static int getCurrentTimecode() {
        long currentTime = System.currentTimeMillis();
        return (int) ((currentTime + TimeZone.getDefault().getOffset(currentTime)) / 1000 / 60);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes its size entirely from the first child, passing the parent's constraints through
        // unchanged.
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

    public void setOnDateChangedListener(DatePicker.OnDateChangedListener onDateChangedListener) {
        this.dateChangedListener = onDateChangedListener;
    }
}
