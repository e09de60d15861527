/*
 * Builds a string of key=value pairs separated by ';', in the format ValuesParser reads. Each put
 * method appends one pair and returns this so calls can be chained, and build returns the text
 * written so far. Keys are written as given, and values are escaped only when needed.
 */
package keyvalue;

import java.math.BigDecimal;

public class ValuesMapWriter {
    private final StringBuilder sb;
    /**
     * True until the first pair is written, so only the later pairs get a leading ';'.
     */
    private boolean first;

    public ValuesMapWriter() {
        this(null);
    }

    private void appendKey(char key) {
        if (!this.first) {
            this.sb.append(';');
        }
        this.first = false;
        this.sb.append(key);
        this.sb.append('=');
    }

    private void appendKeyName(String key) {
        if (!this.first) {
            this.sb.append(';');
        }
        this.first = false;
        this.sb.append(key);
        this.sb.append('=');
    }

    public ValuesMapWriter putBoolean(String key, boolean value) {
        appendKeyName(key);
        // Booleans are written as '1' or '0', and the parser reads only '1' as true.
        this.sb.append(value ? '1' : '0');
        return this;
    }

    public ValuesMapWriter putEnum(String key, Enum enumValue) {
        return enumValue == null ? putString(key, null) : putString(key, enumValue.name());
    }

    public ValuesMapWriter putInt(String key, int value) {
        appendKeyName(key);
        this.sb.append(Integer.toString(value, 10));
        return this;
    }

    public ValuesMapWriter putFloat(String key, float value) {
        appendKeyName(key);
        // NaN writes the key with an empty value, which parseFloatAt reads back as NaN.
        if (!Float.isNaN(value)) {
            double val = value;
            String result = Double.toString(val);
            // Whole numbers drop the ".0": 3.0f becomes "3".
            if (result.endsWith(".0")) {
                result = result.substring(0, result.length() - 2);
            }
            // Scientific notation: use the plain form when it is shorter
            if (result.indexOf('e') >= 0 || result.indexOf('E') >= 0) {
                result = result.replace("e", "E");
                String tmp = "";
                try {
                    tmp = new BigDecimal(val).toPlainString();
                    if (tmp.endsWith(".0")) {
                        tmp = tmp.substring(0, tmp.length() - 2);
                    }
                    // For 1.0E10f the plain form "10000000000" is longer than "1.0E10", so the
                    // shorter "1E10" is kept.
                    if (tmp.length() >= result.length()) {
                        tmp = result.replace(".0E", "E");
                    }
                    result = tmp;
                } catch (Exception e) {
                }
            }
            this.sb.append(result);
        }
        return this;
    }

    public ValuesMapWriter putString(String key, String value) {
        // A null value writes nothing, not even the key, so a reader falls back to its default.
        if (value == null) {
            return this;
        }
        appendKeyName(key);
        // Only values that contain ';' or end in '\' are escaped: each '\' is doubled and each ';'
        // gets a '\' in front, so "a;b" becomes "a\;b".
        if (value.indexOf(';') < 0 && !value.endsWith("\\")) {
            this.sb.append(value);
        } else {
            this.sb.append(value.replace("\\", "\\\\").replace(";", "\\;"));
        }
        return this;
    }

    public ValuesMapWriter putChar(char key, String value) {
        if (value == null) {
            return this;
        }
        appendKey(key);
        if (value.indexOf(';') < 0 && !value.endsWith("\\")) {
            this.sb.append(value);
        } else {
            this.sb.append(value.replace("\\", "\\\\").replace(";", "\\;"));
        }
        return this;
    }

    public ValuesMapWriter putWriter(String key, ValuesMapWriter value) {
        // The nested string is stored as an ordinary value, so its own ';' separators get escaped
        // and ValuesMap.getNested can read it back.
        putString(key, value == null ? "" : value.build());
        return this;
    }

    public ValuesMapWriter(String initialValue) {
        this(initialValue, 32);
    }

    private ValuesMapWriter(String initialValue, int capacity) {
        this.first = true;
        this.sb = new StringBuilder(capacity);
        if (initialValue != null) {
            this.sb.append(initialValue);
        }
    }

    public String build() {
        return this.sb.toString();
    }

    @Override
    public String toString() {
        return "ValuesMapWriter{sb=" + this.sb + "}";
    }
}
