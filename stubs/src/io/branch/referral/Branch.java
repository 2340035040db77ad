/*
 * Stand-in for the Branch SDK's io.branch.referral.Branch (deep links). No server is asked: a
 * short link is https://share.reader.example/<canonical identifier> (a made-up host), and a
 * session opened by such a link hands the identifier back in its params.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    /** The host of the stand-in's short links. */
    private static final String LINK_HOST = "share.reader.example";

    private static Branch instance = null;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private Branch() {
    }

    /** Makes the instance (the app does this once, from its Application). */
    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** The instance getAutoInstance made, or null before that. */
    public static synchronized Branch getInstance() {
        return instance;
    }

    /** The short link of the content with that canonical identifier. */
    public static String linkFor(String canonicalIdentifier) {
        return "https://" + LINK_HOST + "/" + Uri.encode(canonicalIdentifier == null ? "" : canonicalIdentifier, "/");
    }

    /**
     * Starts a session and hands its params to callback, later on the main thread. When the link
     * that opened the app (data, else the activity's intent data) is one of Branch's links, the
     * params are {"$canonical_identifier": its identifier, "+clicked_branch_link": true};
     * otherwise they are empty.
     */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        if (data == null && activity != null && activity.getIntent() != null) {
            data = activity.getIntent().getData();
        }
        final JSONObject params = new JSONObject();
        if (data != null && LINK_HOST.equals(data.getHost()) && data.getPath() != null && data.getPath().length() > 1) {
            try {
                params.put("$canonical_identifier", data.getPath().substring(1));
                params.put("+clicked_branch_link", true);
            } catch (JSONException e) {
                // put only fails for a null name or a non-finite number
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(params, null);
            }
        });
        return true;
    }
}
