/*
 * Runs an Android service that keeps analytics event reports in a tape queue and posts them to the
 * server from one background thread. onCreate opens the queue in the app's files directory,
 * falling back to an in-memory queue if the file can't be read, and starts EventRunner, which
 * peeks each entry, handles it, and only then removes it. Each add to the queue signals
 * hasEventInQueue to wake the runner, and onStartCommand signals connectivityEvent when the
 * connectivity extra arrives, waking a runner that is waiting for network. Binding sets
 * hasClients, and unbinding clears it and queues an UNBIND entry so the runner wakes, drains the
 * queue, stops the service and ends.
 */
package org.dratevan.eventtracker;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.dratevan.common.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send Analytics about the application back to the server
 */
public class EventTrackerService extends Service {

    static final Logger logger=  LoggerFactory.getLogger(EventTrackerService.class);

    // Interface to handle the messages sent to the object via the attached binder.
    private final IBinder eventTrackerServiceBinder = new EventTrackerServiceBinder();

    /**
     * Read only by the runner thread, through Util.hasNetworkConnectivity, to choose between
     * posting now and waiting for network.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Waited on by the runner while there is no network; it is signalled from onStartCommand or by
     * the runner's own recheck after the receiver is enabled.
     */
    private Event connectivityEvent;

    /**
     * The runner is the only code here that removes entries; with the file queue, entries survive
     * the process ending.
     */
    private ObjectQueue<EventReportHolder> queue;
    private EventRunner thread;
    /**
     * Signalled by the queue listener on each add while the runner is alive; the runner waits on
     * it between drains while clients are still bound.
     */
    private Event hasEventInQueue;
    private EventTrackerNetwork eventTrackerNetwork;
    /**
     * Written by onBind and onUnbind and read by the runner after each drain to decide whether to
     * wait for more entries or end.
     */
    private boolean hasClients;

    /**
     * Utility method to create, enable or disable the Connectivity Receiver.
     *
     * @param context Context
     * @param isEnabled True to enable receiver, false to disable receiver.
     */
    private static void setConnectivityReceiverEnabled(Context context, boolean isEnabled) {
        // The receiver is switched on only while the runner waits for network, and off again when
        // the runner finds connectivity before a post.
        int enabledState = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps the app process running while the component state changes.
        int flags = PackageManager.DONT_KILL_APP; // non-destructive

        // Create an intent with the fully qualified name of your BroadcastReceiver subclass
        ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);

