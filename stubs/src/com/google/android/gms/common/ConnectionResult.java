/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: why a
 * GoogleApiClient could not connect. The stand-in's results carry no resolution (there is no
 * sign-in screen to start).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    /** The client tried to connect but the user is not signed in. */
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    /** false: no activity can resolve the failure. */
    public boolean hasResolution() {
        return false;
    }

    /** Nothing to start, as there is no resolution. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
