/*
 * Converts a measurement to and from a flat record of ten values: systolic, diastolic, pulse,
 * location code, posture value, comment, an encoded state holding tags, then weight, oxygen and
 * glucose. Export writes every field in that order. Import requires the first seven values and
 * reads the last three only when present. It rebuilds tags from alternating key and value entries
 * stored in the state's "tags" value.
 */
package keyvalue;

import util.Logger;

import app.util.ObjectUtils;

import reporting.ErrorReporter;

import app.util.StringUtils;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Measurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.blood.pressure.data.database.RawTag;
import com.lordevex.blood.pressure.data.database.RawTagsArray;
import com.lordevex.blood.pressure.data.database.TagSet;
import com.lordevex.blood.pressure.data.database.UrlEncodedMap;

import java.util.ArrayList;
import java.util.List;

public abstract class MeasurementCodec {
    /**
     * Values 0 to 2 and 5 to 6 must exist, and the first three must parse as floats. Otherwise the
     * exception propagates and leaves measurement partly filled.
     */
    public static void importMeasurement(String raw, Measurement measurement) {
        String[] values = StringUtils.splitQuery(raw);
        measurement.systolic = Float.parseFloat(values[0]);
        measurement.diastolic = Float.parseFloat(values[1]);
        measurement.pulse = Float.parseFloat(values[2]);
        // A bad location or posture code is reported and logged instead of thrown. If the location
        // fails, posture is not read either, and both fields keep their earlier values.
        try {
            measurement.location = MeasurementLocation.getFromCode(Integer.parseInt(values[3]));
            measurement.posture = Posture.from(Integer.parseInt(values[4]));
        } catch (Exception e) {
            ErrorReporter.report(e);
            Logger.d("Failed to import measurement location/posture from code", e);
        }
        measurement.comment = values[5];
        UrlEncodedMap state = new UrlEncodedMap(values[6]);
        // Optional trailing values added in later formats
        if (values.length > 7) {
            measurement.weight = Float.parseFloat(values[7]);
        }
        if (values.length > 8) {
            measurement.oxygen = Float.parseFloat(values[8]);
        }
        if (values.length > 9) {
            measurement.glucose = Float.parseFloat(values[9]);
        }
        String tags = state.get("tags");
        // A missing or empty tags value leaves measurement.tags untouched.
        if (tags != null && tags.length() > 0) {
            // Tags are stored as a flat list of key/value pairs
            String[] split = StringUtils.splitQuery(tags);
            // An odd number of items drops the last one: five items make two tags.
            int count = split.length / 2;
            RawTag[] rawTags = new RawTag[count];
            for (int i = 0; i < count; i++) {
                rawTags[i] = new RawTag(split[i * 2], split[(i * 2) + 1]);
            }
            measurement.tags = new TagSet(rawTags);
        }
    }

    public static String exportMeasurement(BloodPressureMeasurement measurement) {
        String systolic = Double.toString(measurement.systolic);
        String diastolic = Double.toString(measurement.diastolic);
        String heartRate = Double.toString(measurement.heartRate);
        // Location is exported as its code and posture as its dbValue. These are the integers that
        // import passes to getFromCode and Posture.from.
        String location = Integer.toString(measurement.measurementLocation.code);
        String posture = Integer.toString(measurement.measurementPosture.dbValue);
        String comment = ObjectUtils.defaultIfNull(measurement.comment, "");
        String state = tagsToString(measurement);
        String weight = Double.toString(measurement.weight);
        String oxygen = Double.toString(measurement.oxygen);
        String glucose = Double.toString(measurement.glucose);
        return StringUtils.buildQueryString(systolic, diastolic, heartRate, location, posture, comment, state, weight, oxygen, glucose);
    }

    private static String tagsToString(BloodPressureMeasurement measurement) {
        RawTagsArray tags = measurement.getTags();
        // With no tags the state value is exported as an empty string.
        if (tags.count > 0) {
            List<String> keysAndValues = new ArrayList<String>();
            for (RawTag tag : tags) {
                // Keys and values are flattened alternately, which is the layout importMeasurement
                // pairs back up.
                keysAndValues.add(tag.key);
                keysAndValues.add(tag.value);
            }
            UrlEncodedMap state = new UrlEncodedMap(null);
            state.put("tags", StringUtils.joinCollection(keysAndValues));
            return state.toEncodedString();
        }
        return "";
    }
}
