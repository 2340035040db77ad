/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: the outcome of a
 * call such as Plus.AccountApi.revokeAccessAndDisconnect.
 */
package com.google.android.gms.common.api;

public final class Status {

    /** 0 is SUCCESS. */
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
