/*
 * Holds one user's profile settings: identity, blood pressure limit tables, tag lists, display
 * switches, and per-field units and enabled flags kept in two maps keyed by MeasurementField. A
 * profile is built either with locale-based defaults from a Context or by deserialize, which reads
 * a split query string through ProfileReader by fixed positions. toStorageString writes the same
 * positions back, so both must change together. Most setters update a field and then ask
 * ProfileManager to save, while several plain setters only change memory. The static helpers reach
 * the current profile through ProfileManager.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import app.util.KeyValueStore;
import app.util.StringUtils;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.blood.pressure.data.database.RawTag;
import com.lordevex.blood.pressure.data.database.RawTagsArray;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;

import app.dialogs.NamedItem;

import lists.UnitList;
import labels.FormatterProvider;
import unit.GlucoseUnit;
import unit.OxygenUnit;
import unit.TemperatureUnit;
import unit.WeightUnit;

import app.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Profile {

    /**
     * Seven ascending thresholds per pressure type, read by formatLimitRange at positions 0 to 6.
     * Each profile starts out pointing at these same arrays until setLimits or deserialize
     * replaces them.
     */
    private static final int[] defaultDiastolicLimits = {40, 60, 80, 80, 90, 120, 140};
    private static final int[] defaultSystolicLimits = {70, 90, 120, 130, 140, 180, 200};
    boolean deleted = false;
    private int profileId;
    /**
     * Built by the constructor and by deserialize to hold only this profile's own id.
     */
    private Set selectedIds;
    private String name, statsSettings;
    /**
     * Null means not set, true male and false female, as getGender maps it.
     */
    private Boolean gender = null;
    private boolean use24Hour, showDizziness, showIrregularHeartbeat = true, showMissedMedication = true;
    private Integer birthday = null;
    private Posture posture = Posture.NOT_SET;
    private MeasurementLocation location = MeasurementLocation.NOT_SET;
    private int[] diastolicLimits = defaultDiastolicLimits;
    private int[] systolicLimits = defaultSystolicLimits;
    private float scaleFactor = 1.3f;
    private int colourCode = 0;
    private boolean showPostureAndLocation = true;
    private boolean showTags = true;
    /**
     * Maps each MeasurementField to its chosen FormatterProvider; it stays empty unless the
     * defaults path of the constructor or deserialize fills it.
     */
    private final Map unitsByField = new HashMap();
    /**
     * Maps each MeasurementField to a Boolean; isFieldEnabled unboxes it, so a field needs an
     * entry before it is asked about.
     */
    private final Map enabledByField = new HashMap();
    private String note = null;
    private boolean showTargets = true;
    private RawTagsArray defaultTags = RawTagsArray.EMPTY;
    private String comment = null;
    /**
     * Category and name pairs; null until the defaults path or deserialize sets it, and
     * addTagIfNew, copyTags and serializeTags all index it directly.
     */
    private NamedItem[] tags;
    /**
     * Null without defaults until deserialize sets it; toStorageString calls toString on it.
     */
    private UUID uuid;
    private boolean trackPulse;

    /**
     * With withDefaults false, tags and uuid stay null and both maps stay empty; deserialize
     * relies on this and fills every field itself.
     */
    public Profile(Context context, String name, int profileId, boolean withDefaults) {
        this.name = name;
        this.profileId = profileId;
        this.selectedIds = new HashSet();
        this.selectedIds.add(this.profileId);
        if (withDefaults) {
            use24Hour = DateFormat.is24HourFormat(context);
            uuid = UUID.randomUUID();
            String[] tagNames =
                    context.getResources().getStringArray(R.array.profile_defaulttags);
            // The resource array alternates category and name, so six entries give three tags; the
            // loop reads i + 1, so the array needs an even length.
            tags = new NamedItem[tagNames.length / 2];
            for (int i = 0; i < tagNames.length; i += 2)
                tags[i / 2] = new NamedItem(tagNames[i], tagNames[i + 1], false);
            // Only the default locale's country decides the region: "US" picks pounds and
            // Fahrenheit, any other country kilograms and Celsius.
            ConsentRegion region =
                    ("US".equals(Locale.getDefault().getCountry())) ? ConsentRegion.US : ConsentRegion.OTHER;
            unitsByField.put(MeasurementField.Weight,
                    region == ConsentRegion.US ? WeightUnit.LB : WeightUnit.KG);
            unitsByField.put(MeasurementField.Oxygen, OxygenUnit.PERCENT);
            unitsByField.put(MeasurementField.Glucose, GlucoseUnit.MG);
            unitsByField.put(MeasurementField.Temperature,
                    region == ConsentRegion.US ? TemperatureUnit.FAHRENHEIT : TemperatureUnit.CELSIUS);
            // Oxygen starts disabled and the other three enabled, the same defaults deserialize
            // uses for absent slots.
            enabledByField.put(MeasurementField.Glucose, true);
            enabledByField.put(MeasurementField.Oxygen, false);
            enabledByField.put(MeasurementField.Weight, true);
            enabledByField.put(MeasurementField.Temperature, true);
        }
    }

    /**
     * Returns early when the exact category and name pair already exists. A tag in a new category
     * is appended at the end; one in an existing category is placed straight after that category's
     * first run of tags. For [A:x, B:y, B:z, C:w], adding B:q yields [A:x, B:y, B:z, B:q, C:w].
     */
    private void addTagIfNew(Context context, String category, String tag) {
        boolean add = true;
        for (NamedItem namedItem : tags) {
            if (namedItem.category.equals(category)) {
                if (namedItem.name.equals(tag))
                    return;
                // The category exists but this name does not, so the tag goes beside its category
                // rather than at the end.
                add = false;
            }
        }

        Log.d("import", "addTagIfNew - adding '" + category + "':'" + tag + "'");
        NamedItem newTag = new NamedItem(category, tag, false);
        ArrayList tagList = new ArrayList(tags.length + 1);
        if (add) {
            Collections.addAll(tagList, tags);
            tagList.add(newTag);
        } else {
            boolean added = false;
            for (NamedItem t : tags) {
                // Once newTag is inserted it becomes null, which disables both branches, so the
                // remaining tags are copied unchanged.
                if (newTag != null && t.category.equals(newTag.category)) {
                    added = true;
                } else if (added) {
                    if (newTag != null) {
                        tagList.add(newTag);
                        newTag = null;
                    }
                }
                tagList.add(t);
            }

            // Reached when the category's run sits at the end of the array, leaving no later tag
            // to insert before.
            if (newTag != null)
                tagList.add(newTag);
        }

        // Replaces the array and saves at once, so each added tag is persisted.
        tags = (NamedItem[]) tagList.toArray(new NamedItem[0]);
        ProfileManager.saveChanges(context);
    }

    /**
     * Returns a fresh set holding only the current profile's id.
     */
    public static Set getCurrentIds() {
        HashSet ret = new HashSet();
        ret.add(ProfileManager.getCurrentProfile().getProfileId());
        return ret;
    }

    /**
     * Reads slots by the same positions toStorageString writes. Slots 0, 4, 5, 9, 10, 12 and 13
     * are parsed without a missing check, so a string lacking them throws; most later slots fall
     * back to defaults when the array is shorter, which keeps strings with fewer entries readable.
     */
    static Profile deserialize(Context context, String serializedString) {
        ProfileReader reader = new ProfileReader(StringUtils.splitQuery(serializedString));
        // Slot 25 holds a nested key/value store for extra settings; only colour-code is read from
        // it below.
        KeyValueStore extraCodec = reader.isMissing(25) ? new KeyValueStore() : new KeyValueStore(reader.readOptionalString(25));
        // Starts from a bare profile without defaults; its id and fields are overwritten below.
        Profile ret = new Profile(context, "", -1, false);
        ret.profileId = reader.readInt(0);
        ret.selectedIds = new HashSet();
        ret.selectedIds.add(ret.profileId);
        ret.name = reader.readOptionalString(1);
        ret.gender = reader.readOptionalBoolean(2);
        ret.birthday = reader.readOptionalInt(3);
        ret.posture = Posture.from(reader.readInt(4));
        ret.location = MeasurementLocation.getFromCode(reader.readInt(5));
        // readBoolean returns its default only when the slot lies past the end; a present "null"
        // or empty slot reads as false.
        ret.use24Hour = reader.readBoolean(8, true);
        ret.systolicLimits = reader.readIntArray(9);
        ret.diastolicLimits = reader.readIntArray(10);
        ret.tags = reader.readTagPairs(12);
        ret.deleted = reader.readTrue(13);
        ret.comment = reader.isMissing(15) ? null : reader.readOptionalString(15);
        ret.showTargets = reader.readBoolean(17, true);
        ret.defaultTags = RawTagsArray.fromStrings(StringUtils.splitQuery(reader.readOptionalString(18)));
        // A missing or unparsable slot gives 1.0, not the 1.3 the field starts with.
        ret.scaleFactor = reader.readFloat(19);
        // A missing uuid slot gets a new random UUID on each read.
        ret.uuid = reader.readUuid(26);
        ret.trackPulse = reader.readBoolean(28, true);
        ret.showIrregularHeartbeat = reader.readBoolean(29, true);
        ret.showDizziness = reader.readBoolean(30, false);
        ret.showMissedMedication = reader.readBoolean(31, true);
        ret.note = reader.readOptionalString(32);
        ret.statsSettings = reader.readOptionalString(33);
        // Same locale rule as the constructor, choosing the default weight and temperature units
        // for absent slots.
        ConsentRegion region = "US".equals(Locale.getDefault().getCountry()) ? ConsentRegion.US : ConsentRegion.OTHER;
        // Units are stored as positions in each unit list; readUnit wraps an out-of-range position
        // with a modulo.
        ret.unitsByField.put(MeasurementField.Weight, reader.readUnit(16,
                WeightUnit.getValuesList(), region == ConsentRegion.US ?
                        WeightUnit.LB : WeightUnit.KG));
        ret.unitsByField.put(MeasurementField.Oxygen, reader.readUnit(20,
                OxygenUnit.getValuesList(), OxygenUnit.PERCENT));
        ret.unitsByField.put(MeasurementField.Glucose, reader.readUnit(21,
                GlucoseUnit.getValuesList(), GlucoseUnit.MG));
        ret.unitsByField.put(MeasurementField.Temperature, reader.readUnit(34,
                TemperatureUnit.getValuesList(), region == ConsentRegion.US ?
                        TemperatureUnit.FAHRENHEIT : TemperatureUnit.CELSIUS));

        ret.enabledByField.put(MeasurementField.Glucose, reader.readBoolean(22, true));
        ret.enabledByField.put(MeasurementField.Oxygen, reader.readBoolean(23, false));
        ret.enabledByField.put(MeasurementField.Weight, reader.readBoolean(24, true));
        ret.enabledByField.put(MeasurementField.Temperature, reader.readBoolean(35, true));
        ret.showPostureAndLocation = reader.readBoolean(36, true);
        ret.showTags = reader.readBoolean(37, true);

        ret.colourCode = extraCodec.getInt("colour-code", 0);
        return ret;
    }

    /**
     * Each tag becomes a nested query string of category and name, and these are joined into one;
     * readTagPairs splits both levels back.
     */
    private String serializeTags() {
        String serializedTags[] = new String[tags.length];
        for (int i = 0; i < tags.length; i++)
            serializedTags[i] = StringUtils.buildQueryString(tags[i].category, tags[i].name);
        return StringUtils.buildQueryString(serializedTags);
    }

    /**
     * Returns the unit's position in the field's unit list as text, or null when no unit is stored
     * or the stored unit is not in the list.
     */
    private String unitIndex(MeasurementField field) {
        FormatterProvider unit = (FormatterProvider) unitsByField.get(field);
        if (unit != null) {
            int index = field.units.indexOf(unitsByField.get(field));
            if (index >= 0)
                return Integer.toString(index);
        }

        return null;
    }

    /**
     * Returns "true" or "false", or null when the field has no entry.
     */
    private String fieldEnabledString(MeasurementField field) {
        Boolean isEnabled = (Boolean) enabledByField.get(field);
        if (isEnabled != null)
            return isEnabled.booleanValue() ? "true" : "false";
        else
            return null;
    }

    /**
     * Makes new NamedItem objects with the flag set to false, so callers can change the copies
     * without touching this profile's tags.
     */
    public NamedItem[] copyTags() {
        NamedItem ret[] = new NamedItem[tags.length];
        for (int i = 0; i < tags.length; i++)
            ret[i] = new NamedItem(tags[i].category, tags[i].name, false);
        return ret;
    }

    /**
     * Saves only when the value differs according to ObjectUtils.areEqual.
     */
    public void setBirthday(Integer birthday, Context context) {
        if (!ObjectUtils.areEqual(birthday, this.birthday)) {
            this.birthday = birthday;
            ProfileManager.saveChanges(context);
        }
    }

    /**
     * Keeps the caller's arrays as given and always saves.
     */
    public void setLimits(int[] systolicLimits, int[] diastolicLimits, Context context) {
        this.systolicLimits = systolicLimits;
        this.diastolicLimits = diastolicLimits;
        ProfileManager.saveChanges(context);
    }

    public void setNote(String note, Activity context) {
        this.note = note;
        ProfileManager.saveChanges(context);
    }

    public void setTagList(Activity context, RawTagsArray defaultTags) {
        this.defaultTags = defaultTags;
        ProfileManager.saveChanges(context);
    }

    public void setShowIrregularHeartbeat(Activity context, boolean showIrregularHeartbeat) {
        this.showIrregularHeartbeat = showIrregularHeartbeat;
        // Saves through saveProfilesQuietly rather than saveChanges.
        ProfileManager.saveProfilesQuietly(context);
    }

    public void setGender(Gender gender, Context context) {
        // NOT_SET maps to null, MALE to true and FEMALE to false.
        Boolean boolGender = gender == Gender.NOT_SET ? null : gender == Gender.MALE;
        // Compares Boolean references. This holds because boxing a boolean yields the shared
        // Boolean.TRUE or Boolean.FALSE instances, and two nulls compare equal.
        if (this.gender != boolGender) {
            this.gender = boolGender;
            ProfileManager.saveChanges(context);
        }
    }

    public void setComment(Activity context, String comment) {
        // A null current comment always leads to an assignment and a save, even when the new value
        // is null too.
        if (this.comment == null || !this.comment.equals(comment)) {
            this.comment = comment;
            ProfileManager.saveChanges(context);
        }
    }

    public void setName(String name, Context context) {
        if (!this.name.equals(name)) {
            // A change only in letter case keeps the new name as typed, so renaming "anna" to
            // "Anna" keeps "Anna"; any other name goes through ProfileManager.uniqueProfileName.
            this.name = name.equalsIgnoreCase(this.name) ? name : ProfileManager.uniqueProfileName(name);
            ProfileManager.saveChanges(context);
        }
    }

    public void setStatsSettings(String statsSettings) {
        if (!ObjectUtils.areEqual(this.statsSettings, statsSettings)) {
            this.statsSettings = statsSettings;
            // Passes no context to the quiet save.
            ProfileManager.saveProfilesQuietly(null);
        }
    }

    public void setTags(Activity context, List newTags) {
        tags = (NamedItem[]) newTags.toArray(new NamedItem[0]);
        // Trims defaultTags to the tags that still exist in the new list before saving.
        defaultTags = defaultTags.retainTags(tags);
        ProfileManager.saveChanges(context);
    }

    public void setUse24Hour(boolean use24Hour, Context context) {
        if (this.use24Hour != use24Hour) {
            this.use24Hour = use24Hour;
            ProfileManager.saveChanges(context);
        }
    }

    /**
     * Builds 39 slots whose positions match deserialize; slots not set here stay null. Null gender
     * and birthday are written as the text "null", which ProfileReader.isMissing treats as absent.
     */
    String toStorageString() {
        KeyValueStore extraCodec = new KeyValueStore();
        // colour-code travels inside the nested store in slot 25.
        extraCodec.putInt("colour-code", colourCode);
        String result[] = new String[39];
        result[0] = Integer.toString(profileId);
        result[1] = name;
        result[2] = gender == null ? "null" : gender ? "true" : "false";
        result[3] = birthday != null ? Integer.toString(birthday) : "null";
        result[4] = Integer.toString(posture.dbValue);
        result[5] = Integer.toString(location.code);
        result[8] = use24Hour ? "true" : "false";
        result[9] = StringUtils.joinInts(systolicLimits);
        result[10] = StringUtils.joinInts(diastolicLimits);
        result[12] = serializeTags();
        result[13] = deleted ? "true" : "false";
        result[15] = comment;
        result[16] = unitIndex(MeasurementField.Weight);
        result[17] = showTargets ? "true" : "false";
        result[18] = StringUtils.buildQueryString(defaultTags.toStrings());
        result[19] = Float.toString(scaleFactor);
        result[20] = unitIndex(MeasurementField.Oxygen);
        result[21] = unitIndex(MeasurementField.Glucose);
        result[22] = fieldEnabledString(MeasurementField.Glucose);
        result[23] = fieldEnabledString(MeasurementField.Oxygen);
        result[24] = fieldEnabledString(MeasurementField.Weight);

        result[25] = extraCodec.serialize();
        result[26] = uuid.toString();
        result[27] = "true";
        result[28] = trackPulse ? "true" : "false";
        result[29] = showIrregularHeartbeat ? "true" : "false";
        result[30] = showDizziness ? "true" : "false";
        result[31] = showMissedMedication ? "true" : "false";
        // Null note and stats settings become empty strings, which isMissing also reads back as
        // null.
        result[32] = note == null ? "" : note;
        result[33] = statsSettings != null ? statsSettings : "";
        result[34] = unitIndex(MeasurementField.Temperature);
        result[35] = fieldEnabledString(MeasurementField.Temperature);
        result[36] = showPostureAndLocation ? "true" : "false";
        result[37] = showTags ? "true" : "false";
        return StringUtils.buildQueryString(result);
    }

    /**
     * Moves to the next unit in the field's list, wrapping to the first; with two units, position
     * 1 becomes (1 + 1) % 2 = 0. Only the map changes and nothing is saved here.
     */
    public void cycleUnit(MeasurementField field) {
        UnitList units = field.units;
        FormatterProvider currentUnit = getUnit(field);
        int unitIndex = units.indexOf(currentUnit);
        unitsByField.put(field, units.get((unitIndex + 1) % units.size()));
    }

    /**
     * Index runs from 0 to 5. With the default systolic table {70, 90, 120, 130, 140, 180, 200},
     * index 0 gives "< 90", index 2 gives "120 - 129" and index 5 gives "≥ 180".
     */
    public String formatLimitRange(int index, boolean isSystolic) {
        String ret;
        int limits[] = isSystolic ? systolicLimits : diastolicLimits;
        if (index == 0)
            ret = "< " + limits[1];
        else if (index == 5)
            ret = "\u2265 " + limits[5];
        else {
            int low = limits[index], high = limits[index + 1];
            // Equal neighbours make an empty range, so the start comes from the previous
            // threshold; with the default diastolic table, index 2 has low = high = 80 and gives
            // "60 - 80".
            if (low == high)
                ret = (index > 0 ? limits[index - 1] : low) + " - " + high;
            else
                ret = low + " - " + (high - 1);
        }

        return ret;
    }

    public static Profile getCurrent() {
        return ProfileManager.getCurrentProfile();
    }

    /**
     * Returns the shared default arrays themselves, not copies.
     */
    public static int[] limitsFor(boolean isSystolic) {
        return isSystolic ? defaultSystolicLimits : defaultDiastolicLimits;
    }

    public boolean isShowPostureAndLocation() {
        return showPostureAndLocation;
    }

    public boolean isShowTags() {
        return showTags;
    }

    public String getStatsSettings() {
        return statsSettings;
    }

    public Set getSelectedIds() {
        return selectedIds;
    }

    public boolean isUse24Hour() {
        return use24Hour;
    }

    public int getProfileId() {
        return profileId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isShowDizziness() {
        return showDizziness;
    }

    public boolean isShowIrregularHeartbeat() {
        return showIrregularHeartbeat;
    }

    public boolean isShowMissedMedication() {
        return showMissedMedication;
    }

    /**
     * The setters from here down to setShowTags change only memory and do not ask ProfileManager
     * to save.
     */
    public void setColourCode(int colourCode) {
        this.colourCode = colourCode;
    }

    public void setLocation(MeasurementLocation location) {
        this.location = location;
    }

    public void setPosture(Posture posture) {
        this.posture = posture;
    }

    public void setShowDizziness(Context context, boolean showDizziness) {
        this.showDizziness = showDizziness;
    }

    public void setShowMissedMedication(Context context, boolean showMissedMedication) {
        this.showMissedMedication = showMissedMedication;
    }

    public void setShowPostureAndLocation(boolean showPostureAndLocation) {
        this.showPostureAndLocation = showPostureAndLocation;
    }

    public void setShowTags(boolean showTags) {
        this.showTags = showTags;
    }

    public void addTag(Context context, RawTag tag) {
        addTagIfNew(context, tag.key, tag.value);
    }

    public void setUnit(MeasurementField field, FormatterProvider unit) {
        unitsByField.put(field, unit);
    }

    /**
     * Unboxes the stored Boolean, so a field with no entry throws here.
     */
    public boolean isFieldEnabled(MeasurementField field) {
        return (Boolean) enabledByField.get(field);
    }

    public void setFieldEnabled(MeasurementField field, boolean enabled) {
        enabledByField.put(field, enabled);
    }

    public Integer getBirthday() {
        return birthday;
    }

    public int[] getSystolicLimits() {
        return systolicLimits;
    }

    public int[] getDiastolicLimits() {
        return diastolicLimits;
    }

    /** The entry editor colours the pressure fields by category (no setting for it) */
    public boolean isShowCategoryColours() {
        return true;
    }

    public int getColourCode() {
        return colourCode;
    }

    public MeasurementLocation getLocation() {
        return location;
    }

    public Posture getPosture() {
        return posture;
    }

    public String getNote() {
        return note;
    }

    public boolean isShowTargets() {
        return showTargets;
    }

    public RawTagsArray getDefaultTags() {
        // Trims the default tags to those still in the tag list on every read and stores the
        // result.
        defaultTags = defaultTags.retainTags(copyTags());
        return defaultTags;
    }

    public boolean isTrackPulse() {
        return trackPulse;
    }

    public Gender getGender() {
        return gender == null ? Gender.NOT_SET : gender ? Gender.MALE : Gender.FEMALE;
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    public FormatterProvider getUnit(MeasurementField field) {
        return (FormatterProvider) unitsByField.get(field);
    }

    public boolean isVisible() {
        return true;
    }

    /**
     * Display choices for gender, each with a string resource for its label; the profile stores
     * the choice as a nullable Boolean.
     */
    public enum Gender {
        NOT_SET(R.string.fprofedit_unset),
        MALE(R.string.fprofedit_gender_male),
        FEMALE(R.string.fprofedit_gender_female);

        public final int labelResId;

        private Gender(int labelResId) {
            this.labelResId = labelResId;
        }
    }
}
