/*
 * Provides string helpers for joining lists and arrays, blank checks and substring counting. Also
 * provides a reversible encoding in which each part is hex-encoded and the parts are joined with
 * '&'. buildQueryString and splitQuery are the two halves of that encoding, and joinInts,
 * joinCollection and splitInts build on them. Hex output contains no '&', so splitting on '&'
 * recovers exactly the encoded parts.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public abstract class StringUtils {

    public static String join(List list, String delim) {

        // no null no empty
        if (list == null || list.isEmpty()) return "";

        // optimization
        if (list.size() == 1) {
            Object obj = list.get(0);
            // Matches what the loop would give, since StringBuilder.append writes "null" for a
            // null element.
            return obj == null ? "null" : obj.toString();
        }

        StringBuilder buffer = new StringBuilder();
        for (Object o : list) {
            if (buffer.length() > 0) buffer.append(delim);
            buffer.append(o);
        }

        return buffer.toString();
    }

    public static String joinArray(String[] array, String separator) {

        if (array == null || array.length == 0) return "";

        StringBuilder sb = new StringBuilder();
        // Null elements are appended as the text "null".
        sb.append(array[0]);
        for (int i = 1; i < array.length; ++i) {
            sb.append(separator);
            sb.append(array[i]);
        }
        return sb.toString();
    }

    public static String joinInts(int[] array) {
        String[] converted = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            converted[i] = Integer.toString(array[i]);
        }
        // The numbers are hex-encoded and joined with '&', not with commas: {12} becomes "3132",
        // which splitInts turns back into {12}.
        return buildQueryString(converted);
    }

    public static String joinCollection(Collection<String> col) {
        String[] arr = new String[0];
        if (col != null) {
            arr = col.toArray(arr);
        }
        return buildQueryString(arr);
    }

    // ----------------- hex encoded parts joined with '&'

    public static String buildQueryString(String... parts) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // A null part becomes an empty part and reads back as "" rather than null. A lone
            // empty part yields "", which splitQuery returns as zero parts.
            str.append(part == null ? "" : hexEncode(part));
            if (i + 1 < parts.length) str.append("&");
        }
        return str.toString();
    }

    private static String hexEncode(String string) {
        return bytesToHex(string.getBytes());
    }

    private static String decodeHexUtf8(String string) {
        byte[] utf8 = hexToBytes(string);
        return new String(utf8, StandardCharsets.UTF_8);
    }

    /**
     * @param bytes to be converted in hex format
     * @return char hex representation of the byte array
     */
    public static String bytesToHex(final byte[] bytes) {
        char[] hexChar = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            final byte bvalue = bytes[j];
            final int m = 0x0f;
            final int s = 4;
            // Masking with 0x0f after the shift drops the sign extension of negative bytes: byte
            // -1 gives high 15 and low 15, written as "ff".
            int h = (bvalue >> s) & m;
            int l = bvalue & m;
            final char zero = '0';
            final char a = 'a';
            // Adding '0' maps 0..9 to digits, and adding 'a' - 10 maps 10..15 to lowercase
            // 'a'..'f'.
            h += h > 9 ? a - 10 : zero;
            l += l > 9 ? a - 10 : zero;
            hexChar[j * 2] = (char) h;
            hexChar[j * 2 + 1] = (char) l;
        }
        return new String(hexChar);
    }

    /**
     * Parsing of numeric hexadecimal representation to its byte array representation.
     * Attention: this code is NOT failsafe against malicious input, e.g. odd length input string.
     *
     * @param hex string of nativ hex number
     * @return byte array representation of the numeric hex input string
     */
    private static byte[] hexToBytes(final String hex) {
        final int l = hex.length();
        final byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            final int radix = 16;
            final int m = 4;
            final char cHi = hex.charAt(i);
            final char cLo = hex.charAt(i + 1);
            final int valHi = Character.digit(cHi, radix);
            final int valLo = Character.digit(cLo, radix);
            final int shifted = valHi << m;
            // Each character pair makes one byte: "3132" gives 0x31 and 0x32.
            data[i / 2] = (byte) (shifted + valLo);
        }
        return data;
    }

    public static int[] splitInts(String str) {

        String[] parts = splitQuery(str);
        int[] ints = new int[parts.length];

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // A part that is not a decimal int makes parseInt throw NumberFormatException.
            ints[i] = Integer.parseInt(part);
        }

        return ints;
    }

    public static String[] splitQuery(String str) {

        // Empty input yields zero parts rather than one empty part.
        if (str == null || str.length() == 0) return new String[0];

        // Limit -1 keeps trailing empty strings, so "x&" yields two parts, the count
        // buildQueryString wrote.
        String[] parts = str.split(Pattern.quote("&"), -1);

        String[] decoded = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            decoded[i] = decodeHexUtf8(part);
        }

        return decoded;
    }

    public static int countOccurrences(String str, String tag) {
        // Starting at -tag.length() makes the first search begin at index 0. Each later search
        // begins past the previous match, so matches never overlap: "aaaa" with "aa" counts 2.
        int start = -tag.length();
        int count = 0;
        while ((start = str.indexOf(tag, start + tag.length())) != -1) {
            count++;
        }
        return count;
    }


    public static boolean isNotBlank(String name) {
        return !isBlank(name);
    }



    public static boolean isBlank(String name) {
        // trim strips leading and trailing characters up to and including the space character, so
        // a string of only spaces, tabs or newlines counts as blank.
        return name == null || name.isEmpty() || name.trim().isEmpty();
    }

}
