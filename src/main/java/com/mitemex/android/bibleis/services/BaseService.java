/*
 * Abstract base for the app's services, supplying analytics tracking and bulk broadcast-receiver
 * bookkeeping. onCreate starts an analytics session under a default tracker ID. trackEvent
 * attaches custom variables and, for some events, briefly switches the session to a second ID.
 * registerReceivers and unregisterReceivers share a map from each receiver to whether it is
 * currently registered. Subclasses can therefore pair the two calls across their lifecycle and
 * register a receiver again after unregistering it.
 */
package com.mitemex.android.bibleis.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.mitemex.android.bibleis.utils.Constants;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class BaseService extends Service {

    protected static String LOG_TAG;
    // Maps each receiver to true while it is registered. Entries stay in the map as false after
    // unregistering, so the same receiver can be registered again.
    private Map<BroadcastReceiver, Boolean> m_broadcast_receivers = null;
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        tracker = GoogleAnalyticsTracker.getInstance();
        setTrackerID("UA-00000000-10");
        LOG_TAG = "BaseService";
    }

    // Switching IDs first tries to send queued hits, ignoring dispatch errors, and ends the
    // current session. It then starts a session under the new ID. Test builds also log the switch
    // and put the tracker into debug mode.
    private void setTrackerID(String id) {
        if (tracker != null) {
            try {
                tracker.dispatch();
            } catch (Exception ignored) {}
            tracker.stopSession();
        }
        if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
            Log.d("Analytics", "tracker.startNewSession(" + id + ", 20)");
            tracker.setDebug(true);
        }
        tracker.startNewSession(id, 20, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Arguments are read in order as a receiver followed by action strings. Each string applies to
    // the last receiver seen, and strings before any receiver are ignored. With (r, "A", "B"),
    // both are registered, unless r was already marked true when it was reached.
    protected void registerReceivers(Object... receivers) {
        if (m_broadcast_receivers == null) {
            m_broadcast_receivers = new HashMap<BroadcastReceiver, Boolean>();
        }

        BroadcastReceiver receiver = null;
        boolean registering = false;

        for (Object obj : receivers) {
            if (obj instanceof BroadcastReceiver) {
                receiver = (BroadcastReceiver) obj;
                registering = !m_broadcast_receivers.containsKey(receiver) || !m_broadcast_receivers.get(receiver);
            } else if (obj instanceof String) {
                String event = (String) obj;
                if (receiver != null && registering) {
                    registerReceiver(receiver, new IntentFilter(event));
                    m_broadcast_receivers.put(receiver, true);
                }
            }
        }
    }

    protected void unregisterReceivers() {
        if (m_broadcast_receivers != null) {
            for (BroadcastReceiver receiver : m_broadcast_receivers.keySet()) {
                if (m_broadcast_receivers.get(receiver)) {
                    unregisterReceiver(receiver);
                    // put on an existing key does not change the key set, so updating the map
                    // during this iteration is allowed.
                    m_broadcast_receivers.put(receiver, false);
                }
            }
        }
    }

    protected void trackEvent(String eventName, String label, int value) {
        // Fills custom variable slots 1 and 2 with the platform name and the SDK level, and files
        // the event under the "User" category.
        String[] varNames = {"hostname", "api_level"};
        String[] varValues = {"Android", Build.VERSION.SDK};
        trackEvent("User", eventName, label, value, varNames, varValues);
    }

    protected void trackEvent(String category, String eventName, String label, int value, String[] customVarNames, String[] customVarValues) {
        if (tracker != null) {
            if (eventName != null) {
                // Custom variables are set only when both arrays are non-null and equal in length.
                // Slot numbers start at 1 and follow array position, so a skipped empty pair
                // leaves its slot unset rather than shifting later pairs down.
                if (customVarNames != null && customVarValues != null && customVarNames.length == customVarValues.length) {
                    for (int i = 0; i < customVarNames.length; i++) {
                        String varName = customVarNames[i];
                        String varValue = customVarValues[i];
                        if (varName != null && varName.length() > 0 && varValue != null && varValue.length() > 0) {
                            setCustomVar(i + 1, varName, varValue, 3);
                        }
                    }
                }
                if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
                    Log.d("Analytics", "trackEvent(" + category + ", " + eventName + ", " + label + ", " + value + ")");
                }
                // Read and Listen events go to the second tracker ID. The session switches back to
                // the default ID right afterwards, so each such event restarts the session twice.
                if (eventName.equals("Read") || eventName.equals("Listen")) {
                    setTrackerID("UA-00000000-1");
                    tracker.trackEvent(category, eventName, label, value);
                    setTrackerID("UA-00000000-10");
                } else {
                    tracker.trackEvent(category, eventName, label, value);
                }
            }
        }
    }

    protected void setCustomVar(int slot, String key, String value, int scope) {
        if (tracker != null) {
            tracker.setCustomVar(slot, key, value, scope);
        }
    }
}
