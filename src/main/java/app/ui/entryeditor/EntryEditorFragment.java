/*
 * Edits one blood pressure reading inside a dialog-styled fragment and writes it back to the data
 * provider. A baseline copy from the arguments and a working copy are kept side by side. Keypad
 * digits, check boxes and the picker and text dialogs each replace the working copy, and each
 * change ends in updateViews, which redraws the fields and invalidates the menu so the save icon's
 * tint follows whether the two copies differ. Dialogs are opened in onItemClicked with a key, and
 * their results come back through listeners registered under the same key in onCreate. Saving
 * happens from the menu or from the confirmation raised on dismissing with changes, and both paths
 * hand the saved reading to the target fragment as a bundle under "savedentry".
 */
package app.ui.entryeditor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import app.util.ClickGuard;
import app.util.TimeFormat;

import app.fragments.AppContext;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.DismissConfig;

import app.dialogs.DateEditDialog;
import app.dialogs.NamedItem;
import app.dialogs.TagSelectionDialog;
import app.dialogs.TextEditBuilder;
import app.dialogs.TextEditDialog;
import app.dialogs.TextMsgDialog;
import app.dialogs.TimeEditDialog;

import app.forms.ButtonElement;
import app.forms.CheckItem;
import app.forms.Item;
import app.forms.NumericInput;

import app.profile.MeasurementField;
import app.profile.Profile;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.blood.pressure.features.profiles.preferences.ProfileSettingsActivity;

import com.lordevex.lib.toast.ToastHelper;

import bloodpressure.model.BloodPressureCategory;

import history.ReadingCache;

import app.display.AnimationType;
import app.display.VisibilityState;

import analytics.Analytics;
import reporting.ErrorReporter;
import util.Logger;
import tools.ColourUtils;

import entry.EntryLayout;
import tags.TagChangeNotifier;

import pickers.LocationPicker;
import pickers.PosturePicker;
import pickers.ExtraValueDialog;

