/*
 * Holds one blood-pressure reading with its optional vitals, flags, tags, location and posture,
 * built either from a BloodPressureMeasurement or from a stored string. Float vitals default to
 * NaN and enums to NOT_SET, so anything the source lacks stays marked as unset. A string that
 * begins with '#' is parsed as key/value entries after that character, and any other string goes
 * to the legacy codec. Keys this class does not know are kept in extras so they are not dropped.
 */
package com.lordevex.blood.pressure.data.database;

import app.util.StringUtils;

import reporting.ErrorReporter;

import keyvalue.MeasurementCodec;
import keyvalue.ValuesMapWriter;
import keyvalue.ValuesParser;

public class Measurement {

    public float systolic = Float.NaN;

    public float diastolic = Float.NaN;

    public float pulse = Float.NaN;

    public float weight = Float.NaN;

    public float temperature = Float.NaN;

    public float oxygen = Float.NaN;

    public float glucose = Float.NaN;

    public TagSet tags = TagSet.EMPTY;

    public String comment;

    public boolean irregularHeartbeat;

    public boolean missedMedication;

    public boolean dizziness;

    public MeasurementLocation location = MeasurementLocation.NOT_SET;

    public Posture posture = Posture.NOT_SET;

    /**
     * Null until an unknown key is met; it then holds entries whose key is longer than one
     * character or is an unrecognised single character.
     */
    ValuesMapWriter extras;

    /**
     * Copies field by field; tags and extras are reference assignments, so this object shares them
     * with the source.
     */
    public Measurement(BloodPressureMeasurement m) {
        systolic = m.systolic;
        diastolic = m.diastolic;
        pulse = m.heartRate;
        weight = m.weight;
        temperature = m.temperature;
        oxygen = m.oxygen;
        glucose = m.glucose;
        comment = m.comment;
        irregularHeartbeat = m.irregularHeartbeat;
        missedMedication = m.missedMedication;
        dizziness = m.dizziness;
        tags = m.tags;
        location = m.measurementLocation;
        posture = m.measurementPosture;
        extras = m.unknownProperties;
    }

    /**
     * Any failure, including a null value or a bad entry, is logged with the raw string and
     * rethrown as IllegalStateException, so a partly filled object is never returned.
     */
    public Measurement(String value) {
        try {
            // Entries starting with '#' are key/value encoded; others use the legacy format.
            if (value.startsWith("#")) {
                // Offset 1 starts parsing just after the leading '#'.
                ValuesParser parser = new ValuesParser(value, 1);

                while (parser.nextEntry()) {

                    // Multi-character keys have no field here and go straight to extras with their
                    // string value.
                    if (parser.length() != 1) {
                        String key = parser.getKey();
                        if (extras == null) {
                            extras = new ValuesMapWriter();
                        }
                        extras.putString(key, parser.getString());
                        continue;
                    }

                    //1 char key
                    char key = parser.charAt(0);

                    // Each known letter sets one field and case matters: 'D' is diastolic while
                    // 'd' is dizziness, and 'W' is weight while 'w' is posture.
                    switch (key) {
                        case 'W':
                            weight = parser.getFloat();
                            break;
                        case 'O':
                            oxygen = parser.getFloat();
                            break;
                        case 'w':
                            // Posture.from maps the stored number by offset, so a value outside
                            // -1..3 throws and fails the whole entry.
                            posture = Posture.from(parser.getInt());
                            break;
                        case 'c':
                            comment = parser.getString();
                            break;
                        case 'P':
                            pulse = parser.getFloat();
                            break;
                        case 'D':
                            diastolic = parser.getFloat();
                            break;
                        case 'T':
                            temperature = parser.getFloat();
                            break;
                        case 'G':
                            glucose = parser.getFloat();
                            break;
                        case 'i':
                            irregularHeartbeat = parser.getBool();
                            break;
                        case 'd':
                            dizziness = parser.getBool();
                            break;
                        case 't':
                            String encodedTags = parser.getString();
                            tags = StringUtils.isBlank(encodedTags) ? TagSet.EMPTY : new TagSet(parser.getString());
                            break;
                        case 'q':
                            location = MeasurementLocation.getFromCode(parser.getInt());
                            break;
                        case 'm':
                            missedMedication = parser.getBool();
                            break;
                        case 'S':
                            systolic = parser.getFloat();
                            break;
                        default:
                            // Unknown one-letter keys are kept with their raw string value rather
                            // than failing the entry.
                            if (extras == null) {
                                extras = new ValuesMapWriter();
                            }
                            extras.putChar(key, parser.getString());
                            break;
                    }
                }
            } else {
                MeasurementCodec.importMeasurement(value, this);
            }
        } catch (Exception ex) {
            ErrorReporter.logExceptionWithData(ex, value);
            throw new IllegalStateException("Failed loading new format DB entry [" + value + "]", ex);
        }
    }
}
