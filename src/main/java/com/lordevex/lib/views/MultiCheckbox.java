/*
 * A vertical list of checkboxes with an optional title, built from text entries. The constructor
 * inflates a container layout and falls back to a plain TextView title, or to this view as the
 * parent for items, when that layout lacks them. The text and entries attributes then fill it.
 * setItems replaces all the checkboxes and makes this view the listener for each of them, and that
 * listener forwards every change to one OnItemsCheckedChangedListener. This view saves and
 * restores the checked states itself, and the updatingState flag tells the listener when a change
 * comes from a bulk update rather than from a single box.
 */
package com.lordevex.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class MultiCheckbox extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Parent that receives the item views: either the inflated placeholder or this layout.
     */
    private ViewGroup placeholder;
    private TextView titleView;
    /**
     * Checkboxes in item order; the indexes match those of the arrays used by setChecked,
     * getChecked and the saved state.
     */
    private List<CheckBox> checkBoxes = new LinkedList<CheckBox>();
    /**
     * True while setChecked or onRestoreInstanceState changes boxes in bulk, and passed to the
     * listener.
     */
    private boolean updatingState = false;

    public MultiCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        View inflated = LayoutInflater.from(context).inflate(R.layout.lib_frv_multicheckbox, null);
        titleView = inflated.findViewById(R.id.lib_frv_multicheckbox_title);
        placeholder = inflated.findViewById(R.id.lib_frv_multicheckbox_placeholder);
        if (titleView == null) {
            titleView = new TextView(context);
            // Added before the inflated layout, which is only appended at the end, so the fallback
            // title sits above it.
            addView(titleView);
            titleView.setVisibility(View.GONE);
        }

        // If no placeholder add it to main view
        if (placeholder == null) {
            placeholder = this;
        }

        if (attrs != null) {
            TypedArray attributes = null;
            try {
                attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultiCheckbox, defStyle, 0);
                if (attributes.hasValue(R.styleable.MultiCheckbox_android_text)) {
                    CharSequence text = attributes.getText(R.styleable.MultiCheckbox_android_text);
                    setTitle(text);
                }
                if (attributes.hasValue(R.styleable.MultiCheckbox_android_entries)) {
                    CharSequence[] values = attributes.getTextArray(R.styleable.MultiCheckbox_android_entries);
                    if (values != null) {
                        setItems(values);
                    }
                }
            } finally {
                // Recycled in finally, so the TypedArray is given back even if setTitle or
                // setItems throws.
                if (attributes != null) attributes.recycle();
            }
        }

        // Appended last, so a fallback title, and items from the entries attribute when the
        // placeholder is this layout, come before it.
        addView(inflated);
    }

    public MultiCheckbox(Context context) {
        this(context, null, 0);
    }

    public MultiCheckbox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setTitle(CharSequence title) {
        if (title == null || title.length() == 0) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setItems(CharSequence[] items) {
        for (CheckBox checkBox : checkBoxes) {
            // An item layout may wrap the checkbox, so when the box is not a direct child of the
            // placeholder its wrapper is removed instead.
            placeholder.removeView(checkBox.getParent() == placeholder ? checkBox : (View) checkBox.getParent());
        }
        checkBoxes.clear();

        if (items != null) {
            for (CharSequence text : items) {
                View inflatedView = inflate(getContext(), R.layout.lib_frv_multicheckbox_item, null);

                final CheckBox checkbox = (inflatedView == null) ? null : inflatedView.findViewById(R.id.lib_frv_multicheckbox_checkbox);
                CheckBox strippedCheckbox = checkbox != null ? checkbox : new CheckBox(getContext());
                strippedCheckbox.setText(text);
                // The whole inflated item goes into the placeholder, but only the checkbox itself
                // is tracked.
                placeholder.addView(inflatedView != null ? inflatedView : strippedCheckbox);
                checkBoxes.add(strippedCheckbox);
                // Boxes from the item layout share one id, so their own saved states would
                // collide; onSaveInstanceState saves all the states instead.
                strippedCheckbox.setSaveEnabled(false);
                strippedCheckbox.setOnCheckedChangeListener(this);
            }
        }
    }

    public void setItemsResource(int resourceId) {
        final String[] strings = getResources().getStringArray(resourceId);
        setItems(strings);
    }

    public int getSize() {
        return checkBoxes.size();
    }

    public void setChecked(boolean[] checked) {
        // The array must have one entry per item, e.g. 3 items with a 2-element array throws.
        if (checkBoxes.size() != checked.length) {
            throw new RuntimeException("Invalid number of items");
        }

        updatingState = true;
        for (int i = 0 ; i < checked.length ; i++) {
            checkBoxes.get(i).setChecked(checked[i]);
        }
        updatingState = false;
    }

    public boolean[] getChecked() {
        boolean[] result = new boolean[checkBoxes.size()];
        for (int i = 0 ; i < result.length ; i++) {
            result[i] = checkBoxes.get(i).isChecked();
        }
        return result;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.checkedStates = new boolean[checkBoxes.size()];
        for (int i = 0 ; i < checkBoxes.size() ; i++) {
            state.checkedStates[i] = checkBoxes.get(i).isChecked();
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State from another class is handed to the parent unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        updatingState = true;

        // Stops at the shorter of the saved and current lists, so restoring after the item count
        // changed neither overruns nor throws.
        for (int i = 0 ; i < savedState.checkedStates.length && i < checkBoxes.size() ; i++) {
            checkBoxes.get(i).setChecked(savedState.checkedStates[i]);
        }

        updatingState = false;
    }

    public interface OnItemsCheckedChangedListener {
        /**
         * updatingState is true when the change is part of setChecked or a state restore.
         */
        void onItemsChecked(MultiCheckbox view, boolean updatingState);
    }

    private OnItemsCheckedChangedListener itemsCheckedListener;

    public void setOnItemsCheckedChanged(OnItemsCheckedChangedListener listener) {
        itemsCheckedListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires once for each box whose state actually changes, so a bulk update of n boxes can
        // call the listener up to n times.
        if (itemsCheckedListener != null) {
            itemsCheckedListener.onItemsChecked(this, updatingState);
        }
    }

    static class SavedState extends BaseSavedState {

        /**
         * One entry per checkbox in item order, written after the parent's state.
         */
        boolean[] checkedStates;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: the parent's state first, then the boolean
         * array.
         */
        private SavedState(Parcel in) {
            super(in);

            checkedStates = in.createBooleanArray();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeBooleanArray(checkedStates);
        }

        // Required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

        private static class SavedStateCreator implements Parcelable.Creator<SavedState> {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        }
    }

}
