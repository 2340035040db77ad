/*
 * Declares one constant holding an app-scoped permission name, as a plain string.
 */
package com.mitemex.android.bibleis;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.mitemex.android.bibleis.permission.C2D_MESSAGE";
    }
}
