/*
 * Drives CSV import at three levels: the whole Import flow on screen, file-type detection from a
 * name or its content, and the parsing helpers and import worker called directly. file() writes
 * each sample into the app's files directory and hands it over as a URI, either as the picker's
 * answer or straight to ImportFileType and FileConfigPresenter. Expected timecodes come from
 * minutes(), which reads a 2024 date-time as UTC minutes since the epoch. preview() runs a
 * CsvReader over every row and then builds a CsvPreview from the saved state, and the duplicate
 * test feeds that one object to two import runs.
 */
package app.fileconfig;

import static app.export2.BackupExportImportTest.answerPicker;
import static app.export2.BackupExportImportTest.readings;
import static app.export2.BackupExportImportTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.blood.pressure.features.exportimport.importdata.ImportFileType;

import app.export.CsvPreview;
import app.export.CsvPreview.CsvColumn;
import app.export.CsvReader;
import app.export.FormatDetector;
import app.parsing.DateParseException;
import app.profile.Profile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** More → Import of a CSV file: the column wizard, the value mapping and the stored readings. */
@RunWith(RobolectricTestRunner.class)
public class CsvImportTest {

    /**
     * Pulse comes before Sys and Dia, and the times cover both 12 o'clock cases: 12:30 PM must
     * stay 12:30 and 12:10 AM must become 00:10, as the last asserts of the wizard test check.
     */
    static final String CSV = "Date,Time,Pulse,Sys,Dia,Location\n"
            + "03/14/2024,8:05 AM,60,120,80,left\n"
            + "03/14/2024,12:30 PM,62,125,82,right\n"
            + "03/15/2024,9:15 PM,64,130,85,left\n"
            + "03/16/2024,12:10 AM,59,118,78,right\n"
            + "03/17/2024,6:45 PM,61,122,81,left\n";

    @Before
    public void setUp() {
        // Each test expects its own counts of stored readings, such as exactly 5 after the wizard,
        // so each one starts from TestHost.newProcess.
        TestHost.newProcess();
    }

