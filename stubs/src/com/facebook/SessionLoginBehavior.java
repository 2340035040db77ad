/*
 * Stand-in for the Facebook Android SDK 3 enum com.facebook.SessionLoginBehavior (the value the
 * app passes).
 */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
