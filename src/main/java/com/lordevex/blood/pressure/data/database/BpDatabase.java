package com.lordevex.blood.pressure.data.database;

import android.content.Context;

import com.google.android.gms.common.util.BiConsumer;

import app.util.ObjectUtils;
import util.ReadingConsumer;
import storage.BaseDatabase;
import storage.RawEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BpDatabase extends BaseDatabase {
    private List listeners;
    private EntryDao dao;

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
            ctx = ObjectUtils.firstNonNull(ctx.getApplicationContext(), ctx);
            instance = new BpDatabase(ctx);
        }
        return instance;
    }

    public static class InsertResult {
        public final BloodPressureMeasurement entry;
        public final boolean shouldSync;

        InsertResult(RawEntry rawEntry, boolean shouldSync) {
            this.entry = new BloodPressureMeasurement(rawEntry);
            this.shouldSync = shouldSync;
        }
    }

    private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList(0));

    private BpDatabase(Context ctx) {
        super(ObjectUtils.firstNonNull(ctx.getApplicationContext(), ctx), "bpdata");
    }

    @Override
    protected List getDaoListeners() {
        ensureInitialized();
        return listeners;
    }

    public synchronized void deleteEntry(int profile, UUID uniqueId) {
        ensureInitialized();
        dao.deleteEntry(profile, uniqueId);
    }

    public synchronized InsertResult insertEntry(int profile, Set<String> tags, String values) throws ParseException {
        ensureInitialized();
        final RawEntry rawEntry = dao.insertRaw(provider(), profile, tags, values, BloodPressureMeasurement::new);
        final boolean shouldSync = dao.shouldSync() && !rawEntry.isHidden() && !rawEntry.isDeleted();
        return new InsertResult(rawEntry, shouldSync);
    }

    public synchronized void addObserver(ReadingConsumer obs) {
        ensureInitialized();
        dao.observe((rawEntry) -> emitIfPresent(obs, (RawEntry) rawEntry));
    }

    private static void emitIfPresent(ReadingConsumer obs, RawEntry rawEntry) {
        if (!rawEntry.isHidden() && !rawEntry.isDeleted()) {
            obs.accept(new BloodPressureMeasurement(rawEntry));
        }
    }

    private static void notifyConsumer(BiConsumer obs, RawEntry rawEntry) {
        obs.accept(new BloodPressureMeasurement(rawEntry), rawEntry);
    }

    public synchronized void addEntryObserver(BiConsumer<BloodPressureMeasurement, RawEntry> obs) {
        ensureInitialized();
        dao.observe((rawEntry) -> notifyConsumer(obs, (RawEntry) rawEntry));
    }

    public synchronized RawEntry upsertEntry(BloodPressureMeasurement newValues) {
        ensureInitialized();
        return dao.saveEntry(newValues);
    }
}
