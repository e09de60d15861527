/*
 * Reads a delimited text source for import. The constructor buffers up to 30 non-blank lines,
 * picks the separator from them and gives them to a new CsvPreview. readRow replays the buffered
 * lines before reading further, feeding each line to the preview as a count and, after the header
 * row, as per-column distinct values. When the source runs out, readRow closes the reader and
 * returns false.
 */
package app.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import reporting.ErrorReporter;

public class CsvReader {
    private static final String[] separators = new String[]{";", ",", "\t"};
    private final BufferedReader reader;
    private final CsvPreview preview;
    private final ArrayList bufferedLines = new ArrayList();
    private boolean firstLine = true;

    public CsvReader(BufferedReader reader) throws IOException {
        this.reader = reader;

        int[] separatorsCount = new int[separators.length];

        // read a few first lines
        while (true) {
            if (bufferedLines.size() >= 30) {
                break;
            }
            String line = reader.readLine();

            if (line == null) {
                break;
            }

            if (line.trim().isEmpty()) {
                continue;
            }
            bufferedLines.add(line);

            for (int i = 0; i < separators.length; i++) {
                // Counts the fields each candidate produces, not separator occurrences: "a,b,c"
                // adds 3 for ",", and 1 each for ";" and tab.
                separatorsCount[i] += line.split(separators[i]).length;
            }
        }

        // separator
        String separator = separators[0];
        int separatorCount = separatorsCount[0];
        for (int i = 1; i < separators.length; i++) {
            int sc = separatorsCount[i];
            // Strict > keeps the earlier candidate on ties, so ";" wins when no separator appears.
            if (sc > separatorCount) {
                separatorCount = sc;
                separator = separators[i];
            }
        }

        preview = new CsvPreview(bufferedLines, separator);
    }

    private void processLine(String line) {
        preview.incrementLinesCount();

        line = line.trim();
        if (line.isEmpty()) {
            return;
        }

        String[] cols = line.split(preview.getSeparator());
        // Rows outside 2 to 50 fields are counted but skipped and leave firstLine set, so the
        // header is the first row that passes.
        if (cols.length < 2 || cols.length > 50) {
            return;
        }

        for (int i = 0; i < cols.length; i++) {
            cols[i] = unquote(cols[i]);
        }

        if (!firstLine) {
            for (int i = 0; i < cols.length; i++) {
                preview.addDistinctValue(i, cols[i]);
            }
        }
        firstLine = false;
    }

    private String unquote(String s) {
        // length > 1 stops a lone quote from reaching substring(1, 0); doubled quotes inside
        // collapse to one.
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
            s = s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        return s;
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            ErrorReporter.report(e);
        }
    }

    public boolean readRow() throws IOException {
        String line;
        if (bufferedLines.isEmpty()) {
            line = reader.readLine();
        } else {
            line = (String) bufferedLines.remove(0);
        }
        if (line == null) {
            reader.close();
            return false;
        }
        processLine(line);
        return true;
    }

    public CsvPreview getPreview() {
        return preview;
    }
}
