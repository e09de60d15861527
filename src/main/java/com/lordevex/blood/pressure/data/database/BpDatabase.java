/*
 * Process-wide blood pressure store built on BaseDatabase. One lazily created EntryDao does the
 * row work, and this class wraps raw DataEntry rows into BloodPressureMeasurement objects for
 * callers. Every public instance method is synchronized and calls ensureInitialized first, so the
 * dao and the listener list exist before use. Inserts report whether the new row should be synced.
 * Two observer styles are offered: one hides reserved and deleted rows, and the other passes every
 * row along with its raw form.
 */
package com.lordevex.blood.pressure.data.database;

import android.content.Context;

import com.google.android.gms.common.util.BiConsumer;

import app.util.ObjectUtils;
import util.ReadingConsumer;
import app.data.BaseDatabase;
import app.data.DataEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BpDatabase extends BaseDatabase {
    private List listeners;
    private EntryDao dao;

    /**
     * Builds the dao before the listener list because the list's single element is that dao. The
     * dao gets the database through provider on each call rather than holding it.
     */
    private synchronized void ensureInitialized() {
        if (dao == null) {
            dao = new EntryDao(this::provider);
        }
        if (listeners == null) {
            listeners = new ArrayList(1);
            listeners.add(dao);
        }
    }

    private static BpDatabase instance;
    public synchronized static BpDatabase getInstance(Context ctx) {
        if (instance == null) {
            // Prefers the application context, falling back to the given one when
            // getApplicationContext returns null.
            ctx = ObjectUtils.defaultIfNull(ctx.getApplicationContext(), ctx);
            instance = new BpDatabase(ctx);
        }
        return instance;
    }

    public static class InsertResult {
        public final BloodPressureMeasurement entry;
        public final boolean shouldSync;

        /**
         * Wraps the stored row as a measurement, so callers see the values as saved rather than
         * the input string.
         */
        InsertResult(DataEntry rawEntry, boolean shouldSync) {
            this.entry = new BloodPressureMeasurement(rawEntry);
            this.shouldSync = shouldSync;
        }
    }

    private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList(0));

    private BpDatabase(Context ctx) {
        super(ObjectUtils.defaultIfNull(ctx.getApplicationContext(), ctx), "bpdata");
    }

    @Override
    protected List getDaoListeners() {
        // Initializes first so the dao is already in the list handed back through this override.
        ensureInitialized();
        return listeners;
    }

    public synchronized void deleteEntry(int profile, UUID uniqueId) {
        ensureInitialized();
        dao.deleteEntry(profile, uniqueId);
    }

    public synchronized InsertResult insertEntry(int profile, Set<Integer> allowedProfiles, String values) throws ParseException {
        ensureInitialized();
        final DataEntry rawEntry = dao.insertRaw(provider(), profile, allowedProfiles, values, BloodPressureMeasurement::new);
        // Sync is requested only when the dao allows it and the stored row is neither reserved nor
        // deleted.
        final boolean shouldSync = dao.shouldSync() && !rawEntry.isReserved() && !rawEntry.isDeleted();
        return new InsertResult(rawEntry, shouldSync);
    }

    public synchronized void addObserver(ReadingConsumer obs) {
        ensureInitialized();
        dao.observe((rawEntry) -> emitIfPresent(obs, (DataEntry) rawEntry));
    }

    private static void emitIfPresent(ReadingConsumer obs, DataEntry rawEntry) {
        if (!rawEntry.isReserved() && !rawEntry.isDeleted()) {
            obs.accept(new BloodPressureMeasurement(rawEntry));
        }
    }

    private static void notifyConsumer(BiConsumer obs, DataEntry rawEntry) {
        obs.accept(new BloodPressureMeasurement(rawEntry), rawEntry);
    }

    public synchronized void addEntryObserver(BiConsumer<BloodPressureMeasurement, DataEntry> obs) {
        ensureInitialized();
        // Unlike addObserver, this forwards every row, reserved and deleted ones included,
        // together with its raw DataEntry.
        dao.observe((rawEntry) -> notifyConsumer(obs, (DataEntry) rawEntry));
    }

    public synchronized DataEntry upsertEntry(BloodPressureMeasurement newValues) {
        ensureInitialized();
        return dao.saveEntry(newValues);
    }
}
