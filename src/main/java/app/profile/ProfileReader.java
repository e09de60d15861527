/*
 * Reads typed values by position from the split array of a stored profile string. Optional reads
 * return null when isMissing finds the slot past the end, the text "null" or empty; plain reads
 * index the array directly and fail on absent or malformed slots.
 */
package app.profile;

import app.dialogs.NamedItem;
import app.util.StringUtils;
import labels.FormatterProvider;

import java.util.List;
import java.util.UUID;

class ProfileReader {

    private final String values[];

    ProfileReader(String[] values) {
        this.values = values;
    }

    NamedItem[] readTagPairs(int index) {
        // Each entry is itself a query string of category and name, so it needs at least two
        // parts.
        String[] tagPairs = StringUtils.splitQuery(values[index]);
        NamedItem ret[] = new NamedItem[tagPairs.length];
        for (int i = 0; i < tagPairs.length; i++) {
            String pair[] = StringUtils.splitQuery(tagPairs[i]);
            ret[i] = new NamedItem(pair[0], pair[1], false);
        }
        return ret;
    }

    boolean readBoolean(int index, boolean defValue) {
        // A present slot is true only for the exact text "true".
        return values.length > index ? "true".equals(values[index]) : defValue;
    }

    UUID readUuid(int index) {
        return isMissing(index) ? UUID.randomUUID() :
                UUID.fromString(values[index]);
    }

    FormatterProvider readUnit(int index, List units, FormatterProvider defaultUnit) {
        Integer unitIndex = readOptionalInt(index);
        // The stored position is taken modulo the list size: a stored 5 with two units gives
        // units.get(1).
        return unitIndex != null ? (FormatterProvider) units.get(unitIndex % units.size()) : defaultUnit;
    }

    boolean readTrue(int index) {
        return "true".equals(values[index]);
    }

    int readInt(int index) {
        return Integer.parseInt(values[index]);
    }

    int[] readIntArray(int index) {
        return StringUtils.splitInts(values[index]);
    }

    float readFloat(int index) {
        try {
            return values.length > index ? Float.parseFloat(values[index]) : 1.0f;
        } catch (Exception e) {
            return 1.0f;
        }
    }

    Boolean readOptionalBoolean(int index) {
        return isMissing(index) ? null : readTrue(index);
    }

    Integer readOptionalInt(int index) {
        return isMissing(index) ? null : readInt(index);
    }

    String readOptionalString(int index) {
        return isMissing(index) ? null : values[index];
    }

    boolean isMissing(int index) {
        return values.length <= index ||
                "null".equals(values[index]) ||
                values[index].length() == 0;
    }
}
