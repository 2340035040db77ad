/*
 * Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookRequestError, the error a
 * failed Graph request's Response carries (the app only checks whether there is one).
 */
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
