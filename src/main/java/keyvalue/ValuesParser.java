/*
 * Scans a ';'-separated key=value string in place. It tracks the current entry's key and value
 * bounds as indexes into the source instead of copying substrings. nextEntry moves to the next
 * pair, and the get methods convert the current value. asMap runs a fresh parser from the same
 * start to collect the entries into a ValuesMap, and iteration goes through that map. Values
 * escaped with '\' are decoded only when a string is requested.
 */
package keyvalue;

import java.util.HashMap;
import java.util.Iterator;

public class ValuesParser implements Iterable {
    private int keyEnd;
    private int keyStart;
    private final int length;
    private final String source;
    private final int start;
    private int valueEnd;
    private int valueStart;

    /**
     * Copy of one entry's bounds, taken from the parser when the entry is created so buildMap can
     * keep it after the parser moves on. Each getter call converts the value again.
     */
    public static class Entry {
        private final int keyEnd;
        private final int keyStart;
        private final String text;
        private final int valueEnd;
        private final int valueStart;

        private Entry(ValuesParser parser) {
            this.text = ValuesParser.getSource(parser);
            this.keyStart = ValuesParser.getKeyStart(parser);
            this.keyEnd = ValuesParser.getKeyEnd(parser);
            this.valueStart = ValuesParser.getValueStart(parser);
            this.valueEnd = ValuesParser.getValueEnd(parser);
        }

        public boolean getBool() {
            return ValuesParser.readBool(this.text, this.valueStart, this.valueEnd);
        }

        public int getInt() {
            return ValuesParser.readInt(this.text, this.valueStart, this.valueEnd);
        }

        public String getString() {
            return ValuesParser.readString(this.text, this.valueStart, this.valueEnd);
        }
    }

    public ValuesParser(String source) {
        this(source, 0);
    }

    /**
     * Before the first entry, valueEnd still equals start, so the key begins at start. After that,
     * the key begins one past the ';' that ended the previous value. Returns false once the key
     * start reaches the end of the text.
     */
    private boolean advance() {
        if (this.valueEnd == this.start) {
            this.keyStart = this.start;
            return this.length > this.start;
        } else {
            this.keyStart = this.valueEnd + 1;
            return this.keyStart < this.length;
        }
    }

    private static boolean parseBoolAt(String s, int start, int end) {
        // Only a '1' reads as true; the end index is not used.
        return s.charAt(start) == '1';
    }

    private static long parseLongAt(String s, int start, int end) {
        // Accumulates decimal digits after an optional '-': "-42" builds 4, then 42, and returns
        // -42.
        boolean isNeg = s.charAt(start) == '-';
        if (isNeg) {
            start++;
        }
        long value = 0;
        for (int i = start; i < end; i++) {
            value = (10 * value) + (s.charAt(i) - '0');
        }
        return isNeg ? -value : value;
    }

    private static int parseIntAt(String s, int start, int end) {
        // The cast keeps the low 32 bits of the long.
        return (int) parseLongAt(s, start, end);
    }

    /**
     * Reads digits, an optional '.' and an optional 'E' exponent into a whole number and a power
     * of ten. For example, "2.5E-3" gives 25 with one fraction digit and exponent -3, so the
     * result is 25 / 10^(1 - (-3)) = 0.0025. An empty range returns NaN, which is the form
     * putFloat writes for NaN.
     */
    private static float parseFloatAt(String s, int start, int end) {
        int exp = 0;
        if (end == start) {
            return Float.NaN;
        }
        boolean isNeg = s.charAt(start) == '-';
        long value = 0;
        boolean isFraction = false;
        int fractionDigits = 0;
        char ch = s.charAt(start);
        int i = isNeg ? start + 1 : start;
        while (i < end && ch != 'E') {
            if (!isNeg || i > start) {
                ch = s.charAt(i);
            }
            if (ch == '.') {
                isFraction = true;
            } else if (ch == 'E') {
                exp = parseIntAt(s, i + 1, end);
                break;
            } else {
                value = (10 * value) + (ch - '0');
                if (isFraction) {
                    fractionDigits++;
                }
            }
            i++;
        }
        float val = (float) (value / Math.pow(10.0d, fractionDigits - exp));
        return isNeg ? -val : val;
    }

