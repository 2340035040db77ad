/*
 * Stand-in for the Facebook Android SDK 3 class com.facebook.Request (the Graph requests the app
 * makes). Nothing is sent anywhere: with an open session of the test user set by
 * Session.setTestUser, GET "me" answers that user's profile and DELETE "me/permissions" succeeds;
 * any other request, or one without an open session, answers an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.HashMap;
import java.util.Map;

public class Request {

    /** Told of the request's Response, on the main thread. */
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /** Answers the request later on the main thread. */
    public void executeAsync() {
        final Response response = execute();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(response);
                }
            });
        }
    }

    private Response execute() {
        Map<String, Object> user = Session.getTestUser();
        if (session == null || !session.isOpened() || user == null) {
            return new Response(null, new FacebookRequestError("The request needs an open session with a signed-in user."));
        }
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
        if (path.equals("me") && httpMethod == HttpMethod.GET) {
            return new Response(new GraphObject(user), null);
        }
        if (path.equals("me/permissions") && httpMethod == HttpMethod.DELETE) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("success", Boolean.TRUE);
            return new Response(new GraphObject(result), null);
        }
        return new Response(null, new FacebookRequestError("Unsupported request: " + httpMethod + " " + graphPath));
    }
}
