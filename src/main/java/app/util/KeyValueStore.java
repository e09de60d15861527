/*
 * Holds string settings in a map and converts them to and from one string of alternating keys and
 * values through StringUtils.splitQuery and buildQueryString. Typed getters fall back to a default
 * when a key is absent. Typed putters store text forms that those getters parse back.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

import util.Logger;

public class KeyValueStore {

    private final HashMap values = new HashMap();

    public KeyValueStore(String serialized) {
        values.clear();

        String[] strings = StringUtils.splitQuery(serialized);
        // Reads keys and values in pairs, and a trailing key without a value is dropped; a null or
        // empty string gives an empty store.
        for (int i = 0; i + 1 < strings.length; i += 2) {
            values.put(strings[i], strings[i + 1]);
        }
    }

    public KeyValueStore() {
        this(null);
    }

    public boolean getBoolean(String name, boolean defValue) {
        final String str = (String) values.get(name);
        if (str == null) return defValue;

        Logger.check(str.equals("true") || str.equals("false"), "Boolean value different than 'true' or 'false' for [" + name + "]");
        // Once the check has logged an unexpected value, anything other than exactly "true" reads
        // as false.
        return str.equals("true");
    }


    public int getInt(String name, int defValue) {
        final String str = (String) values.get(name);
        if (str == null) return defValue;
        // A stored value that is not a decimal int makes parseInt throw NumberFormatException
        // rather than return defValue.
        return Integer.parseInt(str);
    }

    public String getString(String name, String defValue) {
        final String value = (String) values.get(name);
        if (value == null) {
            return defValue;
        } else {
            return value;
        }
    }

    public void putString(String name, String value) {
        values.put(name, value);
    }

    public void putInt(String name, int value) {
        values.put(name, Integer.toString(value));
    }

    public void putBoolean(String name, boolean b) {
        values.put(name, b ? "true" : "false");
    }

    public String serialize() {
        // Pair order follows HashMap iteration, not insertion order. A null value stored through
        // putString is written as an empty part, so it reads back as "" rather than as the
        // default.
        final String[] pairs = new String[2 * values.size()];
        int i = 0;
        for (Object o : values.entrySet()) {
            Map.Entry en = (Map.Entry) o;
            pairs[i++] = (String) en.getKey();
            pairs[i++] = (String) en.getValue();
        }

        return StringUtils.buildQueryString(pairs);
    }

}
