/*
 * Wraps the Facebook SDK Session and Request classes in static helpers that log in, query the
 * Graph API and log out, sharing the SDK's process-wide active session. login opens that session
 * or widens an open one, and getSession and isLoggedIn reuse it or reopen one from a cached token.
 * getData and saveUserInfo then fetch the user's profile and store the id and display name in
 * default SharedPreferences. logOut closes the session on a background task and then removes those
 * stored values, so getCurrentUsername returns "" afterwards.
 */
package com.mitemex.android.bibleis.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.mitemex.android.bibleis.activity.FacebookLoginActivity;

import java.util.Arrays;
import java.util.Map;

/**
 * Static access to the Facebook Android API.
 */
public class FacebookInstance {

    /**
     * Application id given to both Session.Builder calls in this class; the branch follows
     * GlobalResources.isDebug().
     */
    public static String APP_ID = GlobalResources.isDebug()? "YOUR_FACEBOOK_APP_ID" : "YOUR_FACEBOOK_APP_ID";

    /**
     * Read permissions asked for by login, both when opening a new session and when adding
     * permissions to an already open one.
     */
    private static final String[] m_permissions_read = {"email"};

    // Get user information asynchronously.
    public static void saveUserInfo(final Context context) {
        // The request is sent only if getSession yields an open session; otherwise requestAsync
        // sends nothing, this callback never runs and no preferences change.
        FacebookInstance.getData(context, "me", new Request.Callback() {
           @Override
           public void onCompleted(Response response) {
               GraphObject go = response.getGraphObject();
               Map<String, Object> map = null;
               // A failed request gives no graph object, leaving map null so nothing is written
               // and the activity is not refreshed.
               if (go != null) {
                   map = go.asMap();
               }
               if (context != null && map != null) {
                   String id = (String) map.get("id");
                   String first_name = (String) map.get("first_name");
                   String last_name = (String) map.get("last_name");
                   SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                   editor.putString("facebook_user_id", id);
                   // Builds the display name: first "Ann" and last "Lee" give "Ann Lee"; only a
                   // last name gives " Lee" with a leading space; neither gives "", which is still
                   // stored.
                   String name = "";
                   if (first_name != null && !first_name.equals("")) {
                       name += first_name;
                   }
                   if (last_name != null && !last_name.equals("")) {
                       name += " " + last_name;
                   }
                   editor.putString("facebook_name", name);
                   // commit writes synchronously, so the stored name is already in place when the
                   // login activity refreshes its status just below.
                   editor.commit();
                   if (context instanceof FacebookLoginActivity) {
                       FacebookLoginActivity activity = (FacebookLoginActivity) context;
                       activity.showLoginStatusAsync();
                   }
               }
           }
        });
    }

    /**
     * Remove user information.
     * @param context
     */
    private static void deleteUserInfo(Context context) {
        // Called only from LogoutTask.onPostExecute, after the task has tried to close the
        // session.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("facebook_user_id");
        editor.remove("facebook_name");
        editor.commit();
    }

    /**
     * Start the Facebook Android SDK Login process.
     * @param activity
     * @param callback
     */
    public static void login(Activity activity, Session.StatusCallback callback) {

        try {
            Session session = Session.getActiveSession();
            // A null or closed session is replaced by a fresh one; an open session is kept and
            // only asked for the extra read permissions.
            if (session == null || session.isClosed()) {
                session = new Session.Builder(activity).setApplicationId(APP_ID).build();
            }
            if (session.isOpened()) {
                Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, Arrays.asList(m_permissions_read));
                session.addCallback(callback);
                session.requestNewReadPermissions(request);
            } else {
                Session.OpenRequest opener = new Session.OpenRequest(activity);
                opener.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                // SSO_WITH_FALLBACK tries single sign-on first and falls back to a web login
                // dialog if that is not possible.
                opener.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                opener.setCallback(callback);
                opener.setPermissions(m_permissions_read);
                session.openForRead(opener);
            }
            // Registering the session as active lets getSession, requestAsync and isLoggedIn find
            // it later; any exception is printed and swallowed, so login reports no failure to its
            // caller.
            Session.setActiveSession(session);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getCurrentUsername(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no name has been saved yet or after logout removed it.
        return settings.getString("facebook_name", "");
    }

    /**
     * GET request to the Facebook Android SDK Graph API.
     * @param context
     * @param path
     * @param callback
     */
    public static void getData(Context context, String path, Request.Callback callback) {

        Bundle params = null;
        // Only the "me" path gets an explicit field list; any other path is sent with null params.
        if (path != null && path.equals("me")) {
            // Request profile fields for the current user.
            params = new Bundle();
            params.putString("fields", "email,id,age_range,gender,first_name,last_name,locale");
        }
        requestAsync(context, path, params, HttpMethod.GET, callback);
    }
    // Send request to Facebook Graph API asynchronously.
    private static void requestAsync(Context context, String path, Bundle params, HttpMethod method, Request.Callback callback) {

        // Without an open session nothing is sent and the callback is never invoked, so callers
        // get no error signal.
        Session session = getSession(context);
        if ( session != null && session.isOpened()) {
            try {
                Request request = new Request(session, path, params, method, callback);
                request.executeAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Session getSession(Context context) {

        Session session = null;
        try {
            session = Session.getActiveSession();
            // A new session can only be built from an Activity; for any other context the null or
            // closed session is returned as is, which is why callers test isOpened.
            if (session == null || session.isClosed()) {
                if (context instanceof Activity) { // then we can call Session.Builder
                    session = new Session.Builder(context)
                            .setApplicationId(APP_ID)
                            .build();
                    // Open a session whose token was loaded from the cache.
                    if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                        session.openForRead(new Session.OpenRequest((Activity) context));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }

    // Check on active session to see if user is logged in.
    public static boolean isLoggedIn(Context context) {
        Session session = FacebookInstance.getSession(context);
        boolean isLoggedIn = false;
        if (session != null && session.isOpened()) {
        	isLoggedIn = true;
        }
        return isLoggedIn;
    }

    /**
     * Initiate the LogoutTask.
     * @param activity
     */
    public static void logOut(Activity activity) {
        // Returns at once; closing the session and clearing stored user info happen later on the
        // task.
        new LogoutTask().execute(activity);
    }

    /**
     * LogoutTask closes the session and clears the token information off the UI thread.
     */
    private static class LogoutTask extends AsyncTask<Activity, FacebookLoginActivity, Activity> {
        @Override
        protected Activity doInBackground(Activity... contexts) {
            Activity context = null;
            if (contexts != null && contexts.length > 0) {
                context = contexts[0];
                if (context instanceof FacebookLoginActivity) {
                    // Published before closing so the activity shows its progress indicator on the
                    // UI thread while the close runs.
                    publishProgress((FacebookLoginActivity) context);
                }
                Session session = getSession(context);
                if (session != null && session.isOpened()) {
                    session.closeAndClearTokenInformation();
                }
            }
            // Returns the activity, or null when none was passed, in which case onPostExecute
            // skips all cleanup.
            return context;
        }
        protected void onProgressUpdate(FacebookLoginActivity... contexts) {
            if (contexts != null && contexts.length > 0) {
                contexts[0].showProgress(true);
            }
        }
        protected void onPostExecute(Activity context) {
            if (context != null) {
                // Stored user info is cleared even when no open session was found to close; a
                // FacebookLoginActivity then hides its progress and finishes.
                FacebookInstance.deleteUserInfo(context);
                if (context instanceof FacebookLoginActivity) {
                    ((FacebookLoginActivity)context).showProgress(false);
                    context.finish();
                }
            }
        }
    }
}
