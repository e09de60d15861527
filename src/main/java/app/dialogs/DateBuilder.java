/*
 * Builds a date picker dialog: it turns a minute-based timestamp into UTC year, month and day
 * arguments and creates a DateEditDialog. By default it uses the PICKER style with set and cancel
 * buttons, and it carries the request key under which the picked date is sent back.
 */
package app.dialogs;

import android.os.Bundle;

import com.lordevex.blood.pressure.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.fragments.DialogStyle;
import app.fragments.FragmentHost;

public class DateBuilder extends BaseAlertDialog.BaseBuilder<DateBuilder> {

	private String requestKey;
	private int timestamp;
	private boolean allowPickingYearFirst;

	public DateBuilder(FragmentHost host, String requestKey) {
		super(host);
		this.requestKey = requestKey;
		setStyle(DialogStyle.PICKER);
		setPositiveButton(R.string.frag_entryeditor_set);
		setNegativeButton(R.string.frag_entryeditor_cancel);
	}

	public DateBuilder enableYearFirst() {
		allowPickingYearFirst = true;
		return self();
	}

	@Override
	protected BaseAlertDialog createFragment() {
		Bundle arguments = new Bundle();
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// timestamp counts minutes since 1970 in UTC. For example, 1440 becomes 86,400,000 ms,
		// which gives year 1970, month 0 and day 2, since Calendar months start at 0.
		calendar.setTimeInMillis(timestamp * 60L * 1000L);
		arguments.putInt("com.lordevex.lib.dialogs.DateEditDialog:year", calendar.get(Calendar.YEAR));
		arguments.putInt("com.lordevex.lib.dialogs.DateEditDialog:month", calendar.get(Calendar.MONTH));
		arguments.putInt("com.lordevex.lib.dialogs.DateEditDialog:day", calendar.get(Calendar.DAY_OF_MONTH));
		arguments.putString("com.lordevex.lib.dialogs.DateEditDialog:requestCode", requestKey);
		arguments.putBoolean("com.lordevex.lib.dialogs.DateEditDialog:allowPickingYearFirst", allowPickingYearFirst);
		addArguments(arguments);

		return new DateEditDialog();
	}

	@Override
	protected DateBuilder self() {
		return this;
	}

	public DateBuilder setTime(int timestamp) {
		this.timestamp = timestamp;
		return this;
	}
}