import time.Dates;
import formatting.LabelFormatter;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EntryEditorFragment extends BaseFragment
		implements NumericInput.ValueListener, CheckItem.CheckChangeListener {

	/**
	 * Each request key is the class name plus a suffix; the same string is passed when a dialog is
	 * shown in onItemClicked and when its listener is registered in onCreate, and results are
	 * matched to listeners by this string.
	 */
	private static final String requestCommentKey = EntryEditorFragment.class.getName() + ":requestComment";
	private static final String requestDateKey = EntryEditorFragment.class.getName() + ":requestDate";
	private static final String requestTimeKey = EntryEditorFragment.class.getName() + ":requestTime";

	private static final String locationKey =  EntryEditorFragment.class.getName() + ":location";
	private static final String postureKey =  EntryEditorFragment.class.getName() + ":posture";
	private static final String weightKey =  EntryEditorFragment.class.getName() + ":weight";
	private static final String temperatureKey =  EntryEditorFragment.class.getName() + ":temperature";
	private static final String oxygenKey =  EntryEditorFragment.class.getName() + ":oxygen";
	private static final String glucoseKey =  EntryEditorFragment.class.getName() + ":glucose";
	private static final String tagsKey =  EntryEditorFragment.class.getName() + ":tags";
	private static final String tagsEditKey =  EntryEditorFragment.class.getName() + ":tagsEdit";

	/**
	 * Built in onCreateContentView; updateViews and the click and keypad handlers dereference it,
	 * so they rely on the content view having been created first.
	 */
	private EntryLayout view;
	/**
	 * Baseline that the working copy is compared against for the save icon tint, the dismiss
	 * confirmation, the no-changes toast and the change markers; it is set to entry after each
	 * save.
	 */
	private BloodPressureMeasurement originalEntry;
	/**
	 * Working copy; every edit reassigns it with the result of a with* call, and it is written
	 * into the saved state bundle so edits survive recreation.
	 */
	private BloodPressureMeasurement entry;
	/**
	 * True when showEntryEditor was given no reading; it only chooses the action bar subtitle.
	 */
	private boolean startedAsNew;
	private ReadingCache entryStore;
	/**
	 * Filled from resources the first time a category colour is applied, then kept.
	 */
	private int[] categoryColours;

	/**
	 * Which of systolic, diastolic or heart rate receives keypad input; styleValueButton compares
	 * its id with button ids to mark the selected button.
	 */
	private EntryLayout.FieldId activeTarget = EntryLayout.FieldId.ID_BP_SYS;
	/**
	 * Set only after a save and read by requestAd, so an ad request is forwarded only once
	 * something was stored.
	 */
	private boolean saved = false;

	public EntryEditorFragment() { }

	
	// ==================================================================================
	//  Callbacks
	// ==================================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		entryStore = App.getDataProvider();

		// The entry to edit
		originalEntry = new BloodPressureMeasurement(requireArguments().getBundle("entry"));
		// The working copy is built from its own bundle, either a round trip of the baseline on
		// first start or the saved state after recreation, so it is a separate object and
		// comparisons against originalEntry reflect only edits.
		entry = new BloodPressureMeasurement(savedInstanceState == null
				? originalEntry.toBundle()
				: savedInstanceState.getBundle("entry"));
		// On recreation the keypad target is restored by enum name from the string
		// onSaveInstanceState stored under the same key.
		activeTarget = savedInstanceState == null
				? EntryLayout.FieldId.ID_BP_SYS
				: EntryLayout.FieldId.valueOf(savedInstanceState.getString("pKeypadTarget"));
		startedAsNew = requireArguments().getBoolean("startedAsNewEntry");

		// Dialog listeners
		TextEditDialog.listenForText(this, requestCommentKey, value -> applyComment((String)value));
		// Each listener casts its untyped result to the type its apply method takes; the comment
		// listener above works the same way.
		DateEditDialog.setResultListener(this, requestDateKey, value -> applyDate((DateEditDialog.DateResult)value));
		TimeEditDialog.setResultListener(this, requestTimeKey, value -> applyTime((TimeEditDialog.TimeResult)value));
		LocationPicker.listenForResult(this, locationKey, value -> applyLocation((MeasurementLocation)value));
		PosturePicker.listenForResult(this, postureKey, value -> applyPosture((Posture)value));
		ExtraValueDialog.listen(this, weightKey, value -> applyWeight((Double)value));
		ExtraValueDialog.listen(this, temperatureKey, value -> applyTemperature((Double)value));
		ExtraValueDialog.listen(this, glucoseKey, value -> applyGlucose((Double)value));
		ExtraValueDialog.listen(this, oxygenKey, value -> applyOxygen((Double)value));
		TagSelectionDialog.listenForSelection(this, tagsKey, value -> applyTags((NamedItem[])value));
		TagSelectionDialog.listenForEditRequest(this, tagsEditKey, () -> onTagsEditRequested());
		// Tag changes reported through the notifier refresh all fields, so the tags subtitle is
		// rebuilt from formatTags.
		TagChangeNotifier.addListener(this, () -> updateViews());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Drawable drawableSave = ContextCompat.getDrawable(requireContext(), R.drawable.ic_content_save_grey600_24dp);
		// The tint is chosen each time the menu is built; because updateViews calls
		// invalidateOptionsMenu, the icon switches to the enabled colour as soon as entry differs
		// from originalEntry, and back if the edits are undone.
		DrawableCompat.setTint(drawableSave, ContextCompat.getColor(requireContext(), originalEntry.equals(entry)
						? R.color.actionItemColorDisabled
						: R.color.actionItemColorEnabled
				));
		// Clicks go to onSaveMenuClicked, which always returns true so the click counts as
		// handled.
		menu.add(R.string.frag_entryeditor_action_save)
				.setIcon(drawableSave)
				.setOnMenuItemClickListener(item -> onSaveMenuClicked(item))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		((MainActivity)getActivity()).getSupportActionBar().setSubtitle(startedAsNew
				? R.string.frag_entryeditor_subtitle_new
				: R.string.frag_entryeditor_subtitle_edit
		);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateViews();
		ErrorReporter.trackScreen("EntryEditor");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the working copy and keypad target under the keys onCreate reads back.
		outState.putBundle("entry", entry.toBundle());
		outState.putString("pKeypadTarget", activeTarget.name());
		super.onSaveInstanceState(outState);
	}
	
	
	// ==================================================================================
	//  BaseFragment Callbacks
	// ==================================================================================
	
	@Override
	protected void onConfirmResult(boolean isPositive, boolean isNeutral) {
		// Returns at once when detached, so neither branch touches the store or the target
		// fragment.
		if (isDetached()) return;

		// Discard
		if (isNeutral) {
			// Discard leaves the store untouched; requestAd here forwards nothing unless a save
			// already happened in this editor.
			requestAd();
			dismiss();
		}
		// Save
		if (isPositive) {
			// Flushes the error reporter, writes to the store, marks saved and moves the baseline
			// before dismissing, then hands the saved bundle to the target with result code 1.
			ErrorReporter.flush();
			entryStore.update(entry);
			saved = true;
			// Moving the baseline first makes originalEntry.equals(entry) hold, so a later
			// getDismissConfig takes its no-changes branch.
			originalEntry = entry;
			dismiss();
			if (getTargetFragment() != null) {
				Intent data = new Intent();
				data.putExtra("savedentry", entry.toBundle());
				getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
			}
		}
	}
	
	@Override
    protected DismissConfig getDismissConfig(BaseFragment.DismissReason reason) {
		// With no edits the target still gets the current bundle, but with RESULT_CANCELED, and
		// null is returned so no confirmation texts are supplied.
		if (originalEntry.equals(entry)) {
			if (getTargetFragment() != null) {
				Intent data = new Intent();
				data.putExtra("savedentry", entry.toBundle());
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
			}
			requestAd();
			return null;
		} else {
			Resources res = getResources();
			String title = res.getString(R.string.frag_entryeditor_dismiss_title);
			// The title is passed as null when its resource string is empty and the message is
			// wrapped in newlines; the save and dismiss labels sit on either side of a 0 id, and
			// the user's choice arrives in onConfirmResult.
			return new DismissConfig(
					title.isEmpty() ? null : title,
					"\n" + res.getString(R.string.frag_entryeditor_dismiss_text) + "\n",
					R.string.frag_entryeditor_dismiss_save,
					0,
					R.string.frag_entryeditor_dismiss_dismiss);
		}
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Both item click callbacks go to onItemClicked; this fragment also serves as the keypad's
		// value listener and the check box listener.
		view = new EntryLayout(getActivity(), item -> onItemClicked(item), item -> onItemClicked(item),
				() -> openProfileSettings(), this, this);
		// Fills the fields from entry before the view is returned.
		updateViews();
		return view.getRoot();
	}
	
	
	// ==================================================================================
	//  NumericInput callbacks
	// ==================================================================================

	@Override
	public boolean onValueChanged(Item item, double value, int digits, boolean decimalOrProgress, String stringValue, boolean fromUserSource) {
		// Values not marked as coming from the user are acknowledged without touching the entry.
		if (!fromUserSource) return true;
		
		switch (activeTarget) {
			// Only the three pressure targets take keypad values; the double is narrowed to float.
			case ID_BP_SYS: entry = entry.withSystolic((float) value); break;
			case ID_BP_DIA: entry = entry.withDiastolic((float) value); break;
			case ID_BP_BPM: entry = entry.withHeartRate((float) value); break;
			default: break;
		} 
		// Auto advance from systolic to diastolic to heart rate
		if (Profile.getCurrent().isShowTargets() &&
				(activeTarget == EntryLayout.FieldId.ID_BP_SYS ||
				activeTarget == EntryLayout.FieldId.ID_BP_DIA) &&
				value > 50) {
			// When the profile shows targets and a systolic or diastolic value passes 50, focus
			// moves one field on and the keypad is loaded with that field's stored value. Typing
			// 1, 2, 0 into systolic gives 1, 12 and 120; only 120 exceeds 50, so diastolic becomes
			// active. From diastolic the next field is heart rate, which never advances.
			activeTarget = activeTarget == EntryLayout.FieldId.ID_BP_SYS 
					? EntryLayout.FieldId.ID_BP_DIA 
							: EntryLayout.FieldId.ID_BP_BPM;
			view.keypad.setValue(activeTarget == EntryLayout.FieldId.ID_BP_DIA
					? entry.diastolic
					: entry.heartRate, true);
		}
		// Redraws the buttons so the new digits and any moved selection show at once.
		updateViews();
		return true;
	}


	// ==================================================================================
	//  CheckItem callbacks
	// ==================================================================================

	@Override
	public void onCheckChanged(int resId, boolean isChecked, boolean fromUserSource) {
		if (!fromUserSource) return;
		// All three boxes are read back on every change, not only the one whose resId fired, so
		// entry mirrors the whole group.
		entry = entry.withIrregularHeartbeat(view.irregularHeartbeat.isChecked());
		entry = entry.withDizziness(view.dizziness.isChecked());
		entry = entry.withMissedMedication(view.missedMedication.isChecked());
		updateViews();
	}


	// ==================================================================================
	//  Actions
	// ==================================================================================

	private void applyComment(String newComment) {
		// Trimmed first, so an all-space comment is stored as empty and shows as "-". The trimmed
		// text is then checked, ignoring case, against one fixed string; a match is not stored and
		// calls dismissConsentForm on the current activity instead.
		newComment = newComment.trim();
		// A special comment value triggers a hidden command
		if (newComment.equalsIgnoreCase("removepurchases8763628")) {
			((MainActivity)AppContext.getCurrentActivity()).dismissConsentForm();
		} else {
			entry = entry.withComment(newComment);
			view.comment.animate(AnimationType.ValueChangedAnim);
		}
		updateViews();
	}

	private void applyDate(DateEditDialog.DateResult dateResult)  {
		// The dialog result derives the replacement from the current timecode; the time editor
		// does the same through Dates.toTimecode.
		int timecode = dateResult.timecodeForMinute(entry.timecode);
		entry = entry.withTimecode(timecode);
		view.date.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}

	private void applyTime(TimeEditDialog.TimeResult timeResult) {
		int timecode = Dates.toTimecode(entry.timecode, timeResult);
		entry = entry.withTimecode(timecode);
		view.time.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}

	private void applyLocation(MeasurementLocation location) {
		entry = entry.withLocation(location);
		view.location.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}

	private void applyPosture(Posture posture) {
		entry = entry.withPosture(posture);
		view.posture.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}

	private void applyWeight(Double weight) {
		// The dialog's Double is narrowed to float; temperature, glucose and oxygen below do the
		// same, and a null result would fail on unboxing.
		entry = entry.withWeight(weight.floatValue());
		view.weight.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}

	private void applyTemperature(Double temperature) {
		entry = entry.withTemperature(temperature.floatValue());
		view.temperature.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}

	private void applyGlucose(Double glucose) {
		entry = entry.withGlucose(glucose.floatValue());
		view.glucose.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}

	private void applyOxygen(Double oxygen) {
		entry = entry.withOxygen(oxygen.floatValue());
		view.oxygen.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}

	private void applyTags(NamedItem[] tagNames) {
		// The selection array from the dialog replaces the entry's tags as a whole.
		entry = entry.withTagSelections(tagNames);
		view.tags.animate(AnimationType.ValueChangedAnim);
		updateViews();
	}


	// ==================================================================================
	//  Clicks
	// ==================================================================================

	private void onItemClicked(Item item) {
		// Clicks are dropped while BaseFragment blocks events or when ClickGuard refuses this
		// item.
		if (isEventBlocked()) return;
		if (!ClickGuard.acceptEvent(item)) return;

		EntryLayout.FieldId id = EntryLayout.FieldId.valueOfById(item.getId());
		// An item id with no matching FieldId is logged and ignored.
		if (id == null) {
			Logger.log("NPE");
			return;
		}
		switch (id) {
			case MEAN_ARTERIAL_PRESSURE:
				TextMsgDialog.newBuilder(this)
						.setTitle(R.string.mean_arterial_pressure_MAP)
						.setMessage(getString(R.string.mean_arterial_pressure_definition))
						.build();
				break;

			case ID_BP_SYS:
				// Choosing a pressure field makes it the keypad target and loads its stored value,
				// so typing continues from it.
				activeTarget = id;
				view.keypad.setValue(entry.systolic, true);
				updateViews();
				break;
			case ID_BP_DIA:
				activeTarget = id;
				view.keypad.setValue(entry.diastolic, true);
				updateViews();
				break;
			case ID_BP_BPM:
				activeTarget = id;
				view.keypad.setValue(entry.heartRate, true);
				updateViews();
				break;

			case ID_LOCA:
				// Each picker opens with the entry's current value preselected and answers under
				// its own key.
				LocationPicker.show(this, locationKey, entry.measurementLocation,true);
				break;

			case ID_POST:
				PosturePicker.show(this, postureKey, entry.measurementPosture,true);
				break;

			case ID_COMM:
				// The dialog is seeded with the current comment; its reply reaches applyComment
				// through requestCommentKey, and the third button id is 0.
				TextEditBuilder commentDialog = new TextEditBuilder(this, requestCommentKey)
						.setTitle(R.string.frag_entryeditor_comment_editorheader)
						.setText(entry.comment)
						.setHintResource(R.string.frag_entryeditor_comment_editorhing)
						.setButtons(
								R.string.frag_entryeditor_set,
								R.string.frag_entryeditor_cancel,
								0);
				commentDialog.build();
				break;

			case ID_DATE:
				DateEditDialog.builder(this, requestDateKey)
						.setTime(entry.timecode)
						.build();
				break;

			case ID_TIME:
				// The timecode counts minutes, so it is scaled to milliseconds and read in UTC to
				// split out hour and minute; timecode 90 gives 5,400,000 ms, 01:30, so the dialog
				// opens at hour 1, minute 30.
				Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				calendar.setTimeInMillis(entry.timecode * 60L * 1000L);
				TimeEditDialog.show(this, requestTimeKey,
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						Profile.getCurrent().isUse24Hour());
				break;


			case ID_TAGS:
				NamedItem[] tagSelection = entry.getTagSelections();
				// Besides the selection key, tagsEditKey lets the dialog ask for the tag editor,
				// which reaches onTagsEditRequested.
				TagSelectionDialog.show(this, tagsKey, false, tagSelection,
						R.string.frag_entryeditor_tags_editorheader,
						R.string.frag_entryeditor_tags_edit,
							tagsEditKey);
				break;



			case ID_EXTRA_WEIGHT:
				// Each extra value dialog gets the current value, NaN when unset as updateViews
				// treats it, plus the MeasurementField for that value.
				ExtraValueDialog.show(this, weightKey,
						entry.weight, MeasurementField.Weight);
				break;
			case ID_EXTRA_TEMPERATURE:
				ExtraValueDialog.show(this, temperatureKey,
						entry.temperature, MeasurementField.Temperature);
				break;
			case ID_EXTRA_OXYGEN:
				ExtraValueDialog.show(this, oxygenKey,
						entry.oxygen, MeasurementField.Oxygen);
				break;
			case ID_EXTRA_GLUCOSE:
				ExtraValueDialog.show(this, glucoseKey,
						entry.glucose, MeasurementField.Glucose);
				break;

			default:
				break;
		}
	}

	private void onTagsEditRequested() {
		TagChangeNotifier.openEditor(this);
	}


	// ==================================================================================
	//  Internal
	// ==================================================================================

	private void requestAd() {
		// Forwards only after a save, using the fixed request code 711937, result 1 and no data.
		if (saved) {
			Analytics.info("bp.ad", "EntryEditor - Requesting ad if allowed");
			if (getTargetFragment() != null) {
				getTargetFragment().onActivityResult(711937, 1, null);
			}
		}
	}

	private boolean onSaveMenuClicked(MenuItem item) {
		saveEntry();
		return true;
	}
	
	private void saveEntry() {
		// With nothing changed, a short toast appears and the editor stays open; the toast is
		// skipped when there is no activity.
		if (originalEntry.equals(entry)) {
			if (getActivity() != null) {
				String msg = getString(R.string.entry_editor_no_changes_notification);
				ToastHelper.showText(getActivity(), ToastHelper.ToastDuration.SHORT, msg);
			}
			return;
		}
		// Unlike onConfirmResult, the target is notified before the baseline moves; then a long
		// toast confirms the save and the editor closes.
		ErrorReporter.flush();
		entryStore.update(entry);
		saved = true;
		if (getTargetFragment() != null) {
			Intent data = new Intent();
			data.putExtra("savedentry", entry.toBundle());
			getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
		}
		originalEntry = entry;
		// Show a message to indicate success
		ToastHelper.showResourceWithIcon(getActivity(), ToastHelper.ToastDuration.LONG,
				R.string.frag_entryeditor_onsaved_text,
				R.drawable.bp_action_save);
		dismiss();
	}

	private void styleValueButton(ButtonElement button, float value, int unitResId) {
		// A button counts as selected when its id matches the keypad target, which sets both its
		// background and whether a trailing decimal is shown.
		boolean selected = activeTarget.id == button.getId();
		// Button text
		String unitText = getString(unitResId);

		// Uses the default locale with at most one fraction digit and three integer digits;
		// NumberFormat drops higher integer digits, so 1234 would print as 234.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(1);
        nf.setMaximumIntegerDigits(3);

		// Zero or NaN shows "-" unless the button is selected and the keypad has a trailing
		// decimal point. Selected systolic 120 with a pending point shows "120", the locale
		// separator, a space and the unit text; an unselected 120.5 shows "120.5" and the unit.
		boolean showValue = !Float.isNaN(value) && (value > 0 || (selected && view.keypad.hasTrailingDecimal()));
		String valueText = showValue ? "" + nf.format(value)
				+ (selected && view.keypad.hasTrailingDecimal()
					? DecimalFormatSymbols.getInstance().getDecimalSeparator()
					: "")
				+ " " + unitText : "-";
		button.setSubtitle(valueText)
			.getView().setBackgroundResource(selected
					? R.drawable.button_neutral_active
					: R.drawable.button_clean);

		// Apply blood pressure category colours if enabled
		if (Profile.getCurrent().isShowCategoryColours() && button != view.pulse) {
			BloodPressureCategory category = null;
			if (button.getId() == EntryLayout.FieldId.ID_BP_SYS.id && value > 50) {
				category = entry.getSystolicClassification();
			} else if (button.getId() == EntryLayout.FieldId.ID_BP_DIA.id && value > 20) {
				category = entry.getDiastolicClassification();
			}
			// Apply or remove category colour
			if (category != null) {
				if (categoryColours == null) {
					categoryColours = getResources().getIntArray(R.array.bpcategory_colours);
				}
				int base = category.getColor();
				int end = ColourUtils.shade(base, 0);
				// Of the six colours only the first is the base, so the gradient leaves the base
				// within the first fifth of the diagonal and stays at the shaded end for the rest.
				GradientDrawable drawable = new GradientDrawable(
						GradientDrawable.Orientation.TL_BR,                     
						new int[] {base, end, end, end, end, end});
				button.setBackground(drawable);
			} else {
				button.setBackground(null);
			}
		}
	}


	// ==================================================================================
	//  Profile Preferences
	// ==================================================================================

	private void openProfileSettings() {
		// Started from whichever activity is current, not from this fragment.
		ProfileSettingsActivity.start(AppContext.getCurrentActivity(),
				ProfileSettingsActivity.SettingsType.ENTRY_EDITOR);
	}


	// ==================================================================================
	//  Static
	// ==================================================================================

	public static void showEntryEditor(BaseFragment parent, int requestCode, BloodPressureMeasurement entry) {
		Bundle args = new Bundle();
		// The new-entry flag is taken before a null reading is replaced by a fresh one built from
		// the current profile; swapping these steps would always report an existing entry.
		args.putBoolean("startedAsNewEntry", entry == null);
		if (entry == null) entry = new BloodPressureMeasurement(Profile.getCurrent());
		EntryEditorFragment editor = new EntryEditorFragment();
		args.putBundle("entry", entry.toBundle());
		editor.setArguments(args);
		// Shows the editor in a dialog style and reports back to parent under requestCode.
		editor.showForResult(new DialogStyle(DialogStyle.DEFAULT).setMode(2), parent, requestCode);
	}

	private void updateViews() {
		try {
			// Returns without drawing when there is no activity; an IllegalStateException raised
			// while refreshing is reported rather than thrown.
			if (getActivity() == null) return;
			// Rebuilding the menu recolours the save icon from the current comparison.
			getActivity().invalidateOptionsMenu();

			int timecode = entry.timecode;
			view.setFieldText(EntryLayout.FieldId.ID_DATE, TimeFormat.formatDateShortMonth(getActivity(), timecode));
			// The 12 or 24 hour format is read from the profile on every refresh.
			view.setFieldText(EntryLayout.FieldId.ID_TIME, Profile.getCurrent().isUse24Hour()
					? TimeFormat.formatTime24h(timecode)
					: TimeFormat.formatTime12h(getActivity(), timecode));
			styleValueButton(view.systolic, entry.systolic, R.string.app_pressure_unit);
			styleValueButton(view.diastolic, entry.diastolic, R.string.app_pressure_unit);
			styleValueButton(view.pulse, entry.heartRate, R.string.app_pulse_unit);

			// Other fields
			view.posture.setSubtitleResource(entry.measurementPosture.textResId);
			view.location.setSubtitleResource(entry.measurementLocation.textResId);
			view.comment.setSubtitle((entry.comment == null || entry.comment.isEmpty()) ? "-" : entry.comment);
			// Tags, comment and the four extra values show "-" when empty or NaN.
			String tags = entry.formatTags().trim();
			view.tags.setSubtitle(tags.isEmpty() ? "-" : tags);

			FragmentActivity context = getActivity();
			view.weight.setSubtitle(Float.isNaN(entry.weight) ? "-" :
					MeasurementField.Weight.unit().format(context, entry.weight, LabelFormatter.UnitStyle.SHORT));
			view.temperature.setSubtitle(Float.isNaN(entry.temperature) ? "-" :
					MeasurementField.Temperature.unit().format(context, entry.temperature, LabelFormatter.UnitStyle.SHORT));
			view.oxygen.setSubtitle(Float.isNaN(entry.oxygen) ? "-" :
					MeasurementField.Oxygen.unit().format(context, entry.oxygen, LabelFormatter.UnitStyle.SHORT));
			view.glucose.setSubtitle(Float.isNaN(entry.glucose) ? "-" :
					MeasurementField.Glucose.unit().format(context, entry.glucose, LabelFormatter.UnitStyle.SHORT));

			// Checks
			view.irregularHeartbeat.setChecked(entry.irregularHeartbeat);
			view.dizziness.setChecked(entry.dizziness);
			view.missedMedication.setChecked(entry.missedMedication);

			// Compute pressure mean
			if (Float.isNaN(entry.systolic) || Float.isNaN(entry.diastolic)) {
				// The mean is hidden while either pressure is NaN and otherwise comes from
				// formatMeanPressure; the change markers are then set by comparing the baseline
				// with the working copy.
				view.meanText.setVisibility(VisibilityState.INVISIBLE);
			} else {
				String meanPressure = entry.formatMeanPressure();
				view.meanText.setVisibility(VisibilityState.VISIBLE);
				view.meanText.setTitle(meanPressure);
			}

			// Compare with the original entry
			view.updateChanges(originalEntry, entry);

		} catch (IllegalStateException x) {
			ErrorReporter.report(x);
		}
	}
}
