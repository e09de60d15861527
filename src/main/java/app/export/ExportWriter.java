/*
 * Writes a plain-text export of measurements through a caller-supplied BufferedWriter, ending
 * every line with CRLF. The object must be constructed first, because the constructor writes the
 * header: either the from and to date lines or a single all-data line, then two empty lines.
 * exportAll then registers a callback with the database. Each measurement and entry the callback
 * receives goes through writeIfMatches and, if kept, is encoded and appended by writeRecord. close
 * closes the wrapped writer.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.util.BiConsumer;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.BpDatabase;
import com.lordevex.blood.pressure.data.database.MeasurementCodec;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Set;

import app.fragments.AppContext;
import dates.DateSpan;
import time.Dates;
import app.data.DataEntry;
import app.util.TimeFormat;

public class ExportWriter implements AutoCloseable {

  private final BufferedWriter writer;

  /**
   * Looks up the three header labels from string resources and passes them to the private
   * constructor; dateFrom and dateTo are only read when dateFilterEnabled is true.
   */
  public ExportWriter(
      BufferedWriter writer,
      Resources resources,
      boolean dateFilterEnabled,
      Integer dateFrom, Integer dateTo) throws IOException
  {
    this(
        writer,
        resources.getString(R.string.frag_dataexprt_date_from),
        resources.getString(R.string.frag_dataexprt_date_to),
        resources.getString(R.string.frag_dataexprt_radio_all),
        dateFilterEnabled,
        dateFrom,
        dateTo
    );
  }

  /**
   * A write failure is rethrown as an unchecked IllegalStateException, so it surfaces from inside
   * the database callback rather than as a checked IOException.
   */
  private void writeRecord(BloodPressureMeasurement data, DataEntry entry) {
    try {
      writer.append(MeasurementCodec.encode(data, entry));
      writer.append("\r\n");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Reserved entries are always skipped. A null date span or a null profile set turns that filter
   * off, so passing both as null exports every non-reserved measurement.
   */
  private void writeIfMatches(
      DateSpan dates,
      Set profiles,
      BloodPressureMeasurement data,
      DataEntry entry
  ) {
    if (entry.isReserved()) {
      return;
    }
    if (dates != null && !dates.contains(data.timecode)) {
      return;
    }
    if (profiles != null && !profiles.contains(data.profile)) {
      return;
    }
    writeRecord(data, entry);
  }

  private ExportWriter(
      BufferedWriter writer,
      String format_dateFrom,
      String format_dateTo,
      String format_modeAll,
      boolean dateFilterEnabled,
      Integer dateFrom, Integer dateTo
  ) throws IOException
  {
    this.writer = writer;

    if (dateFilterEnabled) {
      String dateFromFormatted = TimeFormat.formatDateLong(AppContext.getContext(), Dates.firstMinuteOf(dateFrom));

      writer.
          append(format_dateFrom).
          append(dateFromFormatted).
          append("\r\n");

      String dateToFormatted = TimeFormat.formatDateLong(AppContext.getContext(), Dates.firstMinuteOf(dateTo));

      writer.
          append(format_dateTo).
          append(dateToFormatted).
          append("\r\n");
    } else {
      writer.
          append(format_modeAll);
      writer.append("\r\n");
    }
    // The header ends in an empty line, which is where the ImportParser constructor stops
    // skipping. The second empty line is absorbed by ImportParser.readRecord and removed by its
    // trim.
    writer.append("\r\n");
    writer.append("\r\n");

  }

  @Override
  public void close() throws IOException {
    writer.close();
  }

  /**
   * Filtering uses the dates and profiles given here, not the range printed in the header.
   */
  public void exportAll(
      Context context,
      Set profiles,
      DateSpan dates
  ) {
    BpDatabase.getInstance(context).addEntryObserver(
        (BiConsumer<BloodPressureMeasurement, DataEntry>) (record, entry) ->
            writeIfMatches(dates, profiles, record, entry)
    );
  }
}
