/*
 * Stand-in for the Facebook Android SDK 3 enum com.facebook.SessionState (the states the app and
 * the Session stand-in use).
 */
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
