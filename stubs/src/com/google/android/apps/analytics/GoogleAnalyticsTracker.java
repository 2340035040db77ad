/*
 * Stand-in for Google Analytics v1's com.google.android.apps.analytics.GoogleAnalyticsTracker:
 * accepts the calls and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public void stopSession() {
    }

    /** Nothing is ever queued, so nothing is dispatched. */
    public boolean dispatch() {
        return false;
    }

    public void setDebug(boolean debug) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackPageView(String pageUrl) {
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return true;
    }
}
