/*
 * Shows a number field for one measurement field; the arguments carry the result key, the current
 * value and the field's enum name. The field's LabelFormatter turns the current value into the
 * hint and parses typed text back to the stored unit. The result goes out under "value" to that
 * key, where the callback registered by listen reads it as a double.
 */
package pickers;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.dialogs.BaseAlertDialog;
import app.fragments.FragmentHost;
import app.profile.MeasurementField;
import formatting.LabelFormatter;
import util.ReadingConsumer;

/**
 * Edits weight, temperature, oxygen or glucose in the profile's unit of the field.
 * The result is in the stored unit; CLEAR gives NaN.
 */
public class ExtraValueDialog extends BaseAlertDialog {

	private EditText editText;

	public static void show(FragmentHost host, String key, float current, MeasurementField field) {
		Bundle arguments = new Bundle();
		arguments.putString("ExtraValueDialog:key", key);
		arguments.putFloat("ExtraValueDialog:value", current);
		arguments.putString("ExtraValueDialog:field", field.name());
		BaseAlertDialog.builder(host, new ExtraValueDialog())
				.addArguments(arguments)
				.setTitle(field.nameResource)
				.withSetClearCancel()
				.build();
	}

	public static void listen(FragmentHost host, String key, ReadingConsumer<Double> listener) {
		host.addResultListener(key, data -> deliverValue(listener, data));
	}

	private static void deliverValue(ReadingConsumer<Double> listener, Bundle data) {
		// Bundle.getDouble gives 0.0 if "value" is missing.
		listener.accept(data.getDouble("value"));
	}

	private LabelFormatter unit() {
		// The field is found by the enum name saved in show; valueOf throws if the name matches no
		// constant.
		return MeasurementField.valueOf(requireArguments().getString("ExtraValueDialog:field")).unit();
	}

	private void sendValue(double value) {
		Bundle result = new Bundle();
		result.putDouble("value", value);
		sendResult(requireArguments().getString("ExtraValueDialog:key"), result);
	}

	@Override
	protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {
		float value = requireArguments().getFloat("ExtraValueDialog:value");
		editText = new EditText(getActivity());
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The current value, or the unit when there is none
		editText.setHint(Float.isNaN(value)
				? getString(unit().labelRes())
				: unit().format(getActivity(), value, LabelFormatter.UnitStyle.FULL));
		return editText;
	}

	@Override
	protected boolean handleButton(View view, DialogButton button) {
		// A decimal comma is accepted: "72,5" becomes "72.5".
		String text = editText.getText().toString().trim().replace(',', '.');
		if (button == DialogButton.POSITIVE && !text.isEmpty())
			sendValue(unit().parse(text));
		if (button == DialogButton.NEUTRAL)
			sendValue(Double.NaN);
		return false;
	}
}
