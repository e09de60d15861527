/*
 * Keeps the readings in memory as an unmodifiable list that the search code expects ordered by
 * timecode, filled by a background thread and handed out as FilteredReadings views. Each change
 * writes to the database first, then builds a new list and swaps it in, so views created earlier
 * keep the list they were given. All public methods that touch the list synchronize on the cache.
 * startLoading, called from the constructor, blocks until the loader publishes the list.
 */
package history;

import android.content.Context;

import app.export.ImportEntry;
import app.profile.ProfileManager;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.BpDatabase;

import dates.DateSpan;

import reporting.AnalyticsEvent;
import reporting.ErrorReporter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Date-sorted cache of readings.
 */
public class ReadingCache {
    private final BpDatabase repository;
    /**
     * Null until the loader publishes it; afterwards it is replaced, never modified in place.
     */
    private List readings;
    private Set profileIds;
    /**
     * Thread that runs loadReadings; startLoading starts another only when this one is absent or
     * finished.
     */
    private Thread loader;

    public interface ReadingValue {
        int valueOf(BloodPressureMeasurement reading);
    }

    public interface IntCombiner {
        int combine(int accumulator, int value);
    }

    public interface ReadingPairAction {
        void accept(BloodPressureMeasurement first, BloodPressureMeasurement second);
    }

    private ReadingCache(Context context) {
        this.repository = BpDatabase.getInstance(context);
        this.startLoading();
    }

    /**
     * Wraps the current list without copying and with no extra filter; a later update does not
     * change the returned view.
     */
    public synchronized FilteredReadings query(Set profiles, DateSpan range) {
        return new FilteredReadings(this.readings, profiles, range, null);
    }

    /**
     * Deletes from the database, then keeps every cached reading except those matching both this
     * id and this profile, so the same id under another profile stays.
     */
    public synchronized void delete(UUID entryId, int profileId) {
        this.repository.deleteEntry(profileId, entryId);
        List filtered = new ArrayList();

        for (int i = 0; i < this.readings.size(); i++) {
            BloodPressureMeasurement m = (BloodPressureMeasurement) this.readings.get(i);
            if (!entryId.equals(m.uniqueId) || m.profile != profileId) {
                filtered.add(m);
            }
        }

        this.readings = Collections.unmodifiableList(filtered);
    }

    /**
     * Fewer than minCount readings returns false. Otherwise it compares the distance between the
     * first and last cached timecodes with maxSpanDays scaled by 24 * 60; for example, maxSpanDays
     * 7 needs a difference above 10080.
     */
    public synchronized boolean spansDays(int minCount, int maxSpanDays) {
        int size = this.readings.size();
        if (size < minCount) {
            return false;
        }

        int firstTime = ((BloodPressureMeasurement) this.readings.get(0)).timecode;
        int lastTime = ((BloodPressureMeasurement) this.readings.get(this.readings.size() - 1)).timecode;
        int deltaDays = Math.abs(lastTime - firstTime);
        return deltaDays > maxSpanDays * 24 * 60;
    }

    /**
     * Saves to the database, then drops any cached reading with the same id and profile and
     * inserts the new one at its timecode position, so a changed time moves the reading.
     */
    public synchronized void update(BloodPressureMeasurement m) {
        this.repository.upsertEntry(m);

        List updated = new ArrayList(this.readings.size() + 1);
        updated.addAll(this.readings);
        removeById(updated, m);
        insertSorted(updated, m);
        this.readings = Collections.unmodifiableList(updated);
    }

    public interface ReadingFilter {
        ReadingFilter DEFAULT_FILTER = BloodPressureMeasurement::hasBothPressures;

        boolean accept(BloodPressureMeasurement reading);
    }

    /**
     * Searches from the end and removes only the first match found there.
     */
    private static void removeById(List list, BloodPressureMeasurement m) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (((BloodPressureMeasurement) list.get(i)).uniqueId.equals(m.uniqueId) && ((BloodPressureMeasurement) list.get(i)).profile == m.profile) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * A linear scan stops at the first reading whose timecode is not below m's, so m goes before
     * readings with the same timecode. Example: timecodes 10, 20, 20, 30 and a new 20 give index
     * 1.
     */
    private static void insertSorted(List readings, BloodPressureMeasurement m) {
        int index;
        for (index = 0; index < readings.size() &&
                ((BloodPressureMeasurement) readings.get(index)).timecode < m.timecode; index++) { }
        readings.add(index, m);
    }

    public synchronized ImportEntry insertReading(int profileId, String note) throws ParseException {
        BpDatabase.InsertResult insert = this.repository.insertEntry(
                profileId, ProfileManager.getProfileById(profileId).getSelectedIds(), note);
        // When shouldSync is false, the database result is still returned but the cache is left
        // unchanged.
        if (insert.shouldSync) {
            List updated = new ArrayList(this.readings.size() + 1);
            updated.addAll(this.readings);
            removeById(updated, insert.entry);
            insertSorted(updated, insert.entry);
            this.readings = Collections.unmodifiableList(updated);
        }

        return new ImportEntry(insert.entry, insert.shouldSync);
    }

    /**
     * Builds a new cache, and so starts a new load, on every call.
     */
    public static ReadingCache getInstance(Context context) {
        return new ReadingCache(context);
    }

    private static void addToCache(List data, Set profileIds, BloodPressureMeasurement m) {
        data.add(m);
        profileIds.add(m.getProfile());
    }

    /**
     * Runs on the loader thread: it collects readings through the repository observer, records
     * their count in an analytics event, then publishes copies before releasing the latch.
     */
    private void loadReadings(CountDownLatch latch) {
        AnalyticsEvent event = AnalyticsEvent.start("preloading_data");
        Set profileIds = new HashSet();
        List data = new ArrayList();
        this.repository.addObserver((m) -> addToCache(data, profileIds, (BloodPressureMeasurement) m));
        event.put("data_size", data.size()).stop();
        // startLoading() holds the lock while it waits for the latch; the latch publishes these fields
        this.profileIds = new HashSet(profileIds);
        this.readings = Collections.unmodifiableList(new ArrayList(data));
        // Releases the await in startLoading; the synchronized block below can enter only after
        // that method returns.
        latch.countDown();
        synchronized (this) {
            this.notifyAll();
        }
    }

    public synchronized HashSet getLoadedIds() {
        return new HashSet(this.profileIds);
    }

    /**
     * Starts the loader only while no list has been published and no loader thread is alive. It
     * waits on the latch inside the lock, so other synchronized calls also wait for the load.
     */
    public synchronized void startLoading() {
        if (this.readings == null) {
            if (this.loader == null || !this.loader.isAlive()) {
                CountDownLatch latch = new CountDownLatch(1);
                this.loader = new Thread(() -> this.loadReadings(latch));
                this.loader.start();
                ErrorReporter.runSafely(latch::await);
            }
        }
    }

    /**
     * True once the loader has published the list.
     */
    public synchronized boolean isLoaded() {
        return this.readings != null;
    }
}
