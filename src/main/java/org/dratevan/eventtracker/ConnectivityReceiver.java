/*
 * Listens for connectivity broadcasts and, when a broadcast does not flag a loss of connectivity,
 * starts EventTrackerService with the boolean extra INTENT_NETWORK_CONNECTIVITY set to true.
 */
package org.dratevan.eventtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.dratevan.common.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receive network connectivity related intents.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    static final Logger logger = LoggerFactory.getLogger(ConnectivityReceiver.class);

    /**
     * Receive intents from the application.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {

            // The bundle is formatted only when trace logging is on.
            if (logger.isTraceEnabled() && intent.getExtras() != null)
                logger.trace("ConnectivityReceiver: Connectivity Changed: {}", Util.toString(intent.getExtras()));

            // A missing EXTRA_NO_CONNECTIVITY defaults to false, so any broadcast without it
            // counts as connectivity being available.
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity == false) {
                logger.trace("ConnectivityReceiver: Connectivity Reestablished");
                Intent connectivityIntent = new Intent(context, EventTrackerService.class);
                connectivityIntent.putExtra("INTENT_NETWORK_CONNECTIVITY", true);
                // If the service is already running, this delivers the intent to it instead of
                // creating a second instance.
                context.startService(connectivityIntent);
            }
        }
    }
}
