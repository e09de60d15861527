/*
 * Lays out and paints one measurement row in the history list. bind fills reusable text and shape
 * objects from a measurement, including a comma-separated notes string. layout positions them for
 * a given width and sets height, and draw paints them. The calls must come in that order: bind,
 * then layout, then draw. Paints and symptom labels are static and shared by all rows. initPaints
 * sets the paint colors and must run before rows are drawn.
 */
package app.history.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import app.profile.MeasurementField;
import app.profile.Profile;

import app.util.Density;
import app.util.TimeFormat;

import bloodpressure.model.BloodPressureCategory;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import formatting.LabelFormatter;

import drawing.ColumnText;
import drawing.RectShape;
import drawing.SimpleText;

import reporting.ErrorReporter;

import util.Logger;

class EntryLayer
{

	// Reused drawing primitives
	private static final TextPaint textPaint = new TextPaint();
	/**
	 * Also used by DayLabelLayer for its top line, so initPaints colors both row types.
	 */
	static final Paint separatorPaint = new Paint();
	/**
	 * These labels are loaded by the first constructor. If the lookup fails they stay null, and
	 * appendPart then skips those symptoms.
	 */
	static private String missedDizzyText;
	static private String irregularHeartbeatText;
	static private String missedMedicationText;

	private final int paddingX;
	private final int paddingY;
	private final String[] locations;
	private final String[] positions;

	private final String pulseUnit;
	private final String pressureUnit;

	private final ColumnText headerText = new ColumnText();

	private final ColumnText timeText  = new ColumnText();
	private final SimpleText locationText = new SimpleText();
	private final ColumnText valueText = new ColumnText();
	private final SimpleText unitText  = new SimpleText();

	private final SimpleText pulseText = new SimpleText();
	private final SimpleText pulseUnitText = new SimpleText();

	private final RectShape colorBar  = new RectShape();
	private final ColumnText notesText = new ColumnText();
	private final RangeChartLayer chartLayer = new RangeChartLayer();
	private BloodPressureMeasurement entry;
	private boolean showSeparator = false;
	private String notes = null;
	private StaticLayout notesLayout = null;
	private ChartSettings settings;

	/**
	 * Set by layout and read by EntryItemView.onMeasure as the row height.
	 */
	int height;


	EntryLayer(Context context, int paddingX, int paddingY, String pressure, String pulse, String[] locations, String[] positions )
	{
		this.locations = locations;
		this.positions = positions;
		this.paddingX = paddingX;
		this.paddingY = paddingY;
		this.pressureUnit = pressure;
		this.pulseUnit = pulse;

		// The lookup runs only while missedDizzyText is null. After a failure all three labels are
		// reset to null, so the next row tries again.
		if(missedDizzyText == null) {
			try {
				missedDizzyText = context.getString(R.string.gen_extrafields_missed_dizzy);
				irregularHeartbeatText = context.getString(R.string.gen_extrafields_irregular_heartbeat);
				missedMedicationText = context.getString(R.string.gen_extrafields_missed_medication);
			} catch (Exception e) {
				ErrorReporter.report(e);
				irregularHeartbeatText = missedMedicationText = missedDizzyText = null;
			}
		}
	}

