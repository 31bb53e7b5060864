/*
 * Initializes ActiveAndroid when the process starts and builds one analytics tracker on first
 * request, which every later caller shares.
 */
package com.velrator.plingd;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: opens the data layer and hands out the analytics tracker.
 */
public class PlingdApp extends Application {

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    public synchronized Tracker getTracker() {
        // Synchronized, so concurrent first calls cannot each build their own tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
