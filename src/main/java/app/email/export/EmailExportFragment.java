/*
 * Shows a dialog where the user picks a time range and which export formats to include, then hands
 * the resulting EmailConfig to EmailTaskFragment to run the export. onCreate restores the config
 * from saved state, or else builds it from the current profile's note and shifts the stored range
 * so it ends now. createInternalView builds the form. The slider, action button, date-row and
 * checkbox listeners all edit that one config, and all but the checkboxes call refresh to redraw.
 * On the positive button the config is written back to the profile note before the export is
 * requested, and a positive result for request code 3 closes the dialog.
 */
package app.email.export;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import app.dialogs.BaseAlertDialog;
import app.dialogs.DateBuilder;
import app.dialogs.DateEditDialog;
import app.dialogs.TextMsgDialog;

import app.forms.ActionRow;
import app.forms.ActionButton;
import app.forms.ButtonElement;
import app.forms.CheckItem;
import app.forms.DividerElement;
import app.forms.Item;
import app.forms.ListLayout;
import app.forms.SeekBarElement;
import app.forms.ThemedForm;

import app.fragments.DialogStyle;
import app.fragments.FragmentHost;

import app.profile.Profile;
import app.util.TimeFormat;

import dates.DateSpan;
import time.Dates;

import reporting.ErrorReporter;
import app.listeners.ClickListener;
import app.tools.FileNames;
import util.Logger;

public class EmailExportFragment extends BaseAlertDialog implements CheckItem.CheckChangeListener {

	/**
	 * The two date keys route DateEditDialog results to the matching handler registered in
	 * onCreate; the config key stores the serialized config across recreation.
	 */
	private static final String DATE_FROM_KEY = EmailExportFragment.class.getName() + ":dateFrom";
	private static final String DATE_TO_KEY = EmailExportFragment.class.getName() + ":dateTo";
	private static final String CONFIG_KEY = EmailExportFragment.class.getName() + ":config";

	/**
	 * Falls back to "data" when sanitizing leaves nothing, so the file name prefix is never empty.
	 */
	private static String sanitizeName(String raw) {
		String safe = FileNames.sanitize(raw);
		return safe.isEmpty() ? "data" : safe;
	}

	/**
	 * The one mutable settings object that every listener edits; it is serialized with
	 * toQueryString for the profile note, saved state and task arguments.
	 */
	private EmailConfig config;

	/**
	 * rangeGroup shows either dateFromRow or rangeSlider, never both; refresh decides which.
	 */
	private ActionRow rangeGroup;
	private ButtonElement dateFromRow, dateToRow;
	private SeekBarElement rangeSlider;
	/**
	 * Built in onCreate from str_today and appended to a date row's title when that date is the
	 * current day.
	 */
	private String todaySuffix;


	/**
	 * The chosen start can be replaced again by refresh while a duration preset is active.
	 */
	private void onDateFromPicked(DateEditDialog.DateResult result) {
		config.minTime = result.timecode;
		refresh();
	}

	private void onDateToPicked(DateEditDialog.DateResult result) {
		config.maxTime = result.timecode;
		refresh();
	}

	/**
	 * Subtitle shows the long date; the title gets todaySuffix only when the timecode falls on
	 * today's DateSpan.
	 */
	private void bindDateRow(final ButtonElement row, final int timecode, final int titleRes) {
		final DateSpan today = DateSpan.current();
		row.setSubtitle(TimeFormat.formatDateLong(getActivity(), timecode));
		boolean isToday = today.equals(DateSpan.dayOf(timecode));
		row.setTitle(getString(titleRes) + (isToday ? todaySuffix : ""));
	}

	public static void show(final FragmentHost hostFragment) {
		new Builder(hostFragment, new EmailExportFragment()).withContinue().setStyle(DialogStyle.STANDARD).build();
	}

	/**
	 * With a preset active, minTime is recomputed from maxTime so the range keeps ending at the
	 * chosen end date. The wrapper content is swapped only when it differs from the target. The
	 * end-date row is disabled only in preset mode with the UNLIMITED preset.
	 */
	private void refresh() {
		if (config.useDurationPreset) {
			config.minTime = config.durationPreset.subtractFrom(config.maxTime);
		}
		bindDateRow(dateFromRow, this.config.minTime, R.string.frag_email_datefrom_tv);
		bindDateRow(dateToRow, this.config.maxTime, R.string.frag_email_dateto_tv);
		rangeSlider.setLabelResource(this.config.durationPreset.textResId);
		final Item formContent = config.useDurationPreset ? rangeSlider : dateFromRow;
		if (rangeGroup.getContent() != formContent) {
			rangeGroup.setContent(formContent);
		}
		dateToRow.setEnabledFlag(!config.useDurationPreset || config.durationPreset != EmailConfig.DurationPreset.UNLIMITED);
	}


