package app.fileconfig;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.blood.pressure.data.database.RawTag;
import com.lordevex.blood.pressure.data.database.RawTagsArray;

import dates.DateSpan;

import app.export.CsvPreview;
import app.export.CsvPreview.CsvColumn;
import app.export.FormatDetector;

import app.importui.ImportTask;

import history.ReadingCache;

import app.profile.Profile;
import app.profile.ProfileManager;

import app.records.RecordParseException;
import app.records.RecordParser;

import reporting.ErrorReporter;

import app.util.ObjectUtils;

import util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Background import of a CSV file into one profile, using the column, format and mapping choices
 * made in the import dialog.
 */
class FileConfigPresenter extends ImportTask {

	/**
	 * The positions in this array are fixed indices used by parseRecord and importLine: 0 date, 1
	 * time, 2 systolic, 3 diastolic, 4 pulse, 5 weight, 6 comment, 7 location, 8 posture, 9 tags.
	 * Reordering it breaks those lookups.
	 */
	private final static CsvColumn[] columns = new CsvColumn[] {
			CsvColumn.C1_Date, CsvColumn.C2_Time, CsvColumn.C3_Systolic, CsvColumn.C4_Diastolic,	CsvColumn.C5_Pulse, CsvColumn.C6_Weight, CsvColumn.C7_Comment,	CsvColumn.C8_Location, CsvColumn.C8_Posture, CsvColumn.C9_Tags
	};

	private final ReadingCache repository;
	
	// Import
	
	private final int profileId;

	// The file to import from
	private final Uri fileUri;

	// The meta data for the file
	//
	private final CsvPreview importSettings;

	// The profile to import into.
	//
	private final Profile profile;

	// Reader stream
	//
	private BufferedReader reader;
	
	private FormatDetector[] columnSources;

	private int[] columnFormats;

	private boolean cancelled;

	private Map postureIds;

	private Map locationIds;


    /** Create a new import presenter
     *
     * @param uuid the ID of the import job
     * @param profileId the ID of the profile to insert the data to
     * @param fileUri the path to open, as a content resolver uri
     * @param settings the import settings
     */
    public FileConfigPresenter( ReadingCache repository, UUID uuid, int profileId, Uri fileUri, CsvPreview settings) {
		super(uuid);

		this.repository = repository;
		this.profileId = profileId;
		this.fileUri = fileUri;
		this.importSettings = settings;
		this.profile = ProfileManager.getProfileById(profileId);
		
		Logger.check(fileUri != null, "File path is null");
		Logger.check(settings != null, "Settings argument is null");
	}

    /** Import a single line from CSV
     *
     * @param context any context
     * @param line the line as read from file
     * @throws RecordParseException the line could not be parsed
     */
    private void importLine(Context context, String line, int profileId) throws RecordParseException {

		String[] lineValues = splitLine(line);
		BloodPressureMeasurement measurement;

		try {
			// Parse a full record?
			//
			measurement = parseRecord(lineValues);

			// Find if exists?
			//
			Set<Integer> ids = new HashSet<Integer>();
			ids.add(profileId);

			// A line is a duplicate when a reading on the same day in this profile has the same
			// timecode, systolic and diastolic. It is then counted as skipped and not written.
			BloodPressureMeasurement found = findExisting(measurement, ids);
			if (found != null) {
				skipped++;
				return;
			}

			// Parse the Tags, if any
			
			RawTagsArray tags = RecordParser.parseTags(lineValues[9], columnFormats[9]);
			// Each tag is first added to the profile, then attached to the reading before it is
			// written.
			if ((tags != null) && !tags.isEmpty()) {
				// Add each tag to the profile
				for (RawTag t : tags) {
					ProfileManager.getProfileById(profileId).addTag(context, t);
				}
				measurement = measurement.withTags(tags);
			}

			repository.update(measurement);
			added++;
			
		} catch (RecordParseException ex) {
			ErrorReporter.report(ex);
			throw ex;
		}
	}

    /** Split a line into its values
     *
     * @param line the line as read from file
     * @return a list of strings, with index based on the columns[]
     */
    private String[] splitLine(String line) {

		String[] rowValues = new String[columns.length];
		// Only the first character of the separator is used.
		String[] values = RecordParser.splitRecord(line, importSettings.getSeparator().charAt(0));
		
		// Get each of the columns
		for (int ci = 0; ci < columns.length; ++ci) {
			try {
				if (columnSources[ci] == null) {
					continue;
				}
				int lastIndex = columnSources[ci].getLastIndex();
				// A column with no source, or whose index lies past the end of a short line, stays
				// null. Null numbers parse as 0, and null location or posture is left unset.
				if (lastIndex < values.length) {
					rowValues[ci] = values[lastIndex];
					if (columnSources[ci] == null) {
						rowValues[ci] = null;
						continue;
					}
				}

			} catch (RuntimeException ex) {
				ErrorReporter.report(ex);
				throw ex;
			}
		}
		return rowValues;
	}

    /** Find an existing reading which matches this one
     *
     * @param newEntry a reading to check for
     * @param ids the ids to search for the reading
     * @return a duplicate reading, or null if no duplicates found.
     */
    private BloodPressureMeasurement findExisting(BloodPressureMeasurement newEntry, Set<Integer> ids) {

		// Find an existing record, within the time frame
		DateSpan range = DateSpan.dayOf(newEntry.timecode);

		// Find a duplicate among them
		return repository.query(ids, range).findFirst(old -> isSame(newEntry, old));
	}

