/*
 * Stand-in for the Facebook Android SDK 3 class com.facebook.Session (only the members the app
 * calls). Nobody is signed in: opening a session fails with CLOSED_LOGIN_FAILED. A test alone may
 * sign a user in with setTestUser(profile); then sessions open for that user and the Graph
 * requests the app makes (see Request) answer from that profile.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Session {

    /** The session the app made active (setActiveSession), or null. */
    private static Session activeSession = null;

    /** The signed-in test user's Graph profile ("me"), or null when nobody is signed in. */
    private static Map<String, Object> testUser = null;

    /** Whether the SDK's token cache holds the test user's login (cleared by closeAndClearTokenInformation). */
    private static boolean tokenCached = false;

    private SessionState state;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    /** Told of each change of a session's state, on the main thread. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * Test hook (no app code calls it): signs in a user whose Graph "me" object is profile
     * (e.g. "id", "email", "first_name", "last_name" ... with String ids), as if the SDK's token
     * cache held that login. Sessions built afterwards load the token and open for this user, and
     * a login opens for this user too. null signs everybody out again.
     * @param profile
     */
    public static void setTestUser(Map<String, Object> profile) {
        testUser = profile;
        tokenCached = profile != null;
    }

    /** The signed-in test user's profile, or null (used by Request). */
    static Map<String, Object> getTestUser() {
        return testUser;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }

    private Session() {
        state = (tokenCached && testUser != null) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Opens the session: with a cached token, or for the test user, it is OPENED at once;
     * otherwise the login fails and it is CLOSED_LOGIN_FAILED. The request's callback joins the
     * session's callbacks and hears the new state.
     * @param openRequest
     */
    public void openForRead(OpenRequest openRequest) {
        if (openRequest != null && openRequest.callback != null) {
            addCallback(openRequest.callback);
        }
        if (state == SessionState.CREATED_TOKEN_LOADED || testUser != null) {
            tokenCached = true;
            changeState(SessionState.OPENED, null);
        } else {
            changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed: no Facebook user is signed in"));
        }
    }

    /** The extra permissions are granted to an open session (OPENED_TOKEN_UPDATED). */
    public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        if (isOpened()) {
            changeState(SessionState.OPENED_TOKEN_UPDATED, null);
        }
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** No SDK login activity is ever started, so no result belongs to the session. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Closes the session and empties the token cache: the user is signed out. */
    public void closeAndClearTokenInformation() {
        tokenCached = false;
        changeState(SessionState.CLOSED, null);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED;
    }

    /** The open session's access token, or null. */
    public String getAccessToken() {
        if (!isOpened() || testUser == null) {
            return null;
        }
        return "test-facebook-token-" + testUser.get("id");
    }

    private void changeState(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> listeners = new ArrayList<StatusCallback>(callbacks);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : listeners) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }
}
