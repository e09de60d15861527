/*
 * Reads exported records back from a line source. The constructor discards header lines up to the
 * first blank one. readNext gathers lines into one record that ends with a semicolon, and
 * parseLine extracts the payload and passes it to a ReadingCache's insertReading. When no cache
 * was given, it is taken from App.getDataProvider on first use, and readNext closes the source
 * once the input runs out.
 */
package app.export;

import android.content.Context;
import android.util.Log;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.data.database.MeasurementCodec;

import java.text.ParseException;

import app.io.LineReader;
import app.util.StringUtils;
import history.ReadingCache;

public class ImportParser {

  private final LineReader lines;
  private ReadingCache converter;

  ImportParser(LineReader lines) {
    this(
        lines, null
    );
  }

  ImportParser(LineReader lines, ReadingCache converter) {
    this.converter = converter;
    this.lines = lines;
    // skip the header up to the first blank line
    //noinspection StatementWithEmptyBody
    while (!StringUtils.isBlank(this.lines.readLine())) {
    }
  }

  /**
   * Splits at the last semicolon before the final character. In the plain form, the payload is
   * what follows that semicolon, minus a trailing semicolon, so a;b; yields b. In the #v2; form,
   * the payload lies between the prefix and that semicolon and is unescaped first.
   */
  private ImportEntry
  parseLine(int profileId, String line) throws ParseException {
    if (converter == null) {
      converter = App.getDataProvider();
    }
    int partitionLine = line.lastIndexOf(';', line.length() - 2);
    ImportEntry entry;
    if (line.startsWith("#v2;")) {
      String escapedLine = line.substring(4, partitionLine);
      line = MeasurementCodec.unescape(escapedLine);
      entry = converter.insertReading(profileId, line);
    } else {
      int l = partitionLine + 1;
      int r = line.charAt(line.length() - 1) == ';' ? line.length() - 1 : line.length();
      line = line.substring(l, r);
      entry = converter.insertReading(profileId, line);
    }
    return entry;
  }

  /**
   * Blank lines before a record are absorbed and then removed by the trim. A record ends at the
   * first line whose trimmed text ends with a semicolon. null means only blank lines, or nothing,
   * remained.
   */
  private String readRecord() {
    StringBuilder all = new StringBuilder();
    String nextLine;
    while ((nextLine = lines.readLine()) != null) {
      all.append(nextLine).append("\n");
      if (nextLine.trim().endsWith(";")) {
        break;
      }
    }
    String record = all.toString().trim();
    return record.isEmpty() ? null : record;
  }

  /**
   * Any runtime or parse failure is logged together with the offending record and rethrown as an
   * IllegalStateException.
   */
  public ImportEntry
  readNext(Context context, int profileId) {
    String line = readRecord();
    ImportEntry entry = null;
    if (line == null) {
      lines.close();
      return null;
    }
    try {
      entry = parseLine(profileId, line);
    } catch (RuntimeException | ParseException e) {
      String message = e.getMessage() + "(" + e.getClass().getSimpleName() + ")" + " in line: " + line;
      Log.e("IMPORT_ERROR", message, e);
      throw new IllegalStateException(message, e);
    }
    return entry;
  }

  public void close() {
    lines.close();
  }
}