	/**
	 * Positive saves the config before exporting; every other button just dismisses. Both paths
	 * report the click as handled.
	 */
	@Override
	protected boolean handleButton(View view, DialogButton button) {
		if (button == DialogButton.POSITIVE) {
			saveConfig();
			requestExport();
			return true;
		} else {
			dismiss();
			return true;
		}
	}

	@Override
	protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {
		final ThemedForm form = new ThemedForm(inflater.getContext(), null, ListLayout.Orientation.Vertical, true, DividerElement.DividerStyle.SmallGray);

		{
			form.addSeparator(DividerElement.DividerStyle.TransparentMarginThick);
			form.addHeader().setTextResource(R.string.frag_exportsettings__header__select_the_time_range);
			form.addSeparator(DividerElement.DividerStyle.TransparentMargin);
			form.addSeparator(DividerElement.DividerStyle.SmallGray);

			// dateFromRow is the wrapper's initial content; refresh may replace it with the
			// slider.
			rangeGroup = form.addWrapper(dateFromRow = ((ButtonElement) new ButtonElement(form.getContext(), form.getStyle(), 2)
				.setClickListener(dateListener)).setTitleResource(R.string.frag_email_datefrom_tv)
			);
			// The trailing action button toggles between preset and explicit start date through
			// radioListener.
			rangeGroup.addAction(123, R.drawable.bp_tile_more, ActionButton.ActionSide.RIGHT, radioListener)
				.setContentDescription(form.getContext().getString(R.string.lib_menu_tools));
			dateToRow = (ButtonElement) form.addIcon(1).setTitleResource(R.string.frag_email_dateto_tv).setClickListener(dateListener);
			// The slider is not added to the form directly; it only appears when refresh puts it
			// into rangeGroup.
			rangeSlider = new SeekBarElement(form.getContext(), form.getStyle(), 1009);
			// Each progress step maps to one DurationPreset ordinal; for example, with 5 presets
			// progress runs from 0 to 4.
			rangeSlider.getSeekBar().setMax(EmailConfig.DurationPreset.values().length - 1);
			rangeSlider.setListener(sliderListener);
			rangeSlider.setProgress(config.durationPreset.ordinal());
		}
		{
			form.addSeparator(DividerElement.DividerStyle.MediumColored);
			form.addSeparator(DividerElement.DividerStyle.TransparentMarginThick);
			form.addHeader().setTextResource(R.string.frag_email__select_the_file_formats_to_export);
			form.addSeparator(DividerElement.DividerStyle.TransparentMargin);
			form.addSeparator(DividerElement.DividerStyle.SmallGray);


			// Check ids 3 to 8 are the keys onCheckChanged uses to pick the config flag, so both
			// places must change together.
			form.addCheck(8).setLabelResource(R.string.frag_email_include_pdf).setChecked(config.includePdf).setListener(this);
            form.addCheck(3).setLabelResource(R.string.frag_email_pdf).setChecked(config.includeRtf).setListener(this);
			form.addCheck(4).setLabelResource(R.string.frag_email_backup).setChecked(config.includeBackup).setListener(this);
			form.addCheck(5).setLabelResource(R.string.frag_email_raw_xls).setChecked(config.includeXls).setListener(this);
			form.addCheck(6).setLabelResource(R.string.frag_email_raw_csv).setChecked(config.includeCsv).setListener(this);
			form.addCheck(7).setLabelResource(R.string.frag_email_raw_xml).setChecked(config.includeXml).setListener(this);

		}
		// Runs once here so the initial mode, labels and enabled state match the loaded config.
		refresh();
		return form.getView();
	}

	private final SeekBarElement.ProgressListener sliderListener = new SeekBarElement.ProgressListener() {

		@Override
		public void onProgressChanged(final int id, final SeekBarElement seekBarElement, final int progress, final int max, final boolean fromUser, final boolean isFinal) {
			// Only user drags change the preset, so setProgress during view creation does not feed
			// back into the config.
			if (fromUser) {
				final EmailConfig.DurationPreset dp = EmailConfig.DurationPreset.values()[progress];
				// This label is replaced right away by the resource label that refresh sets from
				// textResId.
				rangeSlider.setLabel(dp.name());
				config.durationPreset = dp;
				refresh();
			}
		}
	};

