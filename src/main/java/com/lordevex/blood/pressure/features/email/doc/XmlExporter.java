/*
 * Writes a filtered set of blood pressure readings to a UTF-8 XML file. writeXml makes two passes
 * over the readings. The first counts them and gathers the names of selected tags. The second
 * emits one bpentry element per reading, with optional value attributes and location, posture,
 * comment and tag children. The root element carries the count and a uniquetags list ahead of the
 * data. All text goes through one writer, which is closed at the end so the buffered output
 * reaches the file.
 */
package com.lordevex.blood.pressure.features.email.doc;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import app.dialogs.NamedItem;
import reporting.ErrorReporter;
import history.FilteredReadings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public abstract class XmlExporter {

    public static void writeXml(
            File path, Context context, FilteredReadings readings,
            Integer rangeStart, Integer rangeEnd,
            Resources res) throws IOException {
        OutputStream os = new FileOutputStream(path);
        Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);

        xml.startDocument("UTF-8", true);

        // Turns on indented, line-broken output, so each element starts on its own line.
        xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        // The first pass is needed because the count attribute must be written on the root start
        // tag, before any entry is serialized.
        int count = 0;
        Set<String> usedTags = new HashSet<>();
        for (BloodPressureMeasurement entry : readings) {
            count++;
            for (NamedItem tag : entry.getTagSelections()) {
                if (tag.selected) {
                    // The HashSet drops duplicate names, so uniquetags lists each selected tag
                    // once, in set iteration order rather than reading order.
                    usedTags.add(tag.name);
                }
            }
        }
        xml.startTag("", "mydiary");
        xml.attribute("", "count", Integer.toString(count));
        xml.comment("List of unique tags used in the data - can be ignored");
        xml.startTag("", "uniquetags");
        for (String tag : usedTags) {
            xml.startTag("", "tag");
            xml.startTag("", "name").text(tag).endTag("", "name");
            xml.endTag("", "tag");
        }
        xml.endTag("", "uniquetags");

        xml.comment("Blood pressure (and weight) data");
        xml.startTag("", "bloodpressure");
        for (BloodPressureMeasurement entry : readings) {
            xml.startTag("", "bpentry");
            xml.attribute("", "uuid", entry.getId().toString());
            // The timecode counts minutes, so it is scaled to epoch milliseconds; the 60L keeps
            // the product in long arithmetic, e.g. timecode 1 becomes 60000.
            xml.attribute("", "timeutc", Long.toString(entry.timecode * 60L * 1000L));
            // Zero or negative values count as absent and their attribute is left out; values go
            // through Double.toString, so 120 is written as "120.0".
            if (entry.systolic > 0)
                xml.attribute("", "hig", Double.toString(entry.systolic));
            if (entry.diastolic > 0)
                xml.attribute("", "low", Double.toString(entry.diastolic));
            if (entry.heartRate > 0)
                xml.attribute("", "pulse", Double.toString(entry.heartRate));
            if (entry.weight > 0)
                xml.attribute("", "weightKG", Double.toString(entry.weight));
            if (entry.oxygen > 0)
                xml.attribute("", "oxygen", Double.toString(entry.oxygen));
            if (entry.glucose > 0)
                xml.attribute("", "glucoseMmol", Double.toString(entry.glucose));

            // Location and posture each carry a numeric code attribute plus text localized through
            // the given context.
            if (entry.measurementLocation.hasValue()) {
                xml.startTag("", "location");
                xml.attribute("", "code", Integer.toString(entry.measurementLocation.code));
                xml.text(entry.measurementLocation.getString(context));
                xml.endTag("", "location");
            }

            if (entry.measurementPosture.hasValue()) {
                xml.startTag("", "posture");
                xml.attribute("", "code", Integer.toString(entry.measurementPosture.dbValue));
                xml.text(entry.measurementPosture.getString(context));
                xml.endTag("", "posture");
            }

            // A null or empty comment produces no comment element.
            if (entry.comment != null && entry.comment.length() > 0) {
                xml.startTag("", "comment").text(entry.comment).endTag("", "comment");
            }

            // Unlike uniquetags, each entry repeats its selected tags together with their
            // category.
            for (NamedItem tag : entry.getTagSelections()) {
                if (tag.selected) {
                    xml.startTag("", "tag");
                    xml.startTag("", "name").text(tag.name).endTag("", "name");
                    xml.startTag("", "category").text(tag.category).endTag("", "category");
                    xml.endTag("", "tag");
                }
            }


            xml.endTag("", "bpentry");
        }
        xml.endTag("", "bloodpressure");

        xml.endTag("", "mydiary");
        xml.endDocument();

        // Closing flushes the buffered output to the file
        try {
            writer.close();
        } catch (Exception e) {
            // The failure is reported and then rethrown, so the caller still sees the write fail.
            ErrorReporter.report(e);
            throw e;
        }
    }


}
