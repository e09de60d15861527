/*
 * Runs a step-by-step CSV import dialog with one flipper page per CsvColumn, where the user picks
 * a source column and a sample format, plus a final summary page. Next and Back move currentStep
 * and flip pages. Next on the last page starts the goToStep chain: check the required columns,
 * optionally map location and posture values, ask for confirmation, then open FileConfigFragment.
 * All choices live in the shared importSettings object. Child dialogs report back through
 * string-keyed result listeners registered in onCreate, which call setColumn, setFormat,
 * setLocations, setPostures or onConfirmed.
 */
package app.fileconfig;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.lib.views.TabledDataPreview;

import app.dialogs.BaseAlertDialog;
import app.dialogs.ItemSelectDialog;
import app.dialogs.MapValuesDialog;
import app.dialogs.TextMsgDialog;

import app.export.CsvPreview;
import app.export.CsvPreview.CsvColumn;

import app.fragments.BaseFragment;
import app.fragments.BaseFragment.DismissReason;
import app.fragments.DismissConfig;
import app.fragments.DialogStyle;

import reporting.ErrorReporter;

import util.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CsvImportFragment extends BaseAlertDialog {
	
	// Dialog identifiers
	//
	private static final String LOCATIONS_KEY = String.valueOf(CsvImportFragment.class) + ":mapLocations";
	private static final String POSTURES_KEY = String.valueOf(CsvImportFragment.class) + ":mapPostures";
	private static final String COLUMN_KEY_PREFIX = String.valueOf(CsvImportFragment.class) + ":column-";
	private static final String FORMAT_KEY_PREFIX = String.valueOf(CsvImportFragment.class) + ":format-";

	/**
	 * Key for the positive button of the confirm-start dialog; onCreate maps it to onConfirmed.
	 */
	private static final String CONFIRM_START_REQUEST = CsvImportFragment.class.getName() + ":confirmStartRequest";
	
	/**
	 * Index i in COLUMNS, columnValueViews, formatValueViews and the flipper children all refer to
	 * the same column.
	 */
	private static final CsvColumn[] COLUMNS = CsvColumn.values(); 
	
	// Working objects
	//
	private CsvPreview importSettings = null;
	
	private ViewFlipper flipper;

	/**
	 * Filled in createInternalView; refreshViews reads them, so views must be created before any
	 * refresh.
	 */
	private final TextView[] columnValueViews = new TextView[COLUMNS.length];
	private final TextView[] formatValueViews = new TextView[COLUMNS.length];
	
	private TabledDataPreview preview;

	/**
	 * Ranges from 0 to COLUMNS.length, and equals the flipper child index; the value
	 * COLUMNS.length is the final summary page.
	 */
	private int currentStep = 0; 
	
	/**
	 * Highest step from which Next was pressed; saved and restored with the instance state.
	 */
	private int maxStep = 0; 
	
	// Dialog functions
	// 
	
	private boolean goBack() {
		// At the first page there is nothing to go back to, so callers dismiss the dialog instead.
		if (currentStep == 0) {
			return false;
		}

		currentStep--;
		// Direction must be set before showPrevious so this flip uses the right-hand slide.
		animateFlipper(false);
		flipper.showPrevious();
		refreshViews();
		
		return true;
	}
	
	private void goForward() {
		// Recorded before the step changes, so it holds the page Next was pressed on.
		maxStep = Math.max(maxStep, currentStep);
		// On the summary page Next does not flip; goToStep(null) runs the verification and mapping
		// chain.
		if (currentStep == COLUMNS.length) {
			goToStep(null);
		} else {
			currentStep++;
			animateFlipper(true);
			flipper.showNext();
			refreshViews();
		}
	}

	private void onConfirmed() {
		goToStep(ImportStep.S3_Confirm);
	}
	
	private void showFormatDialog(CsvColumn column, View senderButton) {
		
		String[] columnValues = importSettings.getColumnSamples(column);
		// With no samples or only one there is nothing to choose, so a short vibration signals
		// that and no dialog opens.
		if (columnValues == null || columnValues.length <= 1) {
			try {
				((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			} catch (Exception ex) { /* Ignore vibration failures. */ }
			return;
		}
		
		// Show the select dialog
		ItemSelectDialog.show(this, 
				FORMAT_KEY_PREFIX + column.ordinal(), 
				getString(column.columnFormatPrompt),  
				columnValues, 
				importSettings.getSelectedFormat(column));
	}

	/**
	 * Lists all column names with the current position preselected; the choice returns through the
	 * COLUMN_KEY_PREFIX listener to setColumn.
	 */
	private void showColumnDialog(CsvColumn column,	View senderButton) {
		// Show the select dialog
		ItemSelectDialog.show(this, 
				COLUMN_KEY_PREFIX + column.ordinal(), 
				getString(column.columnSelectionPrompt), 
				importSettings.getColumnNames(), 
				importSettings.getColumnPosition(column));
	}

	private void setColumn(CsvColumn column, Integer newColumn) {
		importSettings.setSelectedColumn(column, newColumn);
		refreshViews();
	}

	private void setFormat(CsvColumn column, Integer newFormat) {
		
		// Force update
		//
		importSettings.setSelectedFormat(column, newFormat);

		// Redraw UI
		//
		refreshViews();
	}

	/**
	 * Called when the locations mapping dialog returns; resuming at S1_GetLocation continues with
	 * the posture check.
	 */
	private void setLocations(Map newMapping) {
		
		importSettings.setLocationsMap(newMapping);
		goToStep(ImportStep.S1_GetLocation);

	}

	/**
	 * Called when the postures mapping dialog returns; resuming at S2_GetPostures shows the
	 * confirm dialog.
	 */
	private void setPostures(Map newMapping) {

		importSettings.setPosturesMap(newMapping);
		goToStep(ImportStep.S2_GetPostures);
	}

	/**
	 * Set the flipper animation direction.
	 *
	 * @param isForward TRUE if animation should be forward
	 */
	private void animateFlipper(boolean isForward) {
		// The tag caches the last direction, so animations are only reset on a change; two Next
		// presses in a row configure them once.
		Boolean lastForward = (Boolean) flipper.getTag();
		if ((lastForward != null) && (lastForward == isForward)) {
			return;
		}
		flipper.setTag(isForward);

		if (isForward) {
			flipper.setInAnimation(getActivity(), R.anim.slide_in_left);
			flipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
		} else {
			flipper.setInAnimation(getActivity(), R.anim.slide_in_right);
			flipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
		}
	}

	/**
	 * Show a generic assignment of values to the phrase options.
	 *
	 * @param title        the dialog title
	 * @param allValues    the entries to be mapped
	 * @param phraseValues the phrase to map to (from/to)
	 * @param dialogKey    the dialog key, for re-activation
	 * @return true if the dialog was shown, false if nothing to map
	 */
	private boolean showAssignDialog(String title, String[] allValues, String[] phraseValues, String dialogKey, Map initialMapping) {
		
		// Distinct values
		//
		Set<String> distinctValues = new HashSet<String>();
		// Each value is trimmed, one pair of surrounding quotes is removed and the rest trimmed
		// again, then empties are dropped and the set removes duplicates. For example, " \"Arm\" "
		// becomes "Arm", and "\"\"" becomes empty and is skipped.
		for (String s : allValues) {

			// Ensure no whitespace
			//
			s = s.trim();

			// Ensure no quotes
			//
			if ((s.length() > 1) && s.startsWith("\"") && s.endsWith("\"")) {
				s = s.substring(1, s.length() - 1).trim();
			}

			// Add?
			//
			if (s.isEmpty()) {
				continue;
			}

			distinctValues.add(s);
		}

		// Convert to array
		//
		if (distinctValues.isEmpty()) {
			// Returning false tells goToStep nothing was shown, so it moves on to the next step
			// itself.
			return false;
		}
		String[] fromList = distinctValues.toArray(new String[0]);
		// Sorted in natural String order so the mapping dialog lists values alphabetically.
		Arrays.sort(fromList);

		// Show the mapping dialog
		//
		MapValuesDialog.showDialog(this, dialogKey, title, fromList, phraseValues, initialMapping, true);
		
		return true;
	}

	/**
	 * Show the CSV import dialog.
	 * 
	 * @param host the host fragment
	 * @param uri  the uri of the file to import;
	 * @param importSettings the previously shown file settings
	 */
	public static void show(BaseFragment host, Uri uri, CsvPreview importSettings) {
		
		// The "path" and "fileinfo" arguments set here are read back in createInternalView,
		// onCreate and goToStep.
		new BaseAlertDialog.Builder(host, new CsvImportFragment())
				.putString("path", uri.toString())
				.putBundle("fileinfo", importSettings.saveState())
				.setPositiveButton(R.string.com_lordevex_blood_pressure_exportimport__btnNext)
				.setNegativeButton(R.string.com_lordevex_blood_pressure_exportimport__btnCancel)
				.setStyle(DialogStyle.WIDE)
				.build();
	}
	
	/**
	 * Proceed to the specified step, starting at S0 if step is null
	 * 
	 * @param gotoStep the step to proceed to
	 */
	private void goToStep(ImportStep gotoStep) {

		// A null step means Next was pressed on the summary page. Date, time, systolic and
		// diastolic must each have a non-zero position, otherwise a message is shown and the
		// wizard stays put.
		if (gotoStep == null) {
			
			// Make sure the first verification is due...
			//
			int dateColumn = importSettings.getColumnPosition(CsvColumn.C1_Date);
			int timeColumn = importSettings.getColumnPosition(CsvColumn.C2_Time);
			int systolicColumn = importSettings.getColumnPosition(CsvColumn.C3_Systolic);
			int diastolicColumn = importSettings.getColumnPosition(CsvColumn.C4_Diastolic);
			if (dateColumn == 0 || timeColumn == 0 || systolicColumn == 0 || diastolicColumn == 0) {
				TextMsgDialog.newBuilder(this)
						.setTextResource(R.string.bp_exportimport_csvimportfragment__reportmissingcolumns)
						.withOk()
						.build();
				return;
			}

			// Ok, can continue, just make sure the code below knows besides the verify is OK
			gotoStep = ImportStep.S0_Verify;
		}

		// Get all the locations at once
		//
		if (gotoStep == ImportStep.S0_Verify) {

			// Location mapping is offered only when a location column is assigned. If the dialog
			// opens, this chain stops and setLocations resumes it later.
			int locationsColumn = importSettings.getColumnPosition(CsvColumn.C8_Location);
			if (locationsColumn > 0) {

				String sourceTitle = getResources().getString(R.string.bp_exportimport_csvimportfragment__assignlocation);
				String[] defaultLocations = getResources().getStringArray(R.array.option_locations);
				String[] allLocations = importSettings.getDistinctValues(CsvColumn.C8_Location);
				Map initialValues = importSettings.getLocationsMap();
				if (showAssignDialog(sourceTitle, allLocations, defaultLocations, LOCATIONS_KEY, initialValues)) {
					// Dialog will trigger the next steps, do not show now
					return;
				}
			}

			// No location column, or no non-empty values, so go straight to the posture check.
			gotoStep = ImportStep.S1_GetLocation;
		}

		// Get all the postures at once
		//
		if (gotoStep == ImportStep.S1_GetLocation) {

			// Same pattern as locations; setPostures resumes at S2_GetPostures after the mapping
			// dialog.
			int posturesColumn = importSettings.getColumnPosition(CsvColumn.C8_Posture);
			if (posturesColumn > 0) {

				String sourceTitle = getResources().getString(R.string.bp_exportimport_csvimportfragment__assignpostures);
				String[] defaultPostures = getResources().getStringArray(R.array.option_position);
				String[] allPostures = importSettings.getDistinctValues(CsvColumn.C8_Posture);
				Map initialValues = importSettings.getPosturesMap();
				if (showAssignDialog(sourceTitle, allPostures, defaultPostures, POSTURES_KEY, initialValues)) {
					// Dialog will trigger the next steps, do not show now
					return;
				}
			}

			gotoStep = ImportStep.S2_GetPostures;
		}

		// The OK button fires CONFIRM_START_REQUEST, whose listener re-enters this method with
		// S3_Confirm.
		if (gotoStep == ImportStep.S2_GetPostures) {
			// Show a confirm dialog to confirm do we start
			TextMsgDialog.newBuilder(this)
					.setTextResource(R.string.bp_exportimport_csvimportfragment__confirmstart)
					.withOkCancel()
					.setPositiveButtonKey(CONFIRM_START_REQUEST)
					.build();
			return;
		}
		
		if (gotoStep == ImportStep.S3_Confirm) {
		
			// Show the target dialog...
			//
			FileConfigFragment.show(this, 3002, importSettings, Uri.parse(requireArguments().getString("path")));

			return;
		}
		
		// Each of the four steps returns before this line, so it is reached only if the chain
		// above changes.
		Logger.check(false, "Should not get here");
	}

	/**
	 * Update all the views from the current settings.
	 */
	private void refreshViews() {

		// Update buttons
		//
		updateButtons(currentStep == COLUMNS.length ? R.string.com_lordevex_blood_pressure_exportimport__btnStart : R.string.com_lordevex_blood_pressure_exportimport__btnNext, currentStep == 0 ? R.string.com_lordevex_blood_pressure_exportimport__btnCancel : R.string.com_lordevex_blood_pressure_exportimport__btnBack);

		// Update per column
		//
		String[] columnNames = importSettings.getColumnNames();
		for (int i = 0; i < COLUMNS.length; ++i) {
			int selected = importSettings.getColumnPosition(COLUMNS[i]);
			// The stored position indexes directly into the column names array.
			columnValueViews[i].setText(columnNames[selected]);
			
			// The format text is the sample at the selected format index, blank when the column
			// has no samples; any exception blanks it and is logged instead of failing the
			// refresh.
			try {
				String[] formatNames = importSettings.getColumnSamples(COLUMNS[i]);
				
				if (formatValueViews[i] != null && formatNames != null) {					
					formatValueViews[i].setText(formatNames[importSettings.getSelectedFormat(COLUMNS[i])]);
				} else {					
					formatValueViews[i].setText("");
				}
				
			} catch (Exception ex) {
				formatValueViews[i].setText("");
				Logger.error("Failed find default format for column [" + i + "]", ex);
			}

		}
		
		// Update the preview
		//
		preview.setSeparatorCharacter(importSettings.getSeparator());
		preview.setText(importSettings.getFirstLinesText());
	}
	
	// CsvImportFragment Dialog implementation
	//
	
	@Override
	protected boolean handleButton(View clickedView, DialogButton buttonId) {
		
		// Any button other than positive counts as back; at the first page that dismisses the
		// dialog. The method returns true in every case.
		if (buttonId == DialogButton.POSITIVE) {
			goForward();
		} else {
			if (!goBack()) {
				dismiss();
			}
		}
		
		return true;
	}

	@Override
	protected android.view.View createInternalView(LayoutInflater	inflater, Bundle internalState) {
		 
		View v = inflater.inflate(R.layout.bp_exportimport_csvimportfragment, null);
		
		// Top view: the file path
		// 
		((TextView) v.findViewById(R.id.bp_exportimport_csvimportfragment__filepath)).setText(requireArguments().getString("path"));

		// Preview view: a few lines of the loaded file
		//
		preview = v.findViewById(R.id.bp_exportimport_csvimportfragment__preview);
		
		// Center view: flipper and all the headers&columns setttings.
		//
		flipper = v.findViewById(R.id.bp_exportimport_csvimportfragment__flipper);
		
		// Clearing first keeps exactly COLUMNS.length + 1 children when the view is rebuilt, so
		// child indexes still match steps.
		flipper.removeAllViews();
		
		for (int i = 0; i < COLUMNS.length; ++i) {
			final CsvColumn column = COLUMNS[i];

			// Item template
			View itemView = inflater.inflate(R.layout.bp_exportimport_csvimportfragment__item, null);

			// Item [0/1] prompt examples
			((TextView) itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__columnprompt)).setText(getText(column.columnSelectionPrompt));
			((TextView) itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__formatprompt)).setText(column.columnFormatPrompt == null ? "" : getText(column.columnFormatPrompt));

			// Columns without a format prompt hide the format widgets; INVISIBLE keeps their
			// layout space so pages line up.
			int showFormat = column.columnFormatPrompt == null ? View.INVISIBLE : View.VISIBLE;

			// Item [0/1] button examples
			itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__formatbutton)
					.setVisibility(showFormat);
			itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__formatprompt)
					.setVisibility(showFormat);
			itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__formatvalue)
					.setVisibility(showFormat);

			columnValueViews[i] = itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__columnvalue);
			formatValueViews[i] = itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__formatvalue);

			try {
				// A Spinner background makes the value fields look like drop-downs; if that fails,
				// a drawable resource is used instead.
				columnValueViews[i].setBackgroundDrawable(new Spinner(getActivity()).getBackground());
				formatValueViews[i].setBackgroundDrawable(new Spinner(getActivity()).getBackground());
			} catch (Exception ex) {
				columnValueViews[i].setBackgroundResource(R.drawable.button_action_highlighted);
				formatValueViews[i].setBackgroundResource(R.drawable.button_action_highlighted);
			}

			// Button OnClick listeners
			itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__columnbutton)
					.setOnClickListener((clickedView) -> showColumnDialog(column, clickedView));

			// Only columns with a format prompt get a format click handler.
			if (column.columnFormatPrompt != null) {
				itemView.findViewById(R.id.bp_exportimport_csvimportfragment_item__formatbutton)
						.setOnClickListener((clickedView) -> showFormatDialog(column, clickedView));
			}

			flipper.addView(itemView);
		}

        // Finalized view
        //
        View finalizedView = inflater.inflate(R.layout.bp_exportimport_csvimportfragment__lastitem, null);
		flipper.addView(finalizedView);
		
		refreshViews();

		// Move the flipper to the corresponding target state
		for (int i = 0; i < currentStep; ++i) {
			// After recreation the flipper starts at child 0, so it is advanced to the restored
			// step.
			flipper.showNext();
		}
		
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// File config dialog finished?
		if ((requestCode == 3002)) {

			// Whatever the result of the file config dialog, the target fragment is told with
			// result code 1 and no data, then this dialog closes.
			if (getTargetFragment() != null) {
				getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
			}

			dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true); 
		
		// Restore from Settings or Instance
		if ((savedInstanceState != null) && (savedInstanceState.getBundle("csv:pInfo") != null)) {

			// Here, assume we're restoring from IS
			importSettings = new CsvPreview(savedInstanceState.getBundle("csv:pInfo"), false);


		} else {

			// Load a blank import configuration, then detect the file 
			importSettings = new CsvPreview(requireArguments().getBundle("fileinfo"), true);
		}

		// Steps default to 0 when there is no saved state.
		currentStep = ((savedInstanceState != null) && savedInstanceState.containsKey("csv:pCurrentStep")) ? savedInstanceState.getInt("csv:pCurrentStep") : 0;
		maxStep = ((savedInstanceState != null) && savedInstanceState.containsKey("csv:pMaxStep")) ? savedInstanceState.getInt("csv:pMaxStep") : 0;

		// 
		// Misc result listeners
		//
		setResultRunnable(this, CONFIRM_START_REQUEST, () -> onConfirmed());

		// Each column gets a column and a format listener keyed by its ordinal; results are cast
		// to Integer indexes.
		for (final CsvColumn column : COLUMNS) {
			// Column clicks
			//
			ItemSelectDialog.setResultListener(this, COLUMN_KEY_PREFIX + column.ordinal(), newColumn -> setColumn(column, (Integer) newColumn));

			// Format clicks
			//
			ItemSelectDialog.setResultListener(this, FORMAT_KEY_PREFIX + column.ordinal(), newFormat -> setFormat(column, (Integer) newFormat));
		}

        // Locations
        //
        MapValuesDialog.listenForMapResult(this, LOCATIONS_KEY, newMapping -> setLocations((Map) newMapping));

        // Posture
        //
        MapValuesDialog.listenForMapResult(this, POSTURES_KEY, newMapping -> setPostures((Map) newMapping));
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.frag_dataimport_title);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		ErrorReporter.trackScreen("ImportCsv");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// A null importSettings saves a null bundle, which onCreate skips in favour of the
		// arguments.
		outState.putBundle("csv:pInfo", importSettings == null ? null : importSettings.saveState());
		outState.putInt("csv:pCurrentStep", currentStep);
		outState.putInt("csv:pMaxStep", maxStep);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected DismissConfig getDismissConfig(DismissReason reason) {
		// The back button steps back a page when possible; returning null leaves dismissal to the
		// default handling.
		if ((reason == DismissReason.BackButton) && goBack()) {
			return DismissConfig.HANDLED;
		}
		
		return null;
	}

    /**
     * goToStep tests these by equality in sequence: S0 runs location mapping, S1 runs posture
     * mapping, S2 shows the confirm dialog, S3 opens the file config dialog.
     */
    private enum ImportStep {
        S0_Verify, S1_GetLocation, S2_GetPostures, S3_Confirm
    }
}
