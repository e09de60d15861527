/*
 * Converts arrays of RawTag to and from one string, joining each key and value with '^' and the
 * tags with '|', and escaping those characters and '\' with a backslash. Decoding makes one pass
 * to count unescaped separators and size the result. A second pass then cuts out keys and values
 * and unescapes only the ranges that held a backslash.
 */
package com.lordevex.blood.pressure.data.database;

/**
 * The encoded format is <tt>k1^v1|k2^v2|...</tt> with escaping for '^', '|' and '\'.
 */
abstract class TagCodec {

    private static void appendEscaped(StringBuilder sb, String value) {
        // Backslashes are doubled first so the backslashes added for '|' and '^' are not escaped
        // again; e.g. a|b becomes a\|b.
        if (value.indexOf('\\') >= 0 || value.indexOf('|') >= 0 || value.indexOf('^') >= 0) {
            sb.append(
                    value.replace("\\", "\\\\").replace("|", "\\|").replace("^", "\\^")
            );
        } else {
            sb.append(value);
        }
    }

    /**
     * Drops each backslash that starts an escape and keeps the character after it, so the text
     * a\|b yields a|b and \\ yields a single \.
     */
    private static String unescapeRange(String encoded, int start, int end, boolean hasEscape) {
        String raw = encoded.substring(start, end);
        // When the caller saw no backslash in the range, the substring is returned as is and the
        // character loop is skipped.
        if (!hasEscape) return raw;
        StringBuilder sb = new StringBuilder(end - start);
        boolean inEscape = false;
        for (int i = start; i < end; i++) {
            char c = encoded.charAt(i);
            if (c == '\\' && !inEscape) {
                inEscape = true;
                continue;
            }
            sb.append(c);
            inEscape = false;
        }
        return sb.toString();
    }

    private static final RawTag[] EMPTY_TAGS = new RawTag[0];

    /**
     * An empty array encodes to the empty string, which decode maps back to an empty array. For
     * example, [("k1","v1"), ("k2","v2")] encodes as k1^v1|k2^v2.
     */
    static String encode(RawTag[] tags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.length; i++) {
            if (i != 0) {
                sb.append('|');
            }
            RawTag tag = tags[i];
            appendEscaped(sb, tag.key);
            sb.append('^');
            appendEscaped(sb, tag.value);
        }
        return sb.toString();
    }

    static RawTag[] decode(String encoded) {
        if (encoded.isEmpty()) {
            return EMPTY_TAGS;
        }

        // One pass over the input:
        // - count the tags
        int tagCount = 1;
        boolean inEscape = false;

        // The count starts at one because n unescaped '|' separators mean n+1 tags. Toggling
        // inEscape makes a doubled backslash cancel out, so the '|' in k\\|v still counts.
        for (int idx = 0; idx < encoded.length(); idx++) {
            char ch = encoded.charAt(idx);
            if (ch == '\\') {
                inEscape = !inEscape;
                continue;
            }
            if (ch == '|' && !inEscape) {
                tagCount++;
            }
            inEscape = false;
        }

        RawTag[] tags = new RawTag[tagCount];

        // Split the input - extract the parts
        String key = "";
        String value;
        int start = 0;
        int end;
        int tagIndex = 0;
        boolean hasEscape = false;
        int length = encoded.length();
        inEscape = false;

        // The loop runs one step past the end so the '\0' marker at idx == length flushes the last
        // value; e.g. k1^v1|k2^v2 stores ("k1","v1") at the '|' and ("k2","v2") at the marker.
        for (int idx = 0; idx <= length; idx++) {
            // End-of-content marker
            char ch = idx == length ? '\0' : encoded.charAt(idx);

            // hasEscape records that the current range needs unescaping, and the escaped character
            // after the backslash is skipped, so an escaped '^' or '|' never splits a tag.
            if (ch == '\\' && !inEscape) {
                inEscape = true;
                hasEscape = true;
                continue;
            }

            if (inEscape) {
                inEscape = false;
                continue;
            }

            // Start processing
            if (ch == '^') {
                end = idx;
                key = unescapeRange(encoded, start, end, hasEscape);
                start = end + 1;
                hasEscape = false;
            } else if (ch == '|' || ch == '\0') {
                end = idx;
                value = unescapeRange(encoded, start, end, hasEscape);
                tags[tagIndex] = new RawTag(key, value);
                tagIndex++;

                start = end + 1;
                hasEscape = false;
            }
        }

        return tags;
    }
}
