/*
 * Holds one blood pressure reading: a UUID, a minute stamp in local time, a profile id, and
 * optional numeric values, where NaN means "not recorded". Every field is final, so each change
 * makes a new object. A with* method calls copyWith, which copies the fields into a mutable
 * Measurement, lets one static apply* helper change that copy, and builds a new instance with the
 * same id, time and profile. Readings are rebuilt from a Bundle or DataEntry by parsing a values
 * string, and written back through toValuesString and toBundle. loadLabels must run before
 * formatMeanPressure so that its label strings are set.
 */
package com.lordevex.blood.pressure.data.database;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lordevex.blood.pressure.R;

import app.fragments.AppContext;
import bloodpressure.model.BloodPressureCategory;
import app.util.ObjectUtils;
import app.dialogs.NamedItem;
import util.ReadingConsumer;
import keyvalue.ValuesMapWriter;
import app.profile.MeasurementField;
import app.profile.Profile;
import app.profile.ProfileManager;
import app.data.DataEntry;
import time.Dates;
import formatting.LabelFormatter;
import app.util.StringUtils;
import app.util.TimeFormat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class BloodPressureMeasurement {

    public final UUID uniqueId;
    /**
     * Minutes since the epoch, shifted by the default time zone offset, so it counts local
     * wall-clock minutes (see currentTimeInMinutes).
     */
    public final int timecode;
    public final int profile;
    /**
     * NaN marks a missing value; the apply* helpers turn any value below 0.0005, zero included,
     * into NaN.
     */
    public final float systolic;
    public final float diastolic;
    public final float heartRate;
    public final MeasurementLocation measurementLocation;
    public final Posture measurementPosture;
    public final float weight;
    public final float temperature;
    public final float oxygen;
    public final float glucose;
    public final boolean irregularHeartbeat;
    public final boolean missedMedication;
    public final boolean dizziness;
    public final String comment;
    public final TagSet tags;
    /**
     * Key/value pairs carried over from the parsed Measurement; toValuesString writes them first
     * so they survive a round trip. Null for readings made from a Profile.
     */
    final ValuesMapWriter unknownProperties;
    /**
     * Both labels are filled once by loadLabels and then shared by all instances;
     * formatMeanPressure concatenates them as they are.
     */
    private static String meanAbbreviation;
    private static String pressureUnit;


    /**
     * Starts an empty reading for the profile at the current minute: every number is NaN, every
     * flag is false, and location, posture and tags come from the profile's defaults.
     */
    public BloodPressureMeasurement(@NonNull Profile profile) {
        this.uniqueId = UUID.randomUUID();
        this.profile = profile.getProfileId();
        this.timecode = currentTimeInMinutes();
        this.systolic = Float.NaN;
        this.diastolic = Float.NaN;
        this.heartRate = Float.NaN;
        this.measurementLocation = profile.getLocation();
        this.measurementPosture = profile.getPosture();
        this.weight = Float.NaN;
        this.temperature = Float.NaN;
        this.oxygen = Float.NaN;
        this.glucose = Float.NaN;
        this.irregularHeartbeat = false;
        this.missedMedication = false;
        this.dizziness = false;
        this.comment = null;
        this.unknownProperties = null;
        this.tags = new TagSet(profile.getDefaultTags());
    }

    /**
     * Takes the Measurement's tags and extras objects by reference; only the primitive values are
     * copied.
     */
    public BloodPressureMeasurement(@NonNull UUID uniqueId, int timecode, int profile, Measurement d) {
        this.uniqueId = uniqueId;
        this.timecode = timecode;
        this.profile = profile;
        this.systolic = d.systolic;
        this.diastolic = d.diastolic;
        this.heartRate = d.pulse;
        this.measurementLocation = d.location;
        this.measurementPosture = d.posture;
        this.weight = d.weight;
        this.temperature = d.temperature;
        this.oxygen = d.oxygen;
        this.glucose = d.glucose;
        this.irregularHeartbeat = d.irregularHeartbeat;
        this.missedMedication = d.missedMedication;
        this.dizziness = d.dizziness;
        this.comment = d.comment;
        this.tags = d.tags;
        this.unknownProperties = d.extras;
    }

    /**
     * Reads the keys that toBundle writes; a missing "id" makes UUID.fromString fail.
     */
    public BloodPressureMeasurement(@NonNull Bundle extras) {
        this(UUID.fromString(extras.getString("id")),
             extras.getInt("timecode"),
             extras.getInt("profile"),
             new Measurement(extras.getString("values")));
    }

    public BloodPressureMeasurement(@NonNull DataEntry entry) {
        this(entry.uuid, entry.timecode, entry.profileId, new Measurement(entry.getValue()));

    }

    /**
     * Adds the zone offset before dividing, so the result is local time. Example: with an offset
     * of +7,200,000 ms, 120 minutes are added.
     */
    public static int currentTimeInMinutes() {
        long now = System.currentTimeMillis();
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / 1000 / 60);
    }

    private static void appendSeparated(StringBuilder builder, String value) {
        if (builder.length() > 0)
            builder.append(", ");
        builder.append(value);
    }

    /**
     * Only the inner limits, limits[1] to limits[length-2], are compared; the first and last
     * entries are ignored. Example: limits {0,120,130,140,180,300} and value 135 give i=1 (120 ≤
     * 135) and i=2 (130 ≤ 135), then a break at 140, so category index 2. A value of 90 gives 0,
     * and 250 gives 4. Arrays of length 2 or less always give 0.
     */
    public static BloodPressureCategory classifyValue(float value, int[] limits) {
        if (Float.isNaN(value))
            return null;
        // index of the last inner limit reached before the first one above the value
        int limit = 0;
        for (int i = 1; i < limits.length - 1; ++i) {
            if (value < limits[i])
                break;
            limit = i;
        }
        return BloodPressureCategory.get(limit);
    }

    private static Profile currentSettings() {
        return ProfileManager.getCurrentProfile();
    }

    private static void applyComment(@Nullable String value, @NonNull Measurement d) {
        d.comment = value;
    }

    /**
     * Values below 0.0005 mean "cleared" and become NaN. Example: 0 gives NaN and 120 stays 120. A
     * NaN input stays NaN because the comparison is false. The other numeric apply* helpers use
     * the same threshold.
     */
    private static void applySystolic(float value, @NonNull Measurement d) {
        d.systolic = value < 0.0005f ? Float.NaN : value;
    }

    private static void applyDiastolic(float value, @NonNull Measurement d) {
        d.diastolic = value < 0.0005f ? Float.NaN : value;
    }

    private static void applyEmptyTags(@NonNull Measurement d) {
        d.tags = TagSet.EMPTY;
    }

    private static void applyTagList(List <RawTag> list, @NonNull Measurement d) {
        d.tags = new TagSet(list.toArray(RawTagsArray.EMPTY_TAGS));
    }

    private static void applyDizziness(boolean value, @NonNull Measurement d) {
        d.dizziness = value;
    }

    private static void applyGlucose(float value, @NonNull Measurement d) {
        d.glucose = value < 0.0005f ? Float.NaN : value;
    }

    private static void applyHeartRate(float value, @NonNull Measurement d) {
        d.pulse = value < 0.0005f ? Float.NaN : value;
    }

    private static void applyIrregularHeartbeat(boolean value, @NonNull Measurement d) {
        d.irregularHeartbeat = value;
    }

    private static void applyMissedMedication(boolean value, @NonNull Measurement d) {
        d.missedMedication = value;
    }

    private static void applyOxygen(float value, @NonNull Measurement d) {
        d.oxygen = value < 0.0005f ? Float.NaN : value;
    }

    private static void applyLocation(MeasurementLocation value, @NonNull Measurement d) {
        d.location = value;
    }

    private static void applyPosture(Posture value, @NonNull Measurement d) {
        d.posture = value;
    }

    private static void applyTags(RawTagsArray value, @NonNull Measurement d) {
        d.tags = new TagSet(value);
    }

    private static void applyTemperature(float value, @NonNull Measurement d) {
        d.temperature = value < 0.0005f ? Float.NaN : value;
    }

    private static void applyWeight(float value, @NonNull Measurement d) {
        d.weight = value < 0.0005f ? Float.NaN : value;
    }

    /**
     * Float.compare already treats two NaNs as equal, but it also counts 0.0 and -0.0 as
     * different.
     */
    private static boolean valuesDiffer(float v1, float v2) {
        if (Float.isNaN(v1) && Float.isNaN(v2))
            return false; // both NaN count as equal
        return Float.compare(v1, v2) != 0;
    }

    private static boolean flagsDiffer(boolean f1, boolean f2) {
        return f1 != f2;
    }

    /**
     * Runs only while a label is still null, so a later call with another Context does not refresh
     * the strings.
     */
    public static void loadLabels(@NonNull Context context) {
        if (meanAbbreviation == null || pressureUnit == null) {
            meanAbbreviation = context.getString(R.string.frag_entryeditor_meanArterialPressureAbbreviation);
            pressureUnit = context.getString(R.string.app_pressure_unit);
        }
    }

    /**
     * The change is applied to a fresh Measurement copy, so this instance keeps its values. The
     * result keeps uniqueId, timecode and profile.
     */
    @NonNull
    private BloodPressureMeasurement copyWith(@NonNull ReadingConsumer<Measurement> change) {
        Measurement x = new Measurement(this);
        change.accept(x);
        return new BloodPressureMeasurement(uniqueId, timecode, profile, x);
    }

    public BloodPressureMeasurement withMissedMedication(boolean value) {
        return copyWith(x -> applyMissedMedication(value, x));
    }

    public UUID getId() {
        return uniqueId;
    }

    public BloodPressureMeasurement withOxygen(float value) {
        return copyWith(x -> applyOxygen(value, x));
    }

    public int getTimeSlot() {
        return Dates.toDayNumber(timecode);
    }

    public BloodPressureMeasurement withLocation(MeasurementLocation value) {
        return copyWith(x -> applyLocation(value, x));
    }

    /**
     * 1440 minutes per day. Example: a timecode of 2880 gives 2.0.
     */
    public float getTimeInDays() {
        return timecode * (1f / (60f * 24f));
    }

    public BloodPressureMeasurement withPosture(Posture value) {
        return copyWith(x -> applyPosture(value, x));
    }

    /**
     * The cast truncates: 79.9 gives 79, and a NaN value gives 0.
     */
    public int getDiastolic() {
        return (int) diastolic;
    }

    public BloodPressureMeasurement withTags(RawTagsArray value) {
        return copyWith(x -> applyTags(value, x));
    }

    /**
     * Only the tags section is enabled, so the null Context is never passed to a formatter.
     */
    public String getTagsLabel() {
        return buildSummary(null, false, false, true, false);
    }

    public BloodPressureMeasurement withTemperature(float value) {
        return copyWith(x -> applyTemperature(value, x));
    }

    /**
     * Builds the instance directly because copyWith always keeps the current timecode.
     */
    public BloodPressureMeasurement withTimecode(int value) {
        return new BloodPressureMeasurement(uniqueId, value, profile, new Measurement(this));
    }

    public BloodPressureMeasurement withWeight(float value) {
        return copyWith(x -> applyWeight(value, x));
    }

    public int getProfile() {
        return profile;
    }

    /**
     * Example: 120/80 gives 40. NaN is returned unless both pressures are present.
     */
    public float getPulsePressure() {
        return hasBothPressures() ? systolic - diastolic : Float.NaN;
    }

    public int getSystolic() {
        return (int) systolic;
    }

    /**
     * Comments that are empty or blank come back as null.
     */
    public String getComment() {
        return StringUtils.isBlank(comment) ? null : comment;
    }

    private boolean hasSystolic() {
        return Float.isNaN(systolic) == false;
    }

    public String buildSummary(
            @Nullable Context context,
            boolean placeAndPosture,
            boolean comment,
            boolean tags,
            boolean measures) {
        // Sections are joined with ", " in a fixed order: location, posture, oxygen, weight,
        // glucose, temperature, comment, tags.
        StringBuilder b = new StringBuilder();
        if (placeAndPosture && measurementLocation.hasValue())
            appendSeparated(b, measurementLocation.getString(context));
        if (placeAndPosture && measurementPosture.hasValue())
            appendSeparated(b, measurementPosture.getString(context));
        // The checks use "> 0", so NaN (the comparison is false) and zero are both skipped.
        if (measures && oxygen > 0)
            appendSeparated(b, MeasurementField.Oxygen.unit().format(context, oxygen, LabelFormatter.UnitStyle.FULL));
        if (measures && weight > 0)
            appendSeparated(b, MeasurementField.Weight.unit().format(context, weight, LabelFormatter.UnitStyle.FULL));
        if (measures && glucose > 0)
            appendSeparated(b, MeasurementField.Glucose.unit().format(context, glucose, LabelFormatter.UnitStyle.FULL));
        if (measures && temperature > 0)
            appendSeparated(b, MeasurementField.Temperature.unit().format(context, temperature, LabelFormatter.UnitStyle.FULL));
        // A comment made only of whitespace is left out.
        if (comment && this.comment != null && this.comment.trim().length() > 0)
            appendSeparated(b, this.comment);
        if (tags) {
            String name = formatTags();
            if (name != null && name.length() > 0)
                appendSeparated(b, name);
        }
        return b.toString();
    }

    public boolean hasBothPressures() {
        return this.hasSystolic() && this.hasDiastolic();
    }

    /**
     * The mean arterial pressure is (S + 2D) / 3. Above 90 bpm the result is blended toward D +
     * 0.01·e^(4.14 − 40.74/HR)·(S − D), and an asterisk marks the adjusted value. Example: 120/80
     * at 60 bpm gives 93.3. At 100 bpm the weight is 1: e^3.7326 ≈ 41.79, so 80 + 0.4179·40 ≈
     * 96.7. The default-locale format shows at most one decimal.
     */
    public String formatMeanPressure() {
        if (!this.hasBothPressures())
            return "";

        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(1);

        // The literal 2.0 makes the whole expression double arithmetic.
        double mainResult = (systolic + 2.0 * diastolic) / 3;
        if (heartRate > 90) {
            double pulseAddition = 0.01 * Math.exp(4.14 - 40.74 / heartRate) * ((double) systolic - diastolic);
            double initialResult = diastolic + pulseAddition;
            // The weight rises linearly from 0 at 90 bpm to 1 at 100 bpm and is clamped to that
            // range. Example: 95 bpm gives 0.5, an equal mix of both formulas.
            double weight = Math.max(0, Math.min(1, 1 - (100.0 - heartRate) / 10));
            double result = initialResult * weight + mainResult * (1 - weight);
            return meanAbbreviation + "* " + format.format(result) + " " + pressureUnit;
        }
        return meanAbbreviation + " " + format.format(mainResult) + " " + pressureUnit;
    }

    private boolean hasDiastolic() {
        return Float.isNaN(diastolic) == false;
    }

    @Override
    public int hashCode() {
        // Uses only timecode. This stays consistent with equals, because equal readings always
        // share a timecode.
        return timecode;
    }

    public String toValuesString() {
        // The text always starts with "#", followed by the unknown properties and ";" when there
        // are any.
        String header = "#" + (unknownProperties == null ? "" : unknownProperties.build() + ";");
        ValuesMapWriter writer = new ValuesMapWriter(header);
        // Only present values are written. NaN numbers, a null or NOT_SET location or posture, an
        // empty comment, no tags and false flags are all left out, which keeps the string short.
        if (!Float.isNaN(systolic))
            writer.putFloat("S", systolic);
        if (!Float.isNaN(diastolic))
            writer.putFloat("D", diastolic);
        if (!Float.isNaN(heartRate))
            writer.putFloat("P", heartRate);
        if (!Float.isNaN(weight))
            writer.putFloat("W", weight);
        if (!Float.isNaN(temperature))
            writer.putFloat("T", temperature);
        if (!Float.isNaN(oxygen))
            writer.putFloat("O", oxygen);
        if (!Float.isNaN(glucose))
            writer.putFloat("G", glucose);
        // Location is stored by its code and posture by its dbValue, not by their names.
        if (measurementLocation != null && measurementLocation != MeasurementLocation.NOT_SET)
            writer.putInt("q", measurementLocation.code);
        if (measurementPosture != null && measurementPosture != Posture.NOT_SET)
            writer.putInt("w", measurementPosture.dbValue);
        if (comment != null && comment.isEmpty() == false)
            writer.putString("c", comment);
        if (tags != null && tags.isNone() == false)
            writer.putString("t", tags.encode());
        if (irregularHeartbeat)
            writer.putBoolean("i", true);
        if (missedMedication)
            writer.putBoolean("m", true);
        if (dizziness)
            writer.putBoolean("d", true);
        return writer.build();
    }

    /**
     * Uses the same keys that the Bundle constructor reads, so a reading survives a round trip
     * through a Bundle.
     */
    public Bundle toBundle() {
        Bundle extras = new Bundle();
        extras.putString("id", uniqueId.toString());
        extras.putInt("timecode", timecode);
        extras.putInt("profile", profile);
        extras.putString("values", toValuesString());
        return extras;
    }

    /**
     * Unlike joinTagNames, this keeps empty tag values. Example: the values "a", "", "b" give "a,
     * , b", while joinTagNames gives "a, b".
     */
    public String formatTags() {
        RawTagsArray tags = getTags();
        if (tags.isEmpty())
            return "";
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tags.count; ++i) {
            result.append(tags.getTag(i).value);
            if (i + 1 < tags.count)
                result.append(", ");
        }
        return result.toString();
    }

    @Override
    public String toString() {
        // Zero, negative and NaN numbers, false flags, unset location or posture, and an empty
        // comment are all mapped to null, which omitNullValues then drops.
        ObjectUtils.ToStringHelper helper = ObjectUtils.toStringHelper(this)
                                           .omitNullValues(true)
                                           .add("id", uniqueId)
                                           .add("time", timecode)
                // Values
                                           .add("systolicPressure", systolic > 0 ? systolic : null)
                                           .add("diastolicPressure", diastolic > 0 ?
                                                   diastolic :
                                                   null)
                                           .add("heartRate", heartRate > 0 ? heartRate : null)
                                           .add("pressureMeasurementLocation",
                                                   measurementLocation.hasValue() ?
                                                           measurementLocation :
                                                           null)
                                           .add("pressureMeasurementPosture",
                                                   measurementPosture.hasValue() ?
                                                           measurementPosture :
                                                           null)
                                           .add("missedMedication", missedMedication ?
                                                   Boolean.TRUE :
                                                   null)
                                           .add("irregularHeartbeat", irregularHeartbeat ?
                                                   Boolean.TRUE :
                                                   null)
                                           .add("dizziness", dizziness ? Boolean.TRUE : null)
                                           .add("weightInKg", weight > 0 ? weight : null)
                                           .add("temperatureInC", temperature > 0 ? temperature : null)
                                           .add("oxygen", oxygen > 0 ? oxygen : null)
                                           .add("glucoseMmol", glucose > 0 ? glucose : null)
                                           .add("userComment", comment == null || comment.isEmpty() ?
                                                   null :
                                                   comment)
                                           .add("unknownPropertiesWriter", unknownProperties)
                                           .add("rawTags", tags);
        return helper.toString();
    }

    /**
     * True as soon as any value, flag, tag or non-empty comment is present. Location and posture
     * alone do not make a reading reportable.
     */
    public boolean isReportable() {
        if (hasAnyPressure() ||
            irregularHeartbeat ||
            missedMedication ||
            Float.isNaN(heartRate) == false ||
            hasTags() ||
            Float.isNaN(glucose) == false ||
            Float.isNaN(oxygen) == false ||
            Float.isNaN(weight) == false ||
            Float.isNaN(temperature) == false ||
            comment != null && comment.isEmpty() == false)
            return true;
        return false;
    }

    private boolean hasAnyPressure() {
        return hasSystolic() || hasDiastolic();
    }

    /**
     * Starts from the reading's profile tag list and marks each tag that matches both category and
     * name. A tag the profile does not list is appended with a star, and the array grows by one
     * entry each time.
     */
    public NamedItem[] getTagSelections() {
        Profile profile = ProfileManager.findProfileById(this.getProfile());
        NamedItem[] items = profile.copyTags();
        for (RawTag entry : getTags()) {
            boolean found = false;
            for (NamedItem item : items)
                if (item.category.equals(entry.key) && item.name.equals(entry.value)) {
                    item.selected = true;
                    found = true;
                    break;
                }
            if (!found) {
                items = Arrays.copyOf(items, items.length + 1);
                items[items.length - 1] = new NamedItem(entry.key, entry.value, true);
                items[items.length - 1].markedWithStar = true;
            }
        }
        return items;
    }

    public boolean hasTags() {
        return tags != null && tags.isNone() == false;
    }

    /**
     * Builds a new RawTagsArray on every call; when there are no tags it returns the shared EMPTY
     * instance.
     */
    public RawTagsArray getTags() {
        return tags == null || tags.isNone() ? RawTagsArray.EMPTY : new RawTagsArray(tags.getTags());
    }

    /**
     * Skips empty tag values and puts ", " only between the values it keeps.
     */
    public String joinTagNames() {
        RawTagsArray tagList = this.getTags();
        if (tagList.isEmpty())
            return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tagList.count; ++i) {
            String value = tagList.getTag(i).value;
            if (value.isEmpty() == false) {
                if (builder.length() > 0)
                    builder.append(", ");
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * An empty array clears the tags to TagSet.EMPTY. A non-empty array with nothing selected
     * instead builds a TagSet from an empty list.
     */
    public BloodPressureMeasurement withTagSelections(NamedItem[] items) {
        if (items.length == 0)
            return copyWith(x -> applyEmptyTags(x));
        List <RawTag> tagList = new ArrayList <>(6);
        for (NamedItem item : items)
            if (item.selected)
                tagList.add(new RawTag(item.category, item.name));
        return copyWith(x -> applyTagList(tagList, x));
    }

    /**
     * If either side is null, the other side is returned. If one side is NORMAL, the other side's
     * category wins. If neither is NORMAL, the category with the higher ordinal wins.
     */
    public BloodPressureCategory getOverallClassification() {
        BloodPressureCategory systolicCategory = getSystolicClassification();
        BloodPressureCategory diastolicCategory = getDiastolicClassification();
        if (systolicCategory != null && diastolicCategory != null) {
            BloodPressureCategory normal = BloodPressureCategory.NORMAL;
            // both outside normal: the worse one wins
            if (systolicCategory != normal && diastolicCategory != normal)
                return BloodPressureCategory.get(Math.max(systolicCategory.ordinal(), diastolicCategory.ordinal()));
            return systolicCategory == normal ? diastolicCategory : systolicCategory;
        }
        return systolicCategory == null ? diastolicCategory : systolicCategory;
    }

    /**
     * Limits come from the current profile, not from this reading's profile id.
     */
    public BloodPressureCategory getDiastolicClassification() {
        return Float.isNaN(this.diastolic) ?
                null :
                classifyValue(diastolic, currentSettings().getDiastolicLimits());
    }

    /**
     * Date, time and the 24-hour setting come from AppContext and the current profile. The Context
     * argument is only passed to buildSummary. Missing pressures show "-", and a missing pulse
     * shows nothing.
     */
    public String formatDisplayText(@Nullable Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(TimeFormat.formatDateLong(AppContext.getContext(), timecode))
               .append(" ")
               .append(TimeFormat.formatTime(AppContext.getContext(),
                       Profile.getCurrent().isUse24Hour(),
                       timecode))
               .append("\n")
               .append(systolic > 0 ? Integer.toString((int) systolic) : "-")
               .append("/")
               .append(diastolic > 0 ? Integer.toString((int) diastolic) : "-")
               .append(" ")
               .append(heartRate > 0 ? Integer.toString((int) heartRate) : "");
        // Any exception from the summary is swallowed, so the date and value lines are still
        // returned.
        try {
            String extra = buildSummary(context, true, true, true, true);
            extra = extra.trim();
            if (!extra.isEmpty())
                builder.append("\n").append(extra);
        } catch (Exception e) {
            // PASS: the summary part is optional
        }
        return builder.toString();
    }

    public BloodPressureMeasurement withHeartRate(float value) {
        return copyWith(x -> applyHeartRate(value, x));
    }

    /**
     * Uses the same formula as formatMeanPressure but does not check for both pressures, so a
     * missing systolic or diastolic gives NaN. The main term here is computed in float.
     */
    public float calculateMeanPressure() {
        float mainResult = (systolic + 2 * diastolic) / 3;
        if (heartRate > 90) {
            double pulseAddition = 0.01 * Math.exp(4.14 - 40.74 / heartRate) * (systolic - diastolic);
            double initialResult = diastolic + pulseAddition;
            double weight = Math.max(0, Math.min(1, 1 - (100 - heartRate) / 10));
            double result = initialResult * weight + mainResult * (1 - weight);
            return (float) result;
        }
        return mainResult;
    }

    public BloodPressureMeasurement withComment(String value) {
        return copyWith(x -> applyComment(value, x));
    }

    public BloodPressureMeasurement withSystolic(float value) {
        return copyWith(x -> applySystolic(value, x));
    }

    public BloodPressureMeasurement withDiastolic(float value) {
        return copyWith(x -> applyDiastolic(value, x));
    }

    public BloodPressureMeasurement withDizziness(boolean value) {
        return copyWith(x -> applyDizziness(value, x));
    }

    public BloodPressureMeasurement withGlucose(float value) {
        return copyWith(x -> applyGlucose(value, x));
    }

    /**
     * Uses the current profile's systolic limits; a missing systolic gives null.
     */
    public BloodPressureCategory getSystolicClassification() {
        return Float.isNaN(this.systolic) ?
                null :
                classifyValue(systolic, currentSettings().getSystolicLimits());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (other == null)
            return false;
        if (other.getClass() != this.getClass())
            return false;
        BloodPressureMeasurement t = (BloodPressureMeasurement) other;

        // Compares every field. Two NaN numbers count as equal, and location and posture are
        // compared by identity.
        if (ObjectUtils.areEqual(uniqueId, t.uniqueId)) {
            if (t.timecode == timecode) {
                if (!valuesDiffer(t.systolic, systolic)) {
                    if (!valuesDiffer(t.diastolic, diastolic))
                        if (!valuesDiffer(t.heartRate, heartRate))
                            if (t.measurementLocation == measurementLocation)
                                if (t.measurementPosture == measurementPosture)
                                    if (!valuesDiffer(t.weight, weight))
                                        if (!valuesDiffer(t.temperature, temperature))
                                            if (!valuesDiffer(t.oxygen, oxygen))
                                                if (!valuesDiffer(t.glucose, glucose))
                                                    if (!flagsDiffer(t.irregularHeartbeat,
                                                            irregularHeartbeat))
                                                        if (!flagsDiffer(t.missedMedication,
                                                                missedMedication))
                                                            if (!flagsDiffer(t.dizziness,
                                                                    dizziness))
                                                                if (ObjectUtils.areEqual(t.comment,
                                                                        comment))
                                                                    if (ObjectUtils.areEqual(t.tags,
                                                                            tags))
                                                                        if (ObjectUtils.areEqual(
                                                                                unknownProperties,
                                                                                t.unknownProperties))
                                                                            return true;
                }
            }
        }
        return false;
    }

    /**
     * Like every with* method, this returns a new instance and leaves this one as it was.
     */
    public BloodPressureMeasurement withIrregularHeartbeat(boolean value) {
        return copyWith(x -> applyIrregularHeartbeat(value, x));
    }
}
