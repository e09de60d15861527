/*
 * Stores a set of tags as integer indices into two process-wide maps that intern each distinct
 * RawTag, so equal tags in all instances share one RawTag object. Every constructor turns its
 * input into RawTag values and interns them. getTags maps the indices back and sorts them, and
 * encode, equals, hashCode and toString all work from that sorted array. An empty input leaves
 * indices null, which isNone reports.
 */
package com.lordevex.blood.pressure.data.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.util.ObjectUtils;

public class TagSet {
    /**
     * Initialised before the two maps below, so building it must not reach getOrAddIndex while
     * they are still null.
     */
    public static final TagSet EMPTY = new TagSet(RawTagsArray.EMPTY);

    /**
     * Both maps are static, grow with every new distinct tag and are never cleared, so an index
     * stays valid for the life of the process.
     */
    private static final Map<RawTag, Integer> indexByTag = new HashMap<>();
    private static final Map<Integer, RawTag> tagByIndex = new HashMap<>();

    private final int[] indices;

    /**
     * The next index is the current map size, so the first distinct tag gets 0 and the second gets
     * 1; a tag already seen reuses its index.
     */
    private Integer getOrAddIndex(RawTag tag) {
        Integer res = indexByTag.get(tag);
        if (res == null) {
            res = indexByTag.size();
            indexByTag.put(tag, res);
            tagByIndex.put(res, tag);
        }
        return res;
    }

    /**
     * Duplicate tags keep separate entries, so [a, a] and [a] give different arrays and are not
     * equal.
     */
    public TagSet(RawTag[] tags) {
        if (tags == null || tags.length == 0) {
            indices = null;
        } else {
            indices = new int[tags.length];
            for (int i = 0; i < tags.length; i++) {
                indices[i] = getOrAddIndex(tags[i]);
            }
        }
    }

    public TagSet(RawTagsArray array) {
        if (array.isEmpty()) {
            indices = null;
        } else {
            RawTag[] tags = array.copyTags();
            indices = new int[tags.length];
            for (int i = 0; i < tags.length; i++) {
                indices[i] = getOrAddIndex(tags[i]);
            }
        }
    }

    public TagSet(String encoded) {
        if (encoded.isEmpty()) {
            indices = null;
        } else {
            RawTag[] tags = TagCodec.decode(encoded);
            indices = new int[tags.length];
            for (int i = 0; i < tags.length; i++) {
                indices[i] = getOrAddIndex(tags[i]);
            }
        }
    }

    public String encode() {
        return TagCodec.encode(getTags());
    }

    /**
     * Builds a new sorted array on each call, so input order does not matter: sets built from [b,
     * a] and [a, b] are equal and encode alike. The empty case returns a shared array rather than
     * a new one.
     */
    public RawTag[] getTags() {
        if(indices == null){
            return RawTagsArray.EMPTY_TAGS;
        }

        RawTag[] tags = new RawTag[indices.length];
        for (int i = 0; i < indices.length; i++) {
            tags[i] = tagByIndex.get(indices[i]);
        }

        Arrays.sort(tags);
        return tags;
    }

    public boolean isNone(){
        return indices == null;
    }

    //region Overrides

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TagSet that = (TagSet) o;

        return Arrays.equals(getTags(), that.getTags());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getTags());
    }

    @Override
    public String toString() {
        return ObjectUtils.toStringHelper(this).add("tags", getTags()).toString();
    }
    //endregion

}
