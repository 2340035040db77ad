/*
 * Declares one Retrofit call that posts a batch of events as JSON.
 */
package com.rendavio.library.internal;

import com.rendavio.library.Event;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

/**
 * Event tracker REST API.
 */
public interface TrackerService {

    @Headers("Content-Type: application/json")
    @POST("/events")
    EtResponse postEvents(@Body ListOfEvents events);

    /**
     * Wraps the list so the request body is an object with an events field.
     */
    class ListOfEvents {
        List<Event> events;
        public ListOfEvents(List<Event> events) { this.events = events; }
    }

}
