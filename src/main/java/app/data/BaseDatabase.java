package app.data;

import android.content.Context;

import java.util.List;

public abstract class BaseDatabase {

    private final p0.e_2 openHelper;
    private final Object lock = new Object();
    private List tables;

    protected BaseDatabase(Context context, String databaseName) {
        p0.e_2.a_2 openHelperCallback = new p0.e_2.a_2(1) {

            @Override
            public void d(p0.d_2 database) {
                dispatchCreate(BaseDatabase.this, database);
            }

            @Override
            public void g(p0.d_2 database, int oldVersion, int newVersion) {
                dispatchUpgrade(BaseDatabase.this, database, oldVersion, newVersion);
            }

        };

        p0.e_2.b_2 configuration = p0.e_2.b_2.a(context).c(databaseName).b(openHelperCallback).a();

        q0.f_2 factory = new q0.f_2();
        openHelper = factory.a(configuration);
    }

    private void onCreateTables(p0.d_2 database) {
        if (tables == null) {
            this.tables = defineTables();
        }
        for (Object obj : tables) {
            DataSerieTable table = (DataSerieTable) obj;
            table.createTable(database);
        }
    }

    /**
     * Sends all the upgrade call to the tables
     */
    private void onUpgradeTables(p0.d_2 database, int oldVersion, int newVersion) {
        if (tables == null) {
            this.tables = defineTables();
        }

        if (oldVersion == newVersion) return;

        for (Object obj : tables) {
            DataSerieTable table = (DataSerieTable) obj;
            table.upgradeTable(database, oldVersion);
        }
    }

    protected abstract List defineTables();

    public p0.d_2 getDatabase() {
        synchronized (this.lock) {
            return this.openHelper.s();
        }
    }

    static void dispatchCreate(BaseDatabase instance, p0.d_2 database) {
        instance.onCreateTables(database);
    }

    static void dispatchUpgrade(BaseDatabase instance, p0.d_2 database, int oldVersion, int newVersion) {
        instance.onUpgradeTables(database, oldVersion, newVersion);
    }

}
