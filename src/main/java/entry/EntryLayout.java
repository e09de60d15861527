/*
 * Builds the entry editor as a ThemedForm. A top row splits its width between a column of
 * pressure, pulse and mean buttons and a keypad; it is followed by rows for date and time and for
 * location and posture, full-width buttons for the other fields, three check items and a settings
 * item at the end. Every field button is kept in a map by FieldId, so setFieldText can set its
 * text and updateChanges can mark it. The current profile decides which optional items are shown
 * when the layout is built; hidden items are still created, only gone from view.
 */
package entry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import app.forms.ButtonElement;
import app.forms.CheckItem;
import app.forms.Item;
import app.forms.ListLayout;
import app.forms.NumericInput;
import app.forms.ThemedForm;
import app.listeners.ItemClickListener;
import app.profile.MeasurementField;
import app.profile.Profile;

import time.Dates;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * The entry editor form: pressure, pulse and mean pressure beside the keypad, then the details of the reading.
 */
public class EntryLayout {

	/**
	 * Each constant carries the item id given to its button; the ids 1 to 14 are all distinct, and
	 * 0 goes to the settings item.
	 */
	public enum FieldId {
		ID_BP_SYS(1),
		ID_BP_DIA(2),
		ID_BP_BPM(3),
		MEAN_ARTERIAL_PRESSURE(4),
		ID_DATE(5),
		ID_TIME(6),
		ID_LOCA(7),
		ID_POST(8),
		ID_COMM(9),
		ID_TAGS(10),
		ID_EXTRA_WEIGHT(11),
		ID_EXTRA_TEMPERATURE(12),
		ID_EXTRA_OXYGEN(13),
		ID_EXTRA_GLUCOSE(14);

		/** The id of the field's item. */
		public final int id;

		FieldId(int id) {
			this.id = id;
		}

		/** @return null if no field has this id */
		public static FieldId valueOfById(int id) {
			// A linear search over the fourteen constants; for example, 4 gives
			// MEAN_ARTERIAL_PRESSURE, while 0 or 99 give null.
			for (FieldId field : values())
				if (field.id == id)
					return field;
			return null;
		}
	}

	private final ThemedForm form;
	/**
	 * The constructor fills this map with one button for every FieldId, all fourteen, so
	 * buttons.get in setFieldText never returns null for a field.
	 */
	private final Map<FieldId, ButtonElement> buttons = new EnumMap<>(FieldId.class);

	public final NumericInput keypad;
	public final ButtonElement systolic, diastolic, pulse, meanText;
	public final ButtonElement date, time, location, posture, comment, tags;
	public final ButtonElement weight, temperature, oxygen, glucose;
	/**
	 * These are not in the button map; only updateChanges marks them.
	 */
	public final CheckItem irregularHeartbeat, dizziness, missedMedication;

	public EntryLayout(Activity activity, ItemClickListener onValueClick, ItemClickListener onFieldClick,
					   Runnable openProfileSettings, NumericInput.ValueListener keypadListener,
					   CheckItem.CheckChangeListener checkListener) {
		form = new ThemedForm(activity);

		ListLayout top = form.addOrientedLayout(ListLayout.Orientation.Horizontal);
		ListLayout values = top.addOrientedLayout(ListLayout.Orientation.Vertical);
		// The value buttons report to onValueClick; the other field buttons report to
		// onFieldClick.
		systolic = addButton(values, FieldId.ID_BP_SYS, R.string.app_bp_sys, onValueClick);
		diastolic = addButton(values, FieldId.ID_BP_DIA, R.string.app_bp_dia, onValueClick);
		pulse = addButton(values, FieldId.ID_BP_BPM, R.string.frag_entryeditor_pulse, onValueClick);
		// the value is the label ("MAP 98.7 mmHg"); a long line below would be cut in this column
		meanText = addButton(values, FieldId.MEAN_ARTERIAL_PRESSURE, R.string.mean_arterial_pressure_MAP, onValueClick)
				.setSubtitle("");
		// Added after the values column, it takes the right half of the top row once shareWidth
		// has run.
		keypad = top.addNumericInput(0).setListener(keypadListener);
		// shareWidth must run after the row's children are added, since it only sets layout params
		// on the children present at that moment.
		shareWidth(top);

		ListLayout when = form.addOrientedLayout(ListLayout.Orientation.Horizontal);
		date = addButton(when, FieldId.ID_DATE, R.string.frag_entryeditor_date, onFieldClick);
		time = addButton(when, FieldId.ID_TIME, R.string.frag_entryeditor_time, onFieldClick);
		// Date and time get half the row each.
		shareWidth(when);
		ListLayout where = form.addOrientedLayout(ListLayout.Orientation.Horizontal);
		location = addButton(where, FieldId.ID_LOCA, R.string.frag_entryeditor_location, onFieldClick);
		posture = addButton(where, FieldId.ID_POST, R.string.frag_entryeditor_posture, onFieldClick);
		shareWidth(where);
		// Added to the form directly, these items take the full width.
		comment = addButton(form, FieldId.ID_COMM, R.string.frag_entryeditor_comment, onFieldClick);
		tags = addButton(form, FieldId.ID_TAGS, R.string.frag_entryeditor_tag, onFieldClick);
		weight = addButton(form, FieldId.ID_EXTRA_WEIGHT, R.string.gen_extrafields_weight, onFieldClick);
		temperature = addButton(form, FieldId.ID_EXTRA_TEMPERATURE, R.string.gen_extrafields_temperature, onFieldClick);
		oxygen = addButton(form, FieldId.ID_EXTRA_OXYGEN, R.string.gen_extrafields_oxygen, onFieldClick);
		glucose = addButton(form, FieldId.ID_EXTRA_GLUCOSE, R.string.gen_extrafields_glucose, onFieldClick);

		// The checks are added to the form after the buttons, so they come below the glucose
		// field.
		irregularHeartbeat = addCheck(R.string.gen_extrafields_irregular_heartbeat, checkListener);
		dizziness = addCheck(R.string.gen_extrafields_missed_dizzy, checkListener);
		missedMedication = addCheck(R.string.gen_extrafields_missed_medication, checkListener);

		// the fields the profile's settings hide
		Profile profile = Profile.getCurrent();
		// Location and posture depend on one profile setting, so they are shown or hidden
		// together.
		show(location, profile.isShowPostureAndLocation());
		show(posture, profile.isShowPostureAndLocation());
		show(tags, profile.isShowTags());
		show(weight, profile.isFieldEnabled(MeasurementField.Weight));
		show(temperature, profile.isFieldEnabled(MeasurementField.Temperature));
		show(oxygen, profile.isFieldEnabled(MeasurementField.Oxygen));
		show(glucose, profile.isFieldEnabled(MeasurementField.Glucose));
		show(irregularHeartbeat, profile.isShowIrregularHeartbeat());
		show(dizziness, profile.isShowDizziness());
		show(missedMedication, profile.isShowMissedMedication());

		// Id 0 matches no FieldId; a click on this item only runs openProfileSettings.
		form.addIcon(0)
				.setTitleResource(R.string.frag_entryeditor_settings)
				.setSubtitle(activity.getString(R.string.frag_entryeditor_settings_hint))
				.setClickAction(openProfileSettings);
	}

