/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric: accepts the kits and starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton = null;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
