/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit: a kit Fabric.with starts (Crashlytics).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