    private static Uri file(String name, String text) throws Exception {
        // A second call with the same name replaces the file, and the text is always written as
        // UTF-8.
        File file = new File(TestHost.context().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // A file URI keeps the name and its extension visible to the type check.
        return Uri.fromFile(file);
    }

    private static int minutes(int month, int day, int hour, int minute) {
        // Worked example: minutes(3, 14, 12, 30) is 2024-03-14T12:30 at offset zero, 19796 days *
        // 1440 + 750 = 28,506,990, well inside int.
        return (int) (LocalDateTime.of(2024, month, day, hour, minute).toEpochSecond(ZoneOffset.UTC) / 60);
    }

    @Test
    public void importCsvThroughTheWizard() throws Exception {
        MainActivity activity = TestHost.launch();
        // Answers the document picker that Import opens, using the request code the menu test
        // expects for Import, then waits for the wizard's first page.
        answerPicker(activity, "Import", Intent.ACTION_OPEN_DOCUMENT, 9815, file("readings.csv", CSV));
        assertNotNull(waitFor(activity, "Date column"));

        // "Pulse" comes first, so systolic and diastolic are guessed wrong: remap them
        TestHost.click(activity, "Next");
        TestHost.click(activity, "Next");
        assertNotNull(TestHost.findText(activity, "Systolic column"));
        // Each pair of taps swaps the guessed column for the right one: systolic moves from column
        // 3, Pulse, to column 4, and on the next page diastolic moves from column 4 to column 5.
        TestHost.click(activity, "#3 - Pulse");
        TestHost.click(activity, "#4 - Sys");
        TestHost.click(activity, "Next");
        TestHost.click(activity, "#4 - Sys");
        TestHost.click(activity, "#5 - Dia");
        // Seven more Next taps reach Start; the loop counts pages 3 to 9, so adding or removing a
        // wizard page means changing these bounds.
        for (int page = 3; page < 10; page++) {
            TestHost.click(activity, "Next");
        }
        TestHost.click(activity, "Start");

        // The Location column holds text, so its two values, left and right, must be matched to
        // the app's locations before the import runs.
        assertNotNull(TestHost.findText(activity, "Match the locations in the file"));
        mapValue(activity, "left", "Left arm");
        mapValue(activity, "right", "Right wrist");
        TestHost.click(activity, "CONTINUE");
        TestHost.click(activity, "OK");
        // All five rows are new because the store started empty.
        assertNotNull(waitFor(activity, "The import is complete: 5 readings added, 0 already present."));

        List<BloodPressureMeasurement> stored = readings();
        assertEquals(5, stored.size());
        // Readings come back in time order, so index 1 is the 12:30 PM row of 03/14.
        BloodPressureMeasurement noon = stored.get(1);
        assertEquals(minutes(3, 14, 12, 30), noon.timecode);
        assertEquals(125, noon.getSystolic());
        assertEquals(82, noon.getDiastolic());
        assertEquals(62f, noon.heartRate, 0f);
        // Code 4 is the location that right was mapped to (Right wrist); code 0 at index 0 is the
        // one that left was mapped to (Left arm).
        assertEquals(MeasurementLocation.getFromCode(4), noon.measurementLocation);
        assertEquals(minutes(3, 14, 8, 5), stored.get(0).timecode);
        assertEquals(MeasurementLocation.getFromCode(0), stored.get(0).measurementLocation);
        assertEquals(minutes(3, 15, 21, 15), stored.get(2).timecode);
        // 12:10 AM on 03/16 lands at 00:10 of that day, not at 12:10.
        assertEquals(minutes(3, 16, 0, 10), stored.get(3).timecode);
    }

    @Test
    public void aFileNeitherCsvNorBackupIsRefused() throws Exception {
        MainActivity activity = TestHost.launch();
        // Plain prose with no separator and no backup header is typed UNKNOWN, so the import stops
        // with that error and stores nothing.
        answerPicker(activity, "Import", Intent.ACTION_OPEN_DOCUMENT, 9815, file("notes.txt", "Dear diary\n\nToday was fine\n"));
        assertNotNull(waitFor(activity, "An unexpected error occurred during the import: Unsupported file type UNKNOWN"));
        assertEquals(0, readings().size());
    }

    @Test
    public void fileTypeComesFromTheNameOrTheContent() throws Exception {
        // An empty .csv file is still CSV, so here the extension alone decides.
        assertEquals(ImportFileType.CSV, ImportFileType.getDocumentType(TestHost.context(), file("a.csv", "")));
        // The extension check ignores case: .BCK counts as a backup.
        assertEquals(ImportFileType.BCK, ImportFileType.getDocumentType(TestHost.context(), file("b.BCK", "")));
        // A name without an extension falls back to the content: the backup sample gives BCK and
        // the two semicolon-separated rows give CSV.
        assertEquals(ImportFileType.BCK, ImportFileType.getDocumentType(TestHost.context(), file("backup", "All readings\n\n\n#v2;abc;\n")));
        assertEquals(ImportFileType.CSV, ImportFileType.getDocumentType(TestHost.context(), file("table", "sys;dia\n120;80\n")));
        // A .txt name forces no type; the text has no separator, so the result is UNKNOWN.
        assertEquals(ImportFileType.UNKNOWN, ImportFileType.getDocumentType(TestHost.context(), file("notes.txt", "Dear diary\n\nfine\n")));
    }

    @Test
    public void aBackupPickedAsPlainTextIsABackup() {
        // The provider reports every URI as text/plain; the other methods only satisfy the
        // abstract class.
        ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return "text/plain"; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        Uri backup = Uri.parse("content://picker/document/7");
        // The bytes come from a stream registered on the shadow resolver, so the backup text is
        // read even though the MIME type says plain text.
        shadowOf(TestHost.context().getContentResolver()).registerInputStream(backup,
                new ByteArrayInputStream("All readings\n\n\n#v2;abc;\n".getBytes(StandardCharsets.UTF_8)));
        // The content outweighs the text/plain MIME type, and the result is BCK.
        assertEquals(ImportFileType.BCK, ImportFileType.getDocumentType(TestHost.context(), backup));
    }

    @Test
    public void detectsSeparatorColumnsAndFormats() throws Exception {
        // Semicolons separate the columns, numbers use a decimal comma and dates are
        // day-month-year.
        CsvPreview dmy = preview("Date;Time;Systolic;Diastolic;Pulse;Weight\n31-12-2023;23:59;120,5;80;60;80,5 kg\n01-01-2024;07:30;118;79;62;81 kg\n");
        assertEquals(";", dmy.getSeparator());
        // Column positions count from 1: Systolic is the third header and Weight the sixth.
        assertEquals(3, dmy.getColumnPosition(CsvColumn.C3_Systolic));
        assertEquals(6, dmy.getColumnPosition(CsvColumn.C6_Weight));
        // Date format 2 and time format 0 are the same indices parseDateTime uses below for
        // 14-03-2024 and a 24-hour time.
        assertEquals(2, dmy.getSelectedFormat(CsvColumn.C1_Date));
        assertEquals(0, dmy.getSelectedFormat(CsvColumn.C2_Time));
        // Both columns written with a decimal comma, 120,5 and 80,5 kg, get value format 1.
        assertEquals(1, dmy.getSelectedFormat(CsvColumn.C3_Systolic));
        assertEquals(1, dmy.getSelectedFormat(CsvColumn.C6_Weight));

        // None of these headers names a known column, yet the asserts expect the first four
        // columns at positions 1 to 4, with format 0 for the year-month-day date and format 1 for
        // the 12-hour time.
        CsvPreview ymd = preview("when,at,high,low,note\n2024-03-14,9:15 PM,120,80,ok\n2024-04-02,7:00 AM,118,79,fine\n");
        assertEquals(",", ymd.getSeparator());
        assertEquals(1, ymd.getColumnPosition(CsvColumn.C1_Date));
        assertEquals(2, ymd.getColumnPosition(CsvColumn.C2_Time));
        assertEquals(3, ymd.getColumnPosition(CsvColumn.C3_Systolic));
        assertEquals(4, ymd.getColumnPosition(CsvColumn.C4_Diastolic));
        assertEquals(0, ymd.getSelectedFormat(CsvColumn.C1_Date));
        assertEquals(1, ymd.getSelectedFormat(CsvColumn.C2_Time));
        // Days 14 and 20 in the middle field cannot be months, so the date is read as
        // year-day-month, format 1; with slashes and the year last, 03/14 gives month-day-year,
        // format 3.
        assertEquals(1, preview("d,t\n2024-14-03,8:00\n2024-20-04,9:00\n").getSelectedFormat(CsvColumn.C1_Date));
        assertEquals(3, preview("d,t\n03/14/2024,8:00\n04/20/2024,9:00\n").getSelectedFormat(CsvColumn.C1_Date));
    }

    @Test
    public void parsesDatesAndTwelveHourTimes() {
        // parseDateTime takes the date text, the time text, a date format and a time format (1 for
        // 12-hour, 0 for 24-hour); 12:30 PM stays 12:30.
        assertEquals(minutes(3, 14, 12, 30), FormatDetector.parseDateTime("03/14/2024", "12:30 PM", 3, 1));
        // 12:05 AM becomes 00:05.
        assertEquals(minutes(3, 14, 0, 5), FormatDetector.parseDateTime("14-03-2024", "12:05 AM", 2, 1));
        // Lower-case pm is accepted: 1:00 pm gives 13:00.
        assertEquals(minutes(3, 14, 13, 0), FormatDetector.parseDateTime("2024-03-14", "1:00 pm", 0, 1));
        assertEquals(minutes(3, 14, 23, 59), FormatDetector.parseDateTime("2024-14-03", "23:59", 1, 0));
        // Date and time may share one field passed as both arguments; format 2 also reads slashes,
        // and the two-digit year 24 becomes 2024.
        assertEquals(minutes(3, 14, 8, 0), FormatDetector.parseDateTime("14/03/24 08:00", "14/03/24 08:00", 2, 0));
        // In year-month-day order month 13 is out of range, so the parse throws instead of rolling
        // over.
        assertThrows(DateParseException.class, () -> FormatDetector.parseDateTime("2024-13-03", "08:00", 0, 0));
    }

    @Test
    public void importingTheSameCsvTwiceAddsNoDuplicates() throws Exception {
        // No screen is used after the launch; the import runs through the presenter directly.
        TestHost.launch();
        Uri uri = file("r.csv", "Date,Time,Systolic,Diastolic,Posture\n2024-03-14,08:00,120,80,sitting\n2024-03-14,20:00,130,85,lying\n");
        // The settings come from the file's own content, read back through the content resolver.
        CsvPreview settings = preview(TestHost.context().getContentResolver().openInputStream(uri));
        Map<String, String> postures = new HashMap<>();
        postures.put("sitting", "Seated");
        postures.put("lying", "Lying down");
        // Set here in place of the wizard's matching step.
        settings.setPosturesMap(postures);
        for (int run = 0; run < 2; run++) {
            // Each run gets a new random UUID, yet the count of two afterwards shows that the
            // second run added nothing.
            new FileConfigPresenter(App.getDataProvider(), UUID.randomUUID(), Profile.getCurrent().getProfileId(), uri, settings)
                    .doWork(TestHost.context());
        }
        List<BloodPressureMeasurement> stored = readings();
        assertEquals(2, stored.size());
        // In time order the 08:00 sitting row comes first (Posture.from(0)) and the 20:00 lying
        // row second (Posture.from(2)).
        assertEquals(Posture.from(0), stored.get(0).measurementPosture);
        assertEquals(Posture.from(2), stored.get(1).measurementPosture);
    }

    private static CsvPreview preview(String csv) throws Exception {
        // The bytes are UTF-8, matching what file() writes.
        return preview(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
    }

    private static CsvPreview preview(InputStream in) throws Exception {
        CsvReader reader = new CsvReader(new BufferedReader(new InputStreamReader(in)));
        // The body is empty; readRow returning false ends the loop after the last row.
        while (reader.readRow()) {
            // reads all the rows, as the import does
        }
        // The CsvPreview is rebuilt from the state that the reader's preview saves once every row
        // has been read, so the asserts see what that saved state holds.
        return new CsvPreview(reader.getPreview().saveState(), true);
    }

    /** Taps the value box next to the key in the mapping dialog and picks the option. */
    private static void mapValue(MainActivity activity, String key, String option) {
        // Relies on the key's label being a direct child of the row that holds the R.id.value box.
        View row = (View) TestHost.findText(activity, key).getParent();
        row.findViewById(R.id.value).performClick();
        // Lets the options list appear before the option is tapped.
        TestHost.idle();
        TestHost.click(activity, option);
    }
}
