package com.lordevex.blood.pressure.data.database;

import app.dialogs.NamedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Read-only sequence of tags. The iterator rejects remove and copyTags hands out copies.
 */
public class RawTagsArray implements Iterable<RawTag> {

    public static final RawTag[] EMPTY_TAGS = new RawTag[0];

    public static final RawTagsArray EMPTY = new RawTagsArray(null);

    public final int count;

    private final RawTag[] tags;

    /**
     * The array is kept without copying, so callers must not modify it afterwards. Null becomes
     * the shared empty array.
     */
    RawTagsArray(RawTag[] tags) {
        if (tags == null) {
            tags = EMPTY_TAGS;
        }

        this.tags = tags;
        count = tags.length;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public static RawTagsArray fromStrings(String[] strings) {
        if (strings == null || strings.length == 0) {
            return RawTagsArray.EMPTY;
        }

        // Strings alternate key and value. An odd length drops the last string, so 5 strings give
        // 2 tags.
        RawTag[] tags = new RawTag[strings.length / 2];

        for (int i = 0; i < tags.length; i++) {
            String key = strings[i * 2];
            String value = strings[i * 2 + 1];
            tags[i] = new RawTag(key, value);
        }

        return new RawTagsArray(tags);
    }

    public static RawTagsArray sortedCopyOf(RawTag[] tags) {
        if (tags == null || tags.length == 0) {
            return RawTagsArray.EMPTY;
        }

        // Sorts a copy so the caller's array keeps its order. Sorting is by key, then value.
        RawTag[] res = Arrays.copyOf(tags, tags.length);
        Arrays.sort(res);
        return new RawTagsArray(res);
    }

    //region Overrides
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RawTagsArray that = (RawTagsArray) o;

        // count always equals tags.length.
        return count == that.count && Arrays.equals(tags, that.tags);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(tags);
        result = 31 * result + count;
        return result;
    }

    @Override
    public Iterator<RawTag> iterator() {
        return new Iterator<RawTag>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < count;
            }

            @Override
            public RawTag next() {
                if (i >= count) {
                    throw new NoSuchElementException("There is no next element (length=" + count + ")");
                }
                return tags[i++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot remove tags from immutable array");
            }
        };
    }

    @Override
    public String toString() {
        return "RawTagsArray{" +
                "tags=" + Arrays.toString(tags) +
                '}';
    }
    //endregion

    public String[] toStrings() {
        // Inverse of fromStrings: 2 tags give 4 strings.
        String[] res = new String[tags.length * 2];
        int idx = 0;

        for (RawTag tag : tags) {
            res[idx++] = tag.key;
            res[idx++] = tag.value;
        }

        return res;
    }

    /**
     * Returns a copy so callers cannot alter this instance.
     */
    public RawTag[] copyTags() {
        return isEmpty() ? EMPTY_TAGS : Arrays.copyOf(tags, tags.length);
    }

    /**
     * @return A copy if some tags were removed from the current array that aren't present in the passed <tt>acceptableTags</tt> array.
     * Otherwise - <tt>this</tt>.
     */
    public RawTagsArray retainTags(NamedItem[] acceptableTags) {
        // An empty array returns itself without reading acceptableTags.
        if(count > 0) {
            Set<RawTag> set = new HashSet<RawTag>();
            for (NamedItem tag : acceptableTags) {
                // The category is the key and the name is the value. Membership uses
                // RawTag.equals.
                set.add(new RawTag(tag.category, tag.name));
            }

            ArrayList<RawTag> newTags = new ArrayList<>(tags.length);
            for (RawTag tag : tags) {
                if (set.contains(tag)) {
                    newTags.add(tag);
                }
            }

            // Equal size means nothing was removed, so this instance is returned. Kept tags stay
            // in their original order.
            if(newTags.size() != count){
                return new RawTagsArray(newTags.toArray(new RawTag[0]));
            }
        }

        return this;
    }

    public RawTag getTag(int index){
        return tags[index];
    }

    /**
     * Returns the internal array itself, without a copy.
     */
    static RawTag[] getTagArray(RawTagsArray array){
        return array.tags;
    }
}