    // Values are only escaped by the writer when they contain ';' or end with '\'
    private static String unescapeAt(String s, int start, int end) {
        // The first pass counts the characters that follow a '\'. Each one turns a two-character
        // pair into a single output character, so "a\;b" has one escape and gives "a;b" of length
        // 3.
        boolean wasCharBackSlash = false;
        int escapes = 0;
        boolean hasSemicolon = false;
        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch == ';') {
                hasSemicolon = true;
            }
            if (ch == '\\') {
                if (!wasCharBackSlash) {
                    wasCharBackSlash = true;
                    continue;
                } else {
                    escapes++;
                }
            } else if (wasCharBackSlash) {
                escapes++;
            }
            wasCharBackSlash = false;
        }
        // Text with no ';' and no trailing '\' was never escaped by the writer, so it is returned
        // as a plain substring, backslashes included.
        if (!hasSemicolon && !(end > start && s.charAt(end - 1) == '\\')) {
            return s.substring(start, end);
        }
        char[] unescaped = new char[((end - start) - escapes)];
        int j = 0;
        wasCharBackSlash = false;
        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch == '\\') {
                if (!wasCharBackSlash) {
                    wasCharBackSlash = true;
                    continue;
                } else {
                    unescaped[j++] = ch;
                }
            } else {
                unescaped[j++] = ch;
            }
            wasCharBackSlash = false;
        }
        return new String(unescaped);
    }

    /**
     * A '\' escapes the next character only when searching for ';', so "\;" is skipped while "\\;"
     * still ends the value. The '=' search treats '\' as an ordinary character. Returns -1 when
     * the character is not found.
     */
    private int indexOfUnescaped(char ch, int from) {
        boolean wasCharBackSlash = false;
        for (int i = from; i < this.length; i++) {
            char curr = this.source.charAt(i);
            if (curr == '\\') {
                if (!wasCharBackSlash && ch == ';') {
                    wasCharBackSlash = true;
                    continue;
                }
            } else if (!wasCharBackSlash && curr == ch) {
                return i;
            }
            wasCharBackSlash = false;
        }
        return -1;
    }

    private HashMap buildMap() {
        HashMap map = new HashMap();
        // A separate parser starting at the same point leaves this parser's position untouched. If
        // a key repeats, the later entry replaces the earlier one.
        ValuesParser parser = new ValuesParser(this.source, this.start);
        while (parser.nextEntry()) {
            map.put(parser.getKey(), new Entry(parser));
        }
        return map;
    }

    @Override
    public Iterator iterator() {
        return asMap().entries();
    }

    /**
     * Indexes into the current key, not the value: pos 0 is the key's first character.
     */
    public char charAt(int pos) {
        return this.source.charAt(this.keyStart + pos);
    }

    public int length() {
        return this.keyEnd - this.keyStart;
    }

    public boolean nextEntry() {
        if (!advance()) {
            return false;
        }
        // The '=' search starts one past the key start, so a key has at least one character. When
        // no ';' follows, the value runs to the end of the text.
        this.keyEnd = indexOfUnescaped('=', this.keyStart + 1);
        this.valueStart = this.keyEnd + 1;
        this.valueEnd = indexOfUnescaped(';', this.valueStart);
        if (this.valueEnd < 0) {
            this.valueEnd = this.length;
        }
        return true;
    }

    public boolean getBool() {
        return readBool(this.source, this.valueStart, this.valueEnd);
    }

    public int getInt() {
        return readInt(this.source, this.valueStart, this.valueEnd);
    }

    public String getKey() {
        return this.source.substring(this.keyStart, this.keyEnd);
    }

    public float getFloat() {
        return parseFloatAt(this.source, this.valueStart, this.valueEnd);
    }

    public String getString() {
        return readString(this.source, this.valueStart, this.valueEnd);
    }

    public ValuesMap asMap() {
        return new ValuesMap(buildMap());
    }

    /**
     * A null source is treated as an empty string, so nextEntry returns false at once.
     */
    public ValuesParser(String str, int start) {
        if (str == null) {
            str = "";
        }
        this.source = str;
        this.length = str.length();
        this.start = start;
        this.valueEnd = start;
    }

    /**
     * Package-level accessors that Entry's constructor and getters use to copy parser bounds and
     * convert value ranges.
     */
    static String getSource(ValuesParser parser) {
        return parser.source;
    }

    static int getKeyEnd(ValuesParser parser) {
        return parser.keyEnd;
    }

    static int getKeyStart(ValuesParser parser) {
        return parser.keyStart;
    }

    static int getValueEnd(ValuesParser parser) {
        return parser.valueEnd;
    }

    static int getValueStart(ValuesParser parser) {
        return parser.valueStart;
    }

    static boolean readBool(String src, int start, int end) {
        return parseBoolAt(src, start, end);
    }

    static int readInt(String src, int start, int end) {
        return parseIntAt(src, start, end);
    }

    static String readString(String src, int start, int end) {
        return unescapeAt(src, start, end);
    }
}
