/*
 * Holds one immutable reading: a uuid, a profile, a timecode in minutes since the Unix epoch, an
 * encoded value, an update time and the deleted and reserved flags. parse turns a stored text row
 * into an entry and toStorageString writes one back, in either of two layouts. V2 is a '~'-joined
 * row tagged "v2" with a UTC "yyyy-MM-dd HH:mm" date, and V1 is an '_'-separated row of base-36
 * numbers ending in a URL-encoded value. Entries built by parse carry row id -1 and are never
 * reserved, while the table code supplies real row ids.
 */
package app.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DataEntry {

    public final UUID uuid;

    public final int profileId;

    /**
     * Minutes, not milliseconds: a value of 90 stands for 90 × 60 000 ms, which is 01:30 UTC on
     * 1970-01-01.
     */
    public final int timecode;

    /**
     * It is -1 for entries built by parse; only rows read from or inserted into the table carry a
     * real id.
     */
    private final long rowId;

    private final boolean reserved;

    /**
     * This field decides which of the entries with the same {@link #uuid} is kept on import.
     */
    private final long updateTime;

    private final String value;

    private final boolean deleted;

    @Override
    public String toString() {
        // Writing 60L first makes the product a long, so minutes × 60 000 cannot overflow int; the
        // date is shown in the device's default zone and locale.
        String formattedTimestamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(60L * timecode * 1000L));

        return "" + rowId + '|' + uuid + ", time=" + timecode + " (" + formattedTimestamp + "), " + value;
    }

    public enum StorageVersion {
        V1, V2
    }

    public DataEntry(long rowId, UUID uuid, long updateTime, int profileId, int timecode, String value, boolean reserved, boolean deleted) {
        this.uuid = uuid;
        this.deleted = deleted;
        this.profileId = profileId;
        this.rowId = rowId;
        this.timecode = timecode;
        this.reserved = reserved;
        this.updateTime = updateTime;
        this.value = value;
    }

    /**
     * A new formatter on each call, since SimpleDateFormat keeps mutable state; UTC makes the V2
     * date text the same on every device.
     */
    private static SimpleDateFormat createFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    static DataEntry parse(String rowData, final int profileId) throws ParseException {
        String[] parts;

        int ticks;
        UUID uid;
        long updateTime;
        boolean isDeleted;
        String encodedValue;
        long id = -1;
        boolean isReserved = false;

        // The first character picks the layout, so an empty rowData throws
        // StringIndexOutOfBoundsException here.
        if (rowData.charAt(0) == 'v') {

            parts = PackedFieldCodec.split('~', rowData);

            SimpleDateFormat formatter = createFormatter();
            Date date = formatter.parse(parts[1]);
            // Milliseconds are truncated to whole minutes, e.g. "1970-01-01 01:30" gives 5 400 000
            // ms, and that gives 90.
            ticks = (int) (date.getTime() / (1000 * 60));
            uid = UUID.fromString(parts[2]);
            updateTime = Long.parseLong(parts[3]);
            // Any text other than "D" counts as not deleted, including the empty field that
            // toStorageString writes.
            isDeleted = parts[4].equals("D");

            // parts[0] holds the "v2" tag and is not checked.
            encodedValue = parts[5];
        } else {
            final String charset = "UTF-8";

            try {
                // The limit of 7 keeps the URL-encoded value whole, because URLEncoder leaves '_'
                // unencoded. parts[5] is the fixed "N" field that toStorageString writes, and it
                // is ignored here.
                parts = rowData.split("_", 7);
                // Base 36 (Character.MAX_RADIX), e.g. "2s" is 2 × 36 + 28 = 100.
                ticks = Integer.parseInt(parts[0], Character.MAX_RADIX);

                uid = new UUID(Long.parseLong(parts[1], Character.MAX_RADIX), Long.parseLong(parts[2], Character.MAX_RADIX));
                updateTime = Long.parseLong(parts[3], Character.MAX_RADIX);
                isDeleted = parts[4].equals("1");

                // The first character of the last field is a marker: "N…" means an empty value,
                // and otherwise the marker, which toStorageString writes as "V", is dropped before
                // decoding.
                encodedValue = parts[6].startsWith("N") ? ("") : URLDecoder.decode(parts[6].substring(1), charset);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        return new DataEntry(id, uid, updateTime, profileId, ticks, encodedValue, isReserved, isDeleted);
    }

    /**
     * valueOverride writes another value under this entry's uuid, time and flags, and null falls
     * back to getValue().
     */
    public String toStorageString(StorageVersion destination, String valueOverride /* null for the entry's value */) {

        if (valueOverride == null) valueOverride = getValue();

        if (destination == StorageVersion.V1) {
            final String charset = "UTF-8";
            try {
                StringBuilder builder = new StringBuilder();
                // V1 fields in order are the timecode, the uuid high and low halves and the update
                // time, all signed base-36, so a half may start with '-'. They are followed by 1
                // or 0 for deleted, "N", and "V" plus the encoded value. The reserved flag is not
                // written.
                builder.append(Integer.toString(timecode, Character.MAX_RADIX));
                builder.append("_").append(Long.toString(uuid.getMostSignificantBits(), Character.MAX_RADIX));
                builder.append("_").append(Long.toString(uuid.getLeastSignificantBits(), Character.MAX_RADIX));
                builder.append("_").append(Long.toString(updateTime, Character.MAX_RADIX));
                builder.append("_").append(isDeleted() ? "1" : "0");
                builder.append("_N_V").append(URLEncoder.encode(valueOverride, charset));
                return builder.toString();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {

            SimpleDateFormat formatter = createFormatter();
            // The cast to long comes before the multiplication so minutes × 60 000 does not
            // overflow int.
            String dateTxt = formatter.format(new Date((long) timecode * 60 * 1000));

            // The field order must match the indexes parse reads: 1 is the date, 2 the uuid, 3 the
            // update time, 4 the "D" marker and 5 the value.
            return PackedFieldCodec.join('~',
                    "v2",
                    dateTxt,
                    uuid.toString(),
                    Long.toString(updateTime),
                    deleted ? "D" : "",
                    valueOverride
                    );
        }
    }

    ///////////////////////
    /// * Variables * ////
    //////////////////////

    public int getProfileId() {
        return profileId;
    }

    /** The local device time offset ("-08:00") is not applied (absolute time) */
    public int getTimecode() {
        return timecode;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Represents single entry's data
     */
    public String getValue() {
        return value;
    }

    /** Returns <code>true</code> is the entry is marked as deleted, <code>false</code> if not */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Marking entry {@link StorageVersion#V1} as reserved is impossible (it is not propagated through it)
     */
    public boolean isReserved() {
        return reserved;
    }
    
}
