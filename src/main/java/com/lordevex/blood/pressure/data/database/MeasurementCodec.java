/*
 * Turns a reading and its DataEntry into a single "#v2;" storage line and undoes its escaping.
 * encode writes the V2 storage string with backslash, CR and LF escaped, then the V1 string built
 * from exportMeasurement, each followed by ";". unescape reverses escape.
 */
package com.lordevex.blood.pressure.data.database;

import androidx.annotation.NonNull;

import app.data.DataEntry;

public abstract class MeasurementCodec {

    /**
     * Example: a backslash followed by "n" becomes a newline. Any other character after a
     * backslash throws, and a single trailing backslash is dropped.
     */
    public static String unescape(@NonNull String value) {
        StringBuilder result = new StringBuilder(value.length());
        boolean escaped = false;
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            if (escaped == false) {
                if (ch == '\\')
                    escaped = true;
                else
                    result.append(ch);
                continue;
            }
            switch (ch) {
                case '\\':
                    result.append('\\');
                    break;
                case 'r':
                    result.append('\r');
                    break;
                case 'n':
                    result.append('\n');
                    break;
                default:
                    throw new IllegalStateException("Unknown escape character");
            }
            escaped = false;
        }
        return result.toString();
    }

    private static String escape(@NonNull String value) {
        // Backslashes are doubled first; otherwise the backslashes added for \r and \n would be
        // doubled too.
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }


    private static String encodeField(
            @NonNull BloodPressureMeasurement data,
            @NonNull DataEntry entry,
            @NonNull DataEntry.StorageVersion version) {
        // V1 rebuilds its values from the reading through exportMeasurement; any other version
        // reuses the entry's stored value.
        return entry.toStorageString(version,
                version == DataEntry.StorageVersion.V1 ? keyvalue.MeasurementCodec.exportMeasurement(data) :
                        entry.getValue());
    }

    @NonNull
    public static String encode(@NonNull BloodPressureMeasurement data, DataEntry entry) {
        // Only the V2 part is escaped; the V1 part is appended as it is.
        return "#v2;" +
               escape(encodeField(data, entry, DataEntry.StorageVersion.V2)) +
               ";" +
               encodeField(data, entry, DataEntry.StorageVersion.V1) +
               ";";
    }
}
