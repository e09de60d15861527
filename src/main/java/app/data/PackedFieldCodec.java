/*
 * Packs several strings into one with a chosen separator and unpacks them again. join puts a
 * backslash before each backslash or separator inside a field, and split drops that backslash and
 * keeps the next character as it is, so fields round-trip.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins fields with a separator character; '\' escapes the separator and itself inside a field.
 */
abstract class PackedFieldCodec {

    static String join(char separator, String... fields) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) builder.append(separator);
            for (char ch : fields[i].toCharArray()) {
                if (ch == '\\' || ch == separator) builder.append('\\');
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    static String[] split(char separator, String packed) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < packed.length(); i++) {
            char ch = packed.charAt(i);
            // A backslash at the very end has no next character, so it is kept as an ordinary
            // character.
            if (ch == '\\' && i + 1 < packed.length()) {
                field.append(packed.charAt(++i));
            } else if (ch == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(ch);
            }
        }
        // The last field is added after the loop, so a trailing separator yields an empty last
        // field.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
