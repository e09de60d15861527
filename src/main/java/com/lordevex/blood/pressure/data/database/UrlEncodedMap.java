/*
 * Keeps string pairs in a HashMap and converts them to and from one line of space-separated
 * tokens, alternating a plain key with its URL-encoded UTF-8 value.
 */
package com.lordevex.blood.pressure.data.database;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class UrlEncodedMap {

    private final HashMap values = new HashMap();

    public UrlEncodedMap(String encodedString) {
        super();
        if (encodedString != null && !encodedString.isEmpty()) {
            try {
                // Parses pairs in order: "sys 120 com hello+world" yields sys=120 and com="hello
                // world". A trailing unpaired token is dropped, a repeated key keeps its last
                // value, and keys are not decoded, so a key must contain no space.
                String[] chunks = encodedString.split(Pattern.quote(" "));
                for(int i = 0; i + 1 < chunks.length; i+=2) {
                    String key = chunks[i];
                    String value = URLDecoder.decode(chunks[i+1], "UTF-8");
                    values.put(key, value);
                }
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("no UTF-8");
            }
        }
    }

    /**
     * Writes each pair followed by a space, in HashMap order. Split ignores the trailing empty
     * token, so the output parses back to the same pairs.
     */
    public String toEncodedString() {
        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String, String> entry: (Set<Map.Entry<String, String>>)values.entrySet()) {
            builder.append(entry.getKey());
            builder.append(" ");
            try {
                builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("no UTF-8");
            }
            builder.append(" ");
        }
        return builder.toString();
    }

    public void put(String which, String value) {
        if (which == null) {
            throw new RuntimeException("which == null");
        }
        values.put(which, value);
    }

    public String get(String which) {
        // Returns null when the key was never set.
        return (String)values.get(which);
    }

    @Override
    public String toString() {
        return toEncodedString();
    }
}
