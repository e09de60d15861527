/*
 * Puts a NumericKeypad into a form Item. The keypad reports each change to this object, which
 * passes it on to the ValueListener with itself as the source. The listener's boolean result is
 * returned to the keypad.
 */
package app.forms;

import android.content.Context;

import app.metrics.ThemeMetrics;
import com.lordevex.lib.forms.internal.KeypadBase;
import com.lordevex.lib.forms.internal.NumericKeypad;

public class NumericInput extends Item implements NumericKeypad.ValueChangedListener {

	public interface ValueListener {
		boolean onValueChanged(Item source, double value, int digitsEntered, boolean endsWithPeriod, String state, boolean completed);
	}

	private ValueListener listener;
	private final NumericKeypad keyboard;

	@Override
	public boolean onValueChanged(KeypadBase source, double value, int digitsEntered, boolean endsWithPeriod, String state, boolean completed) {
		return this.listener.onValueChanged(this,
				value,
				digitsEntered,
				this.keyboard.getEndsWithDecimal(),
				state,
				completed);
	}

	public boolean hasTrailingDecimal() {
		return this.keyboard.getEndsWithDecimal();
	}

	public NumericInput(Context context, ThemeMetrics theme) {
		super(context);
		this.keyboard = new NumericKeypad(context, theme);
		this.keyboard.setOnKeyboardValueChanged(this);
		super.setView(this.keyboard);
	}

	@Override
	public NumericInput getSelf() {
		return this;
	}

	public NumericInput setListener(ValueListener listener) {
		this.listener = listener;
		return this;
	}

	public void setValue(double x, boolean endEntry) {
		// The third keypad argument is always passed as false.
		this.keyboard.setValue(x, endEntry, false);
	}

	public void setRange(int min, int max) {
		this.keyboard.setDigitLimits(min, max);
	}
}
