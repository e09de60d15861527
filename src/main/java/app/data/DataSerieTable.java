/*
 * Keeps DataEntry records in one SQLite table, bpTab, and merges imported text rows into it by
 * uuid and update time. A change never edits a row in place. replaceEntry sets IsDeleted = 2 on
 * the current rows for the uuid and profile, then inserts a new row. findEntry reads only rows
 * with IsDeleted below 2, so it sees the newest one. IsDeleted packs the two flags as 0 for
 * neither, 1 for deleted, 2 for reserved and 3 for both, and readEntry decodes them the same way.
 * The dirty flag records whether the last insertRaw wrote anything, and shouldSync reports it.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import reporting.ErrorReporter;
import util.Logger;
import util.ReadingConsumer;

public abstract class DataSerieTable {

    /**
     * Each insertRaw overwrites this flag, so it reflects only the most recent import call.
     */
    private boolean dirty = false;

    /**
     * %1$s takes the table name. ValueEncoded comes before Timecode here, but the SELECTs list
     * Timecode first, and readEntry depends on the SELECT order.
     */
    private static final String[] createStatements = new String[] {"create table %1$s ('RowID' integer primary key autoincrement, 'UUID_HIGH'      integer   not null, 'UUID_LOW'       integer   not null, 'ProfileId'      integer   not null, 'UpdateTime'     integer   not null, 'IsDeleted'      integer   not null, 'GlobalReserved' string    null,     'ValueEncoded'   text      not null, 'Timecode'       integer   not null);",
            "create index idx_%1$s_prim ON %1$s (UUID_HIGH, UUID_LOW)"};

    /**
     * The consumer sees every parsed entry before any lookup, including ones that end up skipped.
     * The lookup searches allowedProfileIds (null means any profile), but new rows are stored
     * under profileId.
     */
    public DataEntry insertRaw(SupportSQLiteDatabase database, int profileId, Set<Integer> allowedProfileIds, String serializedValue, EntryConsumer consumer) throws ParseException {
        DataEntry imported = DataEntry.parse(serializedValue, profileId);
        consumer.accept(imported);

        DataEntry existing;
        if (imported.getUuid() == null) {
            existing = null;
        } else {
            existing = findEntry(database, allowedProfileIds, imported.getUuid());
        }

        if (existing == null) {
            dirty = true;
            return insertEntry(database, imported.getUuid(), profileId, imported.getUpdateTime(), imported.isDeleted(), imported.isReserved(), imported.timecode, imported.getValue());
        }

        // The stored entry is kept unless the imported one is newer
        if (existing.getUpdateTime() >= imported.getUpdateTime()) {
            // On a tie, e.g. both at 1000, nothing is written, and the parsed entry (row id -1) is
            // returned instead of the stored one.
            dirty = false;
            return imported;
        }

        dirty = true;
        // replaceEntry supersedes rows by uuid and profileId only, so a match that findEntry found
        // under another allowed profile keeps its current state beside the new row.
        return replaceEntry(database, profileId, imported.getUpdateTime(), imported.isDeleted(), imported.uuid, imported.timecode, imported.getValue());
    }

    //////////////////////////////
    /// * Common functionality * //
    //////////////////////////////

    private void closeCursor(Cursor cursor) {
        // A failure to close is reported rather than thrown, so it cannot replace an exception
        // already leaving the try block.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Only stores created at version 1 take this path; it drops the two named indexes and builds
     * the Timecode index again.
     */
    void upgradeTable(SupportSQLiteDatabase database, int oldVersion) {
        if (oldVersion == 1) {
            database.execSQL(String.format("DROP INDEX idx_%1$s_update", "bpTab"));
            database.execSQL(String.format("DROP INDEX dx_%1$s_tc", "bpTab"));
            database.execSQL(String.format("create index idx_%1$s_tc ON %1$s (Timecode)", "bpTab"));
        }
    }

    void createTable(SupportSQLiteDatabase database) {
        for (String statement : createStatements) {
            database.execSQL(String.format(statement, "bpTab"));
        }

        // The Timecode index serves the ORDER BY Timecode query in observeAll.
        database.execSQL(String.format("create index idx_%1$s_tc ON %1$s (Timecode)", "bpTab"));
    }

    /**
     * @return the inserted entry with its internal database row ID
     */
    private DataEntry insertEntry(SupportSQLiteDatabase database, UUID uuid, int profileId, long updateTime, boolean isDeleted, boolean isReserved, int timecode, String valueEncoded) {
        if (valueEncoded == null)
            throw new RuntimeException("Null value is not allowed (in BaseDataSerie.insert)");

        ContentValues values = new ContentValues();
        values.put("UUID_HIGH", uuid.getMostSignificantBits());
        values.put("UUID_LOW", uuid.getLeastSignificantBits());
        values.put("ProfileId", profileId);
        values.put("UpdateTime", updateTime);
        // Both flags go into one column: deleted and reserved gives 3, only deleted 1, only
        // reserved 2, neither 0.
        values.put("IsDeleted", isDeleted ? (isReserved ? 3 : 1) : (isReserved ? 2 : 0));
        values.put("ValueEncoded", valueEncoded);
        values.put("Timecode", timecode);
        values.put("GlobalReserved", (String) null);
        // RowID is left out, so autoincrement gives each call a new id; the uuid index is not
        // unique, so many rows may share a uuid.
        long result = database.insert("bpTab", SQLiteDatabase.CONFLICT_REPLACE, values);

        // insert returns -1 when the row could not be written.
        if (result == -1) throw new RuntimeException("Failed to write to the database, maybe it's full or the query is invalid");

        return new DataEntry(result, uuid, updateTime, profileId, timecode, valueEncoded, isReserved, isDeleted);
    }

    private DataEntry replaceEntry(SupportSQLiteDatabase database, int profileId, long updateTime, boolean isDeleted, UUID uuid, int timecode, String valueEncoded) {
        // Mark current entry as deleted
        ContentValues values = new ContentValues();
        values.put("IsDeleted", 2);
        // Every row for this uuid and profile is set to 2, whatever its previous state, including
        // deleted rows that had 1.
        database.update("bpTab", SQLiteDatabase.CONFLICT_REPLACE, values, "UUID_HIGH = ? AND UUID_LOW = ? AND ProfileId = ?", new String[]{Long.toString(uuid.getMostSignificantBits()), Long.toString(uuid.getLeastSignificantBits()), Integer.toString(profileId)});

        // Add the new one
        return insertEntry(database, uuid, profileId, updateTime, isDeleted, false, timecode, valueEncoded);
    }

    /////////////////////////////////////////////
    /// * Read and write methods for parsing * //
    /////////////////////////////////////////////

    private static DataEntry readEntry(Cursor cursor) {
        // Columns are read by position and follow the SELECT lists in findEntry and observeAll,
        // which must keep the same order.
        int f = 0;

        long rowId = cursor.getLong(f++);
        final UUID uuid = new UUID(cursor.getLong(f++), cursor.getLong(f++));
        int profileId = cursor.getInt(f++);
        long updateTime = cursor.getLong(f++);
        int state = cursor.getInt(f++);
        boolean isDeleted = state == 1 || state == 3;
        boolean isReserved = state == 2 || state == 3;
        f++; // GlobalReserved is skipped
        int timecode = cursor.getInt(f++);
        String value = cursor.getString(f++);

        return new DataEntry(rowId, uuid, updateTime, profileId, timecode, value, isReserved, isDeleted);
    }

    protected DataEntry findEntry(SupportSQLiteDatabase database, Set<Integer> allowedProfileIds, UUID uuid) {
        Logger.assertNotNull(uuid, "Null ID");
        Cursor cursor = null;

        try {
            // IsDeleted < 2 hides superseded and reserved rows; the first row in an allowed
            // profile wins, in whatever order SQLite returns them.
            final String sql = "SELECT RowID, UUID_HIGH, UUID_LOW, ProfileId, UpdateTime, IsDeleted, GlobalReserved, Timecode, ValueEncoded FROM bpTab WHERE UUID_HIGH = ? AND UUID_LOW = ? AND IsDeleted < 2";
            cursor = database.query(new SimpleSQLiteQuery(sql, new Object[]{uuid.getMostSignificantBits(), uuid.getLeastSignificantBits()}));

            while (cursor.moveToNext()) {
                DataEntry entry = readEntry(cursor);

                // A null set means no profile filter.
                if (allowedProfileIds != null && !allowedProfileIds.contains((entry.getProfileId()))) continue;
                return entry;
            }
        } finally {
            closeCursor(cursor);
        }

        return null;
    }

    protected void observeAll(SupportSQLiteDatabase database, ReadingConsumer listener) {
        Cursor cursor = null;

        try {
            // No IsDeleted filter here, so listeners also receive superseded and deleted rows,
            // oldest timecode first.
            final String sql = "SELECT RowID, UUID_HIGH, UUID_LOW, ProfileId, UpdateTime, IsDeleted, GlobalReserved, Timecode, ValueEncoded FROM bpTab ORDER BY Timecode ASC";
            cursor = database.query(new SimpleSQLiteQuery(sql));

            while (cursor.moveToNext()) {
                listener.accept(readEntry(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Marks the entry of the given profile as {@link DataEntry#isDeleted()} = true.
     */
    protected void deleteRow(SupportSQLiteDatabase database, int profileId, UUID uuid) {
        Logger.assertNotNull(uuid, "Null ID");
        final Set<Integer> localProfiles = new HashSet<Integer>();
        localProfiles.add(profileId);

        DataEntry entryToDelete = findEntry(database, localProfiles, uuid);

        // An entry that is missing or already deleted is left alone, so its update time is not
        // moved forward again.
        if (entryToDelete == null || entryToDelete.isDeleted()) return;

        markDeleted(database, profileId, uuid, entryToDelete.getTimecode(), entryToDelete.getValue());
    }

    private DataEntry markDeleted(SupportSQLiteDatabase database, int profileId, UUID uuid, int timecode, String value) {
        // The current time becomes the update time, so this deletion wins over older copies in
        // insertRaw's update time comparison.
        return replaceEntry(database, profileId, System.currentTimeMillis(), true, uuid, timecode, value);
    }

    /**
     * The {@link DataEntry#uuid} is used to reference the record.
     * Update updateTime value!
     */
    protected DataEntry insertRow(SupportSQLiteDatabase database, int profileId, UUID uuid, int timecode, String valueEncoded) {
        // The same replace path is used when no row exists yet; the update then matches nothing
        // and only the insert takes effect.
        return replaceEntry(database, profileId, System.currentTimeMillis(), false, uuid, timecode, valueEncoded);
    }

    public interface EntryConsumer {
        void accept(DataEntry entry);
    }

    public boolean shouldSync() {
        return dirty;
    }

}
