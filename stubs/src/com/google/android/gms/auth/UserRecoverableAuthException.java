/*
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException
 * (the app catches it and starts its intent; the stand-ins never throw it).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The activity that lets the user recover (e.g. grant access). */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
