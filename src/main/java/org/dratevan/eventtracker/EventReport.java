/*
 * Holds one event as a target resource path plus an insertion-ordered map of typed fields.
 * EventTrackerNetwork copies the fields into a JSON event and posts it to the resource.
 */
package org.dratevan.eventtracker;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Represent a user event, and its associated metrics and associated data
 */
class EventReport {
    private String resource;
    /**
     * Iteration follows the order of add calls; adding an existing key replaces its value but
     * keeps its first position.
     */
    private LinkedHashMap<String, Object> fields;

    EventReport(String resource) {
        this.resource = resource;
        this.fields = new LinkedHashMap<String, Object>();
    }

    @Override
    public boolean equals(Object other) {

        boolean result = false;

        // Only fields are compared, not resource, so two reports with equal fields but different
        // resources are equal.
        if (other instanceof EventReport) {

            EventReport that = (EventReport) other;

            // Check for nulls
            if ((this.fields == null && that.fields == null)
                    ||
                    (this.fields != null && that.fields != null && that.fields.equals(this.fields)))
                result = true;
        }

        return result;
    }


    @Override
    public String toString() {
        return "EventReport - fields: " + this.fields;
    }

    void add(String key, String value) {
        this.fields.put(key, value);
    }

    /**
     * Boxed values keep their numeric or boolean type when they are later copied into JSON.
     */
    void add(String key, long value) {
        this.fields.put(key, new Long(value));
    }

    void add(String key, double value) {
        this.fields.put(key, new Double(value));
    }

    void add(String key, boolean value) {
        this.fields.put(key, new Boolean(value));
    }

    /**
     * Returns the live map rather than a copy, so changes made through it alter the report.
     */
    final HashMap<String, Object> getFields() {
        return fields;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
