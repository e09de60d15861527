/*
 * Checks that the PDF report grows by pages as readings are added, plus two small checks on the
 * text wrapper and writer it uses. pagesFor tops up the current profile's stored readings to a
 * target count and generates the report for a 60-day span. It then loads the result with PDFBox to
 * count its pages.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Measurement;

import app.profile.Profile;
import dates.DateSpan;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The PDF report takes as many pages as its reading table needs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReportTest {

    /**
     * Counts the readings this test instance has already stored, so a second pagesFor call adds
     * only the difference instead of storing the first readings again.
     */
    private int added;

    @Test
    public void moreReadingsTakeMorePages() throws Exception {
        TestHost.newProcess();
        Context context = TestHost.launch();
        // a page of charts, then the table at 47 rows a page
        assertEquals(2, pagesFor(context, 5));
        assertEquals(5, pagesFor(context, 150));
    }

    @Test
    public void aCharacterWiderThanTheColumnTakesALineOfItsOwn() throws Exception {
        // The fit test rejects every run, even a single character, so the wrapper still has to
        // place one character per line rather than loop. Running the split in a FutureTask lets
        // get() time out instead of hanging the run.
        FutureTask<List> lines = new FutureTask<>(new TextWrapper("120".toCharArray(), (start, length) -> false)::split);
        Thread thread = new Thread(lines);
        thread.setDaemon(true); // a split that never ends must not keep the tests running
        thread.start();
        assertEquals(Arrays.asList("1", "2", "0"), lines.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void previousLineUndoesNextLine() {
        // The setters and line moves return the writer, so the baseline can be chained: 100, one
        // line down, one line up, back to 100.
        assertEquals(100, new TextWriter(11, false).setBaselineY(100).nextLine().previousLine().getBaselineY());
    }

    /** Adds readings (one every 4 hours) until there are {@code count}, and returns the report's pages. */
    private int pagesFor(Context context, int count) throws Exception {
        Profile profile = Profile.getCurrent();
        int now = BloodPressureMeasurement.currentTimeInMinutes();
        // 60 days back covers the oldest of 150 readings, 149 · 240 = 35760 minutes, about 24.8
        // days.
        DateSpan span = DateSpan.fromTimecodes(now - 60 * 1440, now);
        for (int i = added; i < count; i++, added++) {
            Measurement m = new Measurement(new BloodPressureMeasurement(profile));
            // The modulo steps vary systolic, diastolic and pulse across readings so the table
            // rows differ.
            m.systolic = 110 + i % 50;
            m.diastolic = 70 + i % 30;
            m.pulse = 60 + i % 20;
            App.getDataProvider().update(new BloodPressureMeasurement(UUID.randomUUID(), now - 60 - i * 240, profile.getProfileId(), m));
        }
        // Naming the file by count keeps each generated PDF on disk side by side.
        File file = new File("target/email-docs/report-" + count + ".pdf");
        file.getParentFile().mkdirs();
        PdfReport.generate(file, context, App.getDataProvider().query(Profile.getCurrentIds(), span), context.getResources(),
                new PdfReportConfig(""), span, false);
        // Try-with-resources closes the loaded document before the page count is returned.
        try (PDDocument pdf = Loader.loadPDF(file)) {
            return pdf.getNumberOfPages();
        }
    }
}