	private ButtonElement addButton(ListLayout parent, FieldId field, int labelRes, ItemClickListener listener) {
		// "-" shows until setFieldText supplies a value.
		ButtonElement button = parent.addIcon(field.id).setTitleResource(labelRes).setSubtitle("-");
		button.setClickListener(listener);
		buttons.put(field, button);
		return button;
	}

	private CheckItem addCheck(int labelRes, CheckItem.CheckChangeListener listener) {
		// The same resource is passed both to addCheck and to setLabelResource.
		return form.addCheck(labelRes).setLabelResource(labelRes).setListener(listener);
	}

	/** The items of a row share its width. */
	private static void shareWidth(ListLayout row) {
		// A width of 0 with a weight of 1 for each child splits the row's width equally; for
		// example, two children get half each.
		ViewGroup views = row.getLayoutView();
		for (int i = 0; i < views.getChildCount(); i++)
			views.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	public View getRoot() {
		return form.getView();
	}

	public void setFieldText(FieldId field, String text) {
		// Only the subtitle changes; the title keeps its label.
		buttons.get(field).setSubtitle(text);
	}

	/** Marks (activates) the fields whose value differs from the original. */
	public void updateChanges(BloodPressureMeasurement original, BloodPressureMeasurement current) {
		// Float.compare treats two NaN values as equal, so a value missing from both readings is
		// not marked, whereas != would mark it.
		mark(systolic, Float.compare(original.systolic, current.systolic) != 0);
		mark(diastolic, Float.compare(original.diastolic, current.diastolic) != 0);
		mark(pulse, Float.compare(original.heartRate, current.heartRate) != 0);
		// Date and time are compared separately: day numbers for the date, Dates.normalizeMinutes
		// of the timecodes for the time.
		mark(date, Dates.toDayNumber(original.timecode) != Dates.toDayNumber(current.timecode));
		mark(time, Dates.normalizeMinutes(original.timecode) != Dates.normalizeMinutes(current.timecode));
		mark(location, original.measurementLocation != current.measurementLocation);
		mark(posture, original.measurementPosture != current.measurementPosture);
		// Objects.equals counts two null comments as equal.
		mark(comment, !Objects.equals(original.comment, current.comment));
		// Tags are compared by their formatted text.
		mark(tags, !original.formatTags().equals(current.formatTags()));
		mark(weight, Float.compare(original.weight, current.weight) != 0);
		mark(temperature, Float.compare(original.temperature, current.temperature) != 0);
		mark(oxygen, Float.compare(original.oxygen, current.oxygen) != 0);
		mark(glucose, Float.compare(original.glucose, current.glucose) != 0);
		mark(irregularHeartbeat, original.irregularHeartbeat != current.irregularHeartbeat);
		mark(dizziness, original.dizziness != current.dizziness);
		mark(missedMedication, original.missedMedication != current.missedMedication);
	}

	private static void show(Item item, boolean shown) {
		// GONE takes the item out of the layout, so it leaves no gap.
		item.getView().setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	private static void mark(Item item, boolean changed) {
		// The mark is the view's activated state; it is cleared again when a value goes back to
		// the original.
		item.getView().setActivated(changed);
	}
}
