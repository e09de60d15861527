/*
 * Writes ten stored readings into the CSV, XML, XLS and RTF exports and reads each file back with
 * its own plain parser: a small CSV splitter, the JDK's DOM parser, the jxl workbook reader, and a
 * brace count for RTF. Before each test, setUp starts a new test process and stores the readings
 * for the current profile. It also records their systolic values in SYSTOLIC and queries a 30-day
 * span into readings. Each test then passes readings, and span where a writer needs it, to one
 * writer. Every file goes under target/email-docs.
 */
package com.lordevex.blood.pressure.features.email.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Measurement;

import app.profile.Profile;
import dates.DateSpan;
import history.FilteredReadings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** What the e-mail attachments hold: CSV, XML, XLS and RTF read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentWritersTest {

    /**
     * The comment packs a comma, double quotes, braces, a backslash, an accented letter and a
     * newline, so the CSV, XML, XLS and RTF escaping are all exercised by one reading.
     */
    private static final String COMMENT = "after {run} \\ café, \"tired\"\nlate";
    /**
     * This is an instance field, and JUnit builds a new instance for each test, so the set starts
     * empty in every test; comparing sets keeps the checks independent of row order.
     */
    private final Set<Double> SYSTOLIC = new HashSet<>();

    private Context context;
    private FilteredReadings readings;
    private DateSpan span;
    private final File dir = new File("target/email-docs");

    @Before
    public void setUp() {
        TestHost.newProcess();
        context = TestHost.launch();
        Profile profile = Profile.getCurrent();
        int now = BloodPressureMeasurement.currentTimeInMinutes();
        // 115/100 and 130/70: one side normal, the other high; then 122..129 / 75
        float[][] values = {{115, 100}, {130, 70}, {122, 75}, {123, 75}, {124, 75}, {125, 75}, {126, 75}, {127, 75}, {128, 75}, {129, 75}};
        // Pulse is 60 + i, so the 115/100 reading carries pulse 60. Only that reading gets the
        // comment, and only the 130/70 reading gets a weight, 80.5 kg; the others carry NaN.
        for (int i = 0; i < values.length; i++) {
            Measurement m = new Measurement(new BloodPressureMeasurement(profile));
            m.systolic = values[i][0];
            m.diastolic = values[i][1];
            m.pulse = 60 + i;
            m.comment = i == 0 ? COMMENT : null;
            m.weight = i == 1 ? 80.5f : Float.NaN;
            // Reading i is taken 60 + 1000·i minutes ago: reading 0 an hour ago, reading 9 at 9060
            // minutes, about 6.3 days, so all fall inside the 30-day span below.
            App.getDataProvider().update(new BloodPressureMeasurement(UUID.randomUUID(), now - 60 - i * 1000, profile.getProfileId(), m));
            SYSTOLIC.add((double) values[i][0]);
        }
        // 30 · 1440 = 43200 minutes back from now.
        span = DateSpan.fromTimecodes(now - 30 * 1440, now);
        readings = App.getDataProvider().query(Profile.getCurrentIds(), span);
        // The result of mkdirs is ignored, so an existing directory from an earlier run is fine.
        dir.mkdirs();
    }

    @Test
    public void csvAndXmlHoldOneEntryPerReadingWithItsValues() throws Exception {
        File csv = new File(dir, "readings.csv");
        CsvExporter.writeCsv(csv, context, readings, context.getResources());
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // One header line plus ten rows. Files.readAllLines splits at every newline, so a raw
        // newline left inside the comment cell would push this past 11.
        assertEquals(11, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Date (Excel),Date,Systolic,Diastolic,Pulse,"));
        assertTrue(lines.get(0), lines.get(0).contains(",Weight [Pounds],"));
        Set<Double> systolic = new HashSet<>();
        for (String line : lines.subList(1, lines.size())) {
            List<String> cells = cells(line);
            // Sixteen cells on every row shows that the comma inside the quoted comment stays in
            // its cell instead of splitting it.
            assertEquals(line, 16, cells.size());
            // Systolic sits in the third column. Comparing it with the string "115" also requires
            // whole values to be written without a trailing ".0".
            systolic.add(Double.parseDouble(cells.get(2)));
            if (cells.get(2).equals("115")) {
                assertEquals("100", cells.get(3));
                assertEquals("60", cells.get(4));
                // the comment is one cell on one line, quotes doubled
                assertEquals("after {run} \\ café, \"tired\" late", cells.get(14));
            }
            if (cells.get(2).equals("130")) {
                // The header says pounds: 80.5 × 2.20462 ≈ 177.47, written with one decimal as
                // 177.5.
                assertEquals("80.5 kg in the header's unit", "177.5", cells.get(8));
            }
        }
        assertEquals(SYSTOLIC, systolic);

        File xml = new File(dir, "readings.xml");
        XmlExporter.writeXml(xml, context, readings, span.getStart(), span.getEnd(), context.getResources());
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        // The root's count attribute must match the ten bpentry elements counted below.
        assertEquals("10", doc.getDocumentElement().getAttribute("count"));
        NodeList entries = doc.getElementsByTagName("bpentry");
        assertEquals(10, entries.getLength());
        systolic.clear();
        for (int i = 0; i < entries.getLength(); i++) {
            systolic.add(Double.parseDouble(((org.w3c.dom.Element) entries.item(i)).getAttribute("hig")));
        }
        assertEquals(SYSTOLIC, systolic);
        // In XML the comment keeps its newline, unlike in the CSV, where it becomes a space.
        assertEquals(COMMENT, doc.getElementsByTagName("comment").item(0).getTextContent());
    }

    @Test
    public void xlsSheetHasTheSummaryAndOneRowPerReadingAtEveryExport() throws Exception {
        File xls = new File(dir, "readings.xls");
        // a second export in the same process writes its workbook as well as the first
        BloodPressureReportWriter.write(new File(dir, "first.xls"), Profile.getCurrent(), readings, span, context.getResources());
        // Only this second file is read back, so any trouble writing a second workbook in one
        // process shows up here.
        BloodPressureReportWriter.write(xls, Profile.getCurrent(), readings, span, context.getResources());
        Workbook book = Workbook.getWorkbook(xls);
        Sheet sheet = book.getSheet(0);
        // The summary block sits above the reading table, so the header row is found by scanning
        // column 0 down to the "Day" cell; the loop relies on that cell existing.
        int header = 0;
        while (!"Day".equals(sheet.getCell(0, header).getContents())) {
            header++;
        }
        assertEquals("SYS", sheet.getCell(2, header).getContents());
        // The header row index plus one plus ten rows must be the whole sheet, so nothing may
        // follow the readings.
        assertEquals(header + 1 + 10, sheet.getRows());
        Set<Double> systolic = new HashSet<>();
        for (int row = header + 1; row < sheet.getRows(); row++) {
            // The casts to NumberCell require systolic and diastolic to be written as numeric
            // cells, not text.
            systolic.add(((NumberCell) sheet.getCell(2, row)).getValue());
            Cell dia = sheet.getCell(3, row);
            assertFalse(dia.getContents().isEmpty());
            if (((NumberCell) sheet.getCell(2, row)).getValue() == 115) {
                assertEquals(100, ((NumberCell) dia).getValue(), 0);
                assertEquals(COMMENT, sheet.getCell(5, row).getContents());
            }
        }
        assertEquals(SYSTOLIC, systolic);
        // category summary: the total counts every reading
        Cell total = sheet.findCell("Total");
        assertEquals(10, ((NumberCell) sheet.getCell(total.getColumn() + 1, total.getRow())).getValue(), 0);
        book.close();
    }

    @Test
    public void rtfIsValidAndShowsTheValuesWithHighOnesBold() throws Exception {
        File rtf = new File(dir, "readings.rtf");
        RtfExporter.export(rtf, context, readings, context.getResources());
        String text = new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("{\\rtf1"));
        // A backslash skips the next char, so the escaped braces \{ \} and an escaped backslash
        // are not counted as group delimiters.
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                // Depth may return to zero only at the final character, so the file must be one
                // group opened by {\rtf1 and closed by its last byte.
                assertTrue("closed at " + i, depth > 0 || i == text.length() - 1);
            }
        }
        assertEquals(0, depth);
        // Readings 122..129 / 75 have a bold systolic and a plain diastolic, each value in its own
        // group around a plain slash group.
        for (int i = 122; i <= 129; i++) {
            assertTrue(i + "/75", text.contains("{\\b " + i + "}{/}{75}"));
        }
        // only the high side of 115/100 and 130/70 is bold
        assertTrue(text.contains("{115}{/}{\\b 100}"));
        assertTrue(text.contains("{\\b 130}{/}{70}"));
        // the comment's braces, backslash and accent are escaped
        assertTrue(text.contains("after \\{run\\} \\\\ caf\\u233?, \"tired\"\\line late"));
    }

    @Test
    public void rtfPageSetupKeepsThePortraitSize() {
        // Width must come before height, each taken unchanged from A4, so the page setup keeps
        // portrait order.
        assertTrue(new rtf.RtfPageSetup(rtf.PaperSize.A4, 10, 10, 10, 10).toRtf()
                .startsWith("\\paperw" + rtf.PaperSize.A4.getWidth() + "\\paperh" + rtf.PaperSize.A4.getHeight()));
    }

    /** The cells of a CSV line (comma separated, double quotes). */
    private static List<String> cells(String line) {
        // A quote toggles quoted mode, a doubled quote inside quotes yields one literal quote, and
        // only unquoted commas split. For example, a,"b,""c""" gives [a, b,"c"]. The last cell is
        // added after the loop, so a trailing comma gives an empty final cell and an empty line
        // gives one empty cell.
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                cell.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        cells.add(cell.toString());
        return cells;
    }
}
