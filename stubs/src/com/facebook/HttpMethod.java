/*
 * Stand-in for the Facebook Android SDK 3 enum com.facebook.HttpMethod (the methods the app uses).
 */
package com.facebook;

public enum HttpMethod {
    GET,
    DELETE
}
