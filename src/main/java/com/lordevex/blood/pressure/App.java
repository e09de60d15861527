/*
 * Keeps the running Application in a static field set in onCreate, and lazily creates one shared
 * reading cache from it on first request.
 */
package com.lordevex.blood.pressure;

import android.app.Application;

import history.ReadingCache;

public class App extends Application {

    private static App instance;

    private ReadingCache dataProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The one cache of readings of the app.
     */
    public static synchronized ReadingCache getDataProvider() {
        // Synchronized so that concurrent first calls create the cache once; onCreate must have
        // run, since this reads the static instance.
        if (instance.dataProvider == null) {
            instance.dataProvider = ReadingCache.getInstance(instance);
        }
        return instance.dataProvider;
    }
}
