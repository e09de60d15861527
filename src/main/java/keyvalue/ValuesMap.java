/*
 * Read-only view of a parsed key/value string. Each key maps to a ValuesParser.Entry that converts
 * its value text only when a getter asks for it, and a missing key returns the caller's default.
 */
package keyvalue;

import java.util.HashMap;
import java.util.Iterator;

public class ValuesMap {
    private final HashMap entries;

    ValuesMap(HashMap entries) {
        this.entries = entries;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        ValuesParser.Entry entry = (ValuesParser.Entry) this.entries.get(key);
        return entry != null ? entry.getBool() : defaultValue;
    }

    /**
     * Matches the stored text exactly and case-sensitively against each constant's name(); no
     * match, or no key, returns defaultValue.
     */
    public Enum getEnum(String key, Enum[] values, Enum defaultValue) {
        String name = getString(key, null);
        if (name != null) {
            for (Enum value : values) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        ValuesParser.Entry entry = (ValuesParser.Entry) this.entries.get(key);
        return entry != null ? entry.getInt() : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        ValuesParser.Entry entry = (ValuesParser.Entry) this.entries.get(key);
        return entry != null ? entry.getString() : defaultValue;
    }

    /**
     * A missing key gives a parser over null, which the parser treats as an empty string with no
     * entries.
     */
    public ValuesParser getNested(String key) {
        return new ValuesParser(getString(key, null));
    }

    public Iterator entries() {
        return this.entries.values().iterator();
    }
}
