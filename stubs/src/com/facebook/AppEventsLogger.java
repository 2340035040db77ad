/*
 * Stand-in for the Facebook Android SDK 3 class com.facebook.AppEventsLogger: accepts the call
 * and sends nothing.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
