// Stand-in for Google Analytics' Tracker: hits are dropped (no analytics service here).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
    }

    public void setScreenName(String screenName) {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void setAppVersion(String version) {
    }
}
