/*
 * Holds the settings for one email export (which attachment formats to build, the file name
 * prefix, the PDF options and the time range) and round-trips them through a key-value query
 * string. The constructor parses a string that toQueryString produced, so both must keep the same
 * keys ("rtf", "pdf", "csv", "xls", "xml", "bck" and the rest). The confirmation fragment and the
 * export task each rebuild an instance this way. DurationPreset turns a named span into a start
 * time by stepping back from an end time given in minutes.
 */
package app.email.export;

import com.lordevex.blood.pressure.R;

import com.lordevex.blood.pressure.features.email.doc.pdf.PdfReportConfig;

import keyvalue.ValuesMap;
import keyvalue.ValuesMapWriter;
import keyvalue.ValuesParser;
import app.util.ObjectUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

class EmailConfig {

    /**
     * Each preset steps back a fixed number of days and months. UNLIMITED is ten years (120
     * months), not an open range.
     */
    public enum DurationPreset {
        WEEK(7, 0, R.string.duration_1week),
        TWO_WEEKS(14, 0, R.string.duration_2weeks),
        MONTH(0, 1, R.string.duration_1month),
        TWO_MONTHS(0, 2, R.string.duration_2months),
        THREE_MONTHS(0, 3, R.string.duration_3months),
        SIX_MONTHS(0, 6, R.string.duration_6months),
        YEAR(0, 12, R.string.duration_1year),
        UNLIMITED(0, 120, R.string.duration_unlimited);

        private final int monthsOffset;
        private final int daysOffset;
        public final int textResId;

        /**
         * The parameters are days first, then months, which is the reverse of the field order
         * above. So WEEK(7, 0, ...) means seven days and no months.
         */
        DurationPreset(int daysOffset, int monthsOffset, int textResId) {
            this.monthsOffset = monthsOffset;
            this.daysOffset = daysOffset;
            this.textResId = textResId;
        }

        /**
         * Treats the input as minutes since the epoch in UTC, subtracts the days and then the
         * months by calendar rules, and returns minutes again. For MONTH applied to 31 March 00:00
         * UTC, the month step lands on 28 or 29 February because Calendar clamps the day of month.
         * The long cast keeps minutes * 60000 from overflowing int. Since both offsets are
         * non-negative, the result is never later than the input.
         */
        public int subtractFrom(int minutes) {
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(((long) minutes * 60 * 1000));
            calendar.add(Calendar.DAY_OF_YEAR, -daysOffset);
            calendar.add(Calendar.MONTH, -monthsOffset);
            return (int) (calendar.getTimeInMillis() / 60 / 1000);
        }
    }

    String fileNamePrefix;
    boolean includeCsv = true;
    boolean includeXls = true;
    boolean includeBackup = true;
    boolean includeXml = false;
    boolean includePdf = true;
    boolean includeRtf = false;
    final PdfReportConfig pdfConfig;
    /**
     * These are the bounds of the custom range, which the export task reads as timecodes through
     * DateSpan.fromTimecodes. Both are 0 when the query lacks them.
     */
    int minTime;
    int maxTime;
    /**
     * When this is set and the preset is UNLIMITED, the export task ignores minTime and maxTime
     * and spans the whole reading history.
     */
    boolean useDurationPreset;
    DurationPreset durationPreset;

    /**
     * A null query parses as empty, so every field keeps the default written beside it, and
     * fileNamePrefix stays null. Keys present in the string override those defaults.
     */
    public EmailConfig(String query) {
        final ValuesParser parser = new ValuesParser(query == null ? "" : query);
        final ValuesMap map = parser.asMap();
        fileNamePrefix = map.getString("fileNamePrefix", fileNamePrefix);
        includeRtf = map.getBoolean("rtf", includeRtf);
        includePdf = map.getBoolean("pdf", includePdf);
        includeCsv = map.getBoolean("csv", includeCsv);
        includeXls = map.getBoolean("xls", includeXls);
        includeXml = map.getBoolean("xml", includeXml);
        includeBackup = map.getBoolean("bck", includeBackup);
        minTime = map.getInt("minTime", 0);
        maxTime = map.getInt("maxTime", 0);
        pdfConfig = new PdfReportConfig(map.getString("pdfConfig", null));
        useDurationPreset = map.getBoolean("useDurationPreset", false);
        // A missing or unknown preset name makes valueOf fail, and any such failure falls back to
        // MONTH. So durationPreset is set after construction.
        try {
            durationPreset = DurationPreset.valueOf(map.getString("durationPreset", DurationPreset.MONTH.name()));
        } catch (Exception e) {
            durationPreset = DurationPreset.MONTH;
        }
    }

    public String toQueryString() {
        final ValuesMapWriter writer = new ValuesMapWriter();
        writer.putString("version", "1");
        writer.putString("fileNamePrefix", fileNamePrefix);
        writer.putBoolean("rtf", includeRtf);
        writer.putBoolean("pdf", includePdf);
        writer.putString("pdfConfig", pdfConfig.toSettingsString());
        writer.putBoolean("csv", includeCsv);
        writer.putBoolean("xls", includeXls);
        writer.putBoolean("xml", includeXml);
        writer.putBoolean("bck", includeBackup);
        writer.putInt("minTime", minTime);
        writer.putInt("maxTime", maxTime);
        writer.putBoolean("useDurationPreset", useDurationPreset);
        // The field is not final and is package-visible, so it is checked before its name is
        // written.
        if (durationPreset != null) {
            writer.putString("durationPreset", durationPreset.name());
        }
        return writer.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmailConfig that = (EmailConfig) o;
        if (!ObjectUtils.areEqual(fileNamePrefix, that.fileNamePrefix)) return false;
        if (minTime != that.minTime) return false;
        if (maxTime != that.maxTime) return false;
        if (useDurationPreset != that.useDurationPreset) return false;
        if (includeCsv != that.includeCsv) return false;
        if (includeXls != that.includeXls) return false;
        if (includeBackup != that.includeBackup) return false;
        if (includeXml != that.includeXml) return false;
        if (includePdf != that.includePdf) return false;
        if (includeRtf != that.includeRtf) return false;
        if (durationPreset != that.durationPreset) return false;
        return ObjectUtils.areEqual(pdfConfig, that.pdfConfig);
    }

    /**
     * Hashes only the two time bounds. Objects that are equal under equals share these values, so
     * the contract holds, though configs differing only in formats collide.
     */
    @Override
    public int hashCode() {
        return Objects.hash(minTime, maxTime);
    }

    /**
     * Returns false only when all six format flags are off, meaning there would be no attachment
     * to build.
     */
    public boolean hasAnyFormat() {
        return includeBackup || includeXls || includeCsv || includeXml || includePdf || includeRtf;
    }

    @Override
    public String toString() {
        return "EmailConfig{" +
                "pMinTime=" + minTime +
                ", pMaxTime=" + maxTime +
                ", usePresetDuration=" + useDurationPreset +
                ", durationPreset=" + durationPreset +
                ", includeCsvFile=" + includeCsv +
                ", includeXlsFile=" + includeXls +
                ", includeBackupFile=" + includeBackup +
                ", includeXmlFile=" + includeXml +
                ", includePdfReport=" + includePdf +
                ", includeRtfReport=" + includeRtf +
                ", pdfReportConfig=" + pdfConfig +
                '}';
    }
}