        // Get an instance of the PackageManager and use it to set the component state
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, enabledState, flags);

        logger.trace("setConnectivityReceiverEnabled: enabled:  {}", isEnabled);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        logger.trace("EventTrackerService:onStartCommandReceived, Intent: {}, Flags: {}, StartId: {}", intent, flags, startId);

        // With START_STICKY, the system may restart the service with a null intent, so it is
        // checked before reading extras.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    logger.trace("Received Extra from Intent:  {}", key);

                    // Only the presence of this key matters; its value is never read. Notifying
                    // wakes a runner blocked waiting for connectivity.
                    if (key.equals("INTENT_NETWORK_CONNECTIVITY")) {
                        logger.trace("Network connectivity reestablished.");
                        connectivityEvent.notifyEvent();
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service if its process is killed, which
        // runs onCreate again and starts a runner that drains entries left in the file queue.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.trace("EventTrackerService - Starting");

        hasEventInQueue = new Event();
        eventTrackerNetwork = new EventTrackerNetwork(this);
        hasClients = false;

        connectivityEvent = new Event();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);;

        try {
            // The runner started below first drains whatever this file already holds from earlier
            // runs.
            File f = new File(getFilesDir(), "EventTrackerService.queue");
            FileObjectQueue.Converter<EventReportHolder> converter = new GsonConverter();
            queue = new FileObjectQueue<EventReportHolder>(f, converter);
        } catch (IOException ex) {
            logger.error("Error reading queue from file", ex);
            // The service keeps working, but entries queued here are lost when the process ends.
            queue = new InMemoryObjectQueue<EventReportHolder>();
        }

        // The listener is set before the runner exists, so an add made before the thread is alive
        // is not signalled; such entries are already in the queue when the runner's first drain
        // starts.
        queue.setListener(new ObjectQueue.Listener<EventReportHolder>() {
            @Override
            public void onAdd(ObjectQueue<EventReportHolder> messageObjectQueue, EventReportHolder message) {
                if (thread != null) {
                    if (thread.isAlive()) {
                        logger.trace("Queue Listener: Message Added to Queue");
                        hasEventInQueue.notifyEvent();
                    }
                }
            }

            @Override
            public void onRemove(ObjectQueue<EventReportHolder> messageObjectQueue) {
                // intentionally empty
            }
        });

        // The runner shares the same queue and event objects as the listener, so the listener's
        // notify reaches the runner's wait.
        thread = new EventRunner("EventTrackerService Event Handler", queue, hasEventInQueue);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("EventTrackerService - Destroying");
        // Only the file queue holds an open file; the in-memory fallback has nothing to close.
        if (queue instanceof FileObjectQueue) {
            try {
                ((FileObjectQueue<EventReportHolder>) queue).close();
            } catch (Exception ex) {
                logger.error("Error closing queue file", ex);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Tells the runner to wait for new entries instead of ending after it drains the queue.
        hasClients = true;
        logger.trace("EventTrackerService - Binding");
        return eventTrackerServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.trace("EventTrackerService - UnBinding");

        hasClients = false;
        super.onUnbind(intent);

        // The UNBIND entry carries no report; adding it fires the listener, which wakes the
        // runner, and after draining it sees hasClients false and ends.
        EventReportHolder message = new EventReportHolder();
        message.what = EventType.UNBIND;
        queue.add(message);

        return false; // onRebind is not wanted
    }

    /**
     * Class for clients to access.
     */
    public class EventTrackerServiceBinder extends Binder {
        /**
         * Clients in the same process get the service instance itself through this binder.
         */
        EventTrackerService getService() {
            return EventTrackerService.this;
        }
    }

    /**
     * UNBIND entries only wake the runner and are removed without posting; NOT_UNBIND entries
     * carry a report to post.
     */
    static enum EventType {
        UNBIND,
        NOT_UNBIND,
    }

    /**
     * Queue element; GsonConverter writes and reads exactly these two fields.
     */
    static class EventReportHolder {
        public EventType what;
        public EventReport eventReport;

        public String toString() {
            return "EventReportHolder - what: " + this.what + ", eventReport: " + this.eventReport;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = o instanceof EventReportHolder;

            if (result) {
                EventReportHolder rhs = (EventReportHolder) o;
                // Each field matches when both sides are null or both are set and equal, so a null
                // never matches a set value.
                result = ((this.what == null && rhs.what == null) || (this.what != null && rhs.what != null && rhs.what.equals(this.what)));
                result = result && ((this.eventReport == null && rhs.eventReport == null) || (this.eventReport != null && rhs.eventReport != null && rhs.eventReport.equals(this.eventReport)));
            }

            return result;
        }
    }

    /**
     * Sole consumer of the queue; it repeats rounds of draining and then waiting until a drain
     * ends with no bound client.
     */
    private class EventRunner extends Thread {
        Event hasEventInQueue;
        private ObjectQueue<EventReportHolder> queue;

        EventRunner(String threadName, ObjectQueue<EventReportHolder> queue, Event hasEventInQueue) {
            super(threadName);
            this.queue = queue;
            this.hasEventInQueue = hasEventInQueue;
        }

        public void run() {
            super.run();

            while (true) {

                // Start service so that when event processing is complete and this class is done the service will dynamically stop.
                Intent intent = new Intent(EventTrackerService.this, EventTrackerService.class);
                EventTrackerService.this.startService(intent);

                hasEventInQueue.reset();

                EventReportHolder msg;
                // An entry is removed only after its handling ends, so with the file queue an
                // entry whose post was cut off by the process dying is still there after a
                // restart.
                while ((msg = queue.peek()) != null) {
                    logger.trace("EventRunner::run: Handle Event:  {}", msg.toString());

                    if (EventType.UNBIND == msg.what) {
                        logger.trace("EventRunner::run: Handle Event: UNBIND");
                    } else if (EventType.NOT_UNBIND == msg.what) {
                        try {
                            boolean retry = true;
                            // The period doubles before each sleep, so the waits are 1000, 2000,
                            // 4000 ms and so on; after 17 doublings it is 65,536,000 ms, and the
                            // 18th reaches the cap of 86,400,000 ms, where it stays, keeping the
                            // int well clear of overflow.
                            int backOffPeriodInMilliseconds = 500;

                            do {
                                EventTrackerNetwork.PostResult postResult;

                                try {
                                    // Without network the runner blocks here until connectivity
                                    // returns, then posts without checking again.
                                    if (!Util.hasNetworkConnectivity(connectivityManager)) {
                                        connectivityEvent.reset();
                                        setConnectivityReceiverEnabled(EventTrackerService.this, true);
                                        // Let's make sure there wasn't a race condition between setting up the broadcast receiver and network connectivity being established.
                                        if (Util.hasNetworkConnectivity(connectivityManager)) {
                                            logger.trace("EventRunner::run: Race condition check, successful.");
                                            connectivityEvent.notifyEvent();
                                        }

                                        logger.trace("EventRunner::run: No network connectivity. Waiting for connectivity.");
                                        // Go to sleep until the ConnectivityReceiver receives an intent saying connectivity exists.
                                        connectivityEvent.waitForEvent();
                                    } else {
                                        setConnectivityReceiverEnabled(EventTrackerService.this, false);
                                    }

                                    EventReport eventReport = msg.eventReport;
                                    logger.trace("EventRunner::run: Post Event:  {}", eventReport.toString());
                                    postResult = eventTrackerNetwork.postEventReport(eventReport);

                                } catch (Exception e) {
                                    // Any exception, including one from a null eventReport, ends
                                    // the retries, and the entry is then removed without being
                                    // posted.
                                    postResult = EventTrackerNetwork.PostResult.UNRECOVERABLE_ERROR;
                                    logger.error("EventRunner::run: Unrecoverable Error! Event dropped." , e);
                                }

                                // Only SUCCESS and UNRECOVERABLE_ERROR end the loop; any other
                                // PostResult retries the same entry after the backoff sleep.
                                retry = !((postResult == EventTrackerNetwork.PostResult.SUCCESS) || (postResult == EventTrackerNetwork.PostResult.UNRECOVERABLE_ERROR));

                                if (retry) {
                                    backOffPeriodInMilliseconds = Math.min(backOffPeriodInMilliseconds * 2, 86400000);  // At max sleep for 1 day
                                    logger.trace("EventRunner::run: Recoverable Error Occurred Retrying in {} milliseconds.", backOffPeriodInMilliseconds);
                                    Thread.sleep(backOffPeriodInMilliseconds);
                                }
                            } while (retry);

                        } catch (InterruptedException e) {
                            // An interrupt ends the retries for this entry, and it still goes on
                            // to be removed below.
                            logger.error("InterruptedException in EventRunner thread", e);
                        }
                    }

                    // Reached for every entry whatever its type or outcome, including one whose
                    // what is null.
                    queue.remove();
                }

                // stopSelf only stops the service once no client is bound; a bound service keeps
                // running until its clients unbind.
                EventTrackerService.this.stopSelf();

                // While clients remain bound the runner sleeps until the next add and then starts
                // a new round; with none bound it leaves the loop and the thread ends.
                if (hasClients)
                {
                    logger.trace("EventRunner::run: All messages processed going to sleep");
                    hasEventInQueue.waitForEvent();
                }
                else {
                    break;
                }
            }

            logger.trace("EventRunner::run: All messages processed and no clients. Stopping service.");
        }
    }
}
