/*
 * Wraps an androidx SQLite open helper fixed at schema version 1 and passes its create and upgrade
 * callbacks on to the table objects that a subclass returns from getDaoListeners. The list of
 * tables is fetched and cached on the first callback, and each element is cast to DataSerieTable
 * before it is asked to create or upgrade its schema. provider() is the way out for callers,
 * returning the writable database while holding a private lock.
 */
package app.data;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.List;

public abstract class BaseDatabase {

    private final SupportSQLiteOpenHelper openHelper;
    private final Object lock = new Object();
    /**
     * Raw list filled from getDaoListeners on the first create or upgrade callback; any element
     * that is not a DataSerieTable makes the loop throw ClassCastException.
     */
    private List tables;

    protected BaseDatabase(Context context, String databaseName) {
        // The 1 is the schema version; the helper calls onUpgrade only when the stored version is
        // lower and onCreate when the file has no schema yet.
        SupportSQLiteOpenHelper.Callback openHelperCallback = new SupportSQLiteOpenHelper.Callback(1) {

            @Override
            public void onCreate(SupportSQLiteDatabase database) {
                dispatchCreate(BaseDatabase.this, database);
            }

            @Override
            public void onUpgrade(SupportSQLiteDatabase database, int oldVersion, int newVersion) {
                dispatchUpgrade(BaseDatabase.this, database, oldVersion, newVersion);
            }

        };

        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(context).name(databaseName).callback(openHelperCallback).build();

        FrameworkSQLiteOpenHelperFactory factory = new FrameworkSQLiteOpenHelperFactory();
        // Creating the helper does not open the file; that happens on the first
        // getWritableDatabase call in provider(), which is when the callbacks fire.
        openHelper = factory.create(configuration);
    }

    private void onCreateTables(SupportSQLiteDatabase database) {
        if (tables == null) {
            this.tables = getDaoListeners();
        }
        for (Object obj : tables) {
            DataSerieTable table = (DataSerieTable) obj;
            table.createTable(database);
        }
    }

    /**
     * Sends all the upgrade call to the tables
     */
    private void onUpgradeTables(SupportSQLiteDatabase database, int oldVersion, int newVersion) {
        if (tables == null) {
            this.tables = getDaoListeners();
        }

        // The tables are still cached before this early return, so later callbacks reuse the same
        // list.
        if (oldVersion == newVersion) return;

        for (Object obj : tables) {
            DataSerieTable table = (DataSerieTable) obj;
            table.upgradeTable(database, oldVersion);
        }
    }

    protected abstract List getDaoListeners();

    public SupportSQLiteDatabase provider() {
        // Callers are serialized on a private lock rather than on this, so outside code cannot
        // block it by locking the instance.
        synchronized (this.lock) {
            return this.openHelper.getWritableDatabase();
        }
    }

    /**
     * These static bridges let the anonymous callback, built in the constructor, reach the private
     * per-instance handlers.
     */
    static void dispatchCreate(BaseDatabase instance, SupportSQLiteDatabase database) {
        instance.onCreateTables(database);
    }

    static void dispatchUpgrade(BaseDatabase instance, SupportSQLiteDatabase database, int oldVersion, int newVersion) {
        instance.onUpgradeTables(database, oldVersion, newVersion);
    }

}
