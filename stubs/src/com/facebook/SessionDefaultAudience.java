/*
 * Stand-in for the Facebook Android SDK 3 enum com.facebook.SessionDefaultAudience (the value the
 * app passes).
 */
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
