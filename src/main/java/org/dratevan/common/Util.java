/*
 * Static helpers for connectivity checks and logging. One reports whether a ConnectivityManager's
 * active network is connected. The other renders a Bundle as text, one line per key.
 */
package org.dratevan.common;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    public static boolean hasNetworkConnectivity(ConnectivityManager connectivityManager) {

        // Stays false when the manager is null or there is no active network.
        boolean isAvailable = false;

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                isAvailable = networkInfo.isConnected();
            }
        }

        return isAvailable;
    }

    /**
     * Return a string representation of a Bundle object.
     * <p/>
     * Hint: logger.trace("Intent {}", Util.toString(intent.getExtras()));
     */
    public static String toString(final Bundle bundle) {
        // Builds one line per key as "key value (class)"; for example, an int extra 5 under count
        // gives "count 5 (java.lang.Integer)". A null value prints null for both value and class,
        // and a null or empty bundle yields an empty string.
        String intentString = "";
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                String valueS = null;
                String classNameS = null;

                if (value != null) {
                    valueS = value.toString();
                    if (value.getClass() != null)
                        classNameS = value.getClass().getName();
                }

                // append field
                String s = String.format("%s %s (%s)\n", key, valueS, classNameS);
                intentString = intentString + s;
            }
        }

        return intentString;
    }
}