	private final ActionRow.ActionListener radioListener = new ActionRow.ActionListener() {

		@Override
		public void onAction(int id) {
			// The new mode follows what is on screen: if the from-date row is showing, switch to
			// preset mode; otherwise switch back to an explicit start date.
			config.useDurationPreset = rangeGroup.getContent() == dateFromRow;
			refresh();
		}
	};

	private final ClickListener<ButtonElement> dateListener = new ClickListener<ButtonElement>() {

		@Override
		public void onClick(ButtonElement row) {
			// One listener serves both rows. The row identity picks the result key and the time
			// the date dialog opens with, and the pick then returns through onDateFromPicked or
			// onDateToPicked.
			final boolean isDateFrom = row == dateFromRow;
			final DateBuilder builder = DateEditDialog.builder(EmailExportFragment.this, isDateFrom ? DATE_FROM_KEY : DATE_TO_KEY);
			builder.setTime(isDateFrom ? config.minTime : config.maxTime).build();
		}
	};

	@Override
	public void onCheckChanged(int id, boolean checked, boolean userInitiated) {
		switch (id) {
			case 3:
                config.includeRtf = checked;
				break;
			case 4:
				config.includeBackup = checked;
				break;
			case 5:
				config.includeXls = checked;
				break;
			case 6:
				config.includeCsv = checked;
				break;
			case 7:
				config.includeXml = checked;
				break;
			case 8:
				config.includePdf = checked;
				break;

		}
	}

	private void saveConfig() {

		// Stored as the profile note, which onCreate reads back to prefill the next export.
		final Profile profile = Profile.getCurrent();
		profile.setNote(config.toQueryString(), getActivity());
	}

	private void requestExport() {
		// With no format selected, a message dialog is shown instead. Request code 3 is the one
		// onActivityResult checks. A failure to start is logged and the dialog stays open.
		if (config.hasAnyFormat()) {
			try {
				EmailTaskFragment.start(config, this, 3);
			} catch (Exception e) {
				Logger.d("Failed to open email settings after getting write permission", e);
			}
		} else {
			TextMsgDialog.newBuilder(this)
			.setTextResource(R.string.frag_email__you_need_to_select_at_least_one_file_type__popup_dialog_text)
			.withOk().build();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 3:
				// Result for email export
				if (resultCode > 0) {
					dismiss();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enabled before super.onCreate so onCreateOptionsMenu runs and sets the action bar
		// subtitle.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		// Saved state wins over the profile note, so edits made before recreation are kept.
		if (savedInstanceState != null && savedInstanceState.containsKey(CONFIG_KEY)) {
			config = new EmailConfig(savedInstanceState.getString(CONFIG_KEY));
		} else {

			final Profile profile = Profile.getCurrent();
			config = new EmailConfig(profile.getNote());
			// Only the length of the stored range is kept, and it is moved to end now. For
			// example, stored 1000..4000 gives 3000 minutes, so the new range is now-3000..now.
			// Equal bounds give 31 days, and shorter or reversed ranges are widened to one day.
			final int timeRange, min = config.minTime, max = config.maxTime;
			if (min == max) {
				// default to last 31 days
				timeRange = 31 * Dates.MINUTES_PER_DAY;
			} else {
				timeRange = Math.max(max - min, Dates.MINUTES_PER_DAY);
			}
			config.maxTime = BloodPressureMeasurement.currentTimeInMinutes();
			config.minTime = config.maxTime - timeRange;
			config.fileNamePrefix = sanitizeName(Profile.getCurrent().getName());
		}
		todaySuffix = " (" + getString(R.string.str_today) + ")";
		// Result handlers are registered per key on every creation, so a pick delivered to a
		// recreated fragment still reaches config.
		DateEditDialog.setResultListener(this, DATE_FROM_KEY, (result) -> {
			onDateFromPicked((DateEditDialog.DateResult) result);
		});
		DateEditDialog.setResultListener(this, DATE_TO_KEY, (result) -> {
			onDateToPicked((DateEditDialog.DateResult) result);
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		((MainActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.femail_subtitle);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * When set, the next onResume clears it and calls requestExport again.
	 */
	private boolean exportPending;

	@Override
	public void onResume() {
		super.onResume();
		ErrorReporter.trackScreen("Email");

		if (exportPending) {
			exportPending = false;
			requestExport();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (config != null) {
			// Read back under CONFIG_KEY in onCreate.
			bundle.putString(CONFIG_KEY, config.toQueryString());
		}
		super.onSaveInstanceState(bundle);
	}
}
