package com.maven.noticias.util;

import android.app.Application;

import br.com.csergipe.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;

import java.util.HashMap;

/**
 * Analytics helper that the news screens, the session and the login dialog create with new, so it
 * is never attached to a context: its trackers come from the running app's context.
 */
public class AnalyticsApplication extends Application {

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    private Tracker mTracker;
    private Tracker appTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(MavenFlipApp.getAppContext());

            mTracker = analytics.newTracker(R.xml.global_tracker);

        }
        return mTracker;
    }

    synchronized public Tracker getAppTracker(String trackingId) {
        if (appTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(MavenFlipApp.getAppContext());
            appTracker = analytics.newTracker(trackingId);
        }
        return appTracker;
    }

    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(MavenFlipApp.getAppContext());
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(0);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
