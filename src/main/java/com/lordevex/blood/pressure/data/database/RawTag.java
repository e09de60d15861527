/*
 * Holds one key/value tag pair whose equality, hashing and ordering all use both strings, so it
 * can serve as a map key and be sorted.
 */
package com.lordevex.blood.pressure.data.database;

import app.util.ObjectUtils;

/**
 * Implements raw Comparable, so compareTo takes Object and casts; comparing with anything that is
 * not a RawTag throws ClassCastException.
 */
public class RawTag implements Comparable {

    public final String key;
    public final String value;

    public RawTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Compare by key, and then by value.
     */
    public int compareByKeyThenValue(RawTag another) {
        // Keys decide first and values only break ties, e.g. ("a","z") sorts before ("b","a"), and
        // ("a","b") before ("a","c").
        int cmp = key.compareTo(another.key);

        if (cmp == 0) {
            cmp = value.compareTo(another.value);
        }

        return cmp;
    }

    //region Boilerplate
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RawTag rawTag = (RawTag) o;

        if (!ObjectUtils.areEqual(key, rawTag.key)) return false;
        return ObjectUtils.areEqual(value, rawTag.value);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals checks, so equal tags hash equally; a null part
        // counts as 0.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Object another) {
        return compareByKeyThenValue((RawTag) another);
    }

    @Override
    public String toString() {
        return "RawTag{" +
                "key=" + key +
                ", value=" + value +
                '}';
    }
    //endregion
}
