/*
 * Shows a TimePicker preset with an hour, a minute and a 12- or 24-hour mode, and sends back the
 * chosen hour and minute under the given key when the user presses set. Cancel only dismisses.
 * TimeResult unpacks the Bundle for listeners added through setResultListener.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.lordevex.blood.pressure.R;

import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.FragmentHost;
import util.ReadingConsumer;

public class TimeEditDialog extends BaseAlertDialog {

	private TimePicker timePicker;

	public static void show(BaseFragment target, String resultKey, int hour, int minute, boolean use24Hours) {
		Bundle arguments = new Bundle();
		arguments.putString("requestKey", resultKey);
		arguments.putInt("hour", hour);
		arguments.putInt("minute", minute);
		arguments.putBoolean("24hours", use24Hours);
		// A null target is rejected before the builder would read a context from it.
		if (target == null)
			throw new RuntimeException("TimeEditDialog - null target");
		BaseAlertDialog.builder(target, new TimeEditDialog())
				.setStyle(DialogStyle.PICKER)
				.withSetCancel()
				.addArguments(arguments)
				.build();
	}

	@Override
	protected boolean handleButton(View view, DialogButton button) {
		// While events are blocked, the click is ignored and the dialog stays open.
		if (isEventBlocked())
			return true;
		// Only the set button produces a result; any other button just closes the dialog.
		if (button == DialogButton.POSITIVE) {
			int hour = timePicker.getHour();
			int minute = timePicker.getMinute();
			Bundle result = new Bundle();
			result.putInt("hour", hour);
			result.putInt("minute", minute);
			sendResult(requireArguments().getString("requestKey"), result);
		}
		dismiss();
		return true;
	}

	@Override
	protected View createInternalView(LayoutInflater layoutInflater, Bundle savedInstanceState) {
		Bundle arguments = requireArguments();
		int hour = arguments.getInt("hour");
		int minute = arguments.getInt("minute");
		boolean use24Hours = arguments.getBoolean("24hours");
		ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout._libeditable_dialog_timeedit, null);
		timePicker = view.findViewById(R.id._libeditable_dialog_timeedit_timepicker1);
		// The mode is set before hour and minute, so the preset time is shown in the chosen
		// format.
		timePicker.setIs24HourView(use24Hours);
		timePicker.setHour(hour);
		timePicker.setMinute(minute);
		return view;
	}

	public static class TimeResult {
		public final int hour;
		public final int minute;

		public TimeResult(Bundle result) {
			this.hour = result.getInt("hour");
			this.minute = result.getInt("minute");
		}
	}

	private static void deliverResult(ReadingConsumer consumer, Bundle bundle) {
		consumer.accept(new TimeResult(bundle));
	}

	public static void setResultListener(FragmentHost host, String requestKey, ReadingConsumer consumer) {
		host.addResultListener(requestKey, bundle -> deliverResult(consumer, bundle));
	}
}
