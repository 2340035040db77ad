package com.rendavio.library;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

/**
 * Gson writes the annotated names. visit, streaming and timestamp go under their field names, and
 * the transient id is never sent.
 */
public class Event {

    // These fields are part of Event.  The Timestamp is filled in when the event is tracked.
    // The AppDomain, AppName, and Version are filled in by the event tracker.
    private transient long id;

    @SerializedName("device_type")
    private String deviceType = "Android";

    /**
     * Read once, when the event object is built.
     */
    @SerializedName("device_version")
    private String deviceVersion = Build.VERSION.RELEASE;

    @SerializedName("time_zone_offset")
    private String timeZoneOffset;

    @SerializedName("dam_id")
    private String damId;

    @SerializedName("event_type")
    private String eventType;

    /**
     * This class gives no setter for either coordinate, so they stay 0.0 unless set elsewhere.
     */
    @SerializedName("gps_lat")
    private double latitude;

    @SerializedName("gps_lng")
    private double longitude;

    private int visit;

    @SerializedName("over_75_percent")
    private boolean over75Percent;

    @SerializedName("visit_duration")
    private double visitDuration;

    private boolean streaming;

    @SerializedName("app_domain")
    private String appDomain;

    @SerializedName("app_name")
    private String appName;

    @SerializedName("app_version")
    private String appVersion;

    private long timestamp;

    /**
     * Get the id associated with this event.
     * @return the id of this event.
     */
    public long getId() {
        return id;
    }

    /**
     * Set the id associated with this event.
     * @param id the id of this event.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Set the device's time zone offset.
     * @param timeZoneOffset the time zone's offset.
     */
    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setDamId(String damId) {
        this.damId = damId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setVisitDuration(double visitDuration) {
        this.visitDuration = visitDuration;
    }

    public void setOver75Percent(boolean over75Percent) {
        this.over75Percent = over75Percent;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Protected setters let the tracker fill these at tracking time. They overwrite any value
     * already there.
     */
    protected void setAppName(String appName) {
        this.appName = appName;
    }

    protected void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    protected void setAppDomain(String appDomain) {
        this.appDomain = appDomain;
    }

    protected void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
