/*
 * Turns a checkbox into a three-state control that cycles OFF, ON_ONE, ON_TWO on each user toggle.
 * It listens to its own checked changes and advances the state by ordinal, while setState updates
 * the checked flag and button drawable with that listener suppressed, then notifies a
 * StateListener. The state is saved and restored as its ordinal in a Bundle next to the superclass
 * state.
 */
package com.lordevex.lib.forms.customviews;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.lordevex.blood.pressure.R;

public class ThreeStateCheckBox extends AppCompatCheckBox {

    public enum State {
        OFF(R.drawable.btn_threestate_top_or_off),
        ON_ONE(R.drawable.btn_threestate_top_or_off),
        ON_TWO(R.drawable.btn_threestate_bottom);

        final int buttonDrawable;
        State(int buttonDrawable){
            this.buttonDrawable = buttonDrawable;
        }
    }

    /**
     * Enum order drives both the cycle and restoring a saved ordinal.
     */
    private final State[] states = State.values();
    private boolean suppressListener = false;

    private State state;
    private StateListener stateListener;

    private int buttonDrawableRes;
    /**
     * Last seen checked value, so a callback with no real change does not advance the state.
     */
    private boolean lastChecked;

    public ThreeStateCheckBox(Context context) {
        super(context);

        // Registered through super because this class's own setOnCheckedChangeListener discards
        // listeners.
        super.setOnCheckedChangeListener((btn, checked) -> onCheckedChanged(btn, checked));
        state = isChecked() ? State.ON_ONE : State.OFF;
        setButtonDrawable(state.buttonDrawable);
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!suppressListener && isChecked != lastChecked) {
            // Wraps around: from ON_TWO, ordinal 2, the next is (2+1)%3=0, OFF. Unchecking in
            // ON_ONE moves to ON_TWO, which sets checked back to true, so the box stays checked.
            State next = states[(state.ordinal()+1) % states.length];
            setState(next);
        }
        // Updated even while suppressed, so the checked value set by setState is not later taken
        // for a user change.
        lastChecked = isChecked();
    }

    @Override
    public void setButtonDrawable(int resId) {
        // Skips reapplying an unchanged resource, since OFF and ON_ONE share a drawable.
        if (resId != buttonDrawableRes) {
            super.setButtonDrawable(resId);
            buttonDrawableRes = resId;
        }
    }

    public void setState(State state) {
        if (this.state != state) {
            //
            // setChecked fires the checked-change listener,
            // which must not advance the state here
            //
            suppressListener = true;
            try {
                this.state = state;
                setChecked(state != State.OFF);
                setButtonDrawable(this.state.buttonDrawable);
            } finally {
                suppressListener = false;
            }
            // Notified only on a real change and after suppression has ended.
            if (stateListener != null) {
                stateListener.onStateChanged(this.state);
            }
        }
    }

    public State getState() {
        return state;
    }

    public interface StateListener {
        void onStateChanged(State state);
    }

    public void setOnStateChangedListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    // External checked-change listeners are ignored; use setOnStateChangedListener
    @Deprecated
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    }

    @Deprecated
    @Override
    public void setChecked(boolean newState) {
        super.setChecked(newState);
    }

    @Override
    public boolean isChecked() {
        return super.isChecked();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("state", state.ordinal());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        // Restoring goes through setState, so the listener fires if the restored state differs
        // from the current one.
        setState(states[bundle.getInt("state")]);
    }
}
