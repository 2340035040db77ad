/*
 * Stand-in for React Native's com.facebook.react.ReactInstanceManager: the type alone, which the
 * app names in a parameter and never calls.
 */
package com.facebook.react;

public class ReactInstanceManager {
}
