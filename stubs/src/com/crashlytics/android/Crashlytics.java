/*
 * Stand-in for the Crashlytics SDK's com.crashlytics.android.Crashlytics: accepts the calls and
 * reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String msg) {
    }
}
