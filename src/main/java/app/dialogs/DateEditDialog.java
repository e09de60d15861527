/*
 * Shows a DatePicker preset from its arguments and reports the picked date under the request key.
 * Positive and neutral clicks both send year, month, day, a UTC-midnight minute timecode and which
 * button was used; negative only dismisses. DateResult rebuilds that Bundle for listeners
 * registered through setResultListener.
 */
package app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.lordevex.blood.pressure.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.fragments.AppContext;
import app.fragments.FragmentHost;
import app.util.TimeFormat;
import time.Dates;
import util.Logger;
import util.ReadingConsumer;

public class DateEditDialog extends BaseAlertDialog {

	private DatePicker datePicker;

	public enum ChosenButton {
		SET, CLEAR
	}

	@Override
	protected boolean handleButton(View view, DialogButton button) {
		// While events are blocked, the click is swallowed and the dialog stays open.
		if (isEventBlocked())
			return true;
		if (button == DialogButton.POSITIVE || button == DialogButton.NEUTRAL) {
			int year = datePicker.getYear();
			int month = datePicker.getMonth();
			int day = datePicker.getDayOfMonth();
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// Resetting to 0 first clears hour, minute and seconds, so the result is midnight UTC
			// of the picked day.
			cal.setTimeInMillis(0L);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			// Minutes since the epoch. For example, 1970-01-02 gives 86,400,000 ms / 1000 / 60 =
			// 1440.
			int timecode = (int) (cal.getTimeInMillis() / 1000 / 60);
			Bundle result = new Bundle();
			result.putInt("year", year);
			result.putInt("month", month);
			result.putInt("day", day);
			result.putInt("timecode", timecode);
			// The neutral button is reported as CLEAR, but the picked date is still included.
			ChosenButton pickedButton = button == DialogButton.POSITIVE ? ChosenButton.SET : ChosenButton.CLEAR;
			result.putString("button", pickedButton.name());
			Log.d("datepicker", "timecode: " + timecode + ", date: " + TimeFormat.formatDateLong(AppContext.getContext(), timecode) + " " + TimeFormat.formatTime(AppContext.getContext(), true, timecode));
				sendResult(requireArguments().getString("com.lordevex.lib.dialogs.DateEditDialog:requestCode"), result);
		}
		dismiss();
		return true;
	}

	@Override
	protected View createInternalView(LayoutInflater layoutInflater, Bundle savedInstanceState) {
		Bundle arguments = requireArguments();
		int year = arguments.getInt("com.lordevex.lib.dialogs.DateEditDialog:year");
		int month = arguments.getInt("com.lordevex.lib.dialogs.DateEditDialog:month");
		int day = arguments.getInt("com.lordevex.lib.dialogs.DateEditDialog:day");
		ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout._libeditable_dialog_dateedit, null);
		datePicker = view.findViewById(R.id._libeditable_dialog_dateedit_datepicker1);
		datePicker.init(year, month, day, DateEditDialog::onDateSet);
		try {
			// Show the years view first
			if (arguments.getBoolean("com.lordevex.lib.dialogs.DateEditDialog:allowPickingYearFirst")) {
				// The year-first switch clicks the first touchable child of the picker. If there
				// is none or the click fails, the RuntimeException is logged and the default view
				// stays.
				datePicker.getTouchables().get(0).callOnClick();
				datePicker.setMaxDate(System.currentTimeMillis());
			}
		} catch (RuntimeException e) {
			Logger.log("Failed to switch date picker to years", e);
		}
		return view;
	}

	private static void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
	}

	public static class DateResult {
		public final ChosenButton button;
		public final int timecode;
		public final int year;
		public final int month;
		public final int day;

		public DateResult(Bundle result) {
			button = ChosenButton.valueOf(result.getString("button"));
			timecode = result.getInt("timecode");
			year = result.getInt("year");
			month = result.getInt("month");
			day = result.getInt("day");
		}

		/**
		 * This keeps the day of timecode and the time of day of minutecode. Floor division keeps
		 * days before 1970 correct, while % keeps the sign of minutecode. With MINUTES_PER_DAY of
		 * 1440, timecode 2000 and minutecode 3000 give day 1, minute 120 and result 1560.
		 */
		public int timecodeForMinute(int minutecode) {
			int minuteOfDay = minutecode % Dates.MINUTES_PER_DAY;
			int daysSinceEpoch = Math.floorDiv(timecode, Dates.MINUTES_PER_DAY);
			return daysSinceEpoch * Dates.MINUTES_PER_DAY + minuteOfDay;
		}
	}

	public static DateBuilder builder(FragmentHost host, String resultKey) {
		return new DateBuilder(host, resultKey);
	}

	private static void deliverResult(ReadingConsumer consumer, Bundle bundle) {
		consumer.accept(new DateResult(bundle));
	}

	public static void setResultListener(FragmentHost host, String requestKey, ReadingConsumer consumer) {
		host.addResultListener(requestKey, bundle -> deliverResult(consumer, bundle));
	}

}