	private void appendPart( StringBuilder builder, String value )
	{
		// Null or empty values are skipped, and ", " is added only between parts. For example,
		// appending "A" to an empty builder gives "A", and then "B" gives "A, B".
		if(value != null && !value.isEmpty()) {
			if(builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(value);
		}
	}

	/**
	 * Note formatting logic:
	 * 1. Listed details
	 * 	a. location, posture (only while the chart is shown)
	 * 	b. symptoms
	 * 	c. secondary metrics
	 * 	d. mean pressure
	 * 	e. comment
	 * 	f. tags
	 * 2. Separated by comma
	 */
	private void buildNotes( Context context, ChartSettings settings, BloodPressureMeasurement entry, Profile profile )
	{
		StringBuilder builder = new StringBuilder();

		// Location and posture
		if( settings.showAverage ) {
			// Location and posture join with "/", not with a comma, and they always come first.
			// This happens only when showAverage is on, because then the chart takes the place of
			// the location/posture column.
			if (entry.measurementLocation.hasValue()) {
				builder.append(entry.measurementLocation.getString(context));
			}
			if (entry.measurementPosture.hasValue()) {
				if(builder.length() > 0) {
					builder.append("/");
				}
				builder.append(entry.measurementPosture.getString(context));
			}
		}

		// Symptoms
		appendPart( builder, entry.irregularHeartbeat ? irregularHeartbeatText : null );
		appendPart( builder, entry.dizziness ? missedDizzyText : null );
		appendPart( builder, entry.missedMedication ? missedMedicationText : null );

		// Secondary metrics
		appendPart( builder, !Float.isNaN(entry.weight) ?
				MeasurementField.Weight.unit().format( context, entry.weight, LabelFormatter.UnitStyle.FULL)
				: null);
		appendPart( builder, !Float.isNaN(entry.oxygen ) ?
				MeasurementField.Oxygen.unit().format( context, entry.oxygen, LabelFormatter.UnitStyle.FULL) + " O2"
				: null );
		appendPart( builder, !Float.isNaN(entry.temperature ) ?
				MeasurementField.Temperature.unit().format( context, entry.temperature, LabelFormatter.UnitStyle.FULL)
				: null);
		appendPart( builder, !Float.isNaN(entry.glucose ) ?
				MeasurementField.Glucose.unit().format( context, entry.glucose, LabelFormatter.UnitStyle.FULL)
				: null);

		// Mean pressure
		appendPart( builder, profile.isTrackPulse() && entry.hasBothPressures() ? entry.formatMeanPressure() : null );
		
		// Comments
		String comment = entry.comment;
		appendPart( builder, comment != null && !comment.isEmpty() ? entry.comment : null );

		// Tags
		appendPart( builder, entry.formatTags() );
		// notes is assigned only when something was appended. bind resets it to null beforehand,
		// so notes from an earlier entry cannot survive a rebind. Whitespace-only text also ends
		// up as null.
		if( builder.length() > 0 ) {
			// Notes
			notes = builder.toString().trim();
			if( notes.isEmpty() ) {
				notes = null;
			}
		}
	}

	public static void initPaints(Context context)
	{
		separatorPaint.setStyle(Paint.Style.FILL);
		separatorPaint.setColor( ContextCompat.getColor(context, R.color.history_item_separator) );

		textPaint.setAntiAlias(true);
		// The italic style is derived from the paint's current typeface, so calling this again
		// keeps the notes italic.
		textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.ITALIC));
		textPaint.setColor( ContextCompat.getColor(context, R.color.primary_text_color) );
	}

	public void draw( Canvas canvas, boolean lastItem )
	{
		// The header and weekday are shown only when the grid is off. This matches layout, which
		// positions them only in that case.
		if( !settings.showGrid ) {
			headerText.draw(canvas);
			locationText.draw(canvas);
		}

		timeText.draw(canvas);
		valueText.draw(canvas);
		unitText.draw(canvas);
		colorBar.draw(canvas);

		// Pulse
		pulseText.draw(canvas);
		pulseUnitText.draw(canvas);

		// showAverage swaps the location/posture column for the range chart. The chart is drawn
		// only when at least one pressure was recorded.
		if( settings.showAverage ) {
			// Rectangular graph
			if( !Float.isNaN(entry.diastolic) || !Float.isNaN(entry.systolic) ) {
				chartLayer.draw(canvas);
			}
		} else {
			// Location / posture
			notesText.draw(canvas);
		}

		// Notes
		if( notesLayout != null ) {
			// StaticLayout draws at the canvas origin, so the canvas is shifted under the unit
			// text and then restored, which keeps later drawing in row coordinates.
			int saveCount = canvas.save();
			canvas.translate(paddingX,unitText.bottom);
			notesLayout.draw(canvas);
			canvas.restoreToCount(saveCount);
		}

		if( showSeparator ) {
			canvas.drawRect(0, 0, canvas.getWidth(), 1, separatorPaint);
		}

		// Not last item
		if( !lastItem ) {
			// Add brightness to the view
			canvas.drawColor(0xa0ffffff, PorterDuff.Mode.SRC_OVER);
		}
	}


	public void bind(Context context,
					 ChartSettings settings,
					 BloodPressureMeasurement entry,
					 float sizeBody, float sizeSecondary )
	{
		this.entry = entry;
		this.settings = settings;
		// The separator and the date header both depend on the grid being hidden.
		showSeparator = !settings.showGrid;


		float charWidth = SimpleText.measureText("00", sizeBody);
		float y = paddingY;

		// Text
		String[] dateString = TimeFormat.formatDayMonth(context, true, false, entry.timecode).split(" ");

		// Fixed widths ("00", a space, the longest month name) keep the header columns aligned
		// across rows.
		headerText.setColumns( paddingX, y,
				dateString[0],
				" ",
				dateString[1],
				SimpleText.measureText("00", sizeBody),
				SimpleText.measureText(" ", sizeBody),
				SimpleText.measureLongest(TimeFormat.getMonthNames(context,false), sizeBody),
				0, sizeBody);

		int textColor = ContextCompat.getColor(context, R.color.primary_text_color);
		headerText.withColor(textColor);

		// Colors
		timeText .withColor(textColor);
		locationText .withColor(textColor);
		valueText .withColor(textColor);
		unitText .withColor(textColor);
		pulseText .withColor(textColor);
		pulseUnitText .withColor(textColor);
		notesText .withColor(textColor);

		// Time
		Profile profile = Profile.getCurrent();
		if( profile.isUse24Hour() ) {
			String timeString = TimeFormat.formatTime(context, true, entry.timecode);
			// Positions set in bind are replaced by moveTo in layout, so here only the text and
			// column widths matter. In 24-hour mode the time fills one column sized to "00:00". In
			// 12-hour mode a third column, sized to the longest AM/PM label, holds the suffix.
			timeText.setColumns(headerText.right + charWidth, y,
					timeString, "", "",
					SimpleText.measureText("00:00", sizeBody),
					0,
					0, 1, sizeBody);
		} else {
			String[] splitString = TimeFormat.formatTime(context, false, entry.timecode).split(" ");
			timeText.setColumns(headerText.right + charWidth, y,
					splitString[0],
					"",
					splitString[1],
					SimpleText.measureText("00:00", sizeBody),
					0,
					SimpleText.measureLongest(TimeFormat.getAmPmLabels(context), sizeBody), 1, sizeBody);
		}

		String weekday = TimeFormat.getWeekdayName(entry.timecode);
		locationText.setText(paddingX, 0, weekday, null, -1, sizeSecondary);

		// Value
		float valueBox = SimpleText.measureText("000", sizeBody);
		float slashWidth = SimpleText.measureText("/", sizeBody);
		String systolic = Float.isNaN(entry.systolic) ? "-" : Integer.toString((int)entry.systolic);
		String diastolic = Float.isNaN(entry.diastolic) ? "-" : Integer.toString((int)entry.diastolic);
		valueText.setColumns(0, 0, systolic, "/", diastolic, valueBox, slashWidth, valueBox,1,sizeBody);

		// Pulse
		String pulse = Float.isNaN(entry.heartRate) ? "-" : Integer.toString((int)entry.heartRate);
		pulseText.setText(0,0, pulse, null, valueBox, sizeBody);

		unitText .setText(0, 0, pressureUnit, null, -1,sizeSecondary );
		pulseUnitText .setText(0, 0, pulseUnit, null, -1,sizeSecondary );

		// Box
		BloodPressureCategory category = entry.getOverallClassification();
		// With no category, both the bar fill and its border are transparent, so nothing shows.
		int color = (category != null ) ? category.getColor() : Color.TRANSPARENT;
		colorBar .configure(0, 0 , 0, 0, color, true, category != null ? Color.BLACK : Color.TRANSPARENT );

		// Location / posture
		String location = entry.measurementLocation.getString(context);
		String posture = entry.measurementPosture.getString(context);
		// Columns sized to the longest location and position names keep the "/" in the same place
		// in every row.
		notesText .setColumns(0,0, location, "/", posture,
				SimpleText.measureLongest(locations,sizeBody),
				SimpleText.measureText("/", sizeBody),
				SimpleText.measureLongest(positions,sizeBody),0,sizeBody );

		chartLayer.setData(entry);

		// Reset before buildNotes, which only assigns notes when there is text. Nulling the layout
		// forces layout to rebuild it.
		notes = null;
		notesLayout = null;
		buildNotes(context, settings, entry, profile);
	}

	void layout(int width, float sizeBody )
	{
		// A local copy of the same condition that bind stored in the field.
		final boolean showSeparator = !settings.showGrid;

		float x = paddingX;
		float y = paddingY;
		float charWidth = SimpleText.measureText("00", sizeBody);

		if( showSeparator )
		{
			headerText.moveTo(x, y);
			// The weekday is shifted right by the width of "00 " and placed at the header's
			// baseline. When the grid is on, the header is skipped and the time starts at
			// paddingX.
			locationText .moveTo(x + headerText.measureText("00 "), headerText.getBaseline());
			x = headerText.right + charWidth;
		}

		// Time
		timeText.moveTo(x,y);

		x = timeText.right + charWidth;

		// Value and units
		valueText.moveTo(x,y);
		// The unit text is right-aligned under the value, with its top at the value baseline.
		unitText.moveTo(valueText.right - unitText.getWidth(),
				valueText.getBaseline());
		// The color bar runs from the value's left edge to 6 px before the units, and from 6 px
		// below the value baseline to the unit baseline. It is at least a quarter of the unit
		// width wide, grown leftward: with units 40 px wide, a 4 px bar becomes 10 px.
		colorBar.setBounds(x,valueText.getBaseline() + 6, unitText.left - 6, unitText.getBaseline());
		if( colorBar.getWidth() < unitText.getWidth()/4 ) {
			colorBar.left = colorBar.right - unitText.getWidth()/4;
		}

		// Heart beat record and units
		x = valueText.right + charWidth;
		pulseText.moveTo(x,y);
		pulseUnitText.moveTo(pulseText.right - pulseUnitText.getWidth(),
											pulseText.getBaseline());

		// Chart or location / posture
		x = pulseText.right + charWidth;

		if( settings.showAverage ) {
			// The chart width is clamped to the range from 30 dp up to the row width minus the
			// time column and both paddings. For example, width 1080, x 700 and paddingX 40 give
			// 340 px. If x passes the right padding, required turns negative and the 30 dp minimum
			// is used.
			float minWidth = Density.dpToPx(30);
			float required = width - x - paddingX;
			float maxWidth = width - timeText.getWidth() - paddingX * 2;

			if(required < minWidth) {
				required = minWidth;
			} else if(required > maxWidth) {
				required = maxWidth;
			}

			chartLayer.setBounds( x, y, x+required, unitText.bottom );
		} else {
			notesText.moveTo(x,y);
			x = notesText.right + charWidth;
		}

		// Notes
		if( notes != null && (notesLayout == null || notesLayout.getWidth() != width - paddingX * 2) ) {
			textPaint.setTextSize(sizeBody);
			int boxWidth = width - paddingX * 2;
			// StaticLayout rejects negative widths, so narrow rows are clamped. For example, width
			// 100 with paddingX 40 gives 20, which is raised to 40.
			if(boxWidth < paddingX) {
				Logger.warn("Width = " + boxWidth);
				boxWidth = paddingX;
			}
			// A spacing multiplier of 1 plus 1 extra pixel per line, with no extra font padding.
			notesLayout = new StaticLayout(notes, textPaint, boxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
		}

		// Height calculation
		float notesY = pulseUnitText.bottom + paddingY;
		if( notesLayout != null ) notesY += notesLayout.getHeight();
		height = (int)notesY;
	}
}
