/*
 * Stand-in for the MobileAppTracker (MAT) SDK's com.mobileapptracker.MobileAppTracker: accepts the
 * calls and sends nothing.
 */
package com.mobileapptracker;

import android.content.Context;

public class MobileAppTracker {

    private static MobileAppTracker instance = null;

    private MobileAppTracker() {
    }

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new MobileAppTracker();
        }
        return instance;
    }

    /** The tracker made by init, or null before init. */
    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
    }

    public void setAndroidId(String androidId) {
    }
}
