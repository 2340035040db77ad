/*
 * Lazily created process-wide singleton that holds the application key and a ServiceConnection.
 * When a service binds, the connection stores the EventTrackerService obtained from its binder and
 * sets the bound flag. A disconnect only clears that flag.
 */
package org.dratevan.eventtracker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles user events, including captured metrics and reporting events to the backend for processing
 *
 */
public class EventTracker {

    static final Logger logger = LoggerFactory.getLogger(EventTracker.class);
    private static EventTracker instance;
    private String applicationKey;
    private ServiceConnection serviceConnection = new EventTrackerServiceConnection();
    private EventTrackerService eventTrackerService;
    private boolean boundToService;

    /**
     * Read by EventTrackerNetwork and sent as the apiKey query parameter.
     */
    protected String getApplicationKey() {
        return this.applicationKey;
    }

    private EventTracker() {
    }

    @Override
    protected void finalize() throws Throwable {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static EventTracker getInstance() {
        if (instance == null)
            instance = new EventTracker();

        return instance;
    }

    class EventTrackerServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder _service) {
            // The binder must be the service's own EventTrackerServiceBinder; any other binder
            // fails this cast with ClassCastException.
            EventTrackerService.EventTrackerServiceBinder binder = (EventTrackerService.EventTrackerServiceBinder) _service;
            eventTrackerService = binder.getService();
            boundToService = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; eventTrackerService keeps its last reference.
            boundToService = false;
        }
    }

}
