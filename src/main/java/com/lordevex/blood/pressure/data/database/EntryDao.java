/*
 * Thin table adapter that forwards deletes, observation and saves to DataSerieTable, fetching the
 * database from a DatabaseProvider on every call.
 */
package com.lordevex.blood.pressure.data.database;

import util.ReadingConsumer;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.data.DataEntry;
import app.data.DataSerieTable;

import java.util.UUID;

class EntryDao extends DataSerieTable {
    private final DatabaseProvider provider;

    EntryDao(DatabaseProvider provider) {
        super();
        this.provider = provider;
    }

    public void deleteEntry(int profile, UUID uniqueId) {
        this.deleteRow(provider.get(), profile, uniqueId);
    }

    public void observe(ReadingConsumer obs) {
        this.observeAll(provider.get(), obs);
    }

    /**
     * Stores the measurement's profile, unique id and timecode as separate arguments and its
     * values as the single string from toValuesString.
     */
    public DataEntry saveEntry(BloodPressureMeasurement newValues) {
        return this.insertRow(
                provider.get(), newValues.profile, newValues.uniqueId, newValues.timecode, newValues.toValuesString()
        );
    }

    public interface DatabaseProvider {
        SupportSQLiteDatabase get();
    }
}