    /** Parse a measurement entry
     *
     * @param lineValues a list of strings, with index based on the columns[]
     * @return a parsed BP measurement
     * @throws RecordParseException the line could not be parsed
     */
    private BloodPressureMeasurement parseRecord(String[] lineValues) throws RecordParseException {

		BloodPressureMeasurement measurement = new BloodPressureMeasurement(profile);

		// Parse date/time, required
		try {
			// Date and time are required. Any runtime failure becomes a RecordParseException, so
			// only this line is dropped.
			int measurementTimecode = FormatDetector.parseDateTime(lineValues[0], lineValues[1], columnFormats[0],	columnFormats[1]);
			measurement = measurement.withTimecode(measurementTimecode);
		} catch (RuntimeException ex) {
			throw new RecordParseException("Unable to parse the date or time: " + lineValues[0] + " / " + lineValues[1]);
		}

		// A missing numeric value is stored as 0.
		measurement = measurement.withSystolic(lineValues[2] == null ? 0 : (float) RecordParser.parseNumber(lineValues[2], columnFormats[2]));

		measurement = measurement.withDiastolic(lineValues[3] == null ? 0 : (float) RecordParser.parseNumber(lineValues[3], columnFormats[3]));

		measurement = measurement.withHeartRate(lineValues[4] == null ? 0 : (float) RecordParser.parseNumber(lineValues[4], columnFormats[4]));

		// Weight formats 0 and 1 keep the parsed number. Any other format multiplies it by
		// 0.453592, e.g. 150 becomes about 68.04.
		measurement = measurement.withWeight(lineValues[5] == null ? 0 : (float) (RecordParser.parseNumber(lineValues[5], columnFormats[5]) * ((columnFormats[5] == 0 || columnFormats[5] == 1) ? 1.0 : 0.453592)));

		measurement = measurement.withComment((lineValues[6] == null) || lineValues[6].isEmpty() ? null : lineValues[6]);

		if (lineValues[7] != null && locationIds != null && locationIds.containsKey(lineValues[7])) {
			measurement = measurement.withLocation(MeasurementLocation.getFromCode((Integer) locationIds.get(lineValues[7])));
		}

		if (lineValues[8] != null && postureIds != null && postureIds.containsKey(lineValues[8])) {
			measurement = measurement.withPosture(Posture.from((Integer) postureIds.get(lineValues[8])));
		}

		return measurement;
	}

	@Override
	public void doWork(Context context) throws IOException {

		// setup data
		{
			columnSources = new FormatDetector[columns.length];
			columnFormats = new int[columns.length];

			for (int i = 0; i < columns.length; ++i) {
				columnSources[i] = importSettings.getColumn(columns[i]);
				columnFormats[i] = importSettings.getSelectedFormat(columns[i]);
			}

			postureIds = new HashMap();
			locationIds = new HashMap();

			Map postures = importSettings.getPosturesMap();
			Map locations = importSettings.getLocationsMap();

			// Verify each of the phrases, and convert from strings to ids
			if (postures != null) {
				final String[] postureOptions = context.getResources().getStringArray(R.array.option_position);

				// Each mapped phrase becomes its index in the option array. A phrase that matches
				// no option leaves that source value unmapped, so its rows get no posture.
				for (Map.Entry<String, String> postureEntry : ((Set<Map.Entry<String, String>>) postures.entrySet())) {
					for (int i = 0; (postureEntry.getValue() != null) && i < postureOptions.length; ++i) {
                        if (postureOptions[i].equals(postureEntry.getValue())) {
                            postureIds.put(postureEntry.getKey(), i);
                        }
					}
				}
			}

            if (locations != null) {
                final String[] locationOptions = context.getResources().getStringArray(R.array.option_locations);

                // Same conversion for locations; unmatched phrases give rows with no location.
                for (Map.Entry<String, String> locationEntry : ((Set<Map.Entry<String, String>>) locations.entrySet())) {
                    for (int i = 0; (locationEntry.getValue() != null) && i < locationOptions.length; ++i) {
                        if (locationOptions[i].equals(locationEntry.getValue())) {
                            locationIds.put(locationEntry.getKey(), i);
                        }
                    }
                }
            }
		}

		// Open the stream
		//
		reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(fileUri)));

		// Read line-by line
		while (!cancelled) {

            // Read a line...
            String curLine = reader.readLine();
            if (null == curLine) {
                // EOF
                break;
            }

            // A parse failure is reported and the loop carries on with the next line, so one bad
            // row does not stop the import.
            try {
                importLine(context, curLine, profileId);

			} catch (RecordParseException ex) {
				ErrorReporter.report(ex);
                Log.d("import", "Error: " + ex.getMessage() + ", " + ex.getCause());
			}
		}

	}


	@Override
	public void cleanup(Context context) throws IOException {

		// Resetting to null makes a second cleanup call do nothing.
		if (reader != null) {
			reader.close();
			reader = null;
		}

	}

	/**
	 * Compare two records
	 * 
	 * @param newEntry the new record to set
	 * @param oldEntry an existing record
	 * @return TRUE if the entries differ
	 */
	private static boolean isDifferent(BloodPressureMeasurement newEntry, BloodPressureMeasurement oldEntry) {
		// Only timecode, systolic and diastolic are compared; pulse, weight, comment and tags do
		// not affect the match.
		return newEntry.timecode != oldEntry.timecode || newEntry.getSystolic() != oldEntry.getSystolic() || newEntry.getDiastolic() != oldEntry.getDiastolic();
	}

    /** Check if the entries are similar
     *
     * @param newEntry an entry
     * @param oldEntry another entry
     * @return true if they are similar enough.
     */
    private static boolean isSame(BloodPressureMeasurement newEntry, BloodPressureMeasurement oldEntry) {
        return !isDifferent(newEntry, oldEntry);
    }

	@Override
	public void requestCancel() {
		// Takes effect only when the read loop next checks the flag, which happens before each
		// line is read.
		cancelled = true;
	}

}
