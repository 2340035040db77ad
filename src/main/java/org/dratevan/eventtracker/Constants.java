/*
 * Resource paths and base URL for the tracker service; the base URL can be overridden with the
 * eventtracker.server system property.
 */
package org.dratevan.eventtracker;

class Constants {
    static String TRACKER_SERVICE_VIDEO_PLAY_EVENT_RESOURCE = "VideoPlayEvent/";
    static String TRACKER_SERVICE_SHARE_EVENT_RESOURCE = "ShareEvent/";
    static String TRACKER_SERVICE_BASE_URL = System.getProperty("eventtracker.server", "https://analytics.tracker.example");
}
