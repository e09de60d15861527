/*
 * Builds CSV text one row at a time. Columns are registered in order with a key and a title,
 * headerLine joins the titles, and each row is filled by key between startRow and toLine. Cells
 * are joined with the first separator character and quoted when they hold any separator, a quote
 * or a line break.
 */
package csv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes CSV lines column by column. The first character of {@code separators} separates
 * the cells; a value holding any of the separators, a quote or a line break is quoted.
 */
public class CsvWriter {

    private final String separators;
    private final List<String> keys = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Values of the current row by column key; a column with no value becomes an empty cell.
     */
    private final Map<String, String> row = new HashMap<>();

    public CsvWriter(String separators) {
        this.separators = separators;
    }

    public void addColumn(String key, String title) {
        keys.add(key);
        titles.add(title);
    }

    public String headerLine() {
        return join(titles);
    }

    public void startRow() {
        // The map persists between rows, so without clearing, an unset value would repeat from the
        // previous row.
        row.clear();
    }

    public void setValue(String key, String value) {
        row.put(key, value);
    }

    public void setText(String key, String text) {
        // \r\n is replaced first so that a Windows line break becomes one space, not two.
        row.put(key, text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
    }

    public void setNumber(String key, float value, int digits, boolean trimZeros) {
        // Going through Float.toString keeps the float's short decimal form before rounding half
        // up: 2.345f with 2 digits gives 2.35, and with 1 digit gives 2.3.
        BigDecimal number = new BigDecimal(Float.toString(value)).setScale(digits, BigDecimal.ROUND_HALF_UP);
        // stripTrailingZeros turns 2.50 into 2.5 and 100.00 into 1E+2, which toPlainString prints
        // as 100.
        row.put(key, (trimZeros ? number.stripTrailingZeros() : number).toPlainString());
    }

    public String toLine() {
        List<String> cells = new ArrayList<>(keys.size());
        for (String key : keys) {
            String value = row.get(key);
            cells.add(value == null ? "" : value);
        }
        return join(cells);
    }

    private String join(List<String> cells) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) line.append(separators.charAt(0));
            line.append(quoteIfNeeded(cells.get(i)));
        }
        return line.toString();
    }

    private String quoteIfNeeded(String value) {
        // A cell is quoted if it holds a quote or a line break, or, as checked in the loop below,
        // any character of separators.
        boolean quote = value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
        for (int i = 0; i < separators.length() && !quote; i++) {
            quote = value.indexOf(separators.charAt(i)) >= 0;
        }
        // Embedded quotes are doubled, so a"b becomes "a""b".
        return quote ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
