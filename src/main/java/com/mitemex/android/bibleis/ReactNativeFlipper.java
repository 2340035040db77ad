/*
 * Offers a static Flipper setup hook taking a context and React instance manager; calling it has
 * no effect.
 */
package com.mitemex.android.bibleis;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
        // Empty implementation
    }
}
