package app.records;

import com.lordevex.blood.pressure.data.database.RawTagsArray;

import app.parsing.NumberParser;

import java.util.ArrayList;

/**
 * Reads the values of one line of an import file.
 */
public abstract class RecordParser {

    private static final String[] TAG_SEPARATORS = new String[]{"#", "#", ",", ";"};

    /**
     * Splits a line at the separator, outside double quotes; values are trimmed and unquoted.
     */
    public static String[] splitRecord(String line, char separator) {
        ArrayList<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    value.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == separator && !quoted) {
                values.add(value.toString().trim());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString().trim());
        return values.toArray(new String[0]);
    }

    /**
     * @param format the number format chosen in the import wizard; the decimal separator may be '.' or ','
     * @return the number, 0 for a blank value
     */
    public static double parseNumber(String value, int format) throws RecordParseException {
        if (value.trim().isEmpty()) {
            return 0;
        }
        double number = NumberParser.parseNumber(value);
        if (Double.isNaN(number)) {
            throw new RecordParseException("Not a number: " + value);
        }
        return number;
    }

    /**
     * @param format 0: "X:A # X:B" (category:tag), 1: "A # B", 2: "A, B", 3: "A; B"
     * @return the tags, or null when there are none
     */
    public static RawTagsArray parseTags(String value, int format) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        ArrayList<String> pairs = new ArrayList<>();
        for (String tag : value.split(TAG_SEPARATORS[format])) {
            tag = tag.trim();
            if (tag.isEmpty()) {
                continue;
            }
            int colon = format == 0 ? tag.indexOf(':') : -1;
            pairs.add(colon < 0 ? "" : tag.substring(0, colon).trim());
            pairs.add(colon < 0 ? tag : tag.substring(colon + 1).trim());
        }
        return RawTagsArray.fromStrings(pairs.toArray(new String[0]));
    }
}
